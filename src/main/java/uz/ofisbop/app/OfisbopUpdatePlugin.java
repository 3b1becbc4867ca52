/*
 * Exposes app-update operations to the JavaScript side of a Capacitor app: it reports how this
 * copy was installed and its version, opens an allowed APK link in a browser, and drives Google
 * Play's in-app update flow. All Play calls share one lazily created AppUpdateManager from aum().
 * A single install-state listener, registered on demand by listenPlay(), forwards progress to JS
 * as "playState" events until the plugin is destroyed. PlayUpdate chooses the update type and
 * builds the Play payloads that JS receives.
 */
package uz.ofisbop.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;

/**
 * Ilova yangilanishi: o'rnatuvchi haqida ma'lumot, /dl/ dagi APK havolasini
 * brauzerda ochish va Play Core orqali ilova ichidagi yangilanish.
 */
@CapacitorPlugin(name = "OfisbopUpdate")
public class OfisbopUpdatePlugin extends Plugin {

    /**
     * openUrl passes a link to a browser only if the link begins with this prefix.
     */
    private static final String DL_PREFIX = "https://downloads.example/dl/";

    /**
     * Created on first use by aum() and reused afterwards, so every Play call and the listener
     * share one manager; it stays null if no Play method ran, which handleOnDestroy checks.
     */
    private AppUpdateManager aum;
    /**
     * Non-null only while registered, and doubles as the guard that stops listenPlay from
     * registering a second listener.
     */
    private InstallStateUpdatedListener playListener;

    private PackageManager pm() { return getContext().getPackageManager(); }

    private AppUpdateManager aum() {
        if (aum == null) aum = AppUpdateManagerFactory.create(getContext());
        return aum;
    }

    /**
     * Idempotent: after the first registration later calls return at once. Each state change is
     * converted by PlayUpdate.describe(InstallState) and sent as a "playState" event.
     */
    private void listenPlay() {
        if (playListener != null) return;
        playListener = state ->
                notifyListeners("playState", PlayUpdate.describe(state));
        aum().registerListener(playListener);
    }

    /**
     * Builds the reject code for Play failures: an InstallException with error code 3 gives
     * "PLAY_3", and any other exception gives plain "PLAY".
     */
    private static String playCode(Exception e) {
        if (e instanceof InstallException)
            return "PLAY_" + ((InstallException) e).getErrorCode();
        return "PLAY";
    }

    /** "ofisbop_site" bool resursi rost bo'lsa — saytdan tarqatiladigan build. */
    private boolean siteBuild() {
        try {
            // getIdentifier returns 0 when the resource is absent, so the id check skips a lookup
            // that would throw; any failure counts as not a site build.
            int id = getContext().getResources().getIdentifier("ofisbop_site", "bool",
                    getContext().getPackageName());
            return id != 0 && getContext().getResources().getBoolean(id);
        } catch (Exception e) {
            return false;
        }
    }

