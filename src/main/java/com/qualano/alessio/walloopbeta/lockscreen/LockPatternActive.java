/*
 * Shows a lock screen in its own overlay window, added through WindowManager, that holds a
 * vertical two-page pager over a looping background video. Page 0 is MainLockFragment and page 1
 * is PatternFragment. The lock is passed either by starting a drag when no pattern is saved or by
 * drawing the saved pattern, and both paths set exitState to 1 and finish. onDestroy reads
 * exitState to choose between suspending the lock in MyApplication and clearing the suspension
 * while dismissing the keyguard, and then removes the overlay. activeInstance lets finishActivity
 * close the screen from other code, and that exit counts as not passed.
 */
package com.qualano.alessio.walloopbeta.lockscreen;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.qualano.alessio.walloopbeta.R;
import com.qualano.alessio.walloopbeta.ScalableVideoView;
import com.qualano.alessio.walloopbeta.util.VideoFiles;

import java.io.File;
import java.io.IOException;
import java.util.List;

import dialogs.NoticeDialog;
import utils.AudioSettings;
import fragments.MainLockFragment;
import pattern.PatternUtils;

/**
 * Lock screen shown over other windows; it is left by swiping when no pattern is set,
 * or by drawing the saved pattern.
 */
public class LockPatternActive extends FragmentActivity
        implements NoticeDialog.Listener {


    public static int exitState;    // 1 once the lock has been passed, 0 otherwise
    /**
     * The most recently created instance, and the one finishActivity finishes.
     */
    static Activity activeInstance;
    protected ViewPager2 pager;
    private FragmentStateAdapter pagerAdapter;
    WindowManager windowManager;
    SharedPreferences preferences;
    private ScalableVideoView videoView;
    RelativeLayout rootLayout;

    /**
     * Static and reset in onCreate. It is set to true only in the prepared callback, and onPause
     * and onResume touch the player only once it is true.
     */
    private static boolean videoPrepared = false;

    /**
     * exitState is zeroed before finishing, so onDestroy calls suspendLock instead of dismissing
     * the keyguard. Returns false when no instance has been created.
     */
    public static boolean finishActivity(){
        exitState = 0;
        if(activeInstance == null) return false;
        activeInstance.finish();
        return true;
    }

    @SuppressWarnings("deprecation")
    private void disableKeyguard(){
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService
                (Context.KEYGUARD_SERVICE);
        // On API 26 and above the system is asked to dismiss the keyguard for this activity; older
        // versions disable it through a KeyguardLock tagged "keyguard".
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            keyguardManager.requestDismissKeyguard(this,null);
        else {
            KeyguardManager.KeyguardLock keyguardLock =
                    keyguardManager.newKeyguardLock("keyguard");
            keyguardLock.disableKeyguard();
        }
    }

    /**
     * Called from onCreate and again whenever the window regains focus.
     */
    private void hideSystemUi(){
        View decorView = getWindow().getDecorView();
        // Hide the status and navigation bars in sticky immersive mode.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void setupVideo(){
        // The video is read from the file that VideoFiles returns. An IOException is only printed,
        // and prepare still runs afterwards.
        File video = VideoFiles.getVideoFile(getApplicationContext());
        Uri uri = Uri.fromFile(video);
        try {
            videoView.setDataSource(getApplicationContext(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning false means this listener does not handle the error.
                return false;
            }
        });
        try {
            videoView.prepare(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Volume is 1 or 0 depending on AudioSettings.isSoundEnabled. Playback loops,
                    // and it starts here only when some display is not off; otherwise onResume
                    // starts it later.
                    videoPrepared = true;
                    mp.setScreenOnWhilePlaying(false);
                    if(AudioSettings.isSoundEnabled(getBaseContext()))
                        mp.setVolume(1f, 1f);
                    else
                        mp.setVolume(0f, 0f);
                    mp.setLooping(true);
                    if(isAnyDisplayOn(getBaseContext()))
                        videoView.start();
                }
            });
        }catch(IllegalStateException e){
            e.printStackTrace();
        }

    }

    /**
     * Turned off while a pattern is being drawn so the stroke does not scroll the pager, and
     * turned back on after a wrong pattern.
     */
    private void setPagerInputEnabled(boolean enabled){
        pager.setUserInputEnabled(enabled);
    }

    @Override
    public void onBackPressed() {
        // On page 1, back returns to page 0; only page 0 uses the default back handling.
        if (pager.getCurrentItem() == 0)
            super.onBackPressed();
        else
            pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before any content is set, as window features must be.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        hideSystemUi();
        videoPrepared = false;

        WindowManager.LayoutParams params;

        // The window type depends on the API level: 23 and 24 use TYPE_TOAST, 26 and up use
        // TYPE_APPLICATION_OVERLAY, and everything else, including 25 and anything below 23, uses
        // TYPE_SYSTEM_ERROR. The flags are the same in every branch.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,

                    PixelFormat.TRANSLUCENT);

        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,

                        PixelFormat.TRANSLUCENT);

            } else {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,

                        PixelFormat.TRANSLUCENT);

            }
        }


        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        rootLayout = new RelativeLayout(getBaseContext());

        // The same params are applied to the activity window and to the overlay added next.
        getWindow().setAttributes(params);
        View.inflate(this, R.layout.lock_pattern_active, rootLayout);
        try {
            // If adding the overlay throws anything, the whole process exits.
            windowManager.addView(rootLayout, params);
        }catch(Exception e){
            System.exit(0);
        }

        // Set only after the overlay is in place.
        activeInstance = this;
        exitState = 0;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        pager = rootLayout.findViewById(R.id.pager);
        // With two pages, a limit of 1 keeps both pages created.
        pager.setOffscreenPageLimit(1);
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        pager.setPageTransformer(new PageTransformer());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Without a saved pattern, any drag passes the lock.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING){
                    if(!PatternUtils.isPatternSet(getApplicationContext())){
                        exitState = 1;
                        finish();
                    }
                }
            }
        });
        pagerAdapter = new PagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        videoView = rootLayout.findViewById(R.id.videoView);
        setupVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // exitState 0 means the screen ended without the lock being passed, so the lock is marked
        // suspended; 1 clears the suspension and dismisses the keyguard.
        if(exitState == 0)
            MyApplication.suspendLock();
        else {
            MyApplication.clearSuspended();
            disableKeyguard();
        }

        // The overlay added in onCreate is removed explicitly, and then its child views are
        // dropped.
        windowManager.removeView(rootLayout);

        rootLayout.removeAllViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is reported as handled, so none of them reaches the default handling.
        return true;
    }

    @Override
    protected void onPause() {
        // Marks the lock suspended before pausing; onResume clears the flag again through
        // resumeLock.
        MyApplication.suspendLock();
        super.onPause();
        if(videoPrepared)
            videoView.pause();
    }

    @Override
    protected void onResume() {
        MyApplication.resumeLock();

        super.onResume();

        // Restarts the looping video only when it has been prepared and is not already playing.
        if(videoPrepared)
            if(!videoView.isPlaying()) {
                videoView.start();
            }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            hideSystemUi();
        } else {
            // On losing focus, asks the system to close open system dialogs such as the
            // notification shade.
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Opens the system screen for setting a new password, then dismisses the keyguard and
        // counts the lock as passed.
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        startActivity(intent);

        disableKeyguard();
        exitState = 1;
        finish();
    }

    private class PagerAdapter extends FragmentStateAdapter {
        PagerAdapter(FragmentActivity fa)
        {
            super(fa);
        }
        @Override
        public Fragment createFragment(int position) {
            Fragment f;
            if(position == 0)
                f = new MainLockFragment();
            else
                f = new PatternFragment();

            return f;
        }

        @Override
        public int getItemCount() {
            // A fixed count of two pages: position 0 is MainLockFragment and position 1 is
            // PatternFragment.
            return 2;
        }
    }
    public static class PatternFragment extends Fragment{

        private PatternLockView patternLockView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState){

            ViewGroup rootView = (ViewGroup) inflater.
                    inflate(R.layout.fragment_screen_slide_page_lock, container, false);
            patternLockView = rootView.findViewById(R.id.pattern_lock_view);

            // The pattern view is shown only when a pattern is saved. onResume repeats the check, so a
            // pattern set meanwhile takes effect.
            if(PatternUtils.isPatternSet(getContext())) {
                patternLockView.setVisibility(View.VISIBLE);
            }
            else {
                patternLockView.setVisibility(View.GONE);
            }

            patternLockView.setFocusableInTouchMode(true);

            patternLockView.addPatternLockListener(new PatternLockViewListener() {
                @Override
                public void onComplete(List list) {
                    // A correct pattern passes the lock and finishes the activity. A wrong one
                    // turns swiping back on, which onStarted had turned off, and clears the
                    // drawing.
                    if (PatternUtils.checkPattern(getContext(), list)) {
                        exitState = 1;
                        getActivity().finish();
                    } else {
                        ((LockPatternActive)getActivity()).
                                setPagerInputEnabled(true);
                        patternLockView.clearPattern();
                    }
                }

                @Override
                public void onProgress(List list) {
                }

                @Override
                public void onCleared() {

                }

                @Override
                public void onStarted() {
                    ((LockPatternActive)getActivity()).
                            setPagerInputEnabled(false);
                }
            });
            return rootView;
        }
        @Override
        public void onResume() {
            super.onResume();

            if(PatternUtils.isPatternSet(getContext())) {

                patternLockView.setVisibility(View.VISIBLE);
            }
            else {

                patternLockView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A display counts as on in any state other than STATE_OFF, so a dozing display also counts.
     * Without a DisplayManager the result is false.
     */
    public boolean isAnyDisplayOn(Context context) {
        boolean result = false;
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {

            Display[] displays = dm.getDisplays();

            for (Display display : displays) {
                if (display.getState() != Display.STATE_OFF) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    public class PageTransformer implements ViewPager2.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // Alpha shrinks with distance from the centre. Position 0.5 gives 0.5/1.8, about
            // 0.278, and position 0 gives 1/1.8, about 0.556, which is the value compared against
            // below.
            float alpha = (1f - Math.abs(position)) / 1.8f;

            // The page at rest is drawn fully opaque
            if(alpha == 0.5555556f)
                page.setAlpha(1);
            else
                page.setAlpha(alpha);
        }

    }
}
