/*
 * Shows two scene panels, each a day or night picture chosen by the config "scenes" entry, with
 * two oval tap targets that forward their part index to model.onPressButton and then refresh. A
 * green check badge is drawn over each part whose bit is set in slot 1 of the session values.
 * onMeasure places the panels side by side at 520dp and wider, or stacked otherwise, and sizes
 * their height. accepts lets a caller cap that height through maxWidth and forces a new layout
 * when the cap changes.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bravavia.zanzan.R;

public final class ScenePickerView extends LinearLayout implements IndexCheck {
    public final PracticeTool model;
    public final ScenePanel[] panels = new ScenePanel[2];
    /**
     * Integer.MAX_VALUE means no cap; it is set through accepts.
     */
    public int maxWidth = Integer.MAX_VALUE;

    public ScenePickerView(Context context, PracticeTool model) {
        super(context);
        this.model = model;
        for (int index = 0; index < 2; index++) {
            panels[index] = new ScenePanel(index);
            // Height 1 is a placeholder that onMeasure replaces.
            addView(panels[index], new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        }
        refresh();
    }

    public int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final class ScenePanel extends FrameLayout {
        public final View[] buttons = new View[2];
        public final Drawable sceneDrawable;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ScenePanel(int index) {
            super(ScenePickerView.this.getContext());
            setWillNotDraw(false);
            // A scenes entry of 1 selects the night picture, and any other value selects day.
            boolean night = model.config.optJSONArray("scenes").optInt(index) == 1;
            sceneDrawable = new ResourceDrawable(getContext(), night ? "v190:night" : "v190:day");
            setTag("ob-scene:" + index);
            for (int part = 0; part < 2; part++) {
                int target = part;
                View button = new View(getContext());
                button.setTag("ob-inspect:" + index + ":" + target);
                button.setFocusable(true);
                // The spoken description joins the scene label with a part label picked by night
                // or day and by which of the two targets it is.
                button.setContentDescription(model.config.optJSONArray("sceneLabels")
                        .optString(index) + "，" + (target == 0 ? (night ? "观察月亮" : "观察太阳")
                                : (night ? "观察小床" : "观察长椅")));
                button.setOnClickListener(ignored -> {
                    // The target copy of the loop index keeps each listener bound to its own part.
                    model.onPressButton(target);
                    refresh();
                });
                android.graphics.drawable.ShapeDrawable mask =
                        new android.graphics.drawable.ShapeDrawable(
                        new android.graphics.drawable.shapes.OvalShape());
                mask.getPaint().setColor(Color.WHITE);
                button.setBackground(new android.graphics.drawable.RippleDrawable(
                        android.content.res.ColorStateList.valueOf(getContext().getColor(
                        R.color.zz_sl_highlight)), null, mask));
                buttons[part] = button;
                // Size 1x1 is a placeholder, since onLayout places the targets by fractions of the
                // panel.
                addView(button, new LayoutParams(1, 1));
            }
        }

        @Override
        public void onLayout(boolean changed, int startX, int startY, int endX, int endY) {
            int width = getWidth();
            int height = getHeight();
            // Part 0 spans 28%–72% of the width and 3%–46% of the height, and part 1 spans 17%–82%
            // and 57%–96%; in a 400x300 panel part 0 lies at (112,9)–(288,138).
            buttons[0].layout(Math.round(width * 0.28f), Math.round(height * 0.03f),
                    Math.round(width * 0.72f), Math.round(height * 0.46f));
            buttons[1].layout(Math.round(width * 0.17f), Math.round(height * 0.57f),
                    Math.round(width * 0.82f), Math.round(height * 0.96f));
        }

        @Override
        public void onDraw(Canvas canvas) {
            Path rounded = new Path();
            // The scene is clipped to 16dp rounded corners, and the restore below lifts the clip
            // before the badges are drawn.
            rounded.addRoundRect(new RectF(0f, 0f, getWidth(), getHeight()), dpToPx(16),
                    dpToPx(16), Path.Direction.CW);
            canvas.save();
            canvas.clipPath(rounded);
            sceneDrawable.setBounds(0, 0, getWidth(), getHeight());
            sceneDrawable.draw(canvas);
            canvas.restore();
            for (int part = 0; part < 2; part++) {
                // Bit p of slot 1 marks part p as done; for example the value 2 badges only part
                // 1.
                if ((model.session.values().optInt(1) & 1 << part) != 0) {
                    View button = buttons[part];
                    // The badge is a 10dp-radius circle centred 10dp inside the target's right
                    // edge and 12dp below its top.
                    float centerX = button.getRight() - dpToPx(10);
                    float centerY = button.getTop() + dpToPx(12);
                    paint.setColor(getContext().getColor(R.color.zz_fg_green));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX, centerY, dpToPx(10), paint);
                    paint.setColor(getContext().getColor(R.color.zz_game_paper));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    Path check = new Path();
                    check.moveTo(centerX - dpToPx(5), centerY);
                    check.lineTo(centerX - dpToPx(1), centerY + dpToPx(4));
                    check.lineTo(centerX + dpToPx(5), centerY - dpToPx(4));
                    canvas.drawPath(check, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public void refresh() {
        for (ScenePanel panel : panels) {
            for (View button : panel.buttons) {
                // Targets follow the session's interactivity, and invalidate redraws the badges
                // from the current state.
                button.setEnabled(model.session.isInteractive());
            }
            panel.invalidate();
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        boolean wide = width >= dpToPx(520);
        setOrientation(wide ? HORIZONTAL : VERTICAL);
        // When wide, each panel gets half of the width left after the 8dp gap.
        int availableWidth = wide ? (width - dpToPx(8)) / 2 : width;
        for (int index = 0; index < 2; index++) {
            LayoutParams params = (LayoutParams) panels[index].getLayoutParams();
            int nextWidth = wide ? 0 : LayoutParams.MATCH_PARENT;
            // Height is two thirds of the panel width, capped at max(124dp, cap), where stacked
            // mode halves maxWidth less 8dp. Example at density 1: width 600 is wide, giving
            // (600-8)/2 = 296 and a height of 197. Width 400 with maxWidth 300 is stacked, giving
            // min(267, max(124, 146)) = 146.
            int height = Math.min(Math.round(availableWidth * 2f / 3f),
                    Math.max(dpToPx(124), wide ? maxWidth : (maxWidth - dpToPx(8)) / 2));
            int top = wide || index == 0 ? 0 : dpToPx(8);
            int right = wide && index == 0 ? dpToPx(8) : 0;
            // Layout params are replaced only when a value differs, so setLayoutParams does not
            // request layout on every measure.
            if (params.width != nextWidth || params.height != height
                    || params.weight != (wide ? 1 : 0) || params.topMargin != top
                    || params.rightMargin != right) {
                params.width = nextWidth;
                params.weight = wide ? 1 : 0;
                params.height = height;
                params.setMargins(0, top, right, 0);
                panels[index].setLayoutParams(params);
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public boolean accepts(int width) {
        // A width of zero or less removes the cap; the result is false when nothing changed and
        // true after the new cap triggers a forced layout.
        int nextWidth = width > 0 ? width : Integer.MAX_VALUE;
        if (nextWidth == maxWidth) {
            return false;
        }
        maxWidth = nextWidth;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }
}
