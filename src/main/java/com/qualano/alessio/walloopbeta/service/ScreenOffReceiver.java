package com.qualano.alessio.walloopbeta.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Opens the lock screen of its service when the screen turns off. */
class ScreenOffReceiver extends BroadcastReceiver {
    private final LockScreenService service;

    ScreenOffReceiver(LockScreenService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; the service decides how the lock screen opens.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) service.launchLockScreen();
    }
}
