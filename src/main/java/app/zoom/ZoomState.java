/*
 * Holds the zoom and pan state of a view: a base matrix, the display rectangle inside the view,
 * per-axis scale limits and overflow margins. Each scale-limit setter calls clampMatrix, which
 * pulls the matrix's scale into [min, max] and its translation into the range allowed by the
 * display size and overflow, then writes the clamped values to both the fields and the matrix. The
 * fill/get method pairs build candidate matrices from a copy of the base matrix; applyMatrix
 * clamps such a candidate, stores it as the base and copies it back.
 */
package app.zoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

public class ZoomState {

    /**
     * Zoom-in and zoom-out steps are not inverses: one step in followed by one step out leaves the
     * scale at 1.4 × 0.7 = 0.98.
     */
    private static final float ZOOM_IN_FACTOR = 1.4f;

    private static final float ZOOM_OUT_FACTOR = 0.7f;

    /**
     * The reference is final, so the transform changes only through set and setValues on this one
     * instance.
     */
    public final Matrix baseMatrix = new Matrix();

    /**
     * Area the content occupies inside the view; right and bottom are stored as absolute
     * coordinates but are supplied as gaps from the view's far edges.
     */
    public RectF displayRect = new RectF();

    public float viewWidth = 0.0f;

    public float viewHeight = 0.0f;

    /**
     * The setters keep every minimum scale at 1 or above, and a maximum of Float.MAX_VALUE means
     * there is no upper limit.
     */
    public float minScaleY = 1.0f;

    public float maxScaleY = Float.MAX_VALUE;

    public float minScaleX = 1.0f;

    public float maxScaleX = Float.MAX_VALUE;

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float scaleX = 1.0f;

    public float scaleY = 1.0f;

    public float transX = 0.0f;

    public float transY = 0.0f;

    public float overflowX = 0.0f;

    public float overflowY = 0.0f;

    /**
     * Scratch array used by fillResetMatrix.
     */
    public float[] cachedValues = new float[9];

    public Matrix tempMatrix = new Matrix();

    /**
     *
     * 临时使用
     */
    public final float[] valuesBuffer = new float[9];

    /**
     * 根据当前的 {@link ZoomState} 参数限制画布矩阵
     *
     * @param baseMatrix 原始画布矩阵
     * @param displayRect 画布显示大小
     */
    public void clampMatrix(Matrix baseMatrix, RectF displayRect) {

        // Indices 0, 2, 4 and 5 are MSCALE_X, MTRANS_X, MSCALE_Y and MTRANS_Y in Android's
        // row-major 3x3 layout; skew and perspective entries pass through unchanged.
        baseMatrix.getValues(valuesBuffer);

        float curTransX = valuesBuffer[2];
        final float curScaleX = valuesBuffer[0];

        float curTransY = valuesBuffer[5];
        final float curScaleY = valuesBuffer[4];

        // Clamp scale in to set bounds
        scaleX = Math.min(Math.max(minScaleX, curScaleX), maxScaleX);
        scaleY = Math.min(Math.max(minScaleY, curScaleY), maxScaleY);

        // A null display rectangle gives zero width and height, so translation is then bounded by
        // the overflow margins alone.
        float w = 0;
        float h = 0;
        if (displayRect != null) {
            w = displayRect.width();
            h = displayRect.height();
        }


        // For example, with w = 1000, scaleX = 2 and no overflow, the range is [-1000, 0]: a
        // current transX of -1500 becomes -1000, and 300 becomes 0.
        transX = Math.min(Math.max(curTransX, -w * (scaleX - 1) - overflowX), overflowX);
        // Y is clamped to the positive side instead: with h = 800, scaleY = 1.5 and no overflow,
        // the range is [0, 400], so 500 becomes 400.
        transY = Math.max(Math.min(curTransY, h * (scaleY - 1) + overflowY), -overflowY);

        // Reset Matrix
        valuesBuffer[2] = transX;
        valuesBuffer[0] = scaleX;
        valuesBuffer[5] = transY;
        valuesBuffer[4] = scaleY;

        // setValues writes into the matrix the caller passed, so that matrix and the fields agree
        // after the call.
        baseMatrix.setValues(valuesBuffer);
    }

