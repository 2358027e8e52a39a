/*
 * Sends one stroke to a view for Robolectric tests: the first point presses down, the last lifts
 * up and any points between move. Each event is stamped 20 ms after the one before, and then the
 * main looper runs 100 ms so that posted work settles.
 */
package com.qualano.alessio.walloopbeta;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** A finger on the screen: one stroke through the given points, 20 ms apart. */
public final class Touch {

    private Touch() {
    }

    public static void stroke(View view, float[]... points) {
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The index-0 check comes first, so a single point sends only ACTION_DOWN; a complete
            // stroke needs at least two points.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20L * i, action, points[i][0], points[i][1], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
