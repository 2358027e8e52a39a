/*
 * While connected, broadcasts the full list of active notifications locally: on connect, on every
 * post and removal, and on a get_notifications command. A clear_notification command cancels, by
 * key, the notification passed in its data extra.
 */
package com.qualano.alessio.walloopbeta.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hands the phone's notifications to the lock screen through local broadcasts, and clears the ones
 * it is asked to, while the system has it connected.
 */
public class NotificationListener extends NotificationListenerService {
    static final String COMMAND_ACTION = "com.example.walloopbeta.NOTIFICATION_LISTENER_COMMAND";
    static final String DATA_ACTION = "com.example.walloopbeta.NOTIFICATION_LISTENER_DATA";

    /**
     * This is registered only between connect and disconnect, so commands sent while disconnected
     * are not heard.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if ("get_notifications".equals(command)) {
                sendNotifications();
            } else if ("clear_notification".equals(command)) {
                StatusBarNotification notification = intent.getParcelableExtra("data");
                cancelNotification(notification.getKey());
            }
        }
    };

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver, new IntentFilter(COMMAND_ACTION));
        // A lock screen that is already waiting gets the list as soon as access connects.
        sendNotifications();
    }

    @Override
    public void onListenerDisconnected() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The single notification is not sent; each change rebroadcasts the whole list, so
        // receivers replace their list rather than merge.
        sendNotifications();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        sendNotifications();
    }

    private void sendNotifications() {
        Intent data = new Intent(DATA_ACTION);
        // The array of StatusBarNotification objects travels in the data extra under DATA_ACTION.
        data.putExtra("data", getActiveNotifications());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(data);
    }
}
