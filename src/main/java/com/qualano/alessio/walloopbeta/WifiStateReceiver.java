package com.qualano.alessio.walloopbeta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/** Shows the Wi-Fi signal, 0 to 4 bars, as the level of the lock screen's signal image. */
class WifiStateReceiver extends BroadcastReceiver {
    /**
     * calculateSignalLevel returns 0 to SIGNAL_LEVELS - 1: 4 bars give 4 * 10000 / 4 = 10000, and
     * 2 bars give 5000.
     */
    static final int SIGNAL_LEVELS = 5;
    private final LockScreenActivity activity;

    WifiStateReceiver(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Read from WifiManager rather than from the intent, so any broadcast refreshes the bars.
        int rssi = wifiManager.getConnectionInfo().getRssi();
        // The image is a clip drawable: level 10000 shows it whole.
        activity.wifiSignal.setImageLevel(WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVELS) * 10000 / (SIGNAL_LEVELS - 1));
    }
}
