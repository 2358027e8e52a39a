/*
 * Turns each battery broadcast into the lock screen's battery meter: the level as a percentage of
 * the reported scale, and a charging flag.
 */
package com.qualano.alessio.walloopbeta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/** Shows the battery level and whether it charges on the lock screen's battery meter. */
class BatteryReceiver extends BroadcastReceiver {
    private final LockScreenActivity activity;

    BatteryReceiver(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // This is an integer percent, rounded down: level 40 of scale 200 gives 40 * 100 / 200 =
        // 20.
        activity.batteryMeter.setChargeLevel(level * 100 / scale);
        // Only STATUS_CHARGING counts; full, discharging or unknown all show as not charging.
        activity.batteryMeter.setCharging(status == BatteryManager.BATTERY_STATUS_CHARGING);
    }
}
