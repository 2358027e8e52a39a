/*
 * Tests the loop live wallpaper's rotation. setUp installs a WorkManager that runs its work inline
 * on the test thread, creates three empty video files that the media shadow can play and sets the
 * loop counter to 1. Each test sets how long ago the last change was saved, starts the engine as
 * the system would, then checks the counter, the engine's current loop file and the state of the
 * unique rotation work. The engine is destroyed after each test so that no receiver stays
 * registered on the shared local broadcast manager.
 */
package com.qualano.alessio.walloopbeta.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class WallpaperRotationTest {
    /**
     * One minute in milliseconds: 60 × 1000 = 60000.
     */
    private static final long MINUTE = 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file and the counter key share the name "loop_live_ctn".
     */
    private final SharedPreferences loopLive = app.getSharedPreferences("loop_live_ctn", Context.MODE_PRIVATE);
    private final File[] videos = new File[3];
    private LoopWallpaperService.LoopEngine engine;

    @Before
    public void setUp() throws Exception {
        // WorkManager as the app's start-up provider makes it, over an in-memory database and
        // running its work at once on this thread.
        Executor direct = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        // setDelegate replaces the WorkManager singleton, so WorkManager.getInstance returns this
        // instance for the rest of the test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(direct), true));

        File folder = new File(app.getFilesDir(), "loops/videos");
        folder.mkdirs();
        for (int i = 0; i < videos.length; i++) {
            videos[i] = new File(folder, "loop" + i + ".mp4");
            videos[i].createNewFile();
            // Registers each file by path as a 1000 ms clip with no preparation delay, so the
            // engine's player can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videos[i].getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Every test starts with the counter at 1.
        loopLive.edit().putInt("loop_live_ctn", 1).commit();
    }

    /** Sets this app's live wallpaper, as the system's wallpaper picker does with its permission. */
    /** LocalBroadcastManager outlives Robolectric's application, so no engine may stay registered. */
    @After
    public void hideWallpaper() {
        if (engine != null) engine.onDestroy();
    }

    private void setWallpaper() {
        // setWallpaperComponent needs this permission to be granted first.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, LoopWallpaperService.class));
    }

    /** Starts the wallpaper's engine as the system does when it shows the wallpaper. */
    private LoopWallpaperService.LoopEngine showWallpaper() {
        engine = (LoopWallpaperService.LoopEngine) Robolectric.setupService(LoopWallpaperService.class).onCreateEngine();
        // The engine's callbacks are called in the order the system uses: onCreate, then
        // onSurfaceCreated. The looper is then idled so posted work runs.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    private WorkInfo.State rotationState() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(LoopWallpaperService.WORK_NAME).get();
        // The unique work name must map to exactly one entry; get() does not wait, because the
        // executors run work inline.
        assertEquals(1, work.size());
        return work.get(0).getState();
    }

    @Test
    public void workerMovesTheCounterAndTheWallpaperFollows() throws Exception {
        setWallpaper();
        // A change saved 20 minutes ago moves the counter from 1 to 2 once the engine starts; the
        // engine's loop is videos[1].
        loopLive.edit().putLong("loop_live_timestamp", System.currentTimeMillis() - 20 * MINUTE).commit();
        LoopWallpaperService.LoopEngine engine = showWallpaper();

        assertEquals(2, loopLive.getInt("loop_live_ctn", -1));
        assertEquals(videos[1], engine.loop);
        assertEquals(WorkInfo.State.ENQUEUED, rotationState());

        hideWallpaper();
        // Once the engine is destroyed, a change broadcast no longer changes its loop.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.qualano.alessio.walloopbeta.CHANGE_WALLPAPER_ACTION")
                .putExtra("com.qualano.alessio.walloopbeta.CHANGE_WALLPAPER_CNT", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(videos[1], engine.loop);
    }

    @Test
    public void aRecentChangeMovesNothing() throws Exception {
        setWallpaper();
        // A change saved only 2 minutes ago leaves the counter at 1, but the rotation work is
        // still enqueued.
        loopLive.edit().putLong("loop_live_timestamp", System.currentTimeMillis() - 2 * MINUTE).commit();
        LoopWallpaperService.LoopEngine engine = showWallpaper();

        assertEquals(1, loopLive.getInt("loop_live_ctn", -1));
        assertEquals(videos[1], engine.loop);
        assertEquals(WorkInfo.State.ENQUEUED, rotationState());
    }

    @Test
    public void imagesAreShownWhenTheLoopsAreNotVideos() throws Exception {
        File image = new File(app.getFilesDir(), "loops/images/still.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With loop_live_is_video false and the counter at 0, the engine takes its file from
        // loops/images instead of loops/videos.
        loopLive.edit().putBoolean("loop_live_is_video", false).putInt("loop_live_ctn", 0).commit();
        setWallpaper();

        assertEquals(image, showWallpaper().loop);
    }

    @Test
    public void anotherWallpaperCancelsTheRotation() throws Exception {
        // No call to setWallpaper here, so another wallpaper is current: the counter stays at 1
        // and the rotation work is cancelled.
        loopLive.edit().putLong("loop_live_timestamp", System.currentTimeMillis() - 20 * MINUTE).commit();
        showWallpaper();

        assertEquals(1, loopLive.getInt("loop_live_ctn", -1));
        assertEquals(WorkInfo.State.CANCELLED, rotationState());
    }
}
