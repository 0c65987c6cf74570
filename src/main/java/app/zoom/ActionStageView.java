package app.zoom;

/**
 * A point on the zoomable canvas, in view pixels.
 */
public final class ActionStageView {
    public final float x;
    public final float y;

    private ActionStageView(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static ActionStageView obtain(float x, float y) {
        return new ActionStageView(x, y);
    }
}
