/*
 * Converts Play Core update info and install progress into JSON for the JavaScript side and
 * decides which update flow to use. chooseType is the single decision point:
 * describe(AppUpdateInfo) reports its choice as "type", and the plugin calls it before starting a
 * flow. status() gives both describe methods the same status words.
 */
package uz.ofisbop.app;

import com.getcapacitor.JSObject;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Play Core'ning AppUpdateInfo va InstallState obyektlarini JS uchun JSON'ga o'giradi.
 */
final class PlayUpdate {

    /** Developer-set urgency: 4+ -> "immediate". */
    static final int CRITICAL_PRIORITY = 4;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PlayUpdate() {}

    /** Yangilanish turini tanlaydi: IMMEDIATE, FLEXIBLE yoki -1 (yangilanish yo'q). */
    static int chooseType(AppUpdateInfo info) {
        // Returns an AppUpdateType constant, or -1 when no flow should be started.
        int availability = info.updateAvailability();

        // Boshlangan yangilanish hali yuklab olinmagan bo'lsa, IMMEDIATE bilan davom ettiriladi.
        if (availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // An in-progress update that has already downloaded needs completing rather than a new
            // flow, so it returns -1; otherwise it resumes only as IMMEDIATE, if that is allowed.
            if (info.installStatus() == InstallStatus.DOWNLOADED) return -1;
            return info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    ? AppUpdateType.IMMEDIATE : -1;
        }

        // Any availability other than UPDATE_AVAILABLE or an in-progress update means there is
        // nothing to start.
        if (availability != UpdateAvailability.UPDATE_AVAILABLE) return -1;

        // Priority 5 with IMMEDIATE allowed gives IMMEDIATE; priority 2 with both allowed gives
        // FLEXIBLE; priority 5 with only FLEXIBLE allowed gives FLEXIBLE.
        boolean critical = info.updatePriority() >= CRITICAL_PRIORITY
                && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
        if (critical) return AppUpdateType.IMMEDIATE;
        if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
            return AppUpdateType.FLEXIBLE;
        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
            return AppUpdateType.IMMEDIATE;
        return -1;
    }

    /**
     * Codes not listed, including UNKNOWN, map to "none".
     */
    static String status(int installStatus) {
        switch (installStatus) {
            case InstallStatus.PENDING: return "pending";
            case InstallStatus.DOWNLOADING: return "downloading";
            case InstallStatus.DOWNLOADED: return "downloaded";
            case InstallStatus.INSTALLING: return "installing";
            case InstallStatus.INSTALLED: return "installed";
            case InstallStatus.FAILED: return "failed";
            case InstallStatus.CANCELED: return "canceled";
            default: return "none";
        }
    }

    static JSObject describe(AppUpdateInfo info) {
        JSObject o = new JSObject();
        int availability = info.updateAvailability();
        int type = chooseType(info);
        boolean downloaded = info.installStatus() == InstallStatus.DOWNLOADED;
        boolean inProgress =
                availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;

        // "available" is also true for an in-progress or downloaded update, even when chooseType
        // returns -1, so "type" can be null while "available" is true.
        o.put("available",
                availability == UpdateAvailability.UPDATE_AVAILABLE
                        || inProgress || downloaded);
        o.put("versionCode", info.availableVersionCode());
        o.put("type", type == AppUpdateType.IMMEDIATE ? "immediate"
                : type == AppUpdateType.FLEXIBLE ? "flexible" : null);
        o.put("status", status(info.installStatus()));
        o.put("downloaded", downloaded);
        o.put("inProgress", inProgress);
        o.put("bytes", info.bytesDownloaded());
        o.put("total", info.totalBytesToDownload());
        o.put("priority", info.updatePriority());

        // Staleness is a boxed Integer that can be null, and in that case the key is left out.
        Integer staleness = info.clientVersionStalenessDays();
        if (staleness != null) o.put("stalenessDays", staleness);
        return o;
    }

    static JSObject describe(InstallState s) {
        JSObject o = new JSObject();
        o.put("status", status(s.installStatus()));
        o.put("downloaded", s.installStatus() == InstallStatus.DOWNLOADED);
        o.put("bytes", s.bytesDownloaded());
        o.put("total", s.totalBytesToDownload());
        // Carries Play's raw install error code without translating it.
        o.put("error", s.installErrorCode());
        return o;
    }
}
