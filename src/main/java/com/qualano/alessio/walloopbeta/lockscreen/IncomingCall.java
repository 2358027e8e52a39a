package com.qualano.alessio.walloopbeta.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Every received broadcast registers a new CallStateListener for call state changes.
 */
public class IncomingCall extends BroadcastReceiver {
    private TelephonyManager telephonyManager;
    @Override
    public void onReceive(Context context, Intent intent) {

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An IllegalStateException from listen is ignored, so the receiver still returns normally.
        try{
                telephonyManager.listen(new CallStateListener(context), PhoneStateListener.LISTEN_CALL_STATE);
        }catch(IllegalStateException e){

        }
    }

}
