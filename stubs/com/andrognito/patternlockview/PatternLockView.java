package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PatternLockView library, which no registry here serves: a 3×3 grid of dots that
 * the user joins in one touch stroke. The listeners hear when the first dot is joined, each dot
 * after it, the end of the stroke and the clearing of the grid.
 */
public class PatternLockView extends View {
    /**
     * The grid is fixed at three dots a side in this stub, while the library takes its dot count
     * from a layout attribute or setter, three by default.
     */
    private static final int SIZE = 3;

    public static class Dot {
        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /** row × 3 + column: 0 at the top left, 8 at the bottom right. */
        public int getId() {
            return row * SIZE + column;
        }
    }

    private final Dot[] dots = new Dot[SIZE * SIZE];
    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < dots.length; i++) dots[i] = new Dot(i / SIZE, i % SIZE);
        paint.setStrokeWidth(8f);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
        for (PatternLockViewListener listener : listeners) listener.onCleared();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                invalidate();
                // The touch may already be on a dot.
            case MotionEvent.ACTION_MOVE:
                join(dotAt(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener listener : listeners) listener.onComplete(new ArrayList<>(pattern));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void join(Dot dot) {
        if (dot == null || pattern.contains(dot)) return;
        if (pattern.isEmpty()) {
            for (PatternLockViewListener listener : listeners) listener.onStarted();
        }
        pattern.add(dot);
        invalidate();
        for (PatternLockViewListener listener : listeners) listener.onProgress(new ArrayList<>(pattern));
    }

    /** The dot whose centre is within a third of a cell of the point, or null. */
    private Dot dotAt(float x, float y) {
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (x < 0 || y < 0 || column >= SIZE || row >= SIZE) return null;
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float reach = Math.min(cellWidth, cellHeight) / 3f;
        return dx * dx + dy * dy <= reach * reach ? dots[row * SIZE + column] : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        float radius = Math.min(cellWidth, cellHeight) / 8f;
        paint.setColor(Color.CYAN);
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1);
            Dot to = pattern.get(i);
            canvas.drawLine((from.column + 0.5f) * cellWidth, (from.row + 0.5f) * cellHeight,
                    (to.column + 0.5f) * cellWidth, (to.row + 0.5f) * cellHeight, paint);
        }
        for (Dot dot : dots) {
            paint.setColor(pattern.contains(dot) ? Color.CYAN : Color.WHITE);
            canvas.drawCircle((dot.column + 0.5f) * cellWidth, (dot.row + 0.5f) * cellHeight, radius, paint);
        }
    }
}
