/*
 * Relaunches the app: it starts this package's launch intent with FLAG_ACTIVITY_CLEAR_TOP from the
 * given activity, then calls ApplicationHelper.exit.
 */
package com.belrozo.android;

import android.app.Activity;
import android.content.Intent;

final class RestartAppRunnable implements Runnable {

    private final Activity activity;

    RestartAppRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Intent intent = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        ApplicationHelper.exit();
    }

}
