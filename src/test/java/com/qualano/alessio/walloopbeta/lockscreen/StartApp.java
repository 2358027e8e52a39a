package com.qualano.alessio.walloopbeta.lockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.qualano.alessio.walloopbeta.MainActivity;
import com.qualano.alessio.walloopbeta.util.VideoFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, and does the device's part only: it launches the app as
 * the launcher does, starts the service that the app asks for, turns the screen off, and saves what
 * the pattern lock that opens shows to target/lock-screen.png. Not part of the test run; the README
 * says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This device holds no lock-screen video, so its player cannot open one, and it throws
        // when it is asked to prepare anyway.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(VideoFiles.getVideoFile(app))), new FileNotFoundException());

        // The same intent a launcher sends for this package.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Starts the service the main activity asked for, with no flags and start id 1.
        Robolectric.buildService(LockScreenService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Delivers the broadcast, which makes the service start the lock.
        shadowOf(Looper.getMainLooper()).idle();

        // Builds the lock from the intent the service sent.
        Robolectric.buildActivity(LockPatternActive.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Real pixels come from the native graphics mode set on the class.
        Bitmap picture = InstrumentationRegistry.getInstrumentation().getUiAutomation().takeScreenshot();
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/lock-screen.png")) {
            // PNG is lossless, so the quality argument changes nothing.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the lock screen to target/lock-screen.png");
    }
}
