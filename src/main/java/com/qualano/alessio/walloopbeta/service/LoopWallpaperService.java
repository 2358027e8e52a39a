/*
 * A live wallpaper whose engine shows one stored loop at a time. The index comes from the saved
 * counter when the surface is created, and later from change broadcasts; the is-video preference
 * picks either the stored videos or the stored images. Videos play muted and looping, paused while
 * hidden, and images are drawn once, stretched to the surface.
 */
package com.qualano.alessio.walloopbeta.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.qualano.alessio.walloopbeta.ChangeWallpaperWorker;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import storage.LoopStorage;

/**
 * The live wallpaper: plays the stored loop that the loop counter names, videos looping or images
 * drawn on the surface, and moves to the loop that ChangeWallpaperWorker broadcasts.
 */
public class LoopWallpaperService extends WallpaperService {
    /**
     * This is the unique work name: with KEEP, an engine created while the work is already
     * scheduled leaves that schedule alone.
     */
    static final String WORK_NAME = "change_wallpaper";

    @Override
    public Engine onCreateEngine() {
        return new LoopEngine();
    }

    class LoopEngine extends Engine {
        /** The loop shown now. */
        File loop;
        private MediaPlayer player;

        private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the count shows loop 0.
                show(intent.getIntExtra("com.qualano.alessio.walloopbeta.CHANGE_WALLPAPER_CNT", 0));
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(changeReceiver,
                    new IntentFilter("com.qualano.alessio.walloopbeta.CHANGE_WALLPAPER_ACTION"));
            // Nothing else schedules the rotation: it runs while this is the wallpaper.
            WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(ChangeWallpaperWorker.class, 15, TimeUnit.MINUTES).build());
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // This reads the same preference file and key as the counter, so before anything is
            // stored the wallpaper starts at loop 0.
            show(getSharedPreferences("loop_live_ctn", MODE_PRIVATE).getInt("loop_live_ctn", 0));
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Images have no player, so visibility changes leave them as drawn.
            if (player == null) return;
            if (visible) player.start();
            else player.pause();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            release();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(changeReceiver);
            release();
            super.onDestroy();
        }

        private void show(int index) {
            boolean isVideo = getSharedPreferences("loop_live_ctn", MODE_PRIVATE).getBoolean("loop_live_is_video", true);
            List<File> loops = LoopStorage.getLoopList(getApplicationContext(), isVideo);
            // An index past the end keeps the current loop; with no stored loops, every index is
            // past the end.
            if (index >= loops.size()) return;
            loop = loops.get(index);
            // Releasing first keeps at most one player per engine, and when switching to an image
            // it also stops a video that was playing.
            release();
            if (isVideo) play();
            else draw();
        }

        private void play() {
            player = new MediaPlayer();
            try {
                // The surface is set before prepare, which is synchronous here, so start follows
                // at once; volume 0 on both channels mutes the loop.
                player.setSurface(getSurfaceHolder().getSurface());
                player.setDataSource(loop.getPath());
                player.setLooping(true);
                player.setVolume(0f, 0f);
                player.prepare();
                player.start();
            } catch (IOException e) {
                // A failed loop is only logged, and its player stays until the next release.
                Log.w("LoopWallpaperService", "Cannot play " + loop, e);
            }
        }

        private void draw() {
            Bitmap bitmap = BitmapFactory.decodeFile(loop.getPath());
            // A file that does not decode, or a surface that gives no canvas, leaves the last
            // frame on screen.
            if (bitmap == null) return;
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) return;
            // A null source rect takes the whole bitmap, and the destination is the full canvas,
            // so the aspect ratio is not kept.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            holder.unlockCanvasAndPost(canvas);
        }

        /**
         * This runs on every switch of loop, when the surface is destroyed and when the engine is
         * destroyed; player is set to null so the next call returns early.
         */
        private void release() {
            if (player == null) return;
            player.release();
            player = null;
        }
    }
}
