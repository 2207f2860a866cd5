/*
 * Touch-driven 3x3 pattern grid. Each stroke adds cells to an ordered list, which is drawn as
 * connecting lines under per-cell drawables. When the finger lifts, a copy of the list goes to the
 * bound PatternListenerBinder. Callers switch the view to Wrong to show a rejection and call
 * clearPattern to reset it. The four drawables and the listener must be set before the view is
 * drawn or touched.
 */
package com.caltavik.lock.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.caltavik.lock.R;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

    /**
     * Grid position with row and column from 0 to 2. Instances come only from the shared CELLS
     * table and equals is not overridden, so pattern.contains matches by identity.
     */
    public static class Cell {
        public final int row;
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * Index i maps to row i/3 and column i%3; for example, index 5 is row 1, column 2.
     * LockPasswordManager encodes cells with the same row*3+column numbering.
     */
    private static final Cell[] CELLS = new Cell[9];

    static {
        for (int i = 0; i < 9; i++) {
            CELLS[i] = new Cell(i / 3, i % 3);
        }
    }

    /**
     * Selected cells in touch order, never holding the same cell twice.
     */
    private final List<Cell> pattern = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private final int correctLineColor;
    private DisplayMode displayMode = DisplayMode.Correct;
    private PatternListenerBinder onPatternListener;
    private boolean tactileFeedbackEnabled;
    private Drawable itemInside;
    private Drawable itemInsideWrong;
    private Drawable itemSelected;
    private Drawable itemSelectedWrong;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke width is given in raw pixels and is not scaled by screen density.
        linePaint.setStrokeWidth(8f);
        correctLineColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public void setGesturePatternItemInside(int resId) {
        itemInside = ContextCompat.getDrawable(getContext(), resId);
    }

    public void setGesturePatternItemInsideWrong(int resId) {
        itemInsideWrong = ContextCompat.getDrawable(getContext(), resId);
    }

    public void setGesturePatternSelected(int resId) {
        itemSelected = ContextCompat.getDrawable(getContext(), resId);
    }

    public void setGesturePatternSelectedWrong(int resId) {
        itemSelectedWrong = ContextCompat.getDrawable(getContext(), resId);
    }

    public void setOnPatternListener(PatternListenerBinder onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        setDisplayMode(DisplayMode.Correct);
    }

    private float centerX(int column) {
        // The centre of column c is at (2c+1)/6 of the width; a 300 px wide view gives 50, 150 and
        // 250.
        return getWidth() * (column * 2 + 1) / 6f;
    }

    private float centerY(int row) {
        return getHeight() * (row * 2 + 1) / 6f;
    }

    private void addCellAt(float x, float y) {
        // The touch is mapped to a third of the view: at width 300, x = 160 gives column 1.
        int column = (int) (x * 3 / getWidth());
        int row = (int) (y * 3 / getHeight());
        // A touch counts only within a sixth of the shorter side from the cell centre. At 300x300
        // that is 50 px, so (160, 260) hits row 2, column 1, being about 14 px from its centre
        // (150, 250).
        float radius = Math.min(getWidth(), getHeight()) / 6f;
        // Touches outside the view, on an already chosen cell, or off-centre are ignored, so
        // dragging back over a cell never repeats it.
        if (row < 0 || row > 2 || column < 0 || column > 2 || pattern.contains(CELLS[row * 3 + column])
                || Math.hypot(x - centerX(column), y - centerY(row)) > radius) {
            return;
        }
        pattern.add(CELLS[row * 3 + column]);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN starts a new stroke: it clears the old pattern and then falls through,
            // so the first cell is added exactly as a MOVE would add it.
            case MotionEvent.ACTION_DOWN:
                clearPattern();
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // A stroke that hit no cell reports nothing. Otherwise the listener gets a copy,
                // so a later clearPattern does not empty the list it was handed. onPatternListener
                // must have been set before this point.
                if (!pattern.isEmpty()) {
                    onPatternListener.onPatternDetected(new ArrayList<>(pattern));
                }
                break;
        }
        // Returning true for every action keeps the MOVE and UP events of the gesture coming to
        // this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean wrong = displayMode == DisplayMode.Wrong;
        // Lines use a fixed red in Wrong mode and the app's primary colour otherwise.
        linePaint.setColor(wrong ? 0xFFE53935 : correctLineColor);
        // Starting the loop at 1 draws one segment for each consecutive pair, so a single selected
        // cell has no line.
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), linePaint);
        }
        // Drawables are a quarter of the shorter side across, smaller than the hit circle of
        // radius min/6 in addCellAt. They are drawn after the lines, so they cover the line ends
        // at each centre.
        int radius = Math.min(getWidth(), getHeight()) / 8;
        for (Cell cell : CELLS) {
            // Each cell gets one of four drawables, chosen by whether it is selected and whether
            // the mode is Wrong.
            Drawable item = pattern.contains(cell) ? (wrong ? itemSelectedWrong : itemSelected)
                    : (wrong ? itemInsideWrong : itemInside);
            int x = (int) centerX(cell.column);
            int y = (int) centerY(cell.row);
            item.setBounds(x - radius, y - radius, x + radius, y + radius);
            item.draw(canvas);
        }
    }
}
