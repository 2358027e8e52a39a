/*
 * Keeps the system keyguard disabled and listens for screen-on and screen-off broadcasts through a
 * ScreenStateReceiver for as long as the service lives. onCreate shows a foreground notification
 * on Android O and later, disables the keyguard, registers the receiver and only then sets the
 * static running flag. onDestroy uses that flag to undo both steps once. The service also asks to
 * be restarted when its task is removed or the system kills it.
 */
package com.qualano.alessio.walloopbeta.lockscreen;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import setup.ServiceSetup;

public class LockScreenService extends Service {

    private BroadcastReceiver screenReceiver;
    private KeyguardManager.KeyguardLock locker;
    /**
     * Static so other code can check it; it turns true only after the receiver is registered, so
     * an early SecurityException leaves it false.
     */
    public static boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();

        try {

            /*
             * 01       Create the permanent notification
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The id of the channel.
                String id = "my_channel_01";

                // The user-visible name of the channel.
                CharSequence name = "Channel human readable title";

                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel mChannel;

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                ServiceSetup.prepare();
                mChannel = new NotificationChannel(id, name, importance);

                notificationManager.createNotificationChannel(mChannel);

                // On O and later a service started with startForegroundService, as onTaskRemoved
                // does, must call startForeground; notification id 1 is used.
                startForeground(1, new NotificationCompat.Builder(this, id)

                        .setContentTitle("aaa")
                        .setContentText("bbb").build());
            }

         /*
          * 02       Disable the keyguard and create the receiver
          */
            // Disable the system keyguard
            locker = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("IN");
            // The lock is kept in a field so onDestroy can re-enable the keyguard through the same
            // instance.
            locker.disableKeyguard();

            // Create the expected action
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.setPriority(999);

            // Create and register the receiver
            screenReceiver = new ScreenStateReceiver();
            // Screen on and off broadcasts reach only receivers registered at runtime like this,
            // not ones declared in the manifest.
            registerReceiver(screenReceiver, filter);


            running= true;
        } catch (SecurityException e) {
            // running stays false here, so onDestroy skips the unregister and re-enable.
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // prevent duplicate unregisters; the system keyguard is enabled again when the service ends
        if (running) {
            running = false;
            unregisterReceiver(screenReceiver);
            locker.reenableKeyguard();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Restarts the service when the user removes the app's task.
            startForegroundService(new Intent(getApplicationContext(), LockScreenService.class));
        } else {
            startService(new Intent(getApplicationContext(), LockScreenService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, calling this method again with a null
        // intent, which is ignored here.
        return START_STICKY;
    }

}
