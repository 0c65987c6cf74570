/*
 * Shows a direction puzzle: the player turns to a required heading, locks it, then picks an answer
 * direction. The visualDirection350 flag picks one of two modes, either handing everything to a
 * DirectionView whose callback routes back into turnBy, lockHeading and onAnswerPicked, or
 * building its own legend, compass board and option buttons. No puzzle state is held here:
 * listener.values() supplies [facing, step, answer], every action submits a whole new array, and
 * refresh() redraws from it. Wrong moves produce a repair message that is both shown and spoken.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class MapDirectionModule extends LinearLayout {
    public final JSONObject data;
    public final DirectionListener listener;
    public final CompassView compassView;
    public final LinearLayout optionContainer;
    public final TextView legendView;
    /**
     * Non-null only in delegated mode; then compassView, optionContainer and legendView stay null,
     * and methods using them check choiceView first.
     */
    public DirectionView choiceView;
    /**
     * Shared by CompassView.animateTo and resetRotation so either can cancel a running needle
     * animation.
     */
    public ValueAnimator rotationAnimator;
    /**
     * Last values-plus-enabled key seen by refresh; an unchanged key skips the rebuild.
     */
    public String lastState = "";

    /**
     * Owns the puzzle state: isEnabled gates every action, values is the current three-element
     * array, and submit's result tells onAnswerPicked whether an answer was accepted.
     */
    public interface DirectionListener {
        boolean isEnabled();

        JSONArray values();

        boolean submit(JSONArray values);

        void showMessage(String message, boolean newBeat);

        void speak(String text);
    }

    public final class CompassView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final CastMemberDrawable bunnyBadge = new CastMemberDrawable(getContext(), "\u5c0f\u5154");
        /**
         * Needle angle in degrees, clockwise from up, 90 per heading step; it is never wrapped, so
         * it can grow past 360.
         */
        public float rotationDegrees = 0f;

        public CompassView() {
            super(MapDirectionModule.this.getContext());
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        public void animateTo(int heading) {
            if (rotationAnimator != null) rotationAnimator.cancel();
            float target = heading * 90f;
            // Shortest signed turn in [-180, 180): from 270 to target 0, (0 - 270 + 540) % 360 =
            // 270, (270 + 360) % 360 = 270, minus 180 gives 90, so the needle moves 270 to 360
            // rather than back 270 degrees; the +360 and second % cover Java's negative
            // remainders.
            float delta = (((((target - rotationDegrees + 540f) % 360f) + 360f) % 360f) - 180f);
            // A detached view skips the animation and takes the target angle at once.
            if (!isAttachedToWindow()) {
                rotationDegrees = target;
                return;
            }
            rotationAnimator = ValueAnimator.ofFloat(rotationDegrees, rotationDegrees + delta);
            rotationAnimator.setDuration(180);
            rotationAnimator.addUpdateListener(animation -> {
                rotationDegrees = (Float) animation.getAnimatedValue();
                invalidate();
            });
            rotationAnimator.start();
        }

        public final void drawLabel(Canvas canvas, String text, float x, float y) {
            paint.setColor(getColorRes(R.color.zz_guided_ink));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_direction_label));
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // until the text is vertically centered on y.
            canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2f, paint);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight(), centerX = width / 2f, centerY = height / 2f;
            float radius = Math.min(width, height) * .28f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getColorRes(R.color.zz_choice_selection_fill));
            // Board background first, then a cross of both axes through the center; drawLine uses
            // the stroke width even in FILL style.
            canvas.drawRoundRect(new RectF(0, 0, width, height), getPixelSize(R.dimen.zz_game_gap) * 2, getPixelSize(R.dimen.zz_game_gap) * 2, paint);
            paint.setColor(getColorRes(R.color.zz_guided_paper));
            paint.setStrokeWidth(getPixelSize(R.dimen.zz_game_gap) * 2);
            canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, paint);
            canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);
            for (int index = 0; index < 4; index++) {
                // Angle 0 is up and grows clockwise, so markers land top, right, bottom, left,
                // matching cardinal label indices 0 to 3.
                double angle = Math.PI * 2 * index / 4;
                float markerX = centerX + (float) Math.sin(angle) * radius;
                float markerY = centerY - (float) Math.cos(angle) * radius;
                paint.setColor(getColorRes(R.color.zz_fg_gold));
                canvas.drawCircle(markerX, markerY, getPixelSize(R.dimen.zz_game_gap) / 2f, paint);
            }
            // Labels 0 to 3 sit one label size in from the top, right, bottom and left edges.
            drawLabel(canvas, getCardinalLabel(0), centerX, getPixelSize(R.dimen.zz_direction_label));
            drawLabel(canvas, getCardinalLabel(1), width - getPixelSize(R.dimen.zz_direction_label), centerY);
            drawLabel(canvas, getCardinalLabel(2), centerX, height - getPixelSize(R.dimen.zz_direction_label));
            drawLabel(canvas, getCardinalLabel(3), getPixelSize(R.dimen.zz_direction_label), centerY);
            float bunnySize = radius * 1.05f;
            bunnyBadge.setBounds((int) (centerX - bunnySize / 2f), (int) (centerY - bunnySize / 2f), (int) (centerX + bunnySize / 2f), (int) (centerY + bunnySize / 2f));
            bunnyBadge.draw(canvas);
            // Only the needle is rotated; save and restore keep badge and labels upright, and the
            // shaft starts at the badge edge so it never crosses the badge.
            canvas.save();
            canvas.rotate(rotationDegrees, centerX, centerY);
            paint.setColor(getColorRes(R.color.zz_ps_gold_dark));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getPixelSize(R.dimen.zz_game_gap) * .8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float tipY = centerY - radius * .95f;
            canvas.drawLine(centerX, centerY - bunnySize * .5f, centerX, tipY, paint);
            // Two short strokes from the tip form the arrowhead.
            canvas.drawLine(centerX, tipY, centerX - radius * .16f, tipY + radius * .2f, paint);
            canvas.drawLine(centerX, tipY, centerX + radius * .16f, tipY + radius * .2f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the offered width whatever the measure mode, and a fixed board height from
            // resources.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getPixelSize(R.dimen.zz_direction_board_min));
        }
    }

    public MapDirectionModule(Context context, JSONObject data, DirectionListener listener) {
        super(context);
        this.data = data;
        this.listener = listener;
        setOrientation(VERTICAL);
        // Delegated mode: the DirectionView gets a callback and this layout only hosts it.
        if (data.optBoolean("visualDirection350")) {
            compassView = null;
            optionContainer = null;
            legendView = null;
            choiceView = new DirectionView(context, data, new DirectionView.Callback() {
                @Override
                public JSONArray values() {
                    return listener.values();
                }

                @Override
                public boolean canInteract() {
                    return listener.isEnabled();
                }

                @Override
                public void turn(int step) {
                    turnBy(step);
                }

                @Override
                public void choose(int option) {
                    // choose sets the facing directly, only while turning (step 0) and only for 0
                    // to 3, keeping the answer at -1.
                    if (listener.isEnabled() && listener.values().optInt(1) == 0 && option >= 0 && option < 4) {
                        listener.submit(new JSONArray().put(option).put(0).put(-1));
                    }
                }

                @Override
                public void guide(int answer) {
                    onAnswerPicked(answer);
                }

                @Override
                public void lock() {
                    lockHeading();
                }
            });
            addView(choiceView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            refresh();
            return;
        }
        // Classic mode: a rounded paper panel holding legend, compass board and option buttons,
        // top to bottom.
        int pad = getPixelSize(R.dimen.zz_game_gap);
        setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(getColorRes(R.color.zz_guided_paper));
        background.setCornerRadius(pad * 2);
        setBackground(background);
        legendView = createLabel(context.getString(R.string.zz_direction_legend));
        legendView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_direction_caption));
        legendView.setTag("direction-legend");
        addView(legendView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        compassView = new CompassView();
        compassView.setTag("direction-board");
        addView(compassView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        optionContainer = new LinearLayout(context);
        optionContainer.setOrientation(VERTICAL);
        addView(optionContainer, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // refresh must come last, once every child it updates exists.
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        // Snaps the needle to the stored facing and drops any running animator as the view leaves
        // the window.
        resetRotation();
        super.onDetachedFromWindow();
    }

    public void resetRotation() {
        if (choiceView != null) {
            choiceView.reset();
            return;
        }
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
            rotationAnimator = null;
        }
        // Jumps, without animating, to the facing held by the listener.
        compassView.rotationDegrees = listener.values().optInt(0) * 90f;
        compassView.invalidate();
    }

    public void turnBy(int step) {
        // Only while turning and only by one step; (facing + step + 4) % 4 wraps, so facing 0
        // turned by -1 gives 3, and the answer stays -1 as step 0 requires.
        if (listener.isEnabled() && listener.values().optInt(1) == 0 && (step == 1 || step == -1)) {
            listener.submit(new JSONArray().put((listener.values().optInt(0) + step + 4) % 4).put(0).put(-1));
        }
    }

    public void lockHeading() {
        if (!listener.isEnabled() || listener.values().optInt(1) != 0) return;
        // Locking needs the facing to equal data heading: a mismatch only gives the heading
        // repair, while a match submits step 1, which isValidAnswer accepts only with that facing.
        if (listener.values().optInt(0) != data.optInt("heading")) {
            String message = data.optString("headingRepair");
            listener.showMessage(resolveMessage(message), true);
            listener.speak(message);
        } else {
            listener.submit(new JSONArray().put(listener.values().optInt(0)).put(1).put(-1));
        }
    }

    public static boolean isCorrectAnswer(JSONObject data, JSONArray values) {
        return isValidAnswer(data, values) && values.optInt(1) == 1 && values.optInt(2) == computeFacing(data);
    }

    public static int getAnswerState(JSONObject data, JSONArray values) {
        // 0 while turning, 2 once locked with the correct answer, 1 when locked but unanswered
        // (-1) or wrong.
        return values.optInt(1) == 0 ? 0 : (isCorrectAnswer(data, values) ? 2 : 1);
    }

    public void onAnswerPicked(int answer) {
        if (!listener.isEnabled() || listener.values().optInt(1) != 1 || answer < 0 || answer > 3) return;
        // The repair message follows only an accepted submit of a wrong answer; a rejected submit
        // stays silent.
        if (listener.submit(new JSONArray().put(listener.values().optInt(0)).put(1).put(answer)) && answer != computeFacing(data)) {
            String message = data.optString("answerRepair");
            listener.showMessage(resolveMessage(message), true);
            listener.speak(message);
        }
    }

    public void reportAnswer() {
        // A wrong recorded answer repeats its repair; anything else reads the stage speech for the
        // current answer state.
        String message = listener.values().optInt(1) == 1 && listener.values().optInt(2) >= 0
                && !isCorrectAnswer(data, listener.values())
                ? data.optString("answerRepair") : getStageSpeech();
        listener.showMessage(resolveMessage(message), true);
        listener.speak(message);
    }

    public final LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        // Turns off baseline alignment so row children are laid out by their boxes rather than by
        // their text baselines.
        row.setBaselineAligned(false);
        optionContainer.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    public final TextView addOptionButton(String text, String tag, LinearLayout parent, Runnable action, boolean weighted) {
        TextView button = createLabel(text);
        button.setTag(tag);
        button.setMinHeight(getPixelSize(R.dimen.zz_direction_touch));
        button.setFocusable(true);
        // Enabled state is fixed at build time; refresh rebuilds when isEnabled changes because it
        // is part of lastState, and the click handler checks it again.
        button.setEnabled(listener.isEnabled());
        button.setBackground(new ButtonBackground(button, false));
        button.setOnClickListener(view -> {
            if (listener.isEnabled()) action.run();
        });
        // Weighted buttons get zero width and weight 1, so those sharing a row split its width
        // equally.
        LayoutParams params = weighted ? new LayoutParams(0, WRAP_CONTENT, 1f) : new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        int margin = getPixelSize(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        parent.addView(button, params);
        return button;
    }

    public final TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(getColorRes(R.color.zz_guided_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_direction_label));
        int pad = getPixelSize(R.dimen.zz_game_gap);
        label.setPadding(pad, pad, pad, pad);
        return label;
    }

    public void refresh() {
        if (choiceView != null) {
            choiceView.refresh();
            return;
        }
        // Key built from the values' JSON text and the enabled flag; a repeat call with the same
        // state does nothing.
        String nextState = listener.values() + ":" + listener.isEnabled();
        if (nextState.equals(lastState)) return;
        lastState = nextState;
        compassView.animateTo(listener.values().optInt(0));
        compassView.setContentDescription(getContext().getString(R.string.zz_direction_board_description, getCardinalLabel(listener.values().optInt(0))));
        // Buttons are rebuilt from scratch each time the key changes.
        optionContainer.removeAllViews();
        int state = getAnswerState(data, listener.values());
        legendView.setText(getContext().getString(R.string.zz_direction_facing, getCardinalLabel(listener.values().optInt(0))));
        // Step 0 offers turn left, turn right and lock; otherwise a two-by-two grid of answers,
        // labelled as relative or cardinal directions by the inverse flag, with the recorded
        // answer selected.
        if (state == 0) {
            LinearLayout row = addRow();
            addOptionButton(getContext().getString(R.string.zz_direction_turn_left), "direction-turn-left", row, () -> turnBy(-1), true);
            addOptionButton(getContext().getString(R.string.zz_direction_turn_right), "direction-turn-right", row, () -> turnBy(1), true);
            addOptionButton(getContext().getString(R.string.zz_direction_lock), "direction-lock", optionContainer, this::lockHeading, false);
        } else {
            String[] labels = getResources().getStringArray(data.optBoolean("inverse") ? R.array.zz_direction_relatives : R.array.zz_direction_cardinals);
            for (int start = 0; start < 4; start += 2) {
                LinearLayout row = addRow();
                for (int index = start; index < start + 2; index++) {
                    // Per-iteration copy so each click lambda keeps its own answer.
                    int answer = index;
                    TextView button = addOptionButton(labels[index],
                            "direction-answer:" + answer, row, () -> onAnswerPicked(answer), true);
                    button.setSelected(listener.values().optInt(2) == answer);
                }
            }
            // The success summary is added only for a correct answer.
            if (state == 2) {
                TextView summary = createLabel(data.optString("success"));
                summary.setTag("direction-summary");
                optionContainer.addView(summary, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
        }
        compassView.invalidate();
    }

    public String getStageText() {
        // Delegated and classic modes read stage text from different data arrays, indexed by
        // answer state 0 to 2.
        return data.optJSONArray(choiceView != null ? "displayStages350" : "stageDisplay")
                .optString(getAnswerState(data, listener.values()));
    }

    public String getStageSpeech() {
        return data.optJSONArray("stageSpeech").optString(getAnswerState(data, listener.values()));
    }

    public final String resolveMessage(String message) {
        // Classic mode shows messages unchanged; delegated mode swaps either repair text for its
        // own fixed string and replaces any other message with the stage text.
        if (choiceView == null) return message;
        if (message.equals(data.optString("headingRepair"))) return "\u518d\u770b\u770b\u5c0f\u5154\u7684\u671d\u5411";
        if (message.equals(data.optString("answerRepair"))) return "\u8ddf\u7740\u5c0f\u5154\u7684\u671d\u5411\uff0c\u518d\u60f3\u4e00\u60f3";
        return getStageText();
    }

    // values 为 [朝向 0-3, 阶段 0/1, 答案 -1..3]，阶段 0 时答案必须为 -1，阶段 1 时朝向必须等于 heading
    public static boolean isValidAnswer(JSONObject data, JSONArray values) {
        if (values == null || values.length() != 3) return false;
        for (int index = 0; index < 3; index++) {
            // Each element must be a Number with an integral value, so 1.5 or the string "1"
            // rejects the array.
            Object value = values.opt(index);
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) return false;
        }
        int facing = values.optInt(0), step = values.optInt(1), answer = values.optInt(2);
        return facing >= 0 && facing < 4 && (step == 0 || step == 1) && answer >= -1 && answer < 4
                && (step == 0 ? answer == -1 : facing == data.optInt("heading"));
    }

    public static int computeFacing(JSONObject data) {
        // Inverse: (mapDirection - heading + 4) % 4, e.g. map 1 and heading 3 give 2, the +4
        // keeping the sum non-negative for inputs 0 to 3; otherwise (heading + relative) % 4, e.g.
        // heading 3 and relative 2 give 1.
        return (data.optBoolean("inverse") ? data.optInt("mapDirection") - data.optInt("heading") + 4
                : data.optInt("heading") + data.optInt("relative")) % 4;
    }

    public final String getCardinalLabel(int direction) {
        // direction must be within the cardinal array, which it indexes directly.
        return getResources().getStringArray(R.array.zz_direction_cardinals)[direction];
    }

    public final int getColorRes(int colorId) {
        return getContext().getColor(colorId);
    }

    public final int getPixelSize(int dimensionId) {
        return getResources().getDimensionPixelSize(dimensionId);
    }
}
