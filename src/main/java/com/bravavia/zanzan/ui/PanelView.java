/*
 * Builds and runs a puzzle panel whose contents depend on the config "kind": ordered card slots
 * ("life"), day windows with sky choices ("weather"), on/off valves ("water"), or otherwise three
 * dials with result tiles and a two-glass comparison. The constructor creates the child tiles and
 * buttons and wires each click to a PanelCallbacks action followed by refresh(). refresh()
 * re-reads callback state and pushes images, labels, selection and enabled flags into the
 * children. accepts() sets a width limit that onMeasure turns into the compact flag; onMeasure
 * sizes the rows and onLayout stacks them top to bottom. Only "life" panels intercept touches, so
 * that cards can be dragged onto slots.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelView extends ViewGroup implements IndexCheck {
    /**
     * The panel holds no game state of its own: values() is indexed per slot, day, valve or dial
     * depending on kind, and every tile click checks canAct() before calling an action.
     */
    public interface PanelCallbacks {
        JSONArray values(); int selection(); boolean select(int v, int slot); void pickSlot(int i);
        boolean requestForecast(int observation); boolean toggleDay(int day);
        boolean canAct(); boolean isHearing(); boolean isPlaying();
        void startHear(); void run(); void stop(); float progress();
        boolean hasObservation(int day);
        boolean isForecastReady(int observation);
    }
    public final JSONObject config;
    public final PanelCallbacks callbacks;
    public final String kind;
    public final JSONObject strings;
    public final float density;
    public final int touchSlop;
    /**
     * A tile's position in these lists is the index its click handler passes to the callbacks;
     * onMeasure and onLayout treat each list as one block of rows.
     */
    public final ArrayList<View> topTiles = new ArrayList<>();
    public final ArrayList<View> gridTiles = new ArrayList<>();
    public final ArrayList<View> bottomButtons = new ArrayList<>();
    /**
     * Non-null only for kind "trial"; measure, layout and height all skip it when null.
     */
    public final WaterLevelView glasses;
    /**
     * runButton and removeButton are always added as children, but they join bottomButtons, and so
     * get measured and laid out, only for non-weather and life panels respectively.
     */
    public final TextView caption, hearButton, runButton, removeButton;
    /**
     * Shared by this view and all inner views for every draw; each routine sets its own color and
     * style and leaves the style as FILL.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Drag-ghost drawables keyed by picture name, so a drag does not create a new drawable on
     * every frame.
     */
    public final HashMap<String, Drawable> drawableCache = new HashMap<>();
    /**
     * widthLimit is set through accepts(); MAX_VALUE means no limit, which keeps compact false.
     */
    public int topRowHeight, gridRowHeight, topColumns, gridColumns, bottomColumns, widthLimit = Integer.MAX_VALUE;
    /**
     * Touch state for the life drag gesture; suppressClick is set by resetPress and cleared on
     * each new ACTION_DOWN.
     */
    public boolean pressed, moved, suppressClick, compact;
    public int pressedIndex = -1;
    public float downX, downY, lastX, lastY;

    public PanelView(Context context, JSONObject config, PanelCallbacks cb) {
        super(context); this.config = config; callbacks = cb; kind = config.optString("kind");
        strings = config.optJSONObject("ui200"); density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop(); setWillNotDraw(false);
        setTag("nature200-panel");
        // Life: one slot tile per value plus one card tile per config card.
        if (kind.equals("life")) {
            for (int i = 0; i < cb.values().length(); i++) {
                // The first slot is labelled "先" and every later slot "后"; refresh() later appends
                // the placed card's label.
                int slot = i; View tile = new CardTile("", i == 0 ? "先" : "后");
                tile.setTag("nl-slot:" + slot);
                tile.setOnClickListener(v -> { if (cb.canAct()) { cb.pickSlot(slot); refresh(); } });
                topTiles.add(tile); addView(tile);
            }
            JSONArray cards = config.optJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                int choice = i; JSONObject card = cards.optJSONObject(i);
                View tile = new CardTile(card.optString("picture200"), card.optString("label"));
                tile.setTag("nl-card:" + choice);
                // A card click fills the currently selected slot; refresh() runs even when
                // canAct() is false, so the view resyncs after an ignored tap.
                tile.setOnClickListener(v -> { if (cb.canAct()) cb.select(choice, cb.selection()); refresh(); });
                gridTiles.add(tile); addView(tile);
            }
        } else if (kind.equals("weather")) {
            for (int i = 0; i < cb.values().length(); i++) {
                int day = i;
                // Every day starts on sky image index 3, the same key refresh() shows for a day
                // with no observation yet.
                View tile = new CardTile("v200:weather:3", "点开窗景");
                tile.setTag("nl-day:" + day);
                tile.setOnClickListener(v -> { if (cb.canAct()) cb.toggleDay(day); refresh(); });
                topTiles.add(tile); addView(tile);
            }
            // One forecast button per day, created only when the config has "forecasts"; refresh()
            // finds them again by their tag.
            if (config.has("forecasts")) for (int i = 0; i < cb.values().length(); i++) {
                int observation = i;
                bottomButtons.add(makeButton("听预报", "nl-forecast:" + observation, () -> { if (cb.canAct()) cb.requestForecast(observation); refresh(); }));
            }
            String[] skies = {"晴天", "多云", "下雨", "没有记录"};
            // Sky tiles act only once the selected day has an observation, so a sky cannot be
            // chosen for a window that has not been opened.
            for (int i = 0; i < skies.length; i++) { int choice = i; View tile = new CardTile("v200:weather:" + choice, skies[i]); tile.setTag("nl-sky:" + choice); tile.setOnClickListener(v -> { if (cb.canAct() && cb.hasObservation(cb.selection())) cb.select(choice, cb.selection()); refresh(); }); gridTiles.add(tile); addView(tile); }
        } else if (kind.equals("water")) {
            // Each valve click toggles its value between 0 and 1 through 1 - value, e.g. 0 → 1 and
            // 1 → 0.
            for (int i = 0; i < cb.values().length(); i++) { int valve = i; View tile = new CardTile("", config.optJSONArray("names").optString(i)); tile.setTag("nl-valve:" + valve); tile.setOnClickListener(v -> { if (cb.canAct()) cb.select(1 - cb.values().optInt(valve), valve); refresh(); }); gridTiles.add(tile); addView(tile); }
        } else {
            // Each dial tap cycles its value through value % 3 + 1: 1 → 2 → 3 → 1, and an initial
            // 0 becomes 1.
            for (int i = 0; i < 3; i++) { int d = i; View tile = new DialView(d); tile.setTag("nl-dial:" + d); tile.setOnClickListener(v -> { if (cb.canAct()) cb.select(cb.values().optInt(d) % 3 + 1, d); refresh(); }); topTiles.add(tile); addView(tile); }
            String[] choices = {"更低", "一样", "更高"};
            // The chosen result goes into values slot 3, after the three dial slots, and only once
            // playback progress has reached 1.
            for (int i = 0; i < 3; i++) { int result = i; View tile = new ResultTile(result, choices[i]); tile.setTag("nl-result:" + result); tile.setOnClickListener(v -> { if (cb.canAct() && cb.progress() >= 1f) cb.select(result, 3); refresh(); }); gridTiles.add(tile); addView(tile); }
        }
        glasses = kind.equals("trial") ? new WaterLevelView() : null;
        if (glasses != null) { glasses.setTag("nature200-glasses"); addView(glasses); }
        caption = makeCaption(strings.optString("hint"), 15); caption.setTag("nl-caption"); addView(caption);
        // While playback runs the same button acts as stop, so it has to stay usable when canAct()
        // is false.
        hearButton = makeButton(strings.optString("hear"), "nl-source", () -> { if (cb.isPlaying()) cb.stop(); else if (cb.canAct()) cb.startHear(); refresh(); });
        bottomButtons.add(hearButton); applyIcon(hearButton, ForestActionIcon.ForestAction.HEAR);
        runButton = makeButton(strings.optString("run"), "nl-run", () -> { if (cb.isPlaying()) cb.stop(); else if (cb.canAct()) cb.run(); refresh(); });
        // Weather panels have no run action; the button is hidden and kept out of the bottom row.
        if (!kind.equals("weather")) { bottomButtons.add(runButton); applyIcon(runButton, ForestActionIcon.ForestAction.REVIEW); } else runButton.setVisibility(GONE);
        removeButton = makeButton(strings.optString("remove"), "nl-remove", () -> { if (cb.canAct()) cb.select(-1, cb.selection()); refresh(); });
        if (kind.equals("life")) { bottomButtons.add(removeButton); applyIcon(removeButton, ForestActionIcon.ForestAction.REMOVE); } else removeButton.setVisibility(GONE);
        // Sync the freshly built tiles with the current callback state before the first layout.
        refresh();
    }
    private int colorOf(int id) { return getContext().getColor(id); }
    private int dp(float v) { return Math.round(v * density); }
    /**
     * Floors the font scale at 1, so large-text settings enlarge the text-dependent heights but
     * small settings never shrink them.
     */
    private float fontScale() { return Math.max(1, getResources().getConfiguration().fontScale); }
    private void applyIcon(TextView b, ForestActionIcon.ForestAction kind) {
        Drawable icon = new ForestActionIcon(getContext(), kind);
        icon.setBounds(0, 0, dp(26), dp(26)); b.setCompoundDrawables(null, icon, null, null);
        b.setCompoundDrawablePadding(dp(3));
    }
    /**
     * A half-open test in parent coordinates, so a point on a shared edge belongs to only one
     * tile.
     */
    private boolean contains(View view, float x, float y) { return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom(); }
    /**
     * Returns the first grid tile under the point, or -1 when the point is over no grid tile.
     */
    private int indexAt(float x, float y) { for (int i = 0; i < gridTiles.size(); i++) if (contains(gridTiles.get(i), x, y)) return i; return -1; }
    private TextView makeCaption(String text, int size) {
        TextView caption = new TextView(getContext()); caption.setText(text); caption.setTextSize(size);
        caption.setGravity(Gravity.CENTER); caption.setTextColor(colorOf(R.color.zz_guided_ink));
        caption.setIncludeFontPadding(false);
        caption.setPadding(dp(5), dp(3), dp(5), dp(3)); caption.setMaxLines(3); return caption;
    }
    /**
     * Clamps both sizes to at least 1 px, so a too-narrow width never yields a zero or negative
     * exact spec.
     */
    private void measureExact(View child, int width, int height) { child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY)); }
    private void layoutAt(View child, int left, int top) { child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight()); }
    private TextView makeButton(String text, String tag, Runnable run) {
        TextView button = makeCaption(text, 15); button.setTag(tag);
        button.setBackground(new ButtonBackground(button, false, false));
        // The isEnabled check means performClick on a disabled button does nothing.
        button.setFocusable(true); button.setOnClickListener(v -> { if (v.isEnabled()) run.run(); }); addView(button); return button;
    }

    public void refresh() {
        boolean active = callbacks.canAct(); JSONArray values = callbacks.values();
        if (kind.equals("life")) {
            JSONArray cards = config.optJSONArray("cards");
            for (int i = 0; i < topTiles.size(); i++) {
                // An empty slot reads as -1, which clears the image and shows the "放这里" prompt.
                CardTile tile = (CardTile) topTiles.get(i); int choice = values.optInt(i, -1);
                tile.setImage(choice < 0 ? "" : cards.optJSONObject(choice).optString("picture200"));
                tile.setLabel((i == 0 ? "先" : "后") + (choice < 0 ? "放这里" : " · " + cards.optJSONObject(choice).optString("label")));
                tile.setSelected(callbacks.selection() == i); tile.setEnabled(active);
            }
            // Highlights the card that sits in the currently selected slot; an empty selected slot
            // (-1) highlights none.
            for (int i = 0; i < gridTiles.size(); i++) { gridTiles.get(i).setEnabled(active); gridTiles.get(i).setSelected(values.optInt(callbacks.selection(), -1) == i); }
        } else if (kind.equals("water")) {
            // The image comes from pictures200[valve][state], so each valve needs one picture for
            // the closed state and one for the open state.
            for (int i = 0; i < gridTiles.size(); i++) { CardTile tile = (CardTile) gridTiles.get(i); int state = values.optInt(i); tile.setImage(config.optJSONArray("pictures200").optJSONArray(i).optString(state)); tile.setLabel(config.optJSONArray("names").optString(i) + " · " + (state == 1 ? "开" : "关")); tile.setSelected(state == 1); tile.setEnabled(active); }
        } else if (kind.equals("weather")) {
            // An unrevealed day shows image 3 and a prompt label; a revealed day shows its
            // observation image and the chosen sky, with "第n次" added only when there is more than
            // one day.
            for (int i = 0; i < topTiles.size(); i++) { CardTile tile = (CardTile) topTiles.get(i); boolean revealed = callbacks.hasObservation(i); tile.setImage("v200:weather:" + (revealed ? config.optJSONArray("observations").optInt(i) : 3)); String sky = values.optInt(i) < 0 ? "选一张图" : new String[]{"晴天", "多云", "下雨", "没有记录"}[values.optInt(i)]; tile.setLabel((topTiles.size() > 1 ? "第" + (i+1) + "次 · " : "") + (revealed ? sky : "点开窗景")); tile.setSelected(callbacks.selection() == i && revealed); tile.setEnabled(active); } for (int i = 0; i < gridTiles.size(); i++) { gridTiles.get(i).setEnabled(active && callbacks.hasObservation(callbacks.selection())); gridTiles.get(i).setSelected(values.optInt(callbacks.selection()) == i); }
            // The forecast buttons are not stored in fields, so they are found by the tag given at
            // creation; a selected button marks a forecast that is ready.
            for (int i = 0; i < values.length(); i++) {
                View b = findViewWithTag("nl-forecast:" + i);
                if (b != null) { b.setEnabled(active); b.setSelected(callbacks.isForecastReady(i)); }
            }
        } else {
            // The dial at config "target" is marked selected; invalidate() is needed because
            // DialView draws its value in onDraw rather than from a child view.
            for (int i = 0; i < topTiles.size(); i++) { topTiles.get(i).setEnabled(active); topTiles.get(i).setSelected(i == config.optInt("target")); topTiles.get(i).setContentDescription((new String[]{"水流", "时长", "杯宽"})[i] + "，当前第" + values.optInt(i) + "档，点一下调整"); topTiles.get(i).invalidate(); }
            for (int i = 0; i < gridTiles.size(); i++) { gridTiles.get(i).setEnabled(active && callbacks.progress() >= 1f); gridTiles.get(i).setSelected(values.optInt(3) == i); }
            glasses.invalidate();
        }
        // Both buttons stay enabled while playback runs even if canAct() is false, so the stop
        // action can still be reached.
        hearButton.setEnabled(active || callbacks.isPlaying()); hearButton.setSelected(callbacks.isHearing()); hearButton.setText(callbacks.isPlaying() ? strings.optString("stop") : strings.optString("hear"));
        runButton.setEnabled(active || callbacks.isPlaying()); runButton.setText(callbacks.isPlaying() ? strings.optString("stop") : strings.optString("run"));
        runButton.setSelected(callbacks.progress() >= 1f);
        // Remove is enabled only when the selected slot holds a card.
        removeButton.setEnabled(active && values.optInt(callbacks.selection(), -1) >= 0);
        invalidate();
    }

    /**
     * A vertical tile: the image takes the weighted leftover height and the label sits below it;
     * the children are hidden from accessibility and the tile carries the label as its content
     * description.
     */
    public final class CardTile extends LinearLayout {
        public final ImageView image; public final TextView label; public String imageKey = "";
        public CardTile(String imageName, String text) {
            super(PanelView.this.getContext()); setOrientation(VERTICAL); setGravity(Gravity.CENTER); setPadding(dp(9), dp(9), dp(9), dp(5));
            setBackground(new ButtonBackground(this, false, false)); setFocusable(true); image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            label = makeCaption(text, 15); label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, dp(49 * fontScale()))); setContentDescription(text);
            setImage(imageName);
        }
        /**
         * Skips repeated names so refresh() does not rebuild drawables; an empty name clears the
         * image.
         */
        public void setImage(String name) { if (imageKey.equals(name)) return; imageKey = name; image.setImageDrawable(name.isEmpty() ? null : new ResourceDrawable(getContext(), name)); }
        public void setLabel(String text) { label.setText(text); setContentDescription(text); }
        /**
         * With no image a dashed rounded outline marks the empty place, inset 24 dp at the sides
         * and ending 12 dp above the image bottom.
         */
        @Override public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (imageKey.isEmpty()) {
                paint.setColor(colorOf(R.color.zz_sl_edge));
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
                paint.setPathEffect(new DashPathEffect(new float[]{dp(7), dp(6)}, 0f));
                canvas.drawRoundRect(new RectF(dp(24), dp(20), getWidth() - dp(24), image.getBottom() - dp(12)), dp(12), dp(12), paint);
                paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Draws one setting of three levels as three growing shapes, with the selected level in the
     * highlight color and ringed.
     */
    public final class DialView extends View {
        public final int index; private final String[][] words = {{"小", "中", "大"}, {"短", "中", "长"}, {"窄", "中", "宽"}};
        public DialView(int index) { super(PanelView.this.getContext()); this.index = index; styleAsButton(this); }
        @Override public void onDraw(Canvas canvas) {
            // The selected value must be 1 to 3, because it picks both the highlighted shape and
            // words[index][selected - 1].
            super.onDraw(canvas); float width = getWidth(), height = getHeight(); int selected = callbacks.values().optInt(index);
            drawText(canvas, new String[]{"水流", "时长", "杯宽"}[index], width / 2, dp(compact ? 2 : 8), width - dp(8), compact ? 12 : 16);
            float centerY = height * .53f;
            for (int i = 0; i < 3; i++) {
                // The shapes sit at a quarter, a half and three quarters of the width.
                float x = width * (i + 1) / 4f; paint.setColor(colorOf(i + 1 == selected ? R.color.zz_guided_green : R.color.zz_sl_edge)); paint.setStyle(Paint.Style.FILL);
                // Shape sizes grow with the level: 3, 5, 7 dp when compact and 5, 8, 11 dp
                // otherwise.
                float size = dp(compact ? 3 + i * 2 : 5 + i * 3);
                // Dial 0 draws a drop from two cubic curves, dial 1 a circle and dial 2 an upright
                // bar; each has width 2 × size.
                if (index == 0) { Path path = new Path(); path.moveTo(x, centerY - size); path.cubicTo(x - size, centerY, x - size, centerY + size, x, centerY + size); path.cubicTo(x + size, centerY + size, x + size, centerY, x, centerY - size); canvas.drawPath(path, paint); }
                else if (index == 1) canvas.drawCircle(x, centerY, size, paint);
                else canvas.drawRoundRect(x - size, centerY - dp(compact ? 6 : 12), x + size, centerY + dp(compact ? 6 : 12), dp(3), dp(3), paint);
                if (i + 1 == selected) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); canvas.drawCircle(x, centerY, dp(compact ? 11 : 19), paint); paint.setStyle(Paint.Style.FILL); }
            }
            drawText(canvas, words[index][selected - 1], width / 2, height - dp((compact ? 17 : 43) * fontScale()), width - dp(8), compact ? 12 : 16);
        }
    }

    /**
     * Compares two glasses, the config "base" on the left and the current values on the right,
     * filling both in step with playback progress.
     */
    public final class WaterLevelView extends View {
        public WaterLevelView() { super(PanelView.this.getContext()); setBackground(new ButtonBackground(this, false, false)); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES); }
        @Override public void onDraw(Canvas canvas) {
            // A negative progress means playback has not started; it is clamped to 0 so both
            // glasses draw empty.
            super.onDraw(canvas); float width = getWidth(), height = getHeight(); float bottom = height - dp(compact ? 26 * fontScale() : 99 * fontScale()), top = dp((compact ? 19 : 46) * fontScale()), progress = Math.max(0, callbacks.progress());
            JSONArray base = config.optJSONArray("base"), now = callbacks.values();
            for (int side = 0; side < 2; side++) {
                JSONArray source = side == 0 ? base : now; float x = width * (side == 0 ? .25f : .75f);
                // A glass is 34 dp per width level (value 2), but never more than 31% of the view
                // width.
                float glassWidth = Math.min(.31f * width, dp(34) * source.optInt(2));
                // The fill is value0 × value1 / (value2 × 9); e.g. 3, 3, 1 gives 9 / 9 = 1 (full),
                // and 1, 1, 3 gives 1 / 27 ≈ 0.04.
                float fill = source.optInt(0) * source.optInt(1) / (source.optInt(2) * 9f);
                drawGauge(canvas, x, top, glassWidth, bottom, Math.min(1, progress) * fill);
                drawText(canvas, side == 0 ? "原来" : "你来试", x, dp(compact ? 1 : 7), width * .46f, compact ? 12 : 16);
                // While playback is between 0 and 1 a pouring stream is drawn, its stroke width
                // set by value 0 plus 2 dp.
                if (progress > 0 && progress < 1) { paint.setColor(0xFF68BDCD); paint.setStrokeWidth(dp(source.optInt(0) + 2)); canvas.drawLine(x, top - dp(12), x, top + bottom * (1 - fill * progress), paint); }
            }
            if (callbacks.progress() < 0 && !compact) drawText(canvas, "点播放，看水位", width / 2, height - dp(42 * fontScale()), width - dp(20), 15);
            // The description names the result only once progress reaches 1, using the index from
            // GameExperienceView.compareCapacities into the lower/same/higher words.
            setContentDescription(callbacks.progress() < 1 ? "水位比较，等待播放完成" : "两杯水，右边水位" + new String[]{"更低", "一样", "更高"}[GameExperienceView.compareCapacities(config, callbacks.values())]);
        }
    }

    /**
     * One answer choice shown as two glasses: the left fixed at half, the right at 25%, 50% or 75%
     * for index 0, 1 or 2.
     */
    public final class ResultTile extends View {
        public final int index; public final String label;
        public ResultTile(int index, String label) { super(PanelView.this.getContext()); this.index = index; this.label = label; styleAsButton(this); setContentDescription("右边水位" + label); }
        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas); float width = getWidth(), height = getHeight(); float glassHeight = height - dp((compact ? 20 : 64) * fontScale());
            float glassWidth = Math.min(.26f * width, dp(30));
            drawGauge(canvas, width * .31f, dp(compact ? 2 : 12), glassWidth, glassHeight, .5f);
            drawGauge(canvas, width * .69f, dp(compact ? 2 : 12), glassWidth, glassHeight, new float[]{.25f, .5f, .75f}[index]);
            drawText(canvas, label, width / 2, height - dp((compact ? 16 : 43) * fontScale()), width - dp(8), compact ? 12 : 15);
        }
    }
    /**
     * The fill is clamped to 0..1 and measured from the top, e.g. height 100 with fill 0.25 starts
     * the water 75 px below the top.
     */
    public final void drawGauge(Canvas canvas, float centerX, float top, float width, float height, float fill) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFE6F3F2); float left = centerX - width / 2, right = centerX + width / 2, bottom = top + height;
        canvas.drawRoundRect(left, top, right, bottom, dp(8), dp(8), paint); fill = Math.max(0, Math.min(1, fill));
        paint.setColor(0xFF68BDCD); canvas.drawRoundRect(left + dp(3), top + (1 - fill) * height, right - dp(3), bottom - dp(3), dp(5), dp(5), paint);
        paint.setColor(colorOf(R.color.zz_guided_green)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
        canvas.drawRoundRect(left, top, right, bottom, dp(8), dp(8), paint); paint.setStyle(Paint.Style.FILL);
    }
    /**
     * Empty text draws nothing; the size is in dp and scaled by fontScale(); the text is laid out
     * centred in the box that starts at centerX - width / 2.
     */
    public final void drawText(Canvas canvas, String text, float centerX, float top, float width, float size) {
        if (text.isEmpty()) return; paint.setColor(colorOf(R.color.zz_guided_ink)); paint.setTextSize(dp(size * fontScale())); paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER); new CachedTextRenderer().drawText(canvas, text, paint, centerX - width / 2, top, width);
    }
    /**
     * Gives plain Views the same background and focus and click behaviour as the card tiles.
     */
    public final void styleAsButton(View view) { view.setBackground(new ButtonBackground(view, false, false)); view.setFocusable(true); view.setClickable(true); }

    /**
     * Returns the height a CardTile needs at this width, and 0 for any other view so the base row
     * height stands.
     */
    public final int measureTile(View view, int width) {
        if (!(view instanceof CardTile)) return 0;
        CardTile tile = (CardTile) view; tile.label.setTextSize(compact ? 12 : 15); tile.label.setBackgroundColor(0);
        tile.setPadding(dp(compact ? 4 : 9), dp(compact ? 4 : 9), dp(compact ? 4 : 9), dp(5));
        tile.label.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width - tile.getPaddingLeft() - tile.getPaddingRight()), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Fixes the label height to its measured text, so the weighted image gets all the
        // remaining height.
        tile.label.getLayoutParams().height = tile.label.getMeasuredHeight();
        // Adds 40 dp (compact) or 60 dp of room for the image below which the tile never shrinks.
        return tile.label.getMeasuredHeight() + tile.getPaddingTop() + tile.getPaddingBottom() + dp(compact ? 40 : 60);
    }

    /**
     * Overlays drawn above the children: water and life playback highlights and the life drag
     * ghost.
     */
    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The tile being played is floor(progress × count), capped at the last one; e.g. progress
        // 0.6 with 3 valves gives 1.8 → tile 1. An open valve also shows costs[item] dots that
        // move down with the fractional progress, each 0.17 out of phase.
        if (kind.equals("water") && callbacks.progress() >= 0 && callbacks.progress() < 1) { int item = Math.min(gridTiles.size() - 1, (int) (callbacks.progress() * gridTiles.size())); View tile = gridTiles.get(item); paint.setColor(colorOf(R.color.zz_guided_green)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(4)); canvas.drawRoundRect(tile.getLeft()+dp(3), tile.getTop()+dp(3), tile.getRight()-dp(3), tile.getBottom()-dp(3), dp(18), dp(18), paint); paint.setStyle(Paint.Style.FILL); if (callbacks.values().optInt(item) == 1) { float femaleFlow = (callbacks.progress() * gridTiles.size()) % 1f; int capacity = config.optJSONArray("costs").optInt(item); paint.setColor(colorOf(R.color.zz_bl_pants)); for (int i = 0; i < capacity; i++) canvas.drawCircle(tile.getLeft()+dp(18)+i*dp(12), tile.getTop()+dp(28)+(tile.getHeight()-dp(75))*((femaleFlow+i*.17f)%1f), dp(3), paint); } }
        // While a card is dragged past the slop, its picture follows the finger at 90 dp, centred
        // on the last touch point.
        if (kind.equals("life") && moved && pressedIndex >= 0) {
            JSONArray cards = config.optJSONArray("cards");
            String name = cards.optJSONObject(pressedIndex).optString("picture200");
            Drawable card = drawableCache.get(name);
            if (card == null) { card = new ResourceDrawable(getContext(), name); drawableCache.put(name, card); }
            int size = dp(90); card.setBounds((int) lastX - size / 2, (int) lastY - size / 2, (int) lastX + size / 2, (int) lastY + size / 2); card.draw(canvas);
        }
        // Life playback outlines one slot at a time, picked from progress the same way as the
        // water tile.
        if (kind.equals("life") && callbacks.progress() >= 0 && callbacks.progress() < 1) {
            int item = Math.min(topTiles.size() - 1, (int) (callbacks.progress() * topTiles.size())); View tile = topTiles.get(item);
            paint.setColor(colorOf(R.color.zz_guided_green)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(4));
            canvas.drawRoundRect(tile.getLeft()+dp(3), tile.getTop()+dp(3), tile.getRight()-dp(3), tile.getBottom()-dp(3), dp(18), dp(18), paint); paint.setStyle(Paint.Style.FILL);
        }
    }

    // life cards can be tapped or dragged onto a slot
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Other kinds use normal child dispatch.
        if (!kind.equals("life")) return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        // A down on a grid tile while canAct() is true claims the gesture and blocks parent
        // interception; the children never see it, so a tap is replayed later through
        // performClick.
        if (action == MotionEvent.ACTION_DOWN) { suppressClick = false; pressedIndex = callbacks.canAct() ? indexAt(event.getX(), event.getY()) : -1; pressed = pressedIndex >= 0; moved = false; downX = lastX = event.getX(); downY = lastY = event.getY(); if (pressed) { gridTiles.get(pressedIndex).setPressed(true); if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); return true; } }
        else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) { boolean started = pressed; resetPress(); MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle(); return started; }
        // Downs outside the grid tiles, such as slot taps, go to the children as usual.
        if (!pressed || pressedIndex < 0) return super.dispatchTouchEvent(event);
        lastX = event.getX(); lastY = event.getY();
        // Movement beyond the system touch slop turns the press into a drag for good; each move
        // redraws the ghost.
        if (action == MotionEvent.ACTION_MOVE) { if (Math.hypot(lastX - downX, lastY - downY) > touchSlop) moved = true; invalidate(); return true; }
        if (action == MotionEvent.ACTION_UP) {
            int item = pressedIndex; boolean drag = moved;
            // A drag drops the card on the first slot under the finger; a tap counts only if it
            // ends inside the same card and then runs that card's click listener.
            if (!suppressClick && callbacks.canAct()) { if (drag) { for (int i = 0; i < topTiles.size(); i++) if (contains(topTiles.get(i), lastX, lastY)) { callbacks.select(item, i); break; } } else if (contains(gridTiles.get(item), lastX, lastY)) gridTiles.get(item).performClick(); }
            resetPress(); refresh(); return true;
        }
        // Any other action of a claimed gesture is consumed so that children never see a partial
        // gesture.
        return true;
    }
    /**
     * Ends a press: clears the pressed look and the drag state, lets the parent intercept again,
     * and sets suppressClick so a later up cannot select.
     */
    public void resetPress() { pressedIndex = -1; pressed = moved = false; suppressClick = true; for (View child : gridTiles) child.setPressed(false); if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); invalidate(); }
    /**
     * A non-positive width means unlimited; an unchanged width returns false without relayout, and
     * any change forces layout up the tree so compact mode is recomputed.
     */
    @Override public boolean accepts(int width) { if (width <= 0) width = Integer.MAX_VALUE; if (width == widthLimit) return false; widthLimit = width; LayoutRequester.forceLayoutUpTree(this); return true; }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int pad = dp(compact ? 4 : 8), y = pad;
        // The top row is laid out left-aligned from the padding, with the same width for each
        // tile.
        for (int i = 0; i < topTiles.size(); i++) layoutAt(topTiles.get(i), pad + i * (topTiles.get(i).getMeasuredWidth() + pad), y);
        // topRowHeight is used rather than the tile height so the glasses and caption start below
        // the tallest tile.
        if (!topTiles.isEmpty()) y += topRowHeight + pad; if (glasses != null) { layoutAt(glasses, pad, y); y += glasses.getMeasuredHeight() + pad; }
        layoutAt(caption, pad, y); y += caption.getMeasuredHeight() + pad;
        for (int i = 0; i < gridTiles.size(); i++) {
            // Each grid row is centred on its own tile count; e.g. 5 tiles in 2 columns leave the
            // last row with min(2, 5 − 4) = 1 tile, centred alone.
            View tile = gridTiles.get(i); int rowColumns = Math.min(gridColumns, gridTiles.size() - ((i / gridColumns) * gridColumns));
            layoutAt(tile, (getWidth() - tile.getMeasuredWidth() * rowColumns - (rowColumns - 1) * pad) / 2 + i % gridColumns * (tile.getMeasuredWidth() + pad), y + i / gridColumns * (gridRowHeight + pad));
        }
        // Advance by the number of grid rows, rounded up.
        y += ((gridTiles.size() + gridColumns - 1) / gridColumns) * (gridRowHeight + pad);
        for (int i = 0; i < bottomButtons.size(); i++) {
            View b = bottomButtons.get(i); int rowColumns = Math.min(bottomColumns, bottomButtons.size() - (i / bottomColumns) * bottomColumns);
            layoutAt(b, (getWidth() - b.getMeasuredWidth() * rowColumns - (rowColumns - 1) * pad) / 2 + i % bottomColumns * (b.getMeasuredWidth() + pad), y + i / bottomColumns * (b.getMeasuredHeight() + pad));
        }
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        // compact comes from the width set through accepts(), not from the measure spec, so the
        // parent controls the switch.
        int width = MeasureSpec.getSize(widthSpec); compact = widthLimit < dp(500);
        int pad = dp(compact ? 4 : 8); topColumns = kind.equals("trial") ? 3 : Math.max(1, topTiles.size());
        gridColumns = kind.equals("life") ? 2 : kind.equals("weather") ? 2 : kind.equals("trial") ? 3 : kind.equals("water") ? Math.min(2, gridTiles.size()) : 2;
        // Very wide panels, and compact ones with at most four tiles and at least 260 dp, put all
        // grid tiles in one row.
        if (width >= dp(700) || (compact && gridTiles.size() <= 4 && width >= dp(260))) gridColumns = gridTiles.size();
        gridColumns = Math.max(1, gridColumns); int topWidth = (width - (topColumns + 1) * pad) / topColumns, gridWidth = (width - (gridColumns + 1) * pad) / gridColumns;
        // The base row heights are fixed in compact mode; otherwise they follow the column width
        // with a cap, plus space for the scaled label.
        topRowHeight = compact ? dp(64) : kind.equals("trial") ? dp(137 * fontScale()) : Math.min(topWidth, dp(230)) + dp(65 * fontScale());
        gridRowHeight = compact ? dp(kind.equals("trial") ? 48 : 64) : kind.equals("trial") ? dp(141 * fontScale()) : Math.min(gridWidth, dp(kind.equals("water") ? 225 : 170)) + dp(65 * fontScale());
        // Rows grow to fit the tallest CardTile, so long labels are not clipped.
        for (View v : topTiles) topRowHeight = Math.max(topRowHeight, measureTile(v, topWidth));
        for (View v : gridTiles) gridRowHeight = Math.max(gridRowHeight, measureTile(v, gridWidth));
        for (View v : topTiles) measureExact(v, topWidth, topRowHeight);
        for (View v : gridTiles) measureExact(v, gridWidth, gridRowHeight);
        caption.setTextSize(compact ? 12 : 15);
        caption.setBackgroundColor(0); caption.setPadding(dp(4), 0, dp(4), 0);
        caption.measure(MeasureSpec.makeMeasureSpec(width - pad * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (glasses != null) measureExact(glasses, width - pad * 2, dp(compact ? 64 : 260 * fontScale()));
        // The button columns are as many as fit at 82 or 110 dp each, at least 1 and never more
        // than the buttons.
        bottomColumns = Math.max(1, Math.min(bottomButtons.size(), (width - pad) / dp(compact ? 82 : 110)));
        int buttonWidth = Math.min(dp(180), (width - (bottomColumns + 1) * pad) / bottomColumns); int rowHeight = dp(compact ? 48 : 75 * fontScale());
        for (View view : bottomButtons) {
            TextView button = (TextView) view; Drawable icon = button.getCompoundDrawables()[1];
            if (icon == null) icon = button.getCompoundDrawables()[0];
            // The icon is saved while shown and restored from the map after compact mode has
            // removed it.
            if (icon != null) savedDrawables.put(button, icon); else icon = savedDrawables.get(button);
            if (compact) { button.setTextSize(12); button.setPadding(dp(2), 0, dp(2), 0); button.setCompoundDrawables(null, null, null, null); }
            else { button.setTextSize(15); button.setPadding(dp(5), dp(3), dp(5), dp(3)); button.setCompoundDrawables(null, icon, null, null); }
            button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, button.getMeasuredHeight());
        }
        for (View b : bottomButtons) measureExact(b, buttonWidth, rowHeight);
        // The height sums the same blocks onLayout stacks, so the two must change together.
        int height = pad + (topTiles.isEmpty() ? 0 : topRowHeight + pad) + (glasses == null ? 0 : glasses.getMeasuredHeight() + pad) + caption.getMeasuredHeight() + pad + ((gridTiles.size()+gridColumns-1)/gridColumns) * (gridRowHeight+pad) + ((bottomButtons.size()+bottomColumns-1)/bottomColumns) * (rowHeight+pad);
        setMeasuredDimension(width, height);
    }
    // icons of the bottom buttons, kept while the compact layout hides them
    public final HashMap<TextView, Drawable> savedDrawables = new HashMap<>();
}
