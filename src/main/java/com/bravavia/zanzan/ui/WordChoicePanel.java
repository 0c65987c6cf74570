/*
 * Shows a row of word tiles over a picture strip, with a prompt label along the bottom, and
 * renders all of it from the JSON state held by a PanelSession. Taps on a tile go to
 * session.choose or session.act. refreshPrompt then recomputes the prompt text, tile visibility,
 * enabled and selected flags, and accessibility descriptions from that state. The panel keeps no
 * copy of the state, so refreshPrompt has to run after every state change. Once an action starts,
 * the strip animates the target word using moveProgress. accepts tells a coach hint which tile it
 * may point at, and losing window focus disables the panel and stops the session.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class WordChoicePanel extends ViewGroup implements ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * The panel treats moveProgress() >= 0 as "a move is running" and a negative value as idle.
     * identity() is compared between touch down and up, and selectedIndex() only changes how a
     * tile is drawn.
     */
    public interface PanelSession {
        JSONObject state();
        String identity();
        boolean isActive();
        float moveProgress();
        String pictureOverride();
        void choose(int index);
        void act();
        void stop();
        int selectedIndex();
    }

    public final JSONObject config;
    public final PanelSession session;
    public final PictureStrip pictureStrip;
    public final WordTile[] tiles;
    public final TextView promptView;
    public final float density;
    /**
     * Follows window focus. It gates touches, clicks, coach-hint targets and whether tiles are
     * enabled.
     */
    public boolean enabled = true;
    /**
     * An empty string means "use the computed prompt". A non-empty override replaces the prompt
     * text, and overrideDescription then becomes the prompt's content description.
     */
    public String overridePrompt = "";
    public String overrideDescription = "";

    public WordChoicePanel(Context context, JSONObject pack, PanelSession panelSession) {
        super(context);
        this.config = pack;
        this.session = panelSession;
        density = getResources().getDisplayMetrics().density;
        setTag(isVisual257() ? "english257-panel" : "english256-panel");
        setClipChildren(false);
        pictureStrip = new PictureStrip(context);
        addView(pictureStrip);
        // The pack must hold a non-empty "words" array. onMeasure divides by tiles.length and
        // onLayout reads tiles[0].
        tiles = new WordTile[pack.optJSONArray("words").length()];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new WordTile(context, i);
            addView(tiles[i]);
        }
        promptView = new TextView(context);
        promptView.setTextSize(14);
        promptView.setTextColor(context.getColor(R.color.zz_game_ink));
        if (pack.optBoolean("visualEnglish294")) {
            promptView.setBackgroundColor(0xFFFFFAE9);
            promptView.setPadding(0, 0, 0, 0);
        }
        promptView.setGravity(Gravity.CENTER);
        promptView.setMaxLines(2);
        promptView.setIncludeFontPadding(false);
        promptView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(promptView);
        // This call comes last because refreshPrompt writes to promptView and every tile, so all
        // of them must already exist.
        refreshPrompt();
    }

    @Override public TextView getLabel() { return promptView; }
    @Override public boolean isReady() { return BoardUtils.hasFlag(this); }

    @Override
    public boolean accepts(View target) {
        // No tile is a valid target while the panel is unfocused, the session is inactive or a
        // move is running. In phase 0 only unexplored tiles qualify: with seen = 0b01, tile 1
        // tests 1 & 2 = 0 and is accepted, while tile 0 tests 1 & 1 = 1 and is rejected. In later
        // phases only the selected tile qualifies during an act turn. Otherwise any tile qualifies
        // until the confirm step.
        if (!enabled || !session.isActive() || session.moveProgress() >= 0f) {
            return false;
        }
        JSONObject state = session.state();
        for (WordTile tile : tiles) {
            if (target != tile) {
                continue;
            }
            if (state.optInt("phase") == 0) {
                return (state.optInt("seen") & (1 << tile.index)) == 0;
            }
            return isActTurn() ? state.optInt("selection", -1) == tile.index : !isConfirmStep();
        }
        return false;
    }

    @Override
    public String getMessage() {
        return promptView.getText().toString();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus cancels live presses, so a release after focus returns cannot click. It
        // also stops the session and refreshes, which disables every tile.
        enabled = hasFocus;
        if (!hasFocus) {
            for (WordTile tile : tiles) {
                tile.cancelPress();
            }
            session.stop();
        }
        refreshPrompt();
    }

    @Override
    public void onDetachedFromWindow() {
        // Clears press state so a tile is not left drawn pressed if it is attached again.
        for (WordTile tile : tiles) {
            tile.cancelPress();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // For AT_MOST or UNSPECIFIED height the panel asks for a fixed 220dp.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = dp(220);
        }
        setMeasuredDimension(width, height);
        // With "ui389" the prompt gets room for two lines of the current font, but never less than
        // 48dp.
        int promptHeight = config.has("ui389")
                ? Math.max(dp(48), (int) Math.ceil(promptView.getPaint().getFontSpacing() * 2))
                : dp(48);
        int gap = dp(12);
        int maxTileWidth = dp(180);
        // Measuring reserves a gap on both outer edges as well as between tiles. With density 3,
        // width 1080 and two tiles: (1080 - 36*3) / 2 = 486, which is under the 540px cap, so each
        // tile is 486px wide.
        int tileWidth = Math.min(maxTileWidth, (width - gap * (tiles.length + 1)) / tiles.length);
        // Tiles stay at least 80dp tall even when the panel is shorter than that plus the prompt.
        int tileHeight = Math.max(dp(80), height - promptHeight - dp(10));
        for (WordTile tile : tiles) {
            tile.measure(MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY));
        }
        promptView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(promptHeight, MeasureSpec.EXACTLY));
        // The strip fills everything above the prompt. It was added first, so the tiles draw on
        // top of it.
        pictureStrip.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - promptHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int promptHeight = promptView.getMeasuredHeight();
        // Every tile is measured to the same width, so the first one stands for all of them.
        int tileWidth = tiles[0].getMeasuredWidth();
        int gap = dp(12);
        int tilesWidth = tileWidth * tiles.length + gap * (tiles.length - 1);
        // Layout counts only the inner gaps and centres the row. Continuing the example, 486*2 +
        // 36 = 1008, so startX = (1080 - 1008) / 2 = 36.
        int startX = (width - tilesWidth) / 2;
        pictureStrip.layout(0, 0, width, getHeight() - promptHeight);
        for (int i = 0; i < tiles.length; i++) {
            int x = startX + i * (tileWidth + gap);
            tiles[i].layout(x, dp(4), x + tileWidth, dp(4) + tiles[i].getMeasuredHeight());
        }
        promptView.layout(0, getHeight() - promptHeight, width, getHeight());
    }

    public void setOverrides(String prompt, String description) {
        overridePrompt = prompt;
        overrideDescription = description;
        refreshPrompt();
    }

    /**
     * Does not call refreshPrompt. The next refresh the caller triggers shows the computed prompt
     * again.
     */
    public void clearOverrides() {
        overridePrompt = "";
        overrideDescription = "";
    }

    public void refreshPrompt() {
        JSONObject state = session.state();
        boolean exploring = state.optInt("phase") == 0;
        // Picks the first case that matches, in this order: round passed, move running, acted,
        // exploring, act turn, action done, expression pack, and finally listen-first. While
        // exploring, the text switches to "start" once every word bit is set, and a one-tile pack
        // uses its own explore text. The act-turn text depends on visual257, expression, and
        // whether the target word is "book".
        int promptId = state.optBoolean("roundPassed") ? R.string.zz_workshop_round_ok
                : session.moveProgress() >= 0f ? R.string.zz_eng43_wait
                : state.has("acted") ? R.string.zz_eng43_confirm
                : exploring ? (state.optInt("seen") == EnglishGameView.allWordsMask(config)
                ? R.string.zz_eng43_start : tiles.length == 1 ? R.string.zz_eng45_explore : R.string.zz_eng43_explore)
                : isActTurn() ? (isVisual257() ? R.string.zz_eng45_do
                : config.optBoolean("expression") ? R.string.zz_eng47_send
                : "book".equals(EnglishGameView.targetWordOf(config, state)) ? R.string.zz_eng43_page : R.string.zz_eng43_roll)
                : EnglishGameView.isActionDone(config, state) ? R.string.zz_eng43_found
                : config.optBoolean("expression")
                ? (config.optString("expressionType").equals("like") ? R.string.zz_eng47_like : R.string.zz_eng47_choose)
                : R.string.zz_eng43_listen_first;
        String prompt = overridePrompt.isEmpty() ? getContext().getString(promptId) : overridePrompt;
        // Visual386 packs take their prompt from the "ui386" object, keyed by the same priority
        // order with fewer cases. That object must exist whenever visualEnglish386 is set.
        if (isVisual386() && overridePrompt.isEmpty()) {
            prompt = config.optJSONObject("ui386").optString(state.optBoolean("roundPassed") ? "done"
                    : session.moveProgress() >= 0f ? "moving"
                    : state.has("acted") ? "confirm"
                    : exploring ? state.optInt("seen") == EnglishGameView.allWordsMask(config) ? "start" : "explore"
                    : isActTurn() ? "act" : "find");
        }
        // Two known override strings are swapped for their ui386 wording, "found" for "act" and
        // "acted" for "confirm". Any other override is shown as given.
        if (isVisual386() && !overridePrompt.isEmpty()) {
            if (overridePrompt.equals(getContext().getString(R.string.zz_eng43_found))) {
                prompt = config.optJSONObject("ui386").optString("act");
            } else if (overridePrompt.equals(getContext().getString(R.string.zz_eng45_acted))) {
                prompt = config.optJSONObject("ui386").optString("confirm");
            }
        }
        // With "ui389" the displayed text comes from pickFeedbackText, and the prompt computed
        // above is used only for the content description. visualEnglish294 packs pass the prompt
        // through localizeHint.
        promptView.setText(config.has("ui389")
                ? EnglishGameView.pickFeedbackText(getContext(), config, state, session.moveProgress() >= 0f, overridePrompt)
                : config.optBoolean("visualEnglish294") ? EnglishGameView.localizeHint(getContext(), prompt) : prompt);
        promptView.setContentDescription(overridePrompt.isEmpty() ? prompt : overrideDescription);
        for (WordTile tile : tiles) {
            // Tiles hide as soon as a move starts or the state has "acted", which leaves the
            // strip's animation visible.
            tile.setVisibility(hasActed() ? INVISIBLE : VISIBLE);
            // Outside exploration a tile becomes tappable only once the state has "heard", unless
            // the pack is an expression pack.
            tile.setEnabled(enabled && session.isActive()
                    && (exploring || state.has("heard") || config.optBoolean("expression")));
            tile.setSelected(!exploring && state.optInt("selection", -1) == tile.index);
            // The spoken action is the explore text in phase 0 and the act text for the selected
            // tile on an act turn. In every other case it is the confirm text.
            String action = exploring ? getContext().getString(R.string.zz_eng43_explore)
                    : tile.isSelected() && isActTurn()
                    ? isVisual386() ? config.optJSONObject("ui386").optString("act") : getContext().getString(promptId)
                    : getContext().getString(R.string.zz_eng43_confirm);
            // The description starts with one fixed label for a single-tile pack, another for
            // index 0, and a third for every other index. It then adds the word and the action,
            // separated by full-width commas.
            tile.setContentDescription((tiles.length == 1 ? "小伙伴" : tile.index == 0 ? "左边" : "右边")
                    + "，" + tile.word + "，" + action);
            tile.invalidate();
        }
        // The strip's drawing depends on hasActed and moveProgress, so it is redrawn on every
        // refresh.
        pictureStrip.invalidate();
    }

    public final boolean hasActed() {
        return session.moveProgress() >= 0f || session.state().has("acted");
    }

    @Override
    public boolean isConfirmStep() {
        JSONObject state = session.state();
        // In phase 0 the confirm step is reached when every word has been seen. In later phases it
        // is reached once the target action is done.
        return state.optInt("phase") == 0 ? state.optInt("seen") == EnglishGameView.allWordsMask(config)
                : EnglishGameView.isActionDone(config, state);
    }

    public final boolean isActTurn() {
        // An act turn needs an active session, no move or action yet, a correct selection, and an
        // unfinished action.
        return session.isActive() && !hasActed() && EnglishGameView.isCorrectSelection(config, session.state())
                && !EnglishGameView.isActionDone(config, session.state());
    }

    private int dp(float value) {
        return Math.round(value * density);
    }

    /**
     * The two clap frames for a visualEnglish294 actor are numbered actor*2 + variant. For
     * example, visualActor294 = 1 with variant 1 gives "v294:clap:3". Every other word maps to
     * "v257:word:variant".
     */
    public final String visualKey(String word, int variant) {
        if (config.optBoolean("visualEnglish294") && word.equals("clap")) {
            return "v294:clap:" + (config.optInt("visualActor294") * 2 + variant);
        }
        return "v257:" + word + ":" + variant;
    }

    public final boolean isVisual257() {
        return config.optBoolean("visualEnglish257");
    }

    public final boolean isVisual386() {
        return config.optBoolean("visualEnglish386");
    }

    public final class WordTile extends View {
        public final int index;
        public final String word;
        public final Drawable picture;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public boolean pressed;
        /**
         * Records the session identity at touch down, so a release after the session has changed
         * identity is not treated as a click.
         */
        public String pressIdentity;
        public float downX;
        public float downY;

        public WordTile(Context context, int index) {
            super(context);
            this.index = index;
            word = config.optJSONArray("words").optString(index);
            picture = new ResourceDrawable(context, isVisual386() ? "v386:" + word
                    : isVisual257() ? visualKey(word, 0) : "v256:" + word);
            setTag((isVisual257() ? "english257-picture:" : "english256-picture:") + index);
            setFocusable(true);
            setClickable(true);
            setWillNotDraw(false);
        }

        public void cancelPress() {
            pressed = false;
            setPressed(false);
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // A pressed tile draws inset by 4dp instead of 1dp, so it looks pushed in.
            float press = dp(isPressed() ? 4f : 1f);
            RectF bounds = new RectF(press, press, width - press, height - press);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(isSelected() ? R.color.zz_sort_yellow : R.color.zz_game_paper));
            canvas.drawRoundRect(bounds, dp(20), dp(20), paint);
            paint.setStyle(Paint.Style.STROKE);
            // The outline is thicker and fully opaque when the tile has focus or is the session's
            // selected index. Otherwise it is 1dp at alpha 65.
            paint.setStrokeWidth(dp(isFocused() || session.selectedIndex() == index ? 3 : 1));
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            paint.setAlpha(isFocused() || session.selectedIndex() == index ? 255 : 65);
            canvas.drawRoundRect(bounds, dp(20), dp(20), paint);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
            float margin = dp(10f);
            picture.setBounds(Math.round(margin), dp(10), Math.round(width - margin), Math.round(height - dp(34f)));
            picture.draw(canvas);
            float cx = width * 0.5f;
            float cy = height - dp(18f);
            // "seen" holds one bit per tile, set once that tile has been explored
            boolean found = (session.state().optInt("seen") & (1 << index)) != 0;
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            paint.setStrokeWidth(dp(2.5f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            // An explored tile in phase 0 shows a check mark under its picture, and nothing else
            // is drawn there.
            if (session.state().optInt("phase") == 0 && found) {
                canvas.drawLine(cx - dp(6f), cy, cx - dp(1f), cy + dp(5f), paint);
                canvas.drawLine(cx - dp(1f), cy + dp(5f), cx + dp(7f), cy - dp(5f), paint);
                return;
            }
            // The selected tile on an act turn shows a filled play arrow instead of the bars.
            if (isSelected() && isActTurn()) {
                Path arrow = new Path();
                arrow.moveTo(cx - dp(5f), cy - dp(8f));
                arrow.lineTo(cx + dp(8f), cy);
                arrow.lineTo(cx - dp(5f), cy + dp(8f));
                arrow.close();
                canvas.drawPath(arrow, paint);
                return;
            }
            // Draws five bars spaced 5dp apart, with half-heights of 2, 4, 6, 4 and 2dp from left
            // to right. Each bar grows by 2dp when this tile is the session's selected index,
            // giving 4, 6, 8, 6, 4.
            for (int i = -2; i <= 2; i++) {
                float lineHeight = dp(session.selectedIndex() == index ? 4 + (2 - Math.abs(i)) * 2 : 2 + (2 - Math.abs(i)) * 2);
                canvas.drawLine(cx + i * dp(5f), cy - lineHeight, cx + i * dp(5f), cy + lineHeight, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Returning false on down means this tile gets none of the rest of the gesture.
                if (!enabled || !isEnabled()) {
                    return false;
                }
                pressed = true;
                pressIdentity = session.identity();
                downX = event.getX();
                downY = event.getY();
                setPressed(true);
                return true;
            }
            // A second finger or a cancel drops the press. Later events are still consumed so that
            // up cannot click.
            if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                cancelPress();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Drifting beyond the touch slop drops the press, while the tile keeps consuming
                // events.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    cancelPress();
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // A tap counts only if the press survived, the session identity is unchanged, the
                // tile is still enabled and the release is inside its bounds. pressIdentity is
                // read only when pressed is true, and down has then always set it.
                boolean shouldPerformClick = pressed
                        && pressIdentity.equals(session.identity())
                        && isEnabled()
                        && event.getX() >= 0f
                        && event.getY() >= 0f
                        && event.getX() < getWidth()
                        && event.getY() < getHeight();
                // Clears the pressed look before the click runs, because the click may change
                // state and redraw.
                cancelPress();
                if (shouldPerformClick) {
                    performClick();
                }
            }
            return true;
        }

        @Override
        public boolean performClick() {
            // The super call notifies click listeners and accessibility even when the checks below
            // drop the tap.
            super.performClick();
            if (!enabled || !isEnabled() || !session.isActive()) {
                return true;
            }
            // Overrides are dropped before the session call, so the refresh that follows shows the
            // computed prompt.
            clearOverrides();
            // Tapping the already selected tile on an act turn performs the action. Any other tap
            // selects this tile.
            if (isSelected() && isActTurn()) {
                session.act();
            } else {
                session.choose(index);
            }
            return true;
        }
    }

    public final class PictureStrip extends View {
        /**
         * The keys depend on the mode: the bare word for visual386, "word:variant" for visual257,
         * and fixed picture names otherwise.
         */
        public final Map<String, Drawable> pictures = new HashMap<>();
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public PictureStrip(Context context) {
            super(context);
            // Hidden from accessibility because the tiles and the prompt already carry the
            // descriptions.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (isVisual386()) {
                for (int i = 0; i < config.optJSONArray("words").length(); i++) {
                    String word = config.optJSONArray("words").optString(i);
                    pictures.put(word, new ResourceDrawable(context, "v386:" + word));
                }
            } else if (isVisual257()) {
                // Each key is split into word and frame, so visualKey can resolve the
                // actor-specific clap pictures.
                for (String key : new String[]{"clap:0", "clap:1", "wave:0", "wave:1"}) {
                    pictures.put(key, new ResourceDrawable(context, visualKey(key.split(":")[0], Integer.parseInt(key.split(":")[1]))));
                }
            } else {
                for (String key : new String[]{"ball", "book", "cat", "dog", "apple", "banana", "car", "rabbit", "openbook"}) {
                    pictures.put(key, new ResourceDrawable(context, "v256:" + key));
                }
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Nothing is drawn until a move runs or the state has "acted".
            if (!hasActed()) {
                return;
            }
            float width = getWidth();
            float height = getHeight();
            // While idle after acting, progress is 1, so every animation rests in its final pose.
            float progress = session.moveProgress() >= 0f ? session.moveProgress() : 1f;
            String word = EnglishGameView.targetWordOf(config, session.state());
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, dp(20), dp(20), paint);
            if (isVisual386()) {
                // A base color of 0 means the word has no fill color, and the word slides instead.
                int base = NamedIconDrawable.colorOf(word);
                paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
                canvas.drawRoundRect(width * 0.49f, height * 0.10f, width * 0.94f, height * 0.90f, dp(12), dp(12), paint);
                paint.setColor(getContext().getColor(R.color.zz_game_paper));
                canvas.drawRoundRect(width * 0.52f, height * 0.14f, width * 0.91f, height * 0.86f, dp(8), dp(8), paint);
                if (base != 0) {
                    paint.setColor(getContext().getColor(base));
                    canvas.save();
                    // The clip reveals the fill from the bottom up. At progress 0.5 its top edge
                    // is at 0.84 - 0.34 = 0.50 of the height.
                    canvas.clipRect(width * 0.54f, height * (0.84f - 0.68f * progress), width * 0.89f, height * 0.84f);
                    canvas.drawRoundRect(width * 0.54f, height * 0.16f, width * 0.89f, height * 0.84f, dp(6), dp(6), paint);
                    canvas.restore();
                    drawPicture(canvas, word, width * 0.25f, height * 0.5f, width * 0.27f, height * 0.56f);
                } else {
                    // The picture's centre moves from 0.20 to 0.715 of the width as progress goes
                    // from 0 to 1.
                    drawPicture(canvas, word, width * (0.20f + 0.515f * progress), height * 0.5f, width * 0.31f, height * 0.62f);
                }
                return;
            }
            if (isVisual257()) {
                String key = session.pictureOverride().isEmpty() ? word : session.pictureOverride();
                // Alternate between the two frames while the move animation runs
                boolean clapClosed = !(session.moveProgress() < 0f) && Math.pow(Math.sin(progress * Math.PI * 3), 2) > 0.5;
                // The frame is 1 while sin²(3πp) > 0.5. For example, p = 1/6 gives sin(π/2)² = 1,
                // which is frame 1, and p = 0 gives frame 0. When no move runs, frame 0 is always
                // shown.
                drawPicture(canvas, key + ":" + (clapClosed ? 1 : 0), width * 0.5f, height * 0.5f, width * 0.65f, height * 0.95f);
                return;
            }
            if (config.optBoolean("expression")) {
                // The rabbit stays fixed on the right while the word moves toward it, from 0.18 to
                // 0.60 of the width.
                drawPicture(canvas, "rabbit", width * 0.72f, height * 0.5f, width * 0.4f, height * 0.92f);
                drawPicture(canvas, word, width * (0.18f + 0.42f * progress), height * 0.63f, width * 0.28f, height * 0.48f);
                return;
            }
            if (word.equals("book")) {
                // The book opens at 20% progress. Between 20% and 95% a paper-colored oval fades
                // in and out with alpha sin(πp)*70, which is 70 at p = 0.5.
                drawPicture(canvas, progress < 0.20f ? "book" : "openbook", width * 0.5f, height * 0.5f, width * 0.82f, height * 0.88f);
                if (progress >= 0.20f && progress < 0.95f) {
                    paint.setColor(getContext().getColor(R.color.zz_game_paper));
                    paint.setAlpha((int) (Math.sin(progress * Math.PI) * 70));
                    canvas.drawOval(width * 0.44f, height * 0.20f, width * 0.52f, height * 0.80f, paint);
                    paint.setAlpha(255);
                }
                return;
            }
            // Other words slide along a faint track from 0.20 to 0.80 of the width. A ball also
            // spins up to 250 degrees, and save/restore keeps that rotation off later drawing.
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            paint.setAlpha(40);
            canvas.drawRoundRect(width * 0.08f, height * 0.80f, width * 0.92f, height * 0.84f, dp(3), dp(3), paint);
            paint.setAlpha(255);
            canvas.save();
            float cx = width * (0.20f + 0.60f * progress);
            float cy = height * 0.5f;
            if (word.equals("ball")) {
                canvas.rotate(progress * 250f, cx, cy);
            }
            drawPicture(canvas, word, cx, cy, width * 0.30f, height * 0.62f);
            canvas.restore();
        }

        /**
         * Centres the picture on (cx, cy) at the given size. A key with no loaded picture draws
         * nothing rather than failing.
         */
        public void drawPicture(Canvas canvas, String key, float cx, float cy, float pictureWidth, float pictureHeight) {
            Drawable drawable = pictures.get(key);
            if (drawable == null) {
                return;
            }
            drawable.setBounds((int) (cx - pictureWidth / 2f), (int) (cy - pictureHeight / 2f),
                    (int) (cx + pictureWidth / 2f), (int) (cy + pictureHeight / 2f));
            drawable.draw(canvas);
        }
    }
}
