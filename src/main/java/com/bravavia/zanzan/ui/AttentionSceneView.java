/*
 * Renders a find-the-described-object scene from JSON. The header holds a tappable actor, a text
 * clue that gives way to a drawn picture clue once revealed, and a picture-hint button; below it,
 * object cards sit in a grid on a painted shelf panel. All game state lives in the
 * AttentionListener: the view only reads it, forwards taps, and refreshes through updateState.
 * onMeasure computes the header height, column count, card size and panel rectangle, and onLayout
 * and onDraw then use them, so they depend on a prior measure pass. dispatchDraw animates the
 * chosen card toward the actor while the listener reports progress.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AttentionSceneView extends ViewGroup implements ViewCoachHint.HintTarget {
    /**
     * Source of every state the view shows; it is queried on each draw, measure and state update
     * rather than cached.
     */
    public interface AttentionListener {
        boolean canInteract();
        boolean isRevealed();
        boolean canRetry();
        boolean isWaiting();
        boolean isSolved();
        float getProgress();
        int getSelectedIndex();
        boolean onCardTapped(int index);
        void onActorTapped();
        void onPictureHintTapped();
    }

    private final JSONObject scene;
    private final AttentionListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF panel = new RectF();
    private final float density;
    private final int accentColor;
    private final int inkColor;
    private final ObjectCardPainter cardRenderer;
    private final ActorView actorView;
    private final TextView clueText;
    private final VisualClueView visualClue;
    private final TextView pictureHint;
    private final CardView[] cards;
    /**
     * Static, so the sprite sheet is decoded once and shared by every instance and by each
     * ActorView.
     */
    private static Bitmap bearsBitmap;
    /**
     * These four are set by onMeasure and read by onLayout and onDraw.
     */
    private int columns;
    private int cardSize;
    private int headerHeight;
    private boolean compactLayout;

    /**
     * Expects a scene that passes isValidScene: the card count and each card's description are
     * read straight from its cards array, and color and mark are assumed to be in 0..3.
     */
    public AttentionSceneView(Context context, JSONObject scene, AttentionListener listener) {
        super(context);
        this.scene = scene;
        this.listener = listener;
        density = getResources().getDisplayMetrics().density;
        accentColor = context.getColor(R.color.zz_feeling_accent);
        inkColor = context.getColor(R.color.zz_feeling_ink);
        cardRenderer = new ObjectCardPainter(context);
        if (bearsBitmap == null) bearsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zz_feeling_bears_v36);
        setTag("attention-scene");
        // Without this a ViewGroup skips onDraw, which paints the shelf panel.
        setWillNotDraw(false);
        actorView = new ActorView(context); actorView.setTag("attention-actor");
        actorView.setFocusable(true); actorView.setClickable(true);
        actorView.setContentDescription(context.getString(R.string.zz_attention_listen));
        // Actor, clue text and visual clue all route to onActorTapped, so tapping any of the three
        // has the same effect.
        actorView.setOnClickListener(v -> listener.onActorTapped()); addView(actorView);
        clueText = new TextView(context); clueText.setTag("attention-clue");
        clueText.setGravity(Gravity.CENTER); clueText.setTextColor(inkColor);
        clueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_attention_clue_text));
        clueText.setIncludeFontPadding(false); clueText.setPadding(dp(8), dp(5), dp(8), dp(5));
        clueText.setBackground(new SelectionCardDrawable(clueText, false, false));
        clueText.setText(scene.optString("clue"));
        clueText.setContentDescription(scene.optString("opening"));
        clueText.setFocusable(true); clueText.setOnClickListener(v -> listener.onActorTapped()); addView(clueText);
        visualClue = new VisualClueView(context); visualClue.setTag("attention-visual-clue");
        visualClue.setContentDescription(scene.optString("clue"));
        visualClue.setFocusable(true); visualClue.setOnClickListener(v -> listener.onActorTapped());
        addView(visualClue);
        pictureHint = new TextView(context); pictureHint.setTag("attention-picture-hint");
        pictureHint.setText(R.string.zz_attention_picture_hint); pictureHint.setGravity(Gravity.CENTER);
        pictureHint.setTextColor(accentColor);
        pictureHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_attention_hint_text));
        pictureHint.setMinHeight(dp(48)); pictureHint.setFocusable(true);
        // The picture hint and the cards check canInteract themselves, while the actor relies on
        // the enabled state set in updateState.
        pictureHint.setOnClickListener(v -> { if (listener.canInteract()) listener.onPictureHintTapped(); });
        addView(pictureHint);
        cards = new CardView[scene.optJSONArray("cards").length()];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = new CardView(context, i);
            cards[i].setTag("attention-card:" + i);
            cards[i].setContentDescription(describeCard(scene.optJSONArray("cards").optJSONObject(i)));
            cards[i].setFocusable(true); cards[i].setClickable(true);
            // updateState runs right after the tap so the selection ring and enabled states
            // reflect the listener's new state at once.
            cards[i].setOnClickListener(v -> { if (listener.canInteract()) { listener.onCardTapped(((CardView) v).index); updateState(); } });
            ViewCoachHint.setGesture(cards[i], "tap");
            addView(cards[i]);
        }
        // Syncs visibility and enabled states with the listener before the first layout.
        updateState();
    }
    /**
     * Checks a scene for consistency before it is shown. material must hold three entries, with
     * index 1 the target card and index 2 a detail level of 0..2. accepted must list exactly the
     * cards that match the target at that detail.
     */
    public static boolean isValidScene(JSONObject scene) {
        if (scene == null || !"attention".equals(scene.optString("kind"))) return false;
        JSONArray cards = scene.optJSONArray("cards"), material = scene.optJSONArray("material");
        JSONArray accepted = scene.optJSONArray("accepted");
        if (cards == null || cards.length() < 2 || cards.length() > 8 || material == null || material.length() != 3 || accepted == null || accepted.length() == 0) return false;
        int target = material.optInt(1, -1), detail = material.optInt(2, -1);
        if (target < 0 || target >= cards.length() || detail < 0 || detail > 2) return false;
        JSONObject targetCard = cards.optJSONObject(target);
        if (targetCard == null) return false;
        String[] colors = {"蓝色", "橙色", "绿色", "紫色"}, marks = {"圆点", "条纹", "星形", "方格"};
        int selectedColor = targetCard.optInt("color", -1), selectedMark = targetCard.optInt("mark", -1);
        if (selectedColor < 0 || selectedColor > 3 || selectedMark < 0 || selectedMark > 3) return false;
        // Rebuilds the expected clue from the target card: detail 0 uses the name alone, 1
        // prefixes the color word, and 2 adds both the color and mark words. With detail 2, color
        // 1 and mark 2, it is colors[1] + "、带" + marks[2] + "的" + name, which must equal the
        // scene's clue exactly.
        String clue = detail == 0 ? targetCard.optString("name") : detail == 1 ? colors[selectedColor] + "的" + targetCard.optString("name") : colors[selectedColor] + "、带" + marks[selectedMark] + "的" + targetCard.optString("name");
        if (!clue.equals(scene.optString("clue"))) return false;
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null || ObjectCardPainter.indexOfIcon(card.optString("art")) < 0 || card.optInt("color", -1) < 0 || card.optInt("color") > 3 || card.optInt("mark", -1) < 0 || card.optInt("mark") > 3) return false;
            // A card matches when its name equals the target's and, as detail rises, its color and
            // then its mark do too; at detail 0 every card with the target's name counts.
            boolean matches = card.optString("name").equals(targetCard.optString("name")) && (detail < 1 || card.optInt("color") == targetCard.optInt("color")) && (detail < 2 || card.optInt("mark") == targetCard.optInt("mark"));
            // Any card whose match result disagrees with accepted, whether missing or extra,
            // rejects the scene.
            if (matches != TranslationValidator.containsInt(accepted, i)) return false;
        }
        return true;
    }
    // Draws the selected card flying from its slot toward the actor.
    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The flying copy is drawn after the children so it appears above the cards; a negative
        // progress or no selection means no animation.
        if (listener.getProgress() >= 0f && listener.getSelectedIndex() >= 0) {
            View card = cards[listener.getSelectedIndex()];
            // With animations disabled the card jumps straight to its end position.
            float progress = PanelHelper.areAnimationsEnabled() ? Math.max(0f, Math.min(1f, listener.getProgress())) : 1f;
            // Smoothstep easing: progress 0.25 gives 0.15625, 0.5 gives 0.5, and 1 gives 1.
            float eased = progress * progress * (3f - progress * 2f);
            // Interpolates from the card's centre to a point 60% across and 72% down the actor.
            float x = card.getLeft() + card.getWidth() / 2f + (actorView.getLeft() + actorView.getWidth() * 0.6f - card.getLeft() - card.getWidth() / 2f) * eased;
            float y = card.getTop() + card.getHeight() / 2f + (actorView.getTop() + actorView.getHeight() * 0.72f - card.getTop() - card.getHeight() / 2f) * eased;
            float half = dp(54) / 2f;
            // Drawn as a fixed 54dp square at detail level 2, the same level the grid cards use.
            cardRenderer.drawCard(canvas, scene.optJSONArray("cards").optJSONObject(listener.getSelectedIndex()), new RectF(x - half, y - half, x + half, y + half), 2);
        }
    }
    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fills the panel rectangle computed in onMeasure, then draws one shelf strip under each
        // card row.
        paint.setColor(0xffead9b3); paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(panel, dp(18), dp(18), paint);
        // used is the row count rounded up; 5 cards in 3 columns give 2 rows.
        int gap = dp(8), used = (cards.length + columns - 1) / columns;
        for (int row = 0; row < used; row++) {
            // Each strip starts 4dp below the bottom of its row's cards (the 8dp gap minus 4dp)
            // and is 6dp tall, so it sits inside the gap.
            float y = panel.top + gap + (row + 1) * (cardSize + gap) - dp(4);
            paint.setColor(0xffb99562);
            canvas.drawRoundRect(panel.left + dp(4), y, panel.right - dp(4), y + dp(6), dp(3), dp(3), paint);
        }
    }
    @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
        int gap = dp(8);
        // The actor goes at the left and the clue to its right; the visual clue takes the clue's
        // exact rectangle since only one of them is visible at a time.
        actorView.layout(gap, 0, gap + actorView.getMeasuredWidth(), actorView.getMeasuredHeight());
        clueText.layout(actorView.getRight() + gap, 0, getWidth() - gap, clueText.getMeasuredHeight());
        visualClue.layout(clueText.getLeft(), clueText.getTop(), clueText.getRight(), clueText.getBottom());
        // In compact layout the hint sits under the actor, otherwise under the clue.
        if (compactLayout) pictureHint.layout(actorView.getLeft(), actorView.getBottom(), actorView.getRight(), actorView.getBottom() + pictureHint.getMeasuredHeight());
        else pictureHint.layout(clueText.getLeft(), clueText.getBottom(), clueText.getRight(), clueText.getBottom() + pictureHint.getMeasuredHeight());
        // startX centres the grid: a 400px width with 3 columns of 120px and 8px gaps leaves (400
        // - 360 - 16) / 2 = 12px on each side.
        int itemWidth = cardSize, startX = (getWidth() - cardSize * columns - gap * (columns - 1)) / 2, startY = (int) panel.top + gap;
        for (int i = 0; i < cards.length; i++) {
            // Cards fill row by row; with 3 columns, index 4 lands in column 1 of row 1.
            int x = startX + (i % columns) * (itemWidth + gap), y = startY + (i / columns) * (cardSize + gap);
            cards[i].layout(x, y, x + itemWidth, y + cardSize);
        }
    }
    @Override public void onMeasure(int wSpec, int hSpec) {
        // The header is measured first because its height decides where the card panel begins.
        int width = MeasureSpec.getSize(wSpec), gap = dp(8);
        int actorWidth = Math.min(dp(112), width / 3), clueWidth = width - actorWidth - gap * 3;
        clueText.measure(MeasureSpec.makeMeasureSpec(Math.max(1, clueWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int clueHeight = Math.max(dp(78), clueText.getMeasuredHeight());
        // Compact mode applies to widths under 360dp whose clue is taller than 100dp: the actor
        // shrinks to 96dp high and the hint moves under it.
        compactLayout = width < dp(360) && clueHeight > dp(100);
        // A non-compact header fits the clue plus a gap and the 48dp hint row, with a minimum of
        // 118dp.
        headerHeight = compactLayout ? Math.max(dp(144), clueHeight) : Math.max(dp(118), clueHeight + gap + dp(48));
        measureExactly(actorView, actorWidth, compactLayout ? dp(96) : headerHeight);
        measureExactly(clueText, clueWidth, clueHeight); measureExactly(visualClue, clueWidth, clueHeight);
        // Short labels fit the narrower, actor-width hint in compact mode.
        String labelText = getContext().getString(compactLayout
                ? (listener.isRevealed() ? R.string.zz_attention_short_shown : R.string.zz_attention_short_hint)
                : (listener.isRevealed() ? R.string.zz_attention_hint_shown : R.string.zz_attention_picture_hint));
        // Skips identical text so that measuring does not keep requesting another layout.
        if (!labelText.contentEquals(pictureHint.getText())) pictureHint.setText(labelText);
        pictureHint.setContentDescription(getContext().getString(R.string.zz_attention_picture_hint));
        measureExactly(pictureHint, compactLayout ? actorWidth : clueWidth, dp(48));
        // Up to four cards always use two columns; more cards use 4, 3 or 2 columns by width. At
        // density 2, a 720px width with 6 cards gives 3 columns, since 720 is below dp(440) = 880
        // but at least dp(330) = 660.
        columns = cards.length > 4 ? (width >= dp(440) ? 4 : (width >= dp(330) ? 3 : 2)) : 2;
        // Continuing that example: min(272, (720 - 16 * 4) / 3) gives 218px per card.
        cardSize = Math.min(dp(136), (width - gap * (columns + 1)) / columns);
        for (CardView card : cards) measureExactly(card, cardSize, cardSize);
        // Adds the header, one gap, the rounded-up rows of card plus gap, and a 16dp bottom
        // margin; the panel then covers everything below the header, inset by the gap.
        int totalHeight = headerHeight + gap + ((cards.length + columns - 1) / columns) * (cardSize + gap) + dp(16);
        setMeasuredDimension(width, resolveSize(totalHeight, hSpec)); panel.set(gap, headerHeight + gap, width - gap, totalHeight - dp(3));
    }
    /**
     * Clears pressed cards when window focus is lost mid-touch, since no UP event may arrive then.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); if (!hasWindowFocus) resetPressed(); }
    @Override public void onDetachedFromWindow() { resetPressed(); super.onDetachedFromWindow(); }
    public void resetPressed() { for (CardView card : cards) card.cancelPress(); }
    /**
     * Call after any listener state change. On reveal it swaps the clue text for the picture clue,
     * using INVISIBLE so both keep their laid-out space.
     */
    public void updateState() {
        clueText.setVisibility(listener.isRevealed() ? View.INVISIBLE : View.VISIBLE);
        visualClue.setVisibility(listener.isRevealed() ? View.VISIBLE : View.INVISIBLE);
        boolean canInteract = listener.canInteract();
        // The clue text follows the actor's enabled state because both trigger the same action;
        // the actor stays usable for a retry even while the cards are locked.
        visualClue.setEnabled(canInteract); actorView.setEnabled(canInteract || listener.canRetry()); clueText.setEnabled(actorView.isEnabled());
        pictureHint.setEnabled(canInteract && !listener.isRevealed());
        // Sets the long labels; onMeasure may swap them for the short ones in compact layout.
        pictureHint.setText(listener.isRevealed() ? R.string.zz_attention_hint_shown : R.string.zz_attention_picture_hint);
        for (int i = 0; i < cards.length; i++) {
            cards[i].setEnabled(canInteract); cards[i].setSelected(listener.getSelectedIndex() == i); cards[i].invalidate();
        }
        actorView.invalidate(); invalidate();
    }
    /**
     * The coach hint points at the first card when the scene is interactive and solved, and at the
     * actor otherwise.
     */
    @Override public View getView() { return listener.canInteract() && listener.isSolved() ? cards[0] : actorView; }
    @Override public PointF getLeadPoint() { View view = getView(); return new PointF(view.getWidth() / 2f, view.getHeight() / 2f); }
    /**
     * Gesture state for the hint is delegated to TouchUtils, always with this view.
     */
    @Override public boolean isAnimated() { return TouchUtils.isLongPress(this); }
    @Override public boolean isActive() { return TouchUtils.isPressed(this); }
    @Override public PointF getOffset() { return TouchUtils.getStartPoint(this); }
    @Override public PointF getPointAt(float progress) { return TouchUtils.getPoint(this, progress); }
    @Override public PointF getTrailPoint(float age) { return TouchUtils.getOffset(this, age); }
    @Override public void perform() { TouchUtils.clearGesture(this); }
    /**
     * Builds the spoken description from the localized color and mark arrays, indexed by the
     * card's values, which isValidScene limits to 0..3.
     */
    public final String describeCard(JSONObject card) {
        String[] colors = getResources().getStringArray(R.array.zz_attention_colors);
        String[] marks = getResources().getStringArray(R.array.zz_attention_marks);
        return getContext().getString(R.string.zz_attention_card_description,
                colors[card.optInt("color")], marks[card.optInt("mark")], card.optString("name"));
    }
    /**
     * Rounds to whole pixels; at density 2.625, dp(8) is 21.
     */
    private int dp(float value) { return Math.round(value * density); }
    private void measureExactly(View view, int width, int height) {
        // Clamps to 1px so a zero or negative size never reaches an EXACTLY spec.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }
    public final class ActorView extends View {
        public ActorView(Context context) { super(context); }
        @Override public void onDraw(Canvas canvas) {
            if (bearsBitmap != null) {
                // Sprite sheet of 3 columns by 2 rows.
                int frame = listener.isWaiting() || listener.getProgress() >= 1f ? 0 : (listener.getSelectedIndex() >= 0 ? 5 : 4);
                int width = bearsBitmap.getWidth() / 3, height = bearsBitmap.getHeight() / 2;
                // Leaves 24dp at the bottom for the play button drawn below the sprite.
                float size = Math.min(getWidth(), getHeight() - dp(24)), top = dp(2);
                paint.setAlpha(255);
                // Frame 5 maps to column 5 % 3 = 2 and row 5 / 3 = 1, the bottom-right cell.
                canvas.drawBitmap(bearsBitmap, new Rect((frame % 3) * width, (frame / 3) * height, (frame % 3 + 1) * width, (frame / 3 + 1) * height),
                        new RectF((getWidth() - size) / 2, top, (getWidth() + size) / 2, top + size), paint);
            }
            // The play button is a circle centred 17dp above the bottom edge with a right-pointing
            // triangle on it; it changes colour while pressed.
            paint.setColor(isPressed() ? 0xffedc86d : accentColor); paint.setStyle(Paint.Style.FILL);
            float centerX = getWidth() / 2f, centerY = getHeight() - dp(17);
            canvas.drawCircle(centerX, centerY, dp(14), paint);
            paint.setColor(0xfffff7df); Path triangle = new Path();
            triangle.moveTo(centerX - dp(5), centerY - dp(5));
            triangle.lineTo(centerX + dp(6), centerY);
            triangle.lineTo(centerX - dp(5), centerY + dp(5)); triangle.close();
            canvas.drawPath(triangle, paint);
        }
    }
    public final class VisualClueView extends View {
        public VisualClueView(Context context) { super(context); }
        @Override public void onDraw(Canvas canvas) {
            JSONArray material = scene.optJSONArray("material");
            // Draws the target card at the scene's detail level from material index 2, rather than
            // the fixed level 2 used for the grid cards.
            JSONObject target = scene.optJSONArray("cards").optJSONObject(material.optInt(1));
            float size = Math.min(getWidth(), getHeight()) - dp(4), left = getWidth() / 2f - size / 2f;
            cardRenderer.drawCard(canvas, target, new RectF(left, dp(2), left + size, dp(2) + size), material.optInt(2));
        }
    }

    public final class CardView extends View {
        /**
         * Touch handling is custom, so a drag beyond touch slop, a cancel or a second finger drops
         * the press without clicking.
         */
        final int index; private float downX, downY; private boolean cancelled;
        public CardView(Context context, int index) { super(context); this.index = index; }
        public void cancelPress() { cancelled = true; setPressed(false); }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // When the listener blocks interaction, the event is refused and any lingering press
            // is cleared.
            if (!listener.canInteract()) { if (isPressed()) cancelPress(); return false; }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); cancelled = false; setPressed(true); return true; }
            if (action == MotionEvent.ACTION_MOVE) {
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) cancelPress();
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) { cancelPress(); return true; }
            if (action == MotionEvent.ACTION_UP) {
                // Clicks only when the press survived and the finger lifts inside the card's
                // bounds.
                boolean click = !cancelled && event.getX() >= 0 && event.getX() < getWidth() && event.getY() >= 0 && event.getY() < getHeight();
                cancelPress(); if (click) performClick();
            }
            return true;
        }
        @Override public void onDraw(Canvas canvas) {
            int state = canvas.save();
            // Pressed cards shrink to 96% around their centre; save and restoreToCount undo the
            // scale.
            if (isPressed()) canvas.scale(0.96f, 0.96f, getWidth() / 2f, getHeight() / 2f);
            RectF bounds = new RectF(dp(3), dp(3), getWidth() - dp(3), getHeight() - dp(3));
            cardRenderer.drawCard(canvas, scene.optJSONArray("cards").optJSONObject(index), bounds, 2);
            // Selected cards get an accent ring and a badge; a pressed card gets a darker ring,
            // with no badge unless it is also selected.
            if (isSelected() || isPressed()) {
                paint.setColor(isPressed() ? 0xffd89c38 : accentColor); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3)); canvas.drawRoundRect(bounds, dp(12), dp(12), paint); paint.setStyle(Paint.Style.FILL);
                if (isSelected()) { float badgeX = getWidth() - dp(12), badgeY = getHeight() - dp(12);
                    paint.setColor(accentColor); canvas.drawCircle(badgeX, badgeY, dp(8), paint);
                    paint.setColor(0xfffff6d9); canvas.drawCircle(badgeX, badgeY, dp(3), paint); }
            }
            canvas.restoreToCount(state);
        }
    }
}
