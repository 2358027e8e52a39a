package com.qualano.alessio.walloopbeta;

import android.media.MediaPlayer;

/** Starts the lock-screen video as a loop once it is prepared. */
class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    private final LockScreenActivity activity;

    VideoPreparedListener(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LockScreenActivity.videoPlaying = true;
        // Set before starting, so playback begins again from the start each time it ends.
        mp.setLooping(true);
        activity.videoView.start();
    }
}
