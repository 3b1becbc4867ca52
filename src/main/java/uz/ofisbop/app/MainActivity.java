/*
 * Launches the Capacitor page with the update plugin registered; registering comes before
 * super.onCreate, which builds the registered plugins.
 */
package uz.ofisbop.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OfisbopUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
