package com.qualano.alessio.walloopbeta.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/** Closes the lock for a call, leaving it suspended, and opens a suspended lock again when the call ends. */
public class CallStateListener extends PhoneStateListener {
    private final Context context;

    public CallStateListener(Context context) {
        // The application context, so this listener holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (MyApplication.isSuspended()) {
                // Starting an activity from a non-activity context needs NEW_TASK.
                context.startActivity(new Intent(context, LockPatternActive.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            // Ringing and off-hook both close the lock.
            LockPatternActive.finishActivity();
        }
    }
}
