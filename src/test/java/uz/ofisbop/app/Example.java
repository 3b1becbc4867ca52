/*
 * Drives the update plugin once on Robolectric against a FakeAppUpdateManager that offers version
 * 42, and prints each outcome and event instead of asserting. The plugin calls and the fake's
 * download steps alternate, so the trace shows each playState the page would see.
 */
package uz.ofisbop.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Plays the web page: starts the app, makes each plugin call and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public class Example {

    private MainActivity page;

    @Test
    public void run() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        page = app.get();
        FakeAppUpdateManager store = new FakeAppUpdateManager(page);
        // Assigned after setup, so the plugin must not fetch its manager while the activity is
        // being created.
        ShadowAppUpdateManagerFactory.store = store;
        store.setUpdateAvailable(42);
        // Priority 2 is below the 4 that the tests show forcing an immediate update, so playCheck
        // prints a flexible one.
        store.setUpdatePriority(2);
        store.setClientVersionStalenessDays(3);
        page.addListener("playState", e -> System.out.println("event playState " + e));
        page.addListener("resume", e -> System.out.println("event resume " + e));

        call("info", new JSObject());
        call("openUrl", new JSObject().put("url", "https://downloads.example/dl/ofisbop-42.apk"));
        // This is not the download host, so it prints a BAD_URL rejection.
        call("openUrl", new JSObject().put("url", "https://elsewhere.example/ofisbop.apk"));
        call("playCheck", new JSObject());
        call("playStart", new JSObject());
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.setTotalBytesToDownload(5000);
        store.setBytesDownloaded(5000);
        store.downloadCompletes();
        call("playComplete", new JSObject());
        app.pause().resume();
    }

    private void call(String method, JSObject options) {
        PluginCall call = page.call("OfisbopUpdate", method, options);
        // Runs what is queued on the main looper, so the fake's task listeners have settled the
        // call before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(method + " " + options + " -> " + (call.getErrorCode() != null
                ? "rejected " + call.getErrorCode() + ": " + call.getErrorMessage()
                : "resolved " + call.getData()));
    }
}
