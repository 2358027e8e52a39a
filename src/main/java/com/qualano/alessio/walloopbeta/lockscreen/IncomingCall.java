package com.qualano.alessio.walloopbeta.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Every received broadcast registers the one CallStateListener for call state changes; listening
 * again with the same listener replaces its registration.
 */
public class IncomingCall extends BroadcastReceiver {
    private static CallStateListener callStateListener;
    private TelephonyManager telephonyManager;
    @Override
    public void onReceive(Context context, Intent intent) {

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An IllegalStateException from listen is ignored, so the receiver still returns normally.
        try{
                if (callStateListener == null) callStateListener = new CallStateListener(context);
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }catch(IllegalStateException e){

        }
    }

}
