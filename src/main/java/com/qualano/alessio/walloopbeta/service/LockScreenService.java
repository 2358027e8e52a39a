/*
 * Runs as a started service that stays running and, on Android O and later, in the foreground with
 * an ongoing notification. It registers a screen-off broadcast receiver in onCreate and
 * unregisters it in onDestroy. The receiver gets a reference to this service, and the
 * package-visible launchLockScreen opens LockScreenActivity.
 */
package com.qualano.alessio.walloopbeta.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.qualano.alessio.walloopbeta.LockScreenActivity;
import com.qualano.alessio.walloopbeta.R;

public class LockScreenService extends Service {
    private final String tag = LockScreenService.class.getSimpleName();
    /**
     * Set in onCreate, so launchLockScreen works only after the service has been created.
     */
    private Context context = null;
    private BroadcastReceiver screenOffReceiver = new ScreenOffReceiver(this);

    private void showForegroundNotification() {
        // The channel id must match the one passed to the builder below, or the notification has
        // no channel.
        NotificationChannel chan = new NotificationChannel("com.example.walloopbeta", "Walloop Lockscreen Channel ", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        // Tapping the notification opens the system notification settings page for this app's
        // package.
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.example.walloopbeta").setOngoing(true).setSmallIcon(R.drawable.lockscreen_icon).setContentTitle("Walloop Lockscreen is active!").setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(Notification.CATEGORY_SERVICE).setContentIntent(contentIntent);

        // Promotes the service to the foreground with notification id 2.
        startForeground(2, notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        // NotificationChannel exists only from API 26, so older devices skip the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            showForegroundNotification();
        toggleScreenOffReceiver(true);
    }

    @Override
    public void onDestroy() {
        toggleScreenOffReceiver(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent itself is
        // ignored.
        return START_STICKY;
    }

    private void toggleScreenOffReceiver(boolean enable) {
        if (enable) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenOffReceiver, filter);
        } else if (screenOffReceiver != null) {
            try {
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException.
                unregisterReceiver(screenOffReceiver);
            } catch (IllegalArgumentException e) {
                // A failed unregister is only logged, so onDestroy still completes.
                e.printStackTrace();
            }
        }
    }

    final void launchLockScreen() {
        Intent lockScreenIntent = new Intent(context, LockScreenActivity.class);
        // Starting an activity from a non-activity context requires a new task.
        lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(lockScreenIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
