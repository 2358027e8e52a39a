/*
 * Advances the looping live wallpaper to its next item as background work. If the active live
 * wallpaper is not LoopWallpaperService, it cancels all scheduled work and stops. Runs that come
 * too soon after the last change are skipped. Otherwise it saves the new timestamp and the next
 * index in shared preferences, then sends a local broadcast carrying the index that was current.
 */
package com.qualano.alessio.walloopbeta;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.qualano.alessio.walloopbeta.service.LoopWallpaperService;

import storage.LoopStorage;

public class ChangeWallpaperWorker extends Worker {
    private static final String TAG = "ChangeWallpaperWorker";

    public ChangeWallpaperWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "ChangeWallpaperWorker.doWork: start!");
        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        // getWallpaperInfo is null when a static wallpaper is set, and the service name's suffix
        // is matched against the loop service's simple class name.
        if (myWallpaperManager.getWallpaperInfo() == null ||
                !myWallpaperManager.getWallpaperInfo().getServiceName().endsWith(LoopWallpaperService.class.getSimpleName())) {
            WorkManager.getInstance(getApplicationContext()).cancelAllWork();
            Log.d(TAG, "ChangeWallpaperWorker.doWork: end because there is no LoopWallpaperService!");
            return ListenableWorker.Result.success();
        }
        SharedPreferences loopLiveSP = getApplicationContext().getSharedPreferences("loop_live_ctn", Context.MODE_PRIVATE);
        // With no saved timestamp it defaults to now, so a first run counts zero elapsed minutes.
        long savedTimestamp = loopLiveSP.getLong("loop_live_timestamp", System.currentTimeMillis());
        int savedDelta = loopLiveSP.getInt("loop_live_delta", 15);
        // Integer division floors to whole minutes: with the default delta of 15, 9 min 59 s gives
        // 9 < 10 and is skipped, while 10 minutes goes ahead.
        long currTimestamp = System.currentTimeMillis();
        // Skip when fewer than (delta - 5) minutes have passed since the last change
        if ((currTimestamp - savedTimestamp) / (1000 * 60) < (savedDelta - 5)) {
            Log.d(TAG, "ChangeWallpaperWorker.doWork: end because there delta is too small!");
            return ListenableWorker.Result.success();
        }
        boolean isVideo = loopLiveSP.getBoolean("loop_live_is_video", true);
        int savedCnt = loopLiveSP.getInt("loop_live_ctn", 0);
        // The index wraps by the loop list's size, so with 3 items a count of 2 becomes 0.
        loopLiveSP.edit()
                .putLong("loop_live_timestamp", currTimestamp)
                .putInt("loop_live_ctn", (savedCnt + 1) % LoopStorage.getLoopList(getApplicationContext(), isVideo).size())
                .apply();

        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.qualano.alessio.walloopbeta.CHANGE_WALLPAPER_ACTION");
        // The broadcast carries the pre-increment count, while preferences already hold the next
        // one.
        broadCastIntent.putExtra("com.qualano.alessio.walloopbeta.CHANGE_WALLPAPER_CNT", savedCnt);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadCastIntent);
        Log.d(TAG, "ChangeWallpaperWorker.doWork: end!");
        return ListenableWorker.Result.success();
    }
}
