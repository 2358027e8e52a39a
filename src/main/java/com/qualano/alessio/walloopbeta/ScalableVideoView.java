/*
 * Wraps a MediaPlayer in a TextureView: the player draws into the view's surface texture once it
 * exists, and a transform matrix, recomputed whenever the video or view size changes, makes the
 * video cover the view. Failures caught by the prepare calls go to the same error listener as the
 * player's own errors.
 */
package com.qualano.alessio.walloopbeta;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * A TextureView that plays one video through its own MediaPlayer, scaled to fill the view: the
 * video keeps its aspect ratio and is cropped at the sides that do not fit.
 */
public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private MediaPlayer.OnErrorListener errorListener;

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
        // The video size is only known after preparing, so scaling runs again when the player
        // reports it.
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> scaleVideo(width, height));
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
        // The listener is kept here too, so reportError can call it for failures that the player
        // itself never reports.
        mediaPlayer.setOnErrorListener(listener);
    }

    /** A player that cannot prepare, such as one whose data source failed, reports to the error listener. */
    public void prepareAsync(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            reportError();
        }
    }

    /** Throws IllegalStateException when the player is in no state to prepare. */
    public void prepare(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            reportError();
        }
    }

    /**
     * The failure is reported as MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO; with no listener
     * set, it goes unreported.
     */
    private void reportError() {
        if (errorListener != null) {
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    private void scaleVideo(int videoWidth, int videoHeight) {
        // Before layout, or before the video size is known, a dimension is 0, and dividing by it
        // would give infinite scales.
        if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) return;
        // A TextureView stretches its content to the view, so the matrix undoes that and applies
        // one scale, the larger ratio. With a 1080x1920 view and a 1920x1080 video, scale =
        // max(0.5625, 1.78) = 1.78, so x scales by about 3.16 and y by 1.0, cropping the sides
        // around the centre.
        float scale = Math.max((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mediaPlayer.setSurface(new Surface(surface));
        scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture, once the player has
        // dropped its surface.
        mediaPlayer.setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
