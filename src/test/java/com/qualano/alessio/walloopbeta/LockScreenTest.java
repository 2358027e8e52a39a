/*
 * Robolectric tests of the lock screen as a whole. They cover the foreground service opening it on
 * screen-off; the video and its failure path; the date, battery and Wi-Fi indicators; the fling
 * that closes it; the notification list fed by a connected NotificationListener; the
 * notification-access row; and the dialog over a locked keyguard. Each test starts from a stored
 * empty video file that the shadow player accepts, opens the activity through openLockScreen, and
 * calls idle so that posted work and local broadcasts land before the asserts.
 */
package com.qualano.alessio.walloopbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualano.alessio.walloopbeta.service.LockScreenService;
import com.qualano.alessio.walloopbeta.service.NotificationListener;
import com.qualano.alessio.walloopbeta.util.VideoFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DataSource video;

    @Before
    public void storeVideo() throws Exception {
        File file = VideoFiles.getVideoFile(app);
        // The file must not exist yet, or createNewFile returns false and the setup fails.
        assertTrue(file.createNewFile());
        video = DataSource.toDataSource(app, Uri.fromFile(file));
        // This registers the file with the shadow player as a 1000 ms video that prepares with no
        // delay, so playback starts within idle.
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(1000, 0));
        // As on a device, a player in the wrong state throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    private LockScreenActivity openLockScreen() {
        // setup() runs create, start, postCreate, resume and visible; idle then drains what those
        // steps posted.
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Advances the paused main looper's clock by 100 ms, running every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void serviceOpensTheLockScreenWhenTheScreenTurnsOff() {
        // startCommand(0, 1) passes flags 0 and start id 1.
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Walloop Lockscreen is active!", notification.extras.getString(Notification.EXTRA_TITLE));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsVideoDateBatteryAndWifiAndAFlingCloses() {
        LockScreenActivity activity = openLockScreen();
        assertTrue(activity.videoView.isPlaying());
        assertFalse(((TextView) activity.findViewById(R.id.date_tv)).getText().toString().isEmpty());

        // This is sent sticky, like the system's battery updates; level 40 of scale 200 is the 20
        // percent checked below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // At -50 dBm the signal is above the strongest threshold, so 5 levels give level 4, and
        // the image level is 4 * 10000 / 4 = 10000.
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        idle();
        assertEquals(20, (int) activity.batteryMeter.getChargeLevel());
        assertTrue(activity.batteryMeter.isCharging());
        assertEquals(10000, activity.wifiSignal.getDrawable().getLevel());

        // Back is swallowed, so the lock screen must not close on it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Robolectric's keyguard takes no null callback unless it is locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // A leftward stroke across the window, from x 300 to x 40 along y 20, is the fling that
        // closes the lock.
        Touch.stroke(activity.getWindow().getDecorView(), new float[]{300, 20}, new float[]{200, 20}, new float[]{40, 20});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingVideoLeavesTheLockScreenWorking() throws Exception {
        // Setting this file as the data source now throws FileNotFoundException, which is an
        // IOException.
        ShadowMediaPlayer.addException(video, new FileNotFoundException());
        LockScreenActivity activity = openLockScreen();

        assertEquals(View.GONE, activity.videoView.getVisibility());
        assertFalse(LockScreenActivity.videoPlaying);
        assertFalse(activity.isFinishing());
    }

    private NotificationListener listener;

    private NotificationListener connectListener() {
        // setupService only creates the service, so the connect callback is called by hand: it
        // registers the command receiver and broadcasts the current list.
        listener = Robolectric.setupService(NotificationListener.class);
        listener.onListenerConnected();
        return listener;
    }

    /** LocalBroadcastManager outlives Robolectric's application, so no listener may stay registered. */
    @After
    public void disconnectListener() {
        if (listener != null) listener.onListenerDisconnected();
    }

    private void post(NotificationListener listener, int id, NotificationCompat.Builder builder) {
        // The shadow only stores the notification, so the listener is then given the matching
        // StatusBarNotification, and idle delivers the list broadcast.
        String key = shadowOf(listener).addActiveNotification(app.getPackageName(), id, builder.build());
        for (android.service.notification.StatusBarNotification sbn : listener.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) listener.onNotificationPosted(sbn);
        }
        idle();
    }

    private NotificationCompat.Builder notification(String title) {
        return new NotificationCompat.Builder(app, "test").setSmallIcon(R.drawable.lockscreen_icon).setContentTitle(title);
    }

    @Test
    public void listsNotificationsOpensAndClearsThem() {
        NotificationListener listener = connectListener();
        post(listener, 1, notification("Hello").setSubText("sub").setColor(Color.RED)
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), 0)));
        // A group child is posted but gets no row: the list below holds one child.
        post(listener, 2, notification("Grouped child").setGroup("g"));
        LockScreenActivity activity = openLockScreen();
        RecyclerView list = activity.findViewById(R.id.notification_recyclerview);

        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Hello", ((TextView) row.findViewById(R.id.title_tv)).getText().toString());
        // The sub text and the time each get one leading space; a notification just posted reads "
        // now".
        assertEquals(" sub", ((TextView) row.findViewById(R.id.extra_tv)).getText().toString());
        assertEquals(" now", ((TextView) row.findViewById(R.id.when_tv)).getText().toString());
        TextView appName = row.findViewById(R.id.app_name_tv);
        assertEquals(app.getString(R.string.app_name), appName.getText().toString());
        // The app name takes the notification's colour set above.
        assertEquals(Color.RED, appName.getCurrentTextColor());

        row.performClick();
        // Clicking the row fires the content intent, which starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A rightward stroke along the first row swipes it; Hello is clearable, so afterwards only
        // the grouped child is still active in the listener.
        Touch.stroke(list, new float[]{10, 10}, new float[]{60, 12}, new float[]{200, 12}, new float[]{300, 12});
        idle();
        assertEquals(1, listener.getActiveNotifications().length);
        assertEquals("Grouped child", listener.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aRowShowsAStyledAppNameAndOnlyItsOwnTime() {
        // The application label becomes styled text, which the row must still show as its plain
        // characters.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nonLocalizedLabel = new SpannableString("Styled");
        NotificationListener listener = connectListener();
        post(listener, 1, notification("Timed"));
        LockScreenActivity activity = openLockScreen();
        RecyclerView list = activity.findViewById(R.id.notification_recyclerview);
        assertEquals("Styled", ((TextView) list.getChildAt(0).findViewById(R.id.app_name_tv)).getText().toString());
        assertEquals(" now", ((TextView) list.getChildAt(0).findViewById(R.id.when_tv)).getText().toString());

        listener.cancelAllNotifications();
        // The removed notification is passed as null, which works because each change rebroadcasts
        // the whole active list whatever the argument.
        listener.onNotificationRemoved(null);
        post(listener, 2, notification("Untimed").setShowWhen(false));
        // The first row now shows no time for a notification with showWhen off, so the earlier
        // row's " now" does not carry over.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.when_tv)).getText().toString());
    }

    @Test
    public void aNotificationThatCannotBeClearedStays() {
        NotificationListener listener = connectListener();
        // An ongoing notification cannot be cleared, so its row refuses the swipe.
        post(listener, 1, notification("Ongoing").setOngoing(true));
        LockScreenActivity activity = openLockScreen();
        RecyclerView list = activity.findViewById(R.id.notification_recyclerview);

        Touch.stroke(list, new float[]{10, 10}, new float[]{60, 12}, new float[]{200, 12}, new float[]{300, 12});
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals(1, listener.getActiveNotifications().length);
        // NO_POSITION, the position of a holder whose adapter position is not known, also counts
        // as not clearable.
        assertFalse(activity.notificationAdapter.isItemClearable(RecyclerView.NO_POSITION));
    }

    @Test
    public void notificationAccessRowAllowsOrIsIgnoredForGood() {
        LockScreenActivity activity = openLockScreen();
        assertEquals(View.VISIBLE, activity.permissionRow.getVisibility());

        activity.findViewById(R.id.allow_btn).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, request.getAction());
        // A cancelled result still hides the row, whether or not access was granted.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.permissionRow.getVisibility());

        activity = openLockScreen();
        activity.findViewById(R.id.ignore_btn).performClick();
        assertEquals(View.GONE, activity.permissionRow.getVisibility());
        // A fresh lock screen reads the ignore flag stored in the activity's preferences and keeps
        // the row hidden.
        assertEquals(View.GONE, openLockScreen().permissionRow.getVisibility());
    }

    private AlertDialog doubleLockDialog(LockScreenActivity activity) {
        // The dialog is looked up by the tag the lock screen gives it and must exist.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DoubleLockScreenDialogFragment");
        assertNotNull(dialog);
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void aLockedKeyguardAsksToTurnItOff() {
        // A locked keyguard under the lock screen makes it offer to turn the system lock off.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        LockScreenActivity activity = openLockScreen();
        doubleLockDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        activity = openLockScreen();
        doubleLockDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
