/*
 * A Robolectric shadow that makes AppUpdateManagerFactory.create ignore its context and return the
 * static store, so the plugin works with whatever fake a test or the example last assigned. Until
 * one is assigned, create returns null.
 */
package uz.ofisbop.app;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The Play Store's stand-in: hands the app the app-update package's own FakeAppUpdateManager. */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {

    /** The store that the plugin gets; the example and the tests drive it as Play would. */
    static FakeAppUpdateManager store;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        return store;
    }
}
