package com.qualano.alessio.walloopbeta;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/** Opens the system's notification-access settings; the answer comes back with request code 1. */
class AllowClickListener implements View.OnClickListener {
    private final LockScreenActivity activity;

    AllowClickListener(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Request code 1 marks this return from the settings screen; even a cancelled result hides
        // the permission row.
        activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 1);
    }
}
