// Stand-in for Capacitor's Android runtime, which no registry serves as a library that builds here.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Base of a plugin: joined to the activity that made it. */
public class Plugin {

    BridgeActivity bridge;

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(eventName, data);
    }

    protected void handleOnResume() {}

    protected void handleOnDestroy() {}
}
