package com.qualano.alessio.walloopbeta.util;

import android.content.Context;

import java.io.File;

/**
 * Holds where the lock-screen video lives; it cannot be instantiated.
 */
public final class VideoFiles {

    private VideoFiles() {
    }

    /** The lock-screen video: one fixed file in the app's files folder. */
    public static File getVideoFile(Context context) {
        return new File(context.getFilesDir(), "lockscreen_video.mp4");
    }
}
