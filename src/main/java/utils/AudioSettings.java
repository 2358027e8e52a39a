package utils;

import android.content.Context;
import android.preference.PreferenceManager;

public final class AudioSettings {

    private AudioSettings() {
    }

    /** Whether the lock-screen video plays with sound; off unless the user turned it on. */
    public static boolean isSoundEnabled(Context context) {
        // Read from the default shared preferences under "lock_video_sound" on every call.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lock_video_sound", false);
    }
}
