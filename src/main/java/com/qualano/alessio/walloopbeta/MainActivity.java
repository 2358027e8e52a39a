/*
 * Starts the lock-screen service as a foreground service each time this activity is created.
 */
package com.qualano.alessio.walloopbeta;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.qualano.alessio.walloopbeta.lockscreen.LockScreenService;
import com.qualano.alessio.walloopbeta.lockscreen.MyApplication;

/** The launcher: billing follows this activity's lifecycle, and the pattern lock starts. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a MyApplication or this cast throws; the observer hears
        // this activity's lifecycle events from creation on.
        getLifecycle().addObserver(((MyApplication) getApplication()).getBillingLifecycle());
        ContextCompat.startForegroundService(this, new Intent(this, LockScreenService.class));
    }
}
