/*
 * Starts LockPatternActive on each screen-off broadcast and ignores other actions.
 */
package com.qualano.alessio.walloopbeta.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Opens the pattern lock when the screen turns off. */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // A receiver's context is not an activity, so the start needs a new task.
            context.startActivity(new Intent(context, LockPatternActive.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
