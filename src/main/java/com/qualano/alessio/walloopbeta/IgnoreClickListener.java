package com.qualano.alessio.walloopbeta;

import android.content.Context;
import android.view.View;

/** Remembers in the activity's own preferences that notification access is not wanted. */
class IgnoreClickListener implements View.OnClickListener {
    private final LockScreenActivity activity;

    IgnoreClickListener(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Kept in the activity's own preferences, so lock screens opened later read it and keep
        // the row hidden.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("ignore_notifications", true).apply();
        activity.permissionRow.setVisibility(View.GONE);
    }
}
