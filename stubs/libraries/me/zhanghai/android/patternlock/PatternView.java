// Stand-in for the pattern-lock view of me.zhanghai.android.patternlock (the served 2.1.2 has no
// setRegularColor): a 3x3 grid of dots that the user joins by touch, reporting the pattern to an
// OnPatternListener.
package me.zhanghai.android.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PatternView extends View {

    private static final int SIZE = 3;
    private static final int DEFAULT_SIZE_DP = 280;
    /**
     * A touch selects a cell when it is within this part of the cell's size from its centre.
     */
    private static final float HIT_FACTOR = 0.3f;

    /**
     * One dot of the grid. There is one instance per position, so cells compare by identity.
     */
    public static final class Cell {
        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int row = 0; row < SIZE; row++) {
                for (int column = 0; column < SIZE; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        /**
         * No public getters for row and column here, unlike the library's Cell, which has getRow
         * and getColumn.
         */
        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        /**
         * "(row,column)", e.g. "(0,2)" for the top right dot.
         */
        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    /**
     * Only two modes here; the library also has Animate, which replays the pattern, and nothing in
     * this stub animates.
     */
    public enum DisplayMode {
        /**
         * The pattern is drawn in the path colour.
         */
        Correct,
        /**
         * The pattern is drawn in the error colour, even in stealth mode.
         */
        Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> pattern = new ArrayList<>(SIZE * SIZE);
    private final boolean[][] selected = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnPatternListener onPatternListener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    private boolean patternInProgress;
    private float touchX = -1;
    private float touchY = -1;

    private int regularColor = Color.LTGRAY;
    private final int correctColor = Color.rgb(0x21, 0x96, 0xF3);
    private final int wrongColor = Color.rgb(0xF4, 0x43, 0x36);

    public PatternView(Context context, AttributeSet attrs) {
        // The styling attributes in attrs are not read, so the correct and wrong colours and the
        // stroke width are fixed; the library reads its colours from the layout and theme.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeWidth(4 * density);
        dotPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    /**
     * In stealth mode the path of a correct or unfinished pattern is not shown.
     */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    /**
     * The colour of the dots that are not part of the pattern.
     */
    public void setRegularColor(int regularColor) {
        this.regularColor = regularColor;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /**
     * A copy of the cells of the current pattern, in the order they were added.
     */
    private List<Cell> copyPattern() {
        return Collections.unmodifiableList(new ArrayList<>(pattern));
    }

    public void clearPattern() {
        resetPattern();
        invalidate();
    }

    private void resetPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        displayMode = DisplayMode.Correct;
        patternInProgress = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(preferred, heightMeasureSpec);
        int side = Math.min(width, height);
        // Stays square unless the parent fixes both sides.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            width = side;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = side;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * The grid is drawn in the largest square that fits inside the padding, centred.
     */
    private float gridSide() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private float cellSize() {
        return gridSide() / SIZE;
    }

    private float centerX(int column) {
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - gridSide()) / 2;
        return left + column * cellSize() + cellSize() / 2;
    }

    private float centerY(int row) {
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - gridSide()) / 2;
        return top + row * cellSize() + cellSize() / 2;
    }

    private Cell cellAt(float x, float y) {
        float hit = cellSize() * HIT_FACTOR;
        for (int row = 0; row < SIZE; row++) {
            if (Math.abs(y - centerY(row)) > hit) {
                continue;
            }
            for (int column = 0; column < SIZE; column++) {
                if (Math.abs(x - centerX(column)) <= hit) {
                    return Cell.of(row, column);
                }
            }
        }
        return null;
    }

    /**
     * Adds the cell under (x, y) if it is new, first adding a cell that the line from the last
     * cell passes straight over.
     */
    private Cell detectAndAddHit(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell == null || selected[cell.row][cell.column]) {
            return null;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int rowDelta = cell.row - last.row;
            int columnDelta = cell.column - last.column;
            if ((Math.abs(rowDelta) == 2 || rowDelta == 0) && (Math.abs(columnDelta) == 2 || columnDelta == 0)) {
                Cell between = Cell.of(last.row + rowDelta / 2, last.column + columnDelta / 2);
                if (!selected[between.row][between.column]) {
                    addCell(between);
                }
            }
        }
        addCell(cell);
        return cell;
    }

    private void addCell(Cell cell) {
        // No haptic feedback when a cell is added, whereas the library's view gives it by default.
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
        if (onPatternListener != null) {
            onPatternListener.onPatternCellAdded(copyPattern());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                boolean hadPattern = !pattern.isEmpty();
                resetPattern();
                touchX = event.getX();
                touchY = event.getY();
                Cell hit = cellAt(touchX, touchY);
                if (hit != null) {
                    patternInProgress = true;
                    if (onPatternListener != null) {
                        onPatternListener.onPatternStart();
                    }
                    detectAndAddHit(touchX, touchY);
                } else if (hadPattern && onPatternListener != null) {
                    onPatternListener.onPatternCleared();
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < event.getHistorySize(); i++) {
                    move(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                move(event.getX(), event.getY());
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!pattern.isEmpty()) {
                    patternInProgress = false;
                    if (onPatternListener != null) {
                        onPatternListener.onPatternDetected(copyPattern());
                    }
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (patternInProgress) {
                    resetPattern();
                    if (onPatternListener != null) {
                        onPatternListener.onPatternCleared();
                    }
                }
                invalidate();
                return true;
            }
            default:
                return false;
        }
    }

    private void move(float x, float y) {
        touchX = x;
        touchY = y;
        boolean wasEmpty = pattern.isEmpty();
        Cell hit = detectAndAddHit(x, y);
        if (hit != null && wasEmpty) {
            patternInProgress = true;
            if (onPatternListener != null) {
                onPatternListener.onPatternStart();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = cellSize() / 12;
        boolean showPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        int pathColor = displayMode == DisplayMode.Wrong ? wrongColor : correctColor;

        if (showPath && !pattern.isEmpty()) {
            pathPaint.setColor(pathColor);
            Cell previous = null;
            for (Cell cell : pattern) {
                if (previous != null) {
                    canvas.drawLine(centerX(previous.column), centerY(previous.row),
                            centerX(cell.column), centerY(cell.row), pathPaint);
                }
                previous = cell;
            }
            if (patternInProgress && previous != null) {
                canvas.drawLine(centerX(previous.column), centerY(previous.row), touchX, touchY, pathPaint);
            }
        }

        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean inPattern = selected[row][column] && showPath;
                dotPaint.setColor(inPattern ? pathColor : regularColor);
                canvas.drawCircle(centerX(column), centerY(row), inPattern ? radius * 2 : radius, dotPaint);
            }
        }
    }
}
