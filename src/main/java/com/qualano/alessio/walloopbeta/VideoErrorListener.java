package com.qualano.alessio.walloopbeta;

import android.media.MediaPlayer;
import android.view.View;

/** A missing or broken video hides the video view; the rest of the lock screen goes on working. */
class VideoErrorListener implements MediaPlayer.OnErrorListener {
    private final LockScreenActivity activity;

    VideoErrorListener(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Static, shared with VideoPreparedListener.
        LockScreenActivity.videoPlaying = false;
        activity.videoView.setVisibility(View.GONE);
        // Returning true marks the error handled, so the player does not also call its completion
        // listener.
        return true;
    }
}
