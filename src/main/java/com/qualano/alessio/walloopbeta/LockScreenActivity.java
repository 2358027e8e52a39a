/*
 * Shows a lock screen over the keyguard: a video from VideoFiles, the date, battery and Wi-Fi
 * indicators, and a list of the device's notifications. Notifications reach the activity through
 * local broadcasts. onStart sends a get_notifications command, NotificationReceiver passes the
 * reply array to NotificationAdapter, and swiping a row away sends a clear_notification command
 * back. A fling in any direction, or accepting the double-lock dialog, dismisses the keyguard and
 * finishes the activity. Battery and Wi-Fi receivers live only between onResume and onPause. The
 * static videoPlaying flag, reset in onCreate, decides whether onResume starts the video and
 * onStop pauses it.
 */
package com.qualano.alessio.walloopbeta;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualano.alessio.walloopbeta.ui.dialog.ConfirmDialogFragment;
import com.qualano.alessio.walloopbeta.util.VideoFiles;

import eo.view.batterymeter.BatteryMeterView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LockScreenActivity extends AppCompatActivity implements ConfirmDialogFragment.DialogCallback {

    ScalableVideoView videoView;
    /**
     * Static, so one value is shared by every instance of this activity; each onCreate resets it
     * to false before the video is prepared.
     */
    static boolean videoPlaying;
    private GestureDetector gestureDetector;

    private RecyclerView notificationList;
    NotificationAdapter notificationAdapter;
    private NotificationReceiver notificationReceiver;

    BatteryMeterView batteryMeter;
    ImageView wifiSignal;
    /**
     * These receiver instances are created once, with this activity, and reused for every
     * onResume/onPause registration pair.
     */
    private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);
    private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);

    /**
     * Made visible in onCreate only when the listener permission is missing, and hidden again by
     * onActivityResult for request code 1.
     */
    View permissionRow;

    /**
     * Returns true at the first enabled listener package equal to this app's package name; an
     * empty set yields false.
     */
    private boolean isNotificationListenerEnabled() {
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext());

        for (String packageName : packageNames) {
            if (packageName.equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void showDoubleLockScreenDialog(){
        // No title is passed; only the message text is given to the dialog.
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(null, "To prevent multiple lock screens showing, it's recommended to disable duplicated Lock-screen.");
        dialog.show(getSupportFragmentManager(), "DoubleLockScreenDialogFragment");
    }

    /**
     * On API 26 and later the system is asked to dismiss the keyguard, with no callback. Older
     * versions disable it through a KeyguardLock tagged "keyguard".
     */
    private void dismissKeyguard(){
        KeyguardManager keyguard = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            keyguard.requestDismissKeyguard(this, null);
        } else {
            KeyguardManager.KeyguardLock keyguardLock = keyguard.newKeyguardLock("keyguard");
            keyguardLock.disableKeyguard();
        }
    }

    /**
     * Immersive fullscreen flags hide the status and navigation bars while the layout keeps the
     * full screen; onWindowFocusChanged calls this again on each focus gain.
     */
    private void hideSystemUi(){
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * The keyguard is dismissed before the activity finishes, so the user lands past the lock
     * screen rather than back on it.
     */
    private void dismissAndFinish(){
        dismissKeyguard();
        finish();
    }

    /**
     * getPreferences reads this activity's own private preference file. A missing key counts as
     * false, so the permission row is offered until the flag is stored as true.
     */
    private boolean ignoresNotifications(){
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        return preferences.getBoolean("ignore_notifications", false);
    }

    // Positive answer of the double lock screen dialog: opens the screen lock settings
    @Override
    public void onAllow(DialogFragment dialog){
        // Opens the screen-lock settings, then dismisses the keyguard and finishes, so the
        // settings screen is not left behind this activity.
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        startActivity(intent);
        dismissKeyguard();
        finish();
    }

    // Negative answer of the double lock screen dialog
    @Override
    public void onIgnore(DialogFragment dialog){

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 1 hides the permission row, whatever resultCode is;
        // permissionRow is always assigned in onCreate before this can run.
        if (requestCode == 1) permissionRow.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can come back after the system has shown its bars, so the immersive flags are
        // reapplied only on gaining focus.
        if(hasFocus){
            hideSystemUi();
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Keyguard and fullscreen window flags are added before super.onAttachedToWindow; only
        // navigation hiding is set here, and the full immersive set follows once focus arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPlaying = false;
        setContentView(R.layout.activity_lockscreen);

        batteryMeter = findViewById(R.id.batteryMeter);
        wifiSignal = findViewById(R.id.wifi_signal);

        videoView = findViewById(R.id.videoView);
        File videoFile = VideoFiles.getVideoFile(getApplicationContext());
        Uri u = Uri.fromFile(videoFile);

        // If setting the source fails, the stack trace is printed and preparation is still started
        // on the same view.
        try {
            videoView.setDataSource(getApplicationContext(), u);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The error listener is attached before prepareAsync so failures during asynchronous
        // preparation reach it.
        videoView.setOnErrorListener(new VideoErrorListener(this));
        videoView.prepareAsync(new VideoPreparedListener(this));

        TextView dateTv = findViewById(R.id.date_tv);
        // Weekday, month and day without the year, formatted once for the current time; the text
        // does not change while the activity stays open.
        int flags =
                DateUtils.FORMAT_SHOW_WEEKDAY |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_NO_YEAR;
        String dateString = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), flags);
        dateTv.setText(dateString);

        // Notification-listener permission checker
        permissionRow = findViewById(R.id.permission_row);
        // The row is shown, and its two buttons wired, only when the user has not opted out and
        // the listener is not yet enabled.
        if (!ignoresNotifications() && !isNotificationListenerEnabled()) {
            permissionRow.setVisibility(View.VISIBLE);

            findViewById(R.id.allow_btn).setOnClickListener(new AllowClickListener(this));
            findViewById(R.id.ignore_btn).setOnClickListener(new IgnoreClickListener(this));
        }

        // Receives every touch from onTouchEvent; SwipeGestureListener turns long, fast flings
        // into a dismissal.
        gestureDetector = new GestureDetector(getApplicationContext(), new SwipeGestureListener());

        notificationList = findViewById(R.id.notification_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        notificationList.setLayoutManager(linearLayoutManager);
        notificationAdapter = new NotificationAdapter();
        notificationList.setAdapter(notificationAdapter);

        // Swipe to dismiss support for notifications
        SwipeToDismissCallback swipeHandler = new SwipeToDismissCallback(this, 0, ItemTouchHelper.START | ItemTouchHelper.END);
        // Drag directions are 0 and swipe directions are START|END, so rows cannot be reordered
        // and can be swiped away horizontally in both directions.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(notificationList);

        notificationReceiver = new NotificationReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Registered in onCreate and removed in onDestroy, so the list keeps receiving updates
        // while the activity is stopped but not destroyed.
        intentFilter.addAction("com.example.walloopbeta.NOTIFICATION_LISTENER_DATA");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(notificationReceiver, intentFilter);

        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // A locked keyguard at creation means the system lock screen is also active, so the dialog
        // suggests turning it off; its answers arrive in onAllow and onIgnore.
        if(km.isKeyguardLocked()){
            showDoubleLockScreenDialog();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must stay paired with the registrations in onResume: unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(wifiReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The video is resumed only after the flag has been set; before that, playback is left to
        // the preparation path.
        if(videoPlaying) videoView.start();

        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        IntentFilter wifiFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        registerReceiver(wifiReceiver, wifiFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Asks the notification listener for the full current list each time the activity becomes
        // visible; the answer arrives in NotificationReceiver.
        Intent  commandIntent = new Intent("com.example.walloopbeta.NOTIFICATION_LISTENER_COMMAND");
        commandIntent.putExtra("command", "get_notifications");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(commandIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pauses only when playback was marked as started, mirroring the check in onResume.
        if(videoPlaying){
            videoView.pause();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is fed to the detector, but its result is ignored and the default handling
        // decides the return value.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    // Notifications receiver
    class NotificationReceiver extends BroadcastReceiver{

        // The notifications are received from the notification listener
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is expected to carry the array under "data"; setNotifications iterates
            // it directly and replaces the whole list.
            StatusBarNotification[] notifications = (StatusBarNotification[]) intent.getParcelableArrayExtra("data");
            notificationAdapter.setNotifications(notifications);
        }
    }

    // Gesture listener that dismisses the lock screen when the user swipes in any direction
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Each direction needs more than 120 px of travel and more than 200 px/s on that axis.
            // Example: x from 500 to 300 with velocityX -800 gives 200 > 120 and 800 > 200, so the
            // lock screen is dismissed. Horizontal tests run first, so a diagonal fling matching
            // both axes takes a horizontal branch.
            if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200){
                // Swipe from right to left
                dismissAndFinish();
                return false;
            }
            if(e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200){
                // Swipe from left to right
                dismissAndFinish();
                return false;
            }

            if(e1.getY() - e2.getY() > 120 && Math.abs(velocityY) > 200){
                // Swipe from bottom to top
                dismissAndFinish();
                return false;
            }
            // This last branch has no return of its own and falls through to the shared return
            // false.
            if(e2.getY() - e1.getY() > 120 && Math.abs(velocityY) > 200){
                // Swipe from top to bottom
                dismissAndFinish();
            }
            return false;
        }
    }

    // Backpress disabled
    @Override
    public void onBackPressed() {
        // Leaving this empty means the back key never closes the lock screen; only a fling or the
        // dialog does.
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    // Sends an intent to the notification listener to clear the selected notification
    private void clearNotification(StatusBarNotification notification){
        // The StatusBarNotification itself travels as the "data" extra, so the listener can
        // identify which notification to cancel.
        Intent commandIntent = new Intent("com.example.walloopbeta.NOTIFICATION_LISTENER_COMMAND");
        commandIntent.putExtra("command", "clear_notification");
        commandIntent.putExtra("data", notification);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(commandIntent);
    }

    /* Custom adapter for notifications in the recyclerview.
    * Handles the notifications array and manages the
    * interaction with the user
    */
    class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>{

        /**
         * Holds only the rows kept by setNotifications' group filter; adapter positions index
         * directly into this list.
         */
        private List<StatusBarNotification> notifications;

        public NotificationAdapter(){
            notifications = new ArrayList<>();
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lockscreen_recyclerview_notification_item, parent, false);
            return new NotificationViewHolder(v);
        }

        // Whether the notification at the given position can be cleared
        public boolean isItemClearable(int position){
            // A position outside the list yields false instead of an exception.
            try{
                return notifications.get(position).isClearable();
            } catch (IndexOutOfBoundsException e){
                return false;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
            holder.bind(notifications.get(position));
        }

        /**
         * Only clearable notifications are sent to the listener for cancelling. A non-clearable
         * one is just dropped from the list and comes back with the next full list from onStart.
         */
        public void removeItem(int position){
            StatusBarNotification n = notifications.get(position);
            if(n.isClearable()) clearNotification(n);
            notifications.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // An empty list gives 0; the null test covers a list that was never set.
            return (notifications == null) ? 0 : notifications.size();
        }

        /**
         * Replaces the whole list. On API 20 and later, children of a notification group are
         * dropped and only ungrouped notifications and group summaries are kept. Example: a group
         * of three messages plus its summary becomes one row, the summary. Older versions keep
         * everything.
         */
        public void setNotifications(StatusBarNotification[] newNotifications){
            notifications.clear();
            for(StatusBarNotification n : newNotifications){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                    if(n.getNotification().getGroup() == null || (n.getNotification().flags & NotificationCompat.FLAG_GROUP_SUMMARY) != 0){
                        notifications.add(n);
                    }
                } else{
                    notifications.add(n);
                }
            }
            notifyDataSetChanged();
        }

        // Handles the way that notifications are shown
        public class NotificationViewHolder extends RecyclerView.ViewHolder{

            private final PackageManager packageManager;

            private final TextView titleView;
            private final ImageView iconView;
            private final TextView extraView;
            private final TextView whenView;
            private final TextView appNameView;
            private final LinearLayout container;

            public NotificationViewHolder(View v){
                super(v);
                titleView = v.findViewById(R.id.title_tv);
                iconView = v.findViewById(R.id.small_icon);
                extraView = v.findViewById(R.id.extra_tv);
                whenView = v.findViewById(R.id.when_tv);
                appNameView = v.findViewById(R.id.app_name_tv);
                // Taken from the application context so label lookups do not depend on the row's
                // view context.
                packageManager = getApplicationContext().getPackageManager();
                container = v.findViewById(R.id.main_container);
            }

            // Fills the row with the notification's title, icon, sub text, time and app name
            public void bind(StatusBarNotification notification){
                Notification n = notification.getNotification();

                // A missing title gives null, which TextView shows as empty text.
                CharSequence title = n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
                titleView.setText(title);

                // API 23 and later give the small icon as an Icon. Older versions store a resource
                // id that belongs to the posting app, so it is resolved through a package context
                // for that app; if the package is not found, the trace is printed and the icon is
                // left as it was.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Icon icon = n.getSmallIcon();
                    iconView.setImageIcon(icon);
                } else {
                    Integer iconResource = n.extras.getInt(NotificationCompat.EXTRA_SMALL_ICON);
                    try{
                        Context c = getApplicationContext().createPackageContext(notification.getPackageName(), 0);
                        Drawable smallIcon = c.getResources().getDrawable(iconResource);
                        iconView.setImageDrawable(smallIcon);
                    } catch(PackageManager.NameNotFoundException e){
                        e.printStackTrace();
                    }
                }

                // Sub text gets a leading space as a separator, and is otherwise cleared so a
                // recycled row keeps no earlier value.
                String text = n.extras.getString(NotificationCompat.EXTRA_SUB_TEXT, null);
                if(text != null && text.length() > 0){
                    extraView.setText(" " + text);
                } else {
                    extraView.setText("");
                }

                boolean showTime = n.extras.getBoolean(NotificationCompat.EXTRA_SHOW_WHEN, false);
                boolean usesChronometer = n.extras.getBoolean(NotificationCompat.EXTRA_SHOW_CHRONOMETER, false);

                // The time is shown only when showWhen is on and there is no chronometer. Otherwise
                // it is cleared, so a recycled holder shows no time of an earlier binding.
                if(showTime && !usesChronometer){
                    long when = n.when;
                    String elapsedTime = formatElapsedTime(when, getApplicationContext());
                    whenView.setText(" " + elapsedTime);
                } else {
                    whenView.setText("");
                }

                // A package that cannot be found gives an empty app name instead of an exception.
                ApplicationInfo ai;
                try{
                    ai = packageManager.getApplicationInfo(notification.getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException e){
                    ai = null;
                }
                final CharSequence appName = ai != null ? packageManager.getApplicationLabel(ai) : "";
                appNameView.setText(appName);

                // The notification's accent color tints both icon and app name; the default color
                // falls back to black, which also resets a recycled row.
                if(n.color != Notification.COLOR_DEFAULT){
                    iconView.setColorFilter(n.color);
                    appNameView.setTextColor(n.color);
                } else{
                    iconView.setColorFilter(Color.BLACK);
                    appNameView.setTextColor(Color.BLACK);
                }

                // A new listener is attached on every bind, capturing this holder and the current
                // notification, so a recycled row never acts on an earlier item.
                container.setOnClickListener(new NotificationClickListener(this, notification, n));
            }

            // Formats the time elapsed since the given timestamp, e.g. "15 m"; empty for future or unset times
            private String formatElapsedTime(long when, Context context) {
                long endTime = System.currentTimeMillis();

                // Timestamps in seconds are converted to milliseconds
                if (when < 1000000000000L) {
                    when *= 1000;
                }

                // If the value is zero, negative, or still in the future after the conversion, the
                // method returns an empty text.
                if (when <= endTime && when > 0L) {
                    // Integer division picks the bucket. 150,000 ms gives "2 m"; minutes run up to
                    // "49 m" below 3,000,000 ms; from 50 to 89 minutes it shows "1 h"; 7,200,000
                    // ms gives "2 h"; 90,000,000 ms gives "1 d"; 200,000,000 ms gives "2 d".
                    if ((endTime - when) < 60000) {
                        return "now";
                    } else if ((endTime - when) < 120000) {
                        return "1 m";
                    } else if ((endTime - when) < 3000000) {
                        return "" + ((endTime - when) / 60000) + " m";
                    } else if ((endTime - when) < 5400000) {
                        return "1 h";
                    } else if ((endTime - when) < 86400000) {
                        return "" + ((endTime - when) / 3600000) + " h";
                    } else if ((endTime - when) < 172800000) {
                        return "1 d";
                    } else {
                        return "" + ((endTime - when) / 86400000) + " d";
                    }
                }
                return "";
            }
        }
    }
}