    public Matrix applyMatrix(Matrix m, View view, boolean imgChanged) {
        // The candidate is clamped inside baseMatrix and then copied back, so the caller's matrix
        // also holds the clamped result; a redraw is requested only when imgChanged is true.
        baseMatrix.set(m);

        clampMatrix(baseMatrix, displayRect);

        if (imgChanged) {
            view.invalidate();
        }

        m.set(baseMatrix);

        return m;
    }

    public void copyBaseMatrix(Matrix m) {
        m.reset();
        m.set(baseMatrix);
        m.postScale(1.0f, 1.0f, 0.0f, 0.0f);
    }

    public float getMinDisplaySide() {
        return Math.min(displayRect.width(), displayRect.height());
    }

    public boolean canZoomInY() {
        return this.scaleY < this.maxScaleY;
    }

    public boolean isScaleAtMin() {
        return isScaleXAtMin() && this.isScaleYAtMin();
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public boolean isScaleXAtMin() {
        // True only when scaleX does not exceed minScaleX and minScaleX itself is not above 1;
        // with a raised minimum of 2 this returns false even at scale 2.
        return !(this.scaleX > this.minScaleX) && !(this.minScaleX > 1.0f);
    }


    public boolean isScaleYAtMin() {
        return !(this.scaleY > this.minScaleY) && !(this.minScaleY > 1.0f);
    }

    public void setMaxScaleX(float maxScaleX) {
        // Zero means unbounded. The matrix is re-clamped at once so the current scale respects the
        // new limit.
        this.maxScaleX = maxScaleX == 0.0f ? Float.MAX_VALUE : maxScaleX;
        clampMatrix(baseMatrix, displayRect);
    }


    public void setMaxScaleY(float maxScaleY) {
        this.maxScaleY = maxScaleY == 0.0f ? Float.MAX_VALUE : maxScaleY;
        clampMatrix(baseMatrix, displayRect);
    }

    public void setViewSize(float width, float height) {
        // Copy current values
        final float left = getDisplayLeft();
        final float top = getDisplayTop();

        final float right = getRightGap();
        final float bottom = getBottomGap();

        // Update values
        this.viewHeight = height;
        this.viewWidth = width;

        // Restore
        setDisplayRect(left, top, right, bottom);
    }

    public void setOverflowX(float overflowX) {
        // The value is converted through DisplayUtils.dpToPx before it is stored. clampMatrix is
        // not rerun, so the new margin takes effect at the next clamp.
        overflowX = DisplayUtils.dpToPx(overflowX);
        this.overflowX = overflowX;
    }

    public void setOverflowY(float overflowY) {
        overflowY = DisplayUtils.dpToPx(overflowY);
        this.overflowY = overflowY;
    }

    public void setMinScaleX(float nMinScaleX) {
        // Values below 1 are stored as 1 (0.5 becomes 1), and the matrix is then re-clamped.
        this.minScaleX = nMinScaleX < 1.0f ? 1.0f : nMinScaleX;
        clampMatrix(baseMatrix, displayRect);
    }

    public void setMinScaleY(float nMinScaleY) {
        this.minScaleY = nMinScaleY < 1.0f ? 1.0f : nMinScaleY;
        clampMatrix(baseMatrix, displayRect);
    }

    public void setScaleRangeX(float min, float max) {
        // Both bounds are set before a single clamp, using the same rules as the single setters.
        // If min ends up above max, clampMatrix applies min first and then max, so the scale lands
        // on max.
        max = max == 0.0f ? Float.MAX_VALUE : max;
        min = min < 1.0f ? 1.0f : min;

        minScaleX = min;
        maxScaleX = max;

        clampMatrix(baseMatrix, displayRect);
    }

    public void setScaleRangeY(float min, float max) {
        max = max == 0.0f ? Float.MAX_VALUE : max;
        min = min < 1.0f ? 1.0f : min;

        minScaleY = min;
        maxScaleY = max;

        clampMatrix(baseMatrix, displayRect);
    }

    public float getDisplayLeft() {
        return displayRect.left;
    }

    public float getDisplayTop() {
        return displayRect.top;
    }


    /**
     * Returns the gap form that setDisplayRect expects, so a rectangle can be read and restored,
     * as setViewSize does.
     */
    public float getRightGap() {
        return viewWidth - displayRect.right;
    }

    public float getBottomGap() {
        return viewHeight - displayRect.bottom;
    }

    public void setDisplayRect(float left, float top, float right, float bottom) {
        // Set the view size before calling this: with viewWidth 1080 and a right gap of 40, right
        // is stored as 1040.
        displayRect.set(
                left,
                top,
                viewWidth - right,
                viewHeight - bottom);
    }

    public boolean canZoomInX() {
        return this.scaleX < this.maxScaleX;
    }


    public boolean canZoomOutX() {
        return this.scaleX > this.minScaleX;
    }

    public boolean canZoomOutY() {
        return this.scaleY > this.minScaleY;
    }


    public boolean isLeftInside(float viewWidth) {
        // Includes one pixel of tolerance, so a left edge at viewWidth + 1 still counts.
        return displayRect.left <= viewWidth + 1;
    }

    /**
     * One pixel of slack below the truncated width: viewWidth 1080.567 truncates to 1080.56, so
     * right must be at least 1079.56.
     */
    public boolean isRightInside(float viewWidth) {
        // Compare against the value truncated to two decimals
        return displayRect.right >= (int) (viewWidth * 100.0f) / 100.0f - 1f;
    }

    public boolean isTopInside(float viewHeight) {
        return displayRect.top <= viewHeight;
    }

    /**
     * No slack here: viewHeight 720.129 requires bottom to be at least 720.12.
     */
    public boolean isBottomInside(float viewHeight) {
        // Compare against the value truncated to two decimals
        return displayRect.bottom >= (int) (viewHeight * 100.0f) / 100.0f;
    }

    public boolean isWithinHorizontalBounds(float width) {
        return isLeftInside(width) && isRightInside(width);
    }

    public boolean isWithinVerticalBounds(float height) {
        return isTopInside(height) && isBottomInside(height);
    }

    public boolean isWithinBounds(float width, float height) {
        return isWithinHorizontalBounds(width)
                && isWithinVerticalBounds(height);
    }

    /**
     * False for a new instance, whose sizes are 0, until setViewSize supplies positive values.
     */
    public boolean hasSize() {
        return viewHeight > 0 && viewWidth > 0f;
    }

    public boolean isNotOverflowing() {
        return overflowX <= 0 && overflowY <= 0;
    }

    public void scrollTo(final float[] anchorPoint, View view) {
        // Shifts the base transform by the anchor's offset from the display's top-left corner,
        // then clamps, stores and redraws. An anchor at (300, 200) with display left 100 and top
        // 50 shifts by (-200, -150).
        Matrix m = tempMatrix;
        m.reset();
        m.set(baseMatrix);
        m.postTranslate(-(anchorPoint[0] - getDisplayLeft()), -(anchorPoint[1] - getDisplayTop()));

        applyMatrix(m, view, true);
    }

    public void fillScaleMatrix(float scaleX, float scaleY, Matrix m) {
        m.reset();
        m.set(baseMatrix);
        m.setScale(scaleX, scaleY);
    }

    public Matrix getScaleMatrix(float scaleX, float scaleY) {
        Matrix matrix = new Matrix();
        fillScaleMatrix(scaleX, scaleY, matrix);
        return matrix;
    }

    public void fillPostScaleMatrix(float scaleX, float scaleY, Matrix m) {
        m.reset();
        m.set(baseMatrix);

        // Scaling about the origin also scales the existing translation: transX -100 with scaleX 2
        // becomes -200.
        m.postScale(scaleX, scaleY);
    }

    public Matrix getPostScaleMatrix(float scaleX, float scaleY) {
        Matrix matrix = new Matrix();
        fillPostScaleMatrix(scaleX, scaleY, matrix);
        return matrix;
    }

    public void fillZoomInMatrix(float pivotX, float pivotY, Matrix m) {
        m.reset();
        m.set(baseMatrix);

        // Scaling about the pivot keeps that point fixed on screen; the result stays unclamped
        // until it is passed to applyMatrix.
        m.postScale(ZOOM_IN_FACTOR, ZOOM_IN_FACTOR, pivotX, pivotY);
    }

    public Matrix getZoomInMatrix(float pivotX, float pivotY) {
        Matrix matrix = new Matrix();
        fillZoomInMatrix(pivotX, pivotY, matrix);

        return matrix;
    }

    public void fillZoomOutMatrix(float pivotX, float pivotY, Matrix m) {
        m.reset();
        m.set(baseMatrix);

        m.postScale(ZOOM_OUT_FACTOR, ZOOM_OUT_FACTOR, pivotX, pivotY);
    }

    public Matrix getZoomOutMatrix(float pivotX, float pivotY) {
        Matrix matrix = new Matrix();
        fillZoomOutMatrix(pivotX, pivotY, matrix);

        return matrix;
    }

    public float getMinScaleX() {
        return minScaleX;
    }

    public float getMinScaleY() {
        return minScaleY;
    }

    public float getMaxScaleX() {
        return maxScaleX;
    }

    public float getMaxScaleY() {
        return maxScaleY;
    }

    public Matrix getPostScaleMatrixAt(float s, float s2, float p, float p2) {
        Matrix m = new Matrix();
        fillPostScaleMatrixAt(s, s2, p, p2, m);
        return m;
    }

    public void fillPostScaleMatrixAt(float s, float s2, float p, float p2, Matrix m) {
        m.reset();
        m.set(baseMatrix);
        m.postScale(s, s2, p, p2);
    }

    public Matrix getScaleMatrixAt(float s, float s2, float p, float p2) {
        Matrix m = new Matrix();
        m.set(baseMatrix);
        m.setScale(s, s2, p, p2);
        return m;
    }

    public ActionStageView getCenter() {
        return ActionStageView.obtain(this.displayRect.centerX(), this.displayRect.centerY());
    }

    public float getTransX() {
        return transX;
    }

    public float getTransY() {
        return transY;
    }

    public void fillTranslateMatrix(float[] point, Matrix m) {
        m.reset();
        m.set(baseMatrix);
        // Performs the same shift as scrollTo but neither clamps nor applies the result.
        m.postTranslate(-(point[0] - getDisplayLeft()), -(point[1] - getDisplayTop()));
    }

    public Matrix getTranslateMatrix(float[] point) {
        Matrix m = new Matrix();
        fillTranslateMatrix(point, m);
        return m;
    }

    public void fillResetMatrix(Matrix m) {
        // Raised minimums are cleared first so that a later clamp accepts the scale of 1 written
        // below.
        minScaleX = 1.0f;
        minScaleY = 1.0f;
        m.set(baseMatrix);
        float[] resuseValue = cachedValues;
        for (int i = 0; i < 9; i++) {
            resuseValue[i] = 0;
        }
        // getValues overwrites the whole array, so the base matrix's skew and perspective entries
        // survive while translation becomes 0 and the scales become 1.
        m.getValues(resuseValue);
        resuseValue[Matrix.MTRANS_X] = 0;
        resuseValue[Matrix.MTRANS_Y] = 0;
        resuseValue[Matrix.MSCALE_X] = 1;
        resuseValue[Matrix.MSCALE_Y] = 1;
        m.setValues(resuseValue);
    }

    public Matrix getResetMatrix() {
        Matrix m = new Matrix();
        fillResetMatrix(m);
        return m;
    }

    public RectF getDisplayRect() {
        // Returns the live rectangle, so a caller's edits change this state directly.
        return displayRect;
    }

    public Matrix getBaseMatrix() {
        return baseMatrix;
    }

    public float getRectBottom() {
        return displayRect.bottom;
    }

    public float getRectHeight() {
        return displayRect.height();
    }

    public float getRectLeft() {
        return displayRect.left;
    }

    public float getRectRight() {
        return displayRect.right;
    }

    public float getRectTop() {
        return displayRect.top;
    }

    public float getRectWidth() {
        return displayRect.width();
    }

    public float getViewWidth() {
        return viewWidth;
    }
}
