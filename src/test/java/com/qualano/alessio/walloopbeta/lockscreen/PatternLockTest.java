/*
 * Tests the lock screen: the service that opens the lock activity when the screen turns off,
 * unlocking by swiping or by drawing the saved pattern, closing and reopening around phone calls,
 * and the notice dialog. setUp gives every test a locked keyguard and an empty lock video that the
 * media player shadow can prepare. It also keeps the shadow of each new player in `video` and
 * clears the static suspended flag and active instance, which would otherwise leak between tests.
 * The helpers open the activity and idle the looper, and they draw patterns by turning dot ids
 * into touch points on a 3×3 grid.
 */
package com.qualano.alessio.walloopbeta.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.andrognito.patternlockview.PatternLockView;
import com.qualano.alessio.walloopbeta.R;
import com.qualano.alessio.walloopbeta.Touch;
import com.qualano.alessio.walloopbeta.util.VideoFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import dialogs.NoticeDialog;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the most recently created MediaPlayer; tests read its playing state and volume
     * through it.
     */
    private ShadowMediaPlayer video;

    @Before
    public void setUp() throws Exception {
        // A device that is locked; Robolectric's keyguard takes no null callback otherwise.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // createNewFile returns false if the file already exists, so this assertion needs a fresh
        // file.
        assertTrue(VideoFiles.getVideoFile(app).createNewFile());
        // Registers a 1000 ms clip with no preparation delay, so a player given this file can
        // prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(VideoFiles.getVideoFile(app))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> video = shadow);
        MyApplication.clearSuspended();
        LockPatternActive.activeInstance = null;
    }

    private static void idle() {
        // Unlike a plain idle(), this moves the clock forward 100 ms, so tasks delayed by up to
        // that much also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private ActivityController<LockPatternActive> openLock() {
        ActivityController<LockPatternActive> lock = Robolectric.buildActivity(LockPatternActive.class).setup();
        idle();
        return lock;
    }

    /** Draws the dots, given by id, on the pattern page. */
    private static void draw(LockPatternActive lock, int... ids) {
        // Page 1 holds the pattern view; passing false switches to it without a scroll animation.
        lock.pager.setCurrentItem(1, false);
        idle();
        PatternLockView view = lock.rootLayout.findViewById(R.id.pattern_lock_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        float[][] points = new float[ids.length + 1][];
        for (int i = 0; i < ids.length; i++) {
            // Dot id i sits in column i % 3 and row i / 3, and the point is that cell's centre: id
            // 4 gives (1.5·w/3, 1.5·h/3), the middle of the grid, and id 2 gives (2.5·w/3,
            // 0.5·h/3).
            points[i] = new float[]{(ids[i] % 3 + 0.5f) * view.getWidth() / 3, (ids[i] / 3 + 0.5f) * view.getHeight() / 3};
        }
        // Repeating the last point makes the final event an UP on the last dot and gives even one
        // id two points; an empty ids array makes ids.length - 1 negative and throws.
        points[ids.length] = points[ids.length - 1];
        Touch.stroke(view, points);
    }

    private void savePattern(String ids) {
        // commit() writes synchronously, so the pattern is saved before the activity reads it;
        // "0124" matches draw(lock, 0, 1, 2, 4).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lock_pattern", ids).commit();
    }

    @Test
    public void serviceLocksWhenTheScreenTurnsOffAndComesBack() {
        ServiceController<LockScreenService> controller = Robolectric.buildService(LockScreenService.class).create();
        LockScreenService service = controller.get();

        // While the service is created, the test expects a foreground notification, the
        // "my_channel_01" channel and a disabled keyguard lock.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("my_channel_01"));
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockPatternActive.class.getName(), lock.getComponent().getClassName());
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        service.onTaskRemoved(null);
        // Removing the task is expected to start the service again.
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.destroy();
        // Destroying the service turns the keyguard lock back on.
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
    }

    @Test
    public void withoutAPatternADragPassesTheLock() {
        ActivityController<LockPatternActive> controller = openLock();
        LockPatternActive lock = controller.get();
        assertTrue(lock.rootLayout.isAttachedToWindow());
        assertEquals(0, lock.pager.getCurrentItem());
        assertTrue(video.isReallyPlaying());
        // With no sound preference saved, the video is expected to play muted, and volume-up is
        // consumed.
        assertEquals(0f, video.getLeftVolume(), 0f);
        assertTrue(lock.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        float x = lock.pager.getWidth() / 2f;
        float y = lock.pager.getHeight() / 2f;
        // A 300 px upward drag made over 60 ms; with no saved pattern this alone finishes the
        // lock.
        Touch.stroke(lock.pager, new float[]{x, y}, new float[]{x, y - 50}, new float[]{x, y - 150}, new float[]{x, y - 300});
        assertTrue(lock.isFinishing());
        controller.pause().stop().destroy();
        idle();
        assertFalse(MyApplication.isSuspended());
        // After the full teardown, the suspended flag is clear and the root layout is off the
        // window.
        assertFalse(lock.rootLayout.isAttachedToWindow());
    }

    @Test
    public void theSavedPatternPassesTheLock() {
        savePattern("0124");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lock_video_sound", true).commit();
        ActivityController<LockPatternActive> controller = openLock();
        LockPatternActive lock = controller.get();
        // With lock_video_sound set, the video plays at full volume.
        assertEquals(1f, video.getLeftVolume(), 0f);

        draw(lock, 0, 1, 2, 4);
        assertTrue(lock.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(MyApplication.isSuspended());
    }

    @Test
    public void aWrongPatternKeepsTheLockAndBackGoesToTheFirstPage() {
        savePattern("0124");
        LockPatternActive lock = openLock().get();

        // Three of the four saved dots leave the lock open and the pager still accepting input.
        draw(lock, 0, 1, 2);
        assertFalse(lock.isFinishing());
        assertTrue(lock.pager.isUserInputEnabled());
        // Back returns to the first page without finishing the lock.
        lock.onBackPressed();
        idle();
        assertEquals(0, lock.pager.getCurrentItem());
        assertFalse(lock.isFinishing());
    }

    @Test
    public void aCallClosesTheLockAndItReturnsWhenTheCallEnds() {
        ActivityController<LockPatternActive> controller = openLock();
        // Each phone state change reaches the receiver; the lock must still open only once.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call finishes the lock and sets the suspended flag.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertTrue(MyApplication.isSuspended());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(LockPatternActive.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // When the call goes idle, exactly one lock start is expected; the second read is null.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void finishingWithNoLockReportsIt() {
        // activeInstance was cleared in setUp, so no lock is active and the call returns false.
        assertFalse(LockPatternActive.finishActivity());
    }

    private AlertDialog showNotice(LockPatternActive lock) {
        NoticeDialog notice = new NoticeDialog();
        notice.show(lock.getSupportFragmentManager(), "notice");
        idle();
        // The dialog exists only after the looper has run the fragment transaction.
        return (AlertDialog) notice.getDialog();
    }

    @Test
    public void noticeDialogOpensTheScreenLockSettingsOnlyOnYes() {
        LockPatternActive lock = openLock().get();
        // The negative button leaves the lock as it was.
        showNotice(lock).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(lock.isFinishing());

        showNotice(lock).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the positive button opens the screen-lock settings, finishes the lock and sets
        // exitState to 1.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(lock.isFinishing());
        assertEquals(1, LockPatternActive.exitState);
    }
}
