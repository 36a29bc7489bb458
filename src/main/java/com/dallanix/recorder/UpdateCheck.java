/*
 * Asks Google Play whether a newer version is out and, where Play allows an immediate update,
 * starts that update flow over the activity. Any failure, as on a device without the Play Store,
 * is ignored and the app runs on.
 */
package com.dallanix.recorder;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/** In-app update check through the Play in-app update API. */
public final class UpdateCheck {

    private static final int REQ_UPDATE = 9103;

    private UpdateCheck() {
    }

    public static void check(Activity a) {
        try {
            AppUpdateManager m = AppUpdateManagerFactory.create(a);
            m.getAppUpdateInfo().addOnSuccessListener(info -> {
                if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                        || !info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) return;
                try {
                    m.startUpdateFlowForResult(info, a,
                            AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQ_UPDATE);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }
}
