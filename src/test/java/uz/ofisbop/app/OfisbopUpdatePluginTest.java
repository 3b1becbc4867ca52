/*
 * Checks the OfisbopUpdate plugin on Robolectric through the bridge, with the app-update package's
 * FakeAppUpdateManager playing the Play Store. Before each test, the activity is built, a fresh
 * fake goes to the shadowed factory, and playState statuses and resume events start being
 * recorded. Each call idles the main looper before its result is read. Tests assert on resolved
 * data, error codes, started intents and the fake's visible flows.
 */
package uz.ofisbop.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallErrorCode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public class OfisbopUpdatePluginTest {

    /**
     * An accepted link has the download host, a path under /dl/ and an .apk ending, and
     * openUrlRejectsOtherLinks breaks each of these in turn.
     */
    private static final String APK = "https://downloads.example/dl/ofisbop-42.apk";

    private ActivityController<MainActivity> app;
    private MainActivity page;
    private FakeAppUpdateManager store;
    private final List<String> states = new ArrayList<>();
    private int resumes;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        page = app.get();
        store = new FakeAppUpdateManager(page);
        ShadowAppUpdateManagerFactory.store = store;
        page.addListener("playState", e -> states.add(e.optString("status")));
        page.addListener("resume", e -> resumes++);
    }

    private PluginCall call(String method, JSObject options) {
        PluginCall call = page.call("OfisbopUpdate", method, options);
        // Without idling, listeners on the fake's tasks have not yet run, and the call may still
        // be unresolved.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private JSONObject resolved(String method, JSObject options) {
        PluginCall call = call(method, options);
        assertNull(call.getErrorCode());
        return call.getData();
    }

    private JSONObject check() {
        return resolved("playCheck", new JSObject());
    }

    private String started(boolean immediate) {
        return resolved("playStart", new JSObject().put("immediate", immediate)).optString("type");
    }

    /** The page starts a FLEXIBLE update and the user accepts it. */
    private void startFlexible() {
        store.setUpdateAvailable(42);
        // With no priority and immediate false, the flow is flexible and waits for the user.
        started(false);
        store.userAcceptsUpdate();
        store.downloadStarts();
    }

    @Test
    public void infoReadsResourceManifestAndInstaller() {
        shadowOf(page.getPackageManager()).setInstallSourceInfo("uz.ofisbop.app", null, "com.android.vending");
        JSONObject info = resolved("info", new JSObject());
        assertEquals("com.android.vending", info.optString("installer"));
        // The default of true makes a missing siteBuild fail as well, and the next assert proves
        // the ofisbop_site bool resource exists.
        assertFalse(info.optBoolean("siteBuild", true));
        assertEquals(R.bool.ofisbop_site,
                page.getResources().getIdentifier("ofisbop_site", "bool", "uz.ofisbop.app"));
        assertEquals(1, info.optLong("versionCode"));
        assertEquals(35, info.optInt("sdk"));
    }

    @Test
    public void openUrlOpensApkLinkInBrowser() {
        resolved("openUrl", new JSObject().put("url", APK));
        Intent i = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(APK, i.getDataString());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openUrlRejectsOtherLinks() {
        // A wrong host, a wrong extension and a path that climbs out of /dl/ are all refused.
        for (String url : new String[] {"https://elsewhere.example/dl/a.apk",
                "https://downloads.example/dl/a.zip", "https://downloads.example/dl/../a.apk"})
            assertEquals(url, "BAD_URL", call("openUrl", new JSObject().put("url", url)).getErrorCode());
        assertEquals("BAD_URL", call("openUrl", new JSObject()).getErrorCode());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void openUrlRejectsWhenNoBrowser() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves, and the plugin turns that into NO_BROWSER.
        shadowOf(page.getApplication()).checkActivities(true);
        assertEquals("NO_BROWSER", call("openUrl", new JSObject().put("url", APK)).getErrorCode());
    }

    @Test
    public void playCheckDescribesUpdate() {
        store.setUpdateAvailable(42);
        // Priority 3 still reports flexible, and staleness 5 passes through as stalenessDays.
        store.setUpdatePriority(3);
        store.setClientVersionStalenessDays(5);
        JSONObject info = check();
        assertTrue(info.optBoolean("available"));
        assertEquals(42, info.optInt("versionCode"));
        assertEquals("flexible", info.optString("type"));
        assertEquals("none", info.optString("status"));
        assertEquals(3, info.optInt("priority"));
        assertEquals(5, info.optInt("stalenessDays"));
    }

    @Test
    public void nothingAvailable() {
        store.setUpdateNotAvailable();
        JSONObject info = check();
        assertFalse(info.optBoolean("available", true));
        // With nothing available, type is JSON null and stalenessDays is left out rather than set.
        assertTrue(info.isNull("type"));
        assertFalse(info.has("stalenessDays"));
        assertEquals("NOT_AVAILABLE", call("playStart", new JSObject()).getErrorCode());
    }

    @Test
    public void playStartStartsFlexibleFlow() {
        store.setUpdateAvailable(42);
        JSONObject r = resolved("playStart", new JSObject());
        assertEquals("flexible", r.optString("type"));
        assertEquals("ok", r.optString("result"));
        assertTrue(store.isConfirmationDialogVisible());
    }

    @Test
    public void updateTypeFollowsPriorityAndAllowedTypes() {
        store.setUpdateAvailable(42);
        // Priority 4 makes the update immediate even though playStart asked for flexible.
        store.setUpdatePriority(4);
        assertEquals("immediate", check().optString("type"));
        assertEquals("immediate", started(false));
        assertTrue(store.isImmediateFlowVisible());

        // Only IMMEDIATE is allowed, so with priority 0 the type is still immediate, because
        // flexible is not offered.
        store.setUpdateAvailable(42, AppUpdateType.IMMEDIATE);
        store.setUpdatePriority(0);
        assertEquals("immediate", check().optString("type"));
    }

    @Test
    public void immediateAskedOnlyWhereAllowed() {
        // Only FLEXIBLE is allowed, so a request for immediate falls back to flexible; when both
        // are allowed, the request is honoured.
        store.setUpdateAvailable(42, AppUpdateType.FLEXIBLE);
        assertEquals("flexible", started(true));
        store.setUpdateAvailable(42);
        assertEquals("immediate", started(true));
    }

    @Test
    public void playStateFollowsDownloadAndDownloadedHasNothingToStart() {
        startFlexible();
        store.downloadCompletes();
        // There is one event per status change, in order, from acceptance to the completed
        // download.
        assertEquals(List.of("pending", "downloading", "downloaded"), states);
        JSONObject info = check();
        // Once the update is downloaded there is nothing left to start, so type is null while
        // available, downloaded and inProgress stay true.
        assertTrue(info.isNull("type"));
        assertTrue(info.optBoolean("available"));
        assertTrue(info.optBoolean("downloaded"));
        assertTrue(info.optBoolean("inProgress"));
    }

    @Test
    public void playCompleteInstallsDownloadedUpdate() {
        startFlexible();
        store.downloadCompletes();
        resolved("playComplete", new JSObject());
        // Completing the downloaded update brings up the fake's install splash screen.
        assertTrue(store.isInstallSplashScreenVisible());
    }

    @Test
    public void playErrorsCarryTheirCode() {
        store.setUpdateAvailable(42);
        // Completing with nothing downloaded makes the fake fail, and the rejection code is PLAY_
        // followed by the Play install error code.
        assertEquals("PLAY_" + InstallErrorCode.ERROR_DOWNLOAD_NOT_PRESENT,
                call("playComplete", new JSObject()).getErrorCode());
    }

    @Test
    public void playCheckFollowsInstallOnceUntilDestroy() {
        startFlexible();
        app.pause().stop().destroy();
        states.clear();
        // Destroying the activity removed the plugin's install listener, so this download
        // completion emits nothing.
        store.downloadCompletes();
        assertEquals(List.of(), states);

        page = Robolectric.buildActivity(MainActivity.class).setup().get();
        page.addListener("playState", e -> states.add(e.optString("status")));
        // Two checks run on a fresh activity, and the single installing event below shows the
        // listener was attached once, not once per check.
        check();
        check();
        store.completeUpdate();
        assertEquals(List.of("installing"), states);
    }

    @Test
    public void resumeReachesPage() {
        // Setup's own resume ran before the listener was added, so only this one counts.
        app.pause().resume();
        assertEquals(1, resumes);
    }
}
