/*
 * Fires a notification's content intent when its lock-screen row is clicked, using the row's
 * context, and logs rather than fails when that intent was cancelled.
 */
package com.qualano.alessio.walloopbeta;

import android.app.Notification;
import android.app.PendingIntent;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;

/** Opens a notification's content intent when its row is tapped. */
class NotificationClickListener implements View.OnClickListener {
    private final LockScreenActivity.NotificationAdapter.NotificationViewHolder holder;
    private final StatusBarNotification notification;
    private final Notification n;

    NotificationClickListener(LockScreenActivity.NotificationAdapter.NotificationViewHolder holder, StatusBarNotification notification, Notification n) {
        this.holder = holder;
        this.notification = notification;
        this.n = n;
    }

    @Override
    public void onClick(View v) {
        // A notification with no content intent makes the click do nothing.
        if (n.contentIntent == null) return;
        try {
            // Request code 0 and no fill-in intent, so the intent is sent as its poster built it.
            n.contentIntent.send(holder.itemView.getContext(), 0, null);
        } catch (PendingIntent.CanceledException e) {
            Log.w("NotificationClick", "Content intent of " + notification.getKey() + " is cancelled", e);
        }
    }
}