    private String installer() {
        String pkg = getContext().getPackageName();
        try {
            // From API 30 the installer comes from getInstallSourceInfo, while older releases use
            // the deprecated getInstallerPackageName; an unknown installer or any exception yields
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm().getInstallSourceInfo(pkg).getInstallingPackageName();
            }
            return pm().getInstallerPackageName(pkg);
        } catch (Exception e) {
            return null;
        }
    }

    private long versionCode() {
        try {
            PackageInfo info = pm().getPackageInfo(getContext().getPackageName(), 0);
            // The long version code exists from API 28; older releases only have the int field,
            // and 0 signals a failed lookup.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    @PluginMethod
    public void info(PluginCall call) {
        // Each helper swallows its own errors, so a failed lookup shows up as null, false or 0 in
        // the result rather than as a rejection.
        JSObject r = new JSObject();
        r.put("installer", installer());
        r.put("siteBuild", siteBuild());
        r.put("versionCode", versionCode());
        r.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    /** Faqat DL_PREFIX ostidagi ".apk" havolalarini brauzerda ochadi. */
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        // All three checks must pass; the ".." test blocks paths that climb out of the prefix, so
        // the prefix followed by "a/../x.apk" is rejected, and a missing url arrives as "" and
        // fails the prefix check.
        if (!url.startsWith(DL_PREFIX) || !url.endsWith(".apk") || url.contains("..")) {
            call.reject("Noto'g'ri manzil", "BAD_URL");
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // BROWSABLE restricts the intent to activities that accept links from a browser; if no
            // activity can handle it, the exception becomes a "NO_BROWSER" rejection.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()), "NO_BROWSER");
        }
    }

    @PluginMethod
    public void playCheck(PluginCall call) {
        try {
            // Any status other than UNKNOWN means Play reports an install in some state, so the
            // listener is attached before resolving and JS then receives its later progress.
            aum().getAppUpdateInfo()
                    .addOnSuccessListener(info -> {
                        // O'rnatish jarayoni bor bo'lsa, holat o'zgarishlarini kuzatamiz.
                        if (info.installStatus() != InstallStatus.UNKNOWN)
                            listenPlay();
                        call.resolve(PlayUpdate.describe(info));
                    })
                    .addOnFailureListener(ex -> call.reject(String.valueOf(ex.getMessage()), playCode(ex)));
        } catch (Exception e) {
            // Synchronous failures reject with plain "PLAY"; asynchronous ones go through
            // playCode.
            call.reject(String.valueOf(e.getMessage()), "PLAY");
        }
    }

    /** Play yangilanish oqimini boshlaydi; "immediate" so'ralsa va ruxsat bo'lsa IMMEDIATE. */
    @PluginMethod
    public void playStart(PluginCall call) {
        // The Play update UI is launched from an activity, so without one the call rejects early.
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Faol oyna yo'q", "NO_ACTIVITY");
            return;
        }
        // getBoolean can return null, and TRUE.equals treats that as false.
        final boolean immediate = Boolean.TRUE.equals(call.getBoolean("immediate", false));
        try {
            aum().getAppUpdateInfo().addOnSuccessListener(info -> {
                int type = PlayUpdate.chooseType(info);
                // The JS flag can only upgrade a type that chooseType already picked: FLEXIBLE
                // with immediate=true and IMMEDIATE allowed becomes IMMEDIATE, while -1 still
                // rejects.
                if (type >= 0 && immediate && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                    type = AppUpdateType.IMMEDIATE;
                if (type < 0) {
                    call.reject("Yangilanish yo'q", "NOT_AVAILABLE");
                    return;
                }
                // FLEXIBLE yuklanish fonda boradi — holatini kuzatamiz.
                if (type == AppUpdateType.FLEXIBLE) listenPlay();

                // type is reassigned above, so the inner lambda needs this effectively final copy.
                final int chosen = type;
                aum().startUpdateFlow(info, activity,
                                AppUpdateOptions.newBuilder(type).build())
                        .addOnSuccessListener(code -> {
                            JSObject r = new JSObject();
                            r.put("type", chosen == AppUpdateType.IMMEDIATE
                                    ? "immediate" : "flexible");
                            // Known result codes map to words, and any other code is passed on as
                            // its decimal string.
                            r.put("result", code == Activity.RESULT_OK ? "ok"
                                    : code == Activity.RESULT_CANCELED ? "canceled"
                                    : code == ActivityResult.RESULT_IN_APP_UPDATE_FAILED
                                    ? "failed" : String.valueOf(code));
                            call.resolve(r);
                        })
                        .addOnFailureListener(ex ->
                                call.reject(String.valueOf(ex.getMessage()), playCode(ex)));
            }).addOnFailureListener(ex ->
                    call.reject(String.valueOf(ex.getMessage()), playCode(ex)));
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()), "PLAY");
        }
    }

    /** Yuklab olingan FLEXIBLE yangilanishni o'rnatishni yakunlaydi. */
    @PluginMethod
    public void playComplete(PluginCall call) {
        try {
            // Completes a flexible update that has finished downloading; Play failures are mapped
            // by playCode.
            aum().completeUpdate()
                    .addOnSuccessListener(v -> call.resolve())
                    .addOnFailureListener(ex ->
                            call.reject(String.valueOf(ex.getMessage()), playCode(ex)));
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()), "PLAY");
        }
    }

    @Override
    protected void handleOnResume() {
        // Sends an empty "resume" event to JS each time the host activity resumes.
        notifyListeners("resume", new JSObject());
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters only when both objects exist; clearing the field lets listenPlay register
        // again if a later call needs it.
        if (aum != null && playListener != null) aum.unregisterListener(playListener);
        playListener = null;
    }
}
