/*
 * Runs a guided activity panel: a drawn scene, a caption, up to four picture cards and two
 * buttons, all set up from the controller's JSON config and its mode string ("turn", "feeling",
 * "help", "hurt" or "safety"). refresh() reads the session's values array and rebinds card keys,
 * pictures, enabled and selected states, button texts and the caption; it runs once at
 * construction and again after every choice. onMeasure and onLayout place the children as a 2x2
 * grid in feeling mode, or else as a scene, the caption, one row of cards and a button.
 * dispatchTouchEvent handles card taps itself, while the inner SceneView draws the mode's picture
 * and turns drags and taps into controller calls. The interface overrides give coach hints the
 * prompt text, the caption, a confirm-step check and a rule for which child a hint may point at.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The overridden isReady, getMessage, isConfirmStep, getLabel and both accepts methods come from
 * the implemented interfaces.
 */
public final class GuidedPanelView extends ViewGroup
        implements ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter, IndexCheck {
    public final GuideController game;
    /**
     * The controller's config object; every mode option, label array and picture key below is read
     * from it.
     */
    public final JSONObject data;
    /**
     * The "ui197" sub-object, which holds the button and card label texts that refresh uses.
     */
    public final JSONObject uiData;
    /**
     * Picks the branch taken in refresh, getMessage, accepts, onMeasure, onLayout and the scene's
     * drawing.
     */
    public final String mode;
    public final float density;
    /**
     * Distance in pixels a finger may move and still count as a tap; the panel and the scene both
     * use it.
     */
    public final int touchSlop;
    public final SceneView scene;
    public final TextView caption;
    public final TextView responseButton;
    public final TextView secondaryButton;
    /**
     * Four card slots are built up front; slotCount decides how many of them are visible and
     * hit-testable.
     */
    public final LinearLayout[] cards = new LinearLayout[4];
    public final ImageView[] cardImages = new ImageView[4];
    public final TextView[] cardLabels = new TextView[4];
    /**
     * Drawables for the scene keyed by resource name, created on first use by getAsset and reused
     * on later draws.
     */
    public final Map<String, ResourceDrawable> assetCache =
            new HashMap<String, ResourceDrawable>();
    /**
     * Action key bound to each card by bindCard and decoded by onChoice when the card is clicked.
     */
    public final String[] cardKeys = new String[4];
    /**
     * Last picture key bound to each card, so bindCard skips building a new drawable when the key
     * has not changed.
     */
    public final String[] cardImageKeys = new String[4];
    /**
     * Number of leading card slots in use, from 0 to 4; measurement and layout depend on it.
     */
    public int slotCount;
    /**
     * Card under the current press, or -1 when no card press is being tracked.
     */
    public int pressedIndex = -1;
    public float touchX;
    public float touchY;
    /**
     * Set by reset so the rest of a cancelled gesture is swallowed; cleared again on the next
     * ACTION_DOWN.
     */
    public boolean touchIgnored;
    /**
     * Reference to the session values array taken at ACTION_DOWN; a card tap only fires if the
     * same array is still current at ACTION_UP.
     */
    public JSONArray snapshot;
    /**
     * Size limit passed in through accepts(int); Integer.MAX_VALUE means no limit. onMeasure uses
     * it both as the compact-text threshold and as the budget that bounds the scene height.
     */
    public int maxWidth = Integer.MAX_VALUE;
    public boolean detached;
    public boolean windowFocused = true;

    /**
     * Adds children in a fixed order (scene, caption, four cards, response button, secondary
     * button), which sets their drawing order. It then calls refresh so the first frame already
     * shows the session state.
     */
    public GuidedPanelView(Context context, GuideController game) {
        super(context);
        this.game = game;
        data = game.config;
        uiData = data.optJSONObject("ui197");
        mode = data.optString("mode");
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setTag("life197-panel");
        scene = new SceneView();
        scene.setTag("life197-scene");
        scene.setContentDescription(data.optString("sceneDescription"));
        scene.setFocusable(true);
        addView(scene);
        caption = createTextView(data.optString("speech"), 18);
        caption.setTag("life197-caption");
        // Feeling mode lowers the caption to two lines, down from the four that createTextView
        // sets.
        if (mode.equals("feeling")) caption.setMaxLines(2);
        // With this flag the caption is hidden, and onMeasure and onLayout then give it no height.
        if (data.optBoolean("visualLife271")) {
            caption.setVisibility(View.GONE);
        }
        addView(caption);
        for (int i = 0; i < 4; i++) {
            // Copied into a final local so each click listener keeps its own slot number.
            final int index = i;
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(toPx(4), toPx(4), toPx(4), toPx(4));
            card.setBackground(new ButtonBackground(card, false));
            card.setFocusable(true);
            card.setClickable(true);
            card.setTag("life197-card:" + i);
            ImageView image = new ImageView(context);
            image.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(image,
                    new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            TextView label = createTextView("", data.optBoolean(
                    "visualLife271") ? 12 : 16);
            label.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Starting label height in dp, scaled by the font scale (never below 1); e.g. 54 dp at
            // scale 1.3 is 70.2 dp, or 140 px at density 2. onMeasure later replaces it with the
            // tallest visible label.
            card.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT,
                    toPx((data.optBoolean("visualLife271") ? 28 : 54)
                            * getFontScale())));
            // The key is read at click time, so refresh can rebind a card without a new listener;
            // clicks on a disabled card do nothing.
            card.setOnClickListener(v -> {
                if (v.isEnabled()) onChoice(cardKeys[index]);
            });
            cards[i] = card;
            cardImages[i] = image;
            cardLabels[i] = label;
            addView(card);
        }
        // Submits only while the controller reports it is interactive.
        responseButton = createButton("life197-response", () -> {
            if (game.isInteractive()) game.submitResponse();
        });
        // Turn mode checks the session's interactive flag rather than the controller's before
        // resting. In feeling mode it starts chooseFeeling, and in the other modes it does
        // nothing.
        secondaryButton = createButton("life197-secondary", () -> {
            if (mode.equals("turn")) {
                if (game.session.isInteractive()) game.restTurn();
            } else if (mode.equals("feeling") && game.isInteractive()) {
                game.chooseFeeling();
            }
        });
        refresh();
    }

    /**
     * Converts dp to whole pixels by rounding; e.g. 4 dp at density 2.75 gives 11 px.
     */
    private int toPx(float value) { return Math.round(value * density); }

    /**
     * Font scales below 1 are clamped to 1, so label heights never shrink below their base size.
     */
    private float getFontScale() {
        return Math.max(1f, getResources().getConfiguration().fontScale);
    }

    private TextView createTextView(String text, int sp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(4);
        // A background colour of 0 makes the text view transparent, so only the buttons that get a
        // ButtonBackground show a backing.
        view.setBackgroundColor(0);
        view.setIncludeFontPadding(false);
        view.setPadding(toPx(5), toPx(4), toPx(5), toPx(4));
        return view;
    }

    /**
     * Each call rebinds the whole panel from the current values array. The slot count is worked
     * out again from scratch, and a new layout is requested only when it changes, since card
     * widths and rows depend on it.
     */
    public void refresh() {
        JSONArray values = game.session.values();
        boolean interactive = game.isInteractive();
        int previousSlots = slotCount;
        // The default of 2 covers help and hurt mode, which bind exactly two cards each.
        slotCount = 2;
        String speech = data.optString("speech");
        if (mode.equals("turn")) {
            speech = data.optString("turnGuide197", data.optString(
                    "speech"));
            // The finished state is reached once the exchange count in values[3] reaches
            // "exchanges" (default 1); e.g. with exchanges 3 and values[3] at 3, the cards become
            // again and finish.
            boolean artist = values.optInt(3)
                    >= data.optInt("exchanges", 1);
            String toyPicture = data.optString("turnToyPicture197",
                    "v194:ball");
            if (artist) {
                // "again" is enabled only while values[4] is 0 and fewer than two exchanges are
                // done; values[5] picks which of the two cards shows as selected.
                bindCard(0, "again", uiData.optString("again"),
                        "v197:partner:0", interactive &&
                                values.optInt(4) == 0 &&
                                values.optInt(3) < 2, values.optInt(5) == 0);
                bindCard(1, "finish", uiData.optString("finish"),
                        "v197:partner:3", interactive &&
                                values.optInt(4) == 0, values.optInt(5) == 1);
            } else {
                // Cards are counted only for the allowed turn ways, so if only way 1 is allowed
                // the "pass" card lands in slot 0 and slotCount is 1.
                slotCount = 0;
                for (int turnWay = 0; turnWay < 2; turnWay++) {
                    if (!GuideController.isTurnWayAllowed(data, turnWay)) {
                        continue;
                    }
                    int index = slotCount++;
                    bindCard(index, turnWay == 0 ? "roll" : "pass",
                            uiData.optString(turnWay == 0 ? "roll" :
                                    "passBall"), toyPicture, interactive &&
                            values.optInt(4) == 0, false);
                }
            }
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(uiData.optString("rest"));
            // The rest button follows the session's interactive flag and is disabled once
            // values[4] is 1.
            secondaryButton.setEnabled(game.session.isInteractive() &&
                    values.optInt(4) == 0);
            responseButton.setVisibility(View.GONE);
            // Order of precedence for the turn caption: resting, waiting on the controller,
            // finished, and then the return prompt once at least one exchange is done.
            if (values.optInt(4) == 1) {
                speech = data.optString("restSpeech");
            } else if (game.isPending()) {
                speech = "等" + data.optString("turnToyLabel197", "球") +
                        "回来，就轮到你。";
            } else if (artist) {
                speech = data.optString("response");
            } else if (values.optInt(3) > 0) {
                speech = data.optString("turnReturnSpeech197", data.optString(
                        "speech"));
            }
        } else if (mode.equals("feeling")) {
            // Once a feeling is picked (values[0] at 0 or more), the four feeling cards give way
            // to three support-need cards.
            boolean helpMode = values.optInt(0) >= 0;
            slotCount = helpMode ? 3 : 4;
            String[] pictures = helpMode
                    ? new String[]{"v197:companionship:0", "v197:help:3",
                    "v193:rest"}
                    : new String[]{"v193:sad", "v193:angry",
                    "v193:unsure", "v193:private"};
            // Card labels come from "needLabels" or "requestLabels" by position, matched to the
            // picture array above.
            JSONArray fullLabels = data.optJSONArray(helpMode ? "needLabels" :
                    "requestLabels");
            for (int option = 0; option < slotCount; option++) {
                // The "need:" and "choice:" prefixes lead onChoice to chooseNeed or chooseOption.
                String key = helpMode ? "need:" + option :
                        "choice:" + option;
                String label = fullLabels.optString(option);
                boolean selected = helpMode
                        ? values.optInt(1) == option
                        : values.optInt(0) == option;
                bindCard(option, key, label, pictures[option], interactive,
                        selected);
            }
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(uiData.optString("change"));
            secondaryButton.setEnabled(interactive && helpMode);
            responseButton.setVisibility(View.VISIBLE);
            responseButton.setText(uiData.optString("response"));
            // Responding needs both a feeling and a need chosen and no response yet (values[2]
            // still 0).
            responseButton.setEnabled(interactive && values.optInt(0) >= 0 &&
                    values.optInt(1) >= 0 && values.optInt(2) == 0);
            if (helpMode) speech = "你想怎样陪它？";
            // Overrides the visibility set above: the button stays INVISIBLE, keeping its space,
            // until a need is chosen.
            responseButton.setVisibility(values.optInt(1) >= 0
                    ? View.VISIBLE : View.INVISIBLE);
            secondaryButton.setVisibility(
                    helpMode ? View.VISIBLE : View.INVISIBLE);
        } else if (mode.equals("help")) {
            // Pictures come from "helpRequestPictures197" when that array exists. Otherwise the
            // key is "v197:help:" plus the option, moved up by 2 when selfTry is set; e.g. option
            // 1 with selfTry gives "v197:help:3".
            for (int option = 0; option < 2; option++) {
                bindCard(option, "choice:" + option, data.optJSONArray(
                        "requestLabels").optString(option),
                        data.optJSONArray("helpRequestPictures197") == null
                                ? "v197:help:" + (data.optBoolean("selfTry")
                                ? option + 2 : option)
                                : data.optJSONArray("helpRequestPictures197")
                                .optString(option), interactive,
                        values.optInt(0) == option);
            }
            secondaryButton.setVisibility(View.GONE);
            responseButton.setVisibility(View.VISIBLE);
            responseButton.setText(uiData.optString("tryBox"));
            responseButton.setEnabled(interactive && values.optInt(0) >= 0 &&
                    values.optInt(2) == 0);
        } else if (mode.equals("hurt")) {
            bindCard(0, "choice:0", uiData.optString("point"),
                    "v197:doll:0", interactive, values.optInt(0) == 0);
            bindCard(1, "choice:1", uiData.optString("request"),
                    "v197:partner:1", interactive, values.optInt(0) == 1);
            secondaryButton.setVisibility(View.GONE);
            responseButton.setVisibility(View.VISIBLE);
            responseButton.setText(uiData.optString("help"));
            responseButton.setEnabled(interactive && values.optInt(0) >= 0 &&
                    values.optInt(2) == 0);
        } else if (mode.equals("safety")) {
            // Safety mode has a single card; its picture index is 0 when "cup" is set and 2
            // otherwise.
            slotCount = 1;
            bindCard(0, "choice:0", uiData.optString("stop"),
                    "v197:safety:" + (data.optBoolean("cup") ? 0 : 2), interactive,
                    values.optInt(0) == 0);
            secondaryButton.setVisibility(View.GONE);
            responseButton.setVisibility(View.VISIBLE);
            responseButton.setText(uiData.optString("adult"));
            // The adult button needs option 0 chosen exactly, not just any option.
            responseButton.setEnabled(interactive && values.optInt(0) == 0 &&
                    values.optInt(2) == 0);
        }
        // Help tasks hide every card, so choices are made through the scene; the response button
        // stays INVISIBLE until an option exists and is dimmed to 48% while disabled.
        if (data.has("helpTask197")) {
            slotCount = 0;
            responseButton.setVisibility(values.optInt(0) >= 0
                    ? View.VISIBLE : View.INVISIBLE);
            responseButton.setAlpha(responseButton.isEnabled() ? 1f : .48f);
        }
        if (!mode.equals("turn") && values.optInt(2) == 1) {
            speech = data.optString("response");
        }
        // With this flag, disabled buttons are dimmed rather than only left non-clickable.
        if (data.optBoolean("visualLife271")) {
            responseButton.setAlpha(responseButton.isEnabled() ? 1f : .48f);
            secondaryButton.setAlpha(secondaryButton.isEnabled() ? 1f : .48f);
        }
        // In feeling mode the scene sits in the grid's bottom-right cell and is hidden until a
        // feeling is picked; until then card 3 shows there instead.
        if (mode.equals("feeling")) {
            scene.setVisibility(values.optInt(0) >= 0
                    ? View.VISIBLE : View.INVISIBLE);
        }
        // Only turn mode shows the speech built above; every other mode takes its caption from
        // getMessage, and help tasks show an empty caption until an option is chosen.
        caption.setText(data.has("helpTask197") && values.optInt(0) < 0 ? ""
                : mode.equals("feeling") || !mode.equals("turn")
                ? getMessage() : speech);
        // Unused slots become INVISIBLE rather than GONE, so they are still measured and laid out.
        for (int i = 0; i < 4; i++) {
            cards[i].setVisibility(i < slotCount
                    ? View.VISIBLE : View.INVISIBLE);
        }
        scene.setEnabled(interactive);
        scene.invalidate();
        if (previousSlots != slotCount) requestLayout();
        invalidate();
    }

    /**
     * Sets a card's key, label, accessibility text, enabled and selected state. A new
     * ResourceDrawable is built only when the picture key changes, and these card drawables are
     * kept apart from assetCache. Disabled cards are drawn at 64% alpha.
     */
    public final void bindCard(int index, String key, String text, String asset,
            boolean enabled, boolean selected) {
        cardKeys[index] = key;
        cardLabels[index].setText(text);
        if (!asset.equals(cardImageKeys[index])) {
            cardImages[index].setImageDrawable(
                    new ResourceDrawable(getContext(), asset));
            cardImageKeys[index] = asset;
        }
        cards[index].setContentDescription(text);
        cards[index].setEnabled(enabled);
        cards[index].setSelected(selected);
        cards[index].setAlpha(enabled ? 1f : .64f);
    }

    @Override public boolean isReady() {
        // Readiness is whatever BoardUtils.hasFlag reports for this panel.
        return BoardUtils.hasFlag(this);
    }

    /**
     * Card taps are tracked here rather than by the card views, so a tap counts only if the finger
     * stays within touchSlop and the session state stays the same. Returning false on ACTION_DOWN
     * refuses the whole gesture while the window is unfocused, the view is detached or the
     * controller is not interactive.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!windowFocused || detached || !game.isInteractive()) {
                return false;
            }
            snapshot = game.session.values();
            touchIgnored = false;
            // Only enabled cards inside slotCount can be hit; a down anywhere else goes on to
            // super for the scene and buttons.
            pressedIndex = cardAt(event.getX(), event.getY());
            touchX = event.getX();
            touchY = event.getY();
            if (pressedIndex >= 0) {
                cards[pressedIndex].setPressed(true);
                return true;
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_CANCEL ||
                (pressedIndex >= 0 && action == MotionEvent.ACTION_MOVE &&
                        Math.hypot(event.getX() - touchX,
                                event.getY() - touchY) > touchSlop)) {
            reset();
            // A copy of the event with ACTION_CANCEL is sent to the children so any child that was
            // tracking the gesture, such as the scene, clears its own state; touchIgnored then
            // swallows the rest.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        } else if (touchIgnored) {
            return true;
        } else if (pressedIndex >= 0) {
            if (action == MotionEvent.ACTION_UP) {
                // Copied into a local because reset clears the field before the click.
                int pressedIndex = this.pressedIndex;
                // Compares the snapshot by reference, so any new values array returned by the
                // session between down and up cancels the tap, and the finger must lift over the
                // same card.
                boolean valid = windowFocused && !detached &&
                        game.isInteractive() &&
                        snapshot == game.session.values() &&
                        cardAt(event.getX(), event.getY()) == pressedIndex;
                reset();
                // performClick runs the card's listener, which leads to onChoice and a refresh.
                if (valid) cards[pressedIndex].performClick();
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Hit test in panel coordinates over the visible, enabled slots, with the right and bottom
     * edges exclusive; e.g. a card spanning x 10..110 misses at x = 110.
     */
    public final int cardAt(float x, float y) {
        for (int index = 0; index < slotCount; index++) {
            View child = cards[index];
            if (!child.isEnabled()) continue;
            if (x >= child.getLeft() && x < child.getRight() &&
                    y >= child.getTop() && y < child.getBottom()) {
                return index;
            }
        }
        return -1;
    }

    public final void onChoice(String key) {
        // Ignored when the controller is not interactive or the slot has no key bound yet.
        if (!game.isInteractive() || key == null) return;
        if (key.startsWith("choice:")) {
            // The number after the prefix is the option; e.g. "choice:1" calls chooseOption(1).
            int choice = Integer.parseInt(key.substring("choice:".length()));
            game.chooseOption(choice);
        } else if (key.startsWith("need:")) {
            int choice = Integer.parseInt(key.substring("need:".length()));
            game.chooseNeed(choice);
        } else if (key.equals("roll")) {
            game.chooseTurn(0);
        } else if (key.equals("pass")) {
            game.chooseTurn(1);
        } else if (key.equals("again")) {
            game.chooseFinish(0);
        } else if (key.equals("finish")) {
            game.chooseFinish(1);
        }
        // Refreshes even when nothing matched, so the panel always shows the state the controller
        // now holds.
        refresh();
    }

    /**
     * The button is added as a child right away, which puts the two buttons after the cards in
     * child order.
     */
    public final TextView createButton(String tag, Runnable action) {
        TextView button = createTextView("", data.optBoolean("visualLife271") ? 12 : 17);
        button.setTag(tag);
        button.setBackground(new ButtonBackground(button, false));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(v -> {
            if (v.isEnabled()) action.run();
        });
        addView(button);
        return button;
    }

    /**
     * Attaching sets the detached and focus flags back to their defaults so touches are accepted
     * again.
     */
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        windowFocused = true;
    }

    @Override public void onDetachedFromWindow() {
        // The flag is set before reset so no touch can start while the view is going away.
        detached = true;
        reset();
        super.onDetachedFromWindow();
    }

    /**
     * Losing focus cancels any gesture here first, then has the controller reset and rebuild.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        if (!hasFocus) {
            reset();
            game.reset();
            game.rebuild();
        }
    }

    /**
     * touchIgnored stays true until the next ACTION_DOWN, so events left in a cancelled gesture
     * are swallowed; the scene's touch state and every card's pressed state are cleared too.
     */
    public void reset() {
        touchIgnored = true;
        pressedIndex = -1;
        snapshot = null;
        scene.resetTouch();
        for (LinearLayout card : cards) card.setPressed(false);
    }

    /**
     * Redraws only the scene, without rebinding cards or asking for a new layout.
     */
    public void invalidateScene() {
        scene.invalidate();
    }

    /**
     * Feeling mode picks a string resource by state in order: waiting, done (values[2] is 1), no
     * feeling yet, no need yet, then ready. Other modes build literal prompts from the config and
     * the current state.
     */
    @Override public String getMessage() {
        JSONArray values = game.session.values();
        if (mode.equals("feeling")) {
            int message = game.isPending() ? R.string.zz_feeling_wait
                    : values.optInt(2) == 1 ? R.string.zz_feeling_done
                    : values.optInt(0) < 0 ? R.string.zz_feeling_choose
                    : values.optInt(1) < 0 ? R.string.zz_feeling_support
                    : R.string.zz_feeling_respond;
            return getContext().getString(message);
        }
        if (game.isPending()) {
            return mode.equals("turn")
                    ? "等" + data.optString("turnToyLabel197", "球") +
                    "回来，就轮到你。"
                    : "赞赞来帮忙了，等一等";
        }
        // The confirm-step prompt comes before every mode-specific prompt except waiting.
        if (isConfirmStep()) return "这一步做好了，点下方继续";
        if (mode.equals("turn")) {
            return values.optInt(3) >= data.optInt("exchanges", 1)
                    ? "再玩一次，或点玩好了" : data.optString("turnGuide197",
                    data.optString("speech"));
        }
        // Before an option is chosen, safety quotes the stop label, hurt has a fixed prompt, and
        // help uses "helpGuide197" with a built-in default.
        if (values.optInt(0) < 0) {
            if (mode.equals("safety")) return "先点“" + uiData.optString("stop") + "”";
            if (mode.equals("hurt")) return "点娃娃的亮圈，或选请帮忙";
            return data.optString("helpGuide197", "先选想怎样打开盒子");
        }
        // Quotes the response button's current text, so refresh must already have set it.
        return "选好了，点“" + responseButton.getText() + "”";
    }

    @Override public boolean isConfirmStep() {
        // The confirm step is whatever GuideController.isValidForMode reports for the current
        // values.
        return GuideController.isValidForMode(data, game.session.values());
    }

    @Override public TextView getLabel() { return caption; }

    /**
     * Decides whether a hint may target this child, and returns nothing but false while the view
     * is unfocused, detached, waiting, or at the confirm step. Turn mode allows the scene only
     * while exchanges remain and the player is not resting. In the other modes, once the key
     * choice is made, only the response button is allowed; before that it is the enabled cards, or
     * the scene in hurt mode and help tasks.
     */
    @Override public boolean accepts(View child) {
        if (!windowFocused || detached || game.isPending() || isConfirmStep()) {
            return false;
        }
        JSONArray values = game.session.values();
        if (mode.equals("turn")) {
            if (child == scene) {
                return values.optInt(3) <
                        data.optInt("exchanges", 1) && values.optInt(4) == 0;
            }
            for (int index = 0; index < slotCount; index++) {
                if (child == cards[index]) return child.isEnabled();
            }
            return false;
        }
        if (mode.equals("feeling")) {
            // Feeling mode moves to the response button only once a need (values[1]) is chosen,
            // not just a feeling.
            if (values.optInt(1) >= 0) return child == responseButton;
        } else if (values.optInt(0) >= 0) {
            return child == responseButton;
        }
        for (int index = 0; index < slotCount; index++) {
            if (child == cards[index]) return child.isEnabled();
        }
        return (mode.equals("hurt") || (mode.equals("help") &&
                data.has("helpTask197"))) && child == scene;
    }

    @Override public boolean accepts(int maxWidth) {
        // A value of zero or less means no limit. The method returns true and forces a new layout
        // only when the limit actually changes.
        maxWidth = maxWidth > 0 ? maxWidth : Integer.MAX_VALUE;
        if (maxWidth == this.maxWidth) return false;
        this.maxWidth = maxWidth;
        forceLayout();
        return true;
    }

    /**
     * Feeling mode uses a 2x2 grid; the other modes use one row of max(2, slotCount) columns, or
     * no row when slotCount is 0. E.g. width 400 px, margin 8 px, slotCount 3: cardWidth = (400 -
     * 8*4) / 3 = 122.
     */
    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int margin = toPx(4);
        int slotsPerRow = mode.equals("feeling")
                ? 2 : Math.max(2, slotCount);
        int rows = mode.equals("feeling") ? 2 : slotCount == 0 ? 0 : 1;
        int cardWidth = (width - margin * (slotsPerRow + 1)) / slotsPerRow;
        // Below 430 dp of limit, captions, labels and buttons switch to smaller text sizes.
        boolean compactReading = maxWidth < toPx(430);
        int captionWidth = width - margin * 2;
        caption.setTextSize(compactReading ? 14 : 18);
        // The caption's minimum height is the height of a fixed two-line sample plus padding, so
        // it keeps room for two lines whatever its text.
        caption.setMinimumHeight(TextMeasurer.buildLayout(
                caption, "国Ag\n国Ag", 10000).getHeight() +
                caption.getCompoundPaddingTop() +
                caption.getCompoundPaddingBottom());
        caption.measure(MeasureSpec.makeMeasureSpec(
                captionWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int captionHeight = caption.getVisibility() == View.GONE
                ? 0 : caption.getMeasuredHeight();
        int labelHeight = 0;
        // Labels are measured at the card width minus the 8 dp of card padding, and only visible
        // slots add to the shared labelHeight.
        for (int index = 0; index < 4; index++) {
            cardLabels[index].setTextSize(compactReading ? 13 : 16);
            cardLabels[index].measure(MeasureSpec.makeMeasureSpec(
                    Math.max(1, cardWidth - toPx(8)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (index < slotCount) {
                labelHeight = Math.max(labelHeight,
                        cardLabels[index].getMeasuredHeight());
            }
        }
        // In feeling mode the buttons sit side by side at half width each; in the other modes both
        // take the full width at the same spot, and refresh keeps exactly one of them visible in
        // each of those modes.
        int buttonWidth = mode.equals("feeling")
                ? (captionWidth - margin) / 2 : captionWidth;
        // Buttons are at least 48 dp tall and grow to the tallest visible button.
        int buttonHeight = toPx(48);
        for (TextView button : new TextView[]{responseButton, secondaryButton}) {
            button.setTextSize(compactReading ? 14 : 17);
            button.measure(MeasureSpec.makeMeasureSpec(
                    buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (button.getVisibility() == View.VISIBLE) {
                buttonHeight = Math.max(buttonHeight,
                        button.getMeasuredHeight());
            }
        }
        measureView(responseButton, buttonWidth, buttonHeight);
        measureView(secondaryButton, buttonWidth, buttonHeight);
        // Card height is a picture area chosen by mode and text size, plus the label, plus 8 dp of
        // padding; e.g. wide hurt mode gives 96 dp + label + 8 dp.
        int cardHeight = toPx(mode.equals("feeling")
                ? compactReading ? 48 : 68 : compactReading
                ? (mode.equals("hurt") ? 20 : 40) : 96) + labelHeight +
                toPx(8);
        // The scene is at most 300 dp tall and 62% of the width; e.g. width 400 gives 248.
        int caveHeight = Math.min(toPx(300), Math.round(width * .62f));
        // With a limit set, the scene shrinks so the total fits the limit, but not below 140 dp
        // for turn, hurt and help tasks, or 64 dp otherwise.
        if (maxWidth != Integer.MAX_VALUE) {
            int sceneFloor = toPx(mode.equals("turn") ||
                    mode.equals("hurt") ||
                    data.has("helpTask197") ? 140 : 64);
            caveHeight = Math.min(caveHeight, Math.max(sceneFloor,
                    maxWidth - captionHeight - cardHeight * rows -
                            buttonHeight - margin * (rows + 4)));
        }
        // Every label gets the same height so card pictures and labels line up across the row.
        for (int index = 0; index < 4; index++) {
            cardLabels[index].getLayoutParams().height = labelHeight;
            measureView(cards[index], cardWidth, cardHeight);
        }
        if (mode.equals("feeling")) {
            measureView(scene, cardWidth, cardHeight);
            // Five margins: top, below the caption, between the two card rows, below the cards and
            // at the bottom; the scene fills a grid cell and adds no row.
            setMeasuredDimension(width, captionHeight + cardHeight * 2 +
                    buttonHeight + margin * 5);
        } else {
            measureView(scene, captionWidth, caveHeight);
            // rows + 4 margins: top, below the scene, below the caption, one after each card row,
            // and the bottom.
            setMeasuredDimension(width, caveHeight + captionHeight +
                    cardHeight * rows + buttonHeight + margin * (rows + 4));
        }
    }

    /**
     * Exact specs for both sides, with the width held to at least 1 px when the space is very
     * narrow.
     */
    private void measureView(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width),
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                height, MeasureSpec.EXACTLY));
    }

    /**
     * Positions follow the sizes set in onMeasure; feeling mode returns early with its own grid.
     */
    @Override public void onLayout(
            boolean changed, int left, int top, int right, int bottom) {
        int margin = toPx(4);
        if (mode.equals("feeling")) {
            layoutView(caption, margin, margin);
            int y = caption.getVisibility() == View.GONE
                    ? margin : caption.getBottom() + margin;
            int cardWidth = cards[0].getMeasuredWidth();
            int cardHeight = cards[0].getMeasuredHeight();
            // Centres two cards and one gap; e.g. width 400, cardWidth 190, margin 8 gives x = 6.
            int x = (getWidth() - cardWidth * 2 - margin) / 2;
            for (int i = 0; i < 4; i++) {
                layoutView(cards[i], x + i % 2 * (cardWidth + margin),
                        y + i / 2 * (cardHeight + margin));
            }
            // The scene takes the same cell as card 3, and refresh shows only one of the two at a
            // time.
            layoutView(scene, x + cardWidth + margin,
                    y + cardHeight + margin);
            y += cardHeight * 2 + margin * 2;
            layoutView(responseButton, margin, y);
            layoutView(secondaryButton,
                    margin + responseButton.getMeasuredWidth() + margin, y);
            return;
        }
        // Other modes stack the scene, the caption, one centred card row and the button down the
        // panel.
        layoutView(scene, margin, margin);
        layoutView(caption, margin, scene.getBottom() + margin);
        int y = scene.getBottom() + margin + (caption.getVisibility() ==
                View.GONE ? 0 : caption.getMeasuredHeight() + margin);
        int cardWidth = cards[0].getMeasuredWidth();
        // Centres only the used slots, even though their width was sized for at least two columns;
        // e.g. width 400, margin 8, slotCount 1: cardWidth 188 and left2 = (400 - 188) / 2 = 106.
        int left2 = (getWidth() - slotCount * cardWidth -
                (slotCount - 1) * margin) / 2;
        int perRow = mode.equals("feeling") ? 2 : Math.max(2, slotCount);
        int rows = mode.equals("feeling") ? 2 : slotCount == 0 ? 0 : 1;
        if (mode.equals("feeling")) {
            left2 = (getWidth() - perRow * cardWidth - margin) / 2;
        }
        for (int i = 0; i < 4; i++) {
            // Unused cards are parked at the left margin; they are INVISIBLE, so this only keeps
            // their bounds defined.
            layoutView(cards[i], i < slotCount ? left2 + i % perRow * (cardWidth +
                    margin) : margin, y + i / perRow * (cards[0].getMeasuredHeight() + margin));
        }
        y += rows * (cards[0].getMeasuredHeight() + margin);
        layoutView(responseButton, margin, y);
        layoutView(secondaryButton, mode.equals("feeling")
                ? margin + responseButton.getMeasuredWidth() + margin : margin, y);
    }

    private void layoutView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(),
                top + view.getMeasuredHeight());
    }

    /**
     * The panel's picture area, which draws each mode's art from the session state and the
     * controller's progress, turns drags and taps into controller calls, and gives coach hints
     * their start and end points.
     */
    public final class SceneView extends View implements ViewCoachHint.HintTarget {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF bounds = new RectF();
        /**
         * Body slot under the current press in hurt mode, or -1.
         */
        public int pressedBody = -1;
        /**
         * True while the current press can still end as a tap.
         */
        public boolean touchActive;
        /**
         * True when a help-task press began on the target before any option was chosen; it draws a
         * thicker ring.
         */
        public boolean showHint;
        public boolean dragging;
        /**
         * Position of the ACTION_DOWN.
         */
        public float dragX;
        public float dragY;
        /**
         * Current finger position, clamped to the view, which the dragged item follows while
         * dragging.
         */
        public float targetX;
        public float targetY;
        public JSONArray touchSnapshot;
        /**
         * The feeling scene stays non-clickable with no gesture; turn and "carry" tasks get a drag
         * gesture, every other mode a tap.
         */
        public SceneView() {
            super(GuidedPanelView.this.getContext());
            if (!mode.equals("feeling")) {
                ViewCoachHint.setGesture(this, mode.equals("turn") ||
                        data.optString("helpTask197").equals("carry") ? "drag" : "tap");
                setClickable(true);
            }
        }

        @Override public boolean isActive() {
            return mode.equals("turn") ||
                    data.optString("helpTask197").equals("carry");
        }
        /**
         * Offers itself as a hint target only in modes where the scene takes input and the panel's
         * accepts rule allows it.
         */
        @Override public View getView() {
            return (mode.equals("turn") || mode.equals("hurt") ||
                    data.has("helpTask197")) && accepts(this) ? this : null;
        }
        @Override public boolean isAnimated() {
            return TouchUtils.isLongPress(this);
        }
        /**
         * Hint start: the target's resting centre for help tasks, the correct body slot in hurt
         * mode, and otherwise the ball's resting point at 23% and 78%, the same point onDraw uses
         * at the start of the path.
         */
        @Override public PointF getOffset() {
            if (data.has("helpTask197")) {
                RectF partner = getTargetRect(false);
                return new PointF(partner.centerX(), partner.centerY());
            }
            if (mode.equals("hurt")) {
                RectF slot = getSlotRect(data.optInt("body"));
                return new PointF(slot.centerX(), slot.centerY());
            }
            return new PointF(getWidth() * .23f, getHeight() * .78f);
        }
        /**
         * Hint end: the drop point for "carry", the same spot as the gold circle and the drop test
         * in onTouchEvent. Hurt and other help tasks have none, and turn ends at 77%, the ball's
         * far point (0.23 + 0.54).
         */
        @Override public PointF getLeadPoint() {
            if (data.has("helpTask197")) {
                return data.optString("helpTask197").equals("carry") ?
                        new PointF(getWidth() * .60f, getHeight() * .73f) : null;
            }
            if (mode.equals("hurt")) return null;
            return new PointF(getWidth() * .77f, getHeight() * .78f);
        }
        @Override public PointF getTrailPoint(float phase) {
            return TouchUtils.getOffset(this, phase);
        }
        @Override public PointF getPointAt(float phase) {
            return TouchUtils.getPoint(this, phase);
        }
        @Override public void perform() { TouchUtils.clearGesture(this); }

        /**
         * Squares around three body points inside bounds, which only the hurt drawing sets, so
         * they have no size until that branch has drawn. Half-side is 13% of the shorter side;
         * e.g. a 200x300 doll gives 52x52 squares.
         */
        public final RectF getSlotRect(int index) {
            float size = Math.min(bounds.width(), bounds.height()) * .13f;
            float centerX = bounds.left + bounds.width() *
                    (index == 0 ? .13f : index == 1 ? .25f : .5f);
            float centerY = bounds.top + bounds.height() *
                    (index == 0 ? .61f : index == 1 ? .79f : .71f);
            return new RectF(centerX - size, centerY - size,
                    centerX + size, centerY + size);
        }

        /**
         * Grows the slot to at least 48 dp on each side for easier pressing; e.g. a 52 px slot at
         * density 2 grows by 22 px on each side to 96 px.
         */
        public final RectF getBodyRect(int index) {
            RectF rect = getSlotRect(index);
            rect.inset(
                    -Math.max(0f, (toPx(48) - rect.width()) / 2f),
                    -Math.max(0f, (toPx(48) - rect.height()) / 2f));
            return rect;
        }

        /**
         * The enlarged rect of the correct body is checked first, so it wins where it overlaps the
         * other slots; plain slots follow in index order.
         */
        public final int hitTestBody(float x, float y) {
            int correctBody = data.optInt("body");
            if (getBodyRect(correctBody).contains(x, y)) return correctBody;
            for (int index = 0; index < 3; index++) {
                if (getSlotRect(index).contains(x, y)) return index;
            }
            return -1;
        }

        public void resetTouch() {
            touchActive = false;
            dragging = false;
            showHint = false;
            pressedBody = -1;
            setPressed(false);
            touchSnapshot = null;
            invalidate();
        }

        /**
         * Each mode has its own drawing; phase comes from the controller's progress and moves the
         * art forward, and the values array gives the chosen state.
         */
        @Override public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float phase = game.getProgress();
            JSONArray values = game.session.values();
            if (mode.equals("help") && data.has("helpTask197")) {
                drawCarry(canvas);
                return;
            }
            if (data.optBoolean("visualLife271") && mode.equals("help")) {
                drawAsset(canvas, "v194:clubhouse", new RectF(0, 0, width, height));
                // The box picture changes to index 1 once a response exists or progress passes
                // half.
                drawAsset(canvas, "v271:box:" + (values.optInt(2) == 1 || phase > .5f ? 1 : 0),
                        new RectF(width * .02f, height * .16f, width * .65f, height * .97f));
                drawAsset(canvas, "v197:partner:1",
                        new RectF(width * .62f, height * .02f, width * .98f, height * .98f));
                return;
            }
            if (mode.equals("help") || mode.equals("safety")) {
                if (mode.equals("safety")) {
                    // A base of 0 or 2 from "cup", plus 1 once a response exists or progress
                    // passes half; e.g. no cup and a response gives "v197:safety:3".
                    int picture = (data.optBoolean("cup") ? 0 : 2) +
                            (values.optInt(2) == 1 || phase > .5f ? 1 : 0);
                    drawAsset(canvas, "v197:safety:" + picture,
                            new RectF(0, 0, width, height));
                } else if (values.optInt(2) == 1 || phase > .5f) {
                    drawAsset(canvas, "v197:help:" + (data.optBoolean("selfTry") &&
                            values.optInt(0) == 0 ? 2 : 3),
                            new RectF(0, 0, width, height));
                } else {
                    drawAsset(canvas, "v194:clubhouse", new RectF(0, 0, width, height));
                    drawAsset(canvas, "v194:box", new RectF(
                            width * .08f, height * .35f, width * .55f, height * .94f));
                    drawAsset(canvas, "v197:partner:1", new RectF(
                            width * .53f, 0, width * .94f, height));
                }
                return;
            }
            if (mode.equals("feeling")) {
                canvas.drawColor(getContext().getColor(R.color.zz_game_paper));
            } else {
                drawAsset(canvas, "v194:clubhouse", new RectF(0, 0, width, height));
            }
            if (mode.equals("turn")) {
                float nearY = height * .86f;
                drawAsset(canvas, "v194:rabbit-wait",
                        new RectF(width * .03f, 0, width * .38f, nearY));
                drawAsset(canvas, "v197:partner:0",
                        new RectF(width * .63f, 0, width * .96f, nearY));
                // Ball goes out and comes back over one full phase.
                float normal = phase < 0 ? 0 : phase * 2;
                if (phase >= .5f) normal = 2 - normal;
                float x = width * (.23f + normal * .54f);
                // When values[0] is 1 the ball rises on a sine arc that peaks 26% of the height up
                // at mid-path; otherwise it rolls flat.
                float y = height * (.78f - (values.optInt(0) == 1
                        ? (float) Math.sin(normal * Math.PI) * .26f : 0));
                // While dragging, the ball follows the finger instead of the animation.
                if (dragging) {
                    x = targetX;
                    y = targetY;
                }
                float size = Math.min(width * .18f, Math.max(toPx(48), height * .25f));
                drawAsset(canvas, data.optString("turnToyPicture197", "v194:ball"),
                        new RectF(x - size / 2, y - size / 2,
                                x + size / 2, y + size / 2));
            } else if (mode.equals("hurt")) {
                // The doll is centred at 36% of the width with a 2:3 shape and stored in bounds,
                // so getSlotRect and hit tests follow it.
                float shelf = width * .36f;
                float dollWidth = height * .96f * 2f / 3f;
                bounds.set(shelf - dollWidth / 2f, height * .02f,
                        shelf + dollWidth / 2f, height * .98f);
                drawAsset(canvas, "v197:doll:0", bounds);
                RectF body = getSlotRect(data.optInt("body"));
                // Green marks option 0 with the correct body chosen; otherwise the ring is gold.
                boolean corrected = values.optInt(0) == 0 &&
                        values.optInt(1) == data.optInt("body");
                int bodyColor = getContext().getColor(corrected
                        ? R.color.zz_fg_green : R.color.zz_guided_gold);
                if (pressedBody >= 0 || corrected) {
                    paint.setColor(bodyColor);
                    // The fill is stronger while pressed (110) than once corrected (55); alpha
                    // goes back to 255 because the paint is shared with the later strokes.
                    paint.setAlpha(pressedBody >= 0 ? 110 : 55);
                    paint.setStyle(Paint.Style.FILL);
                    RectF halo = new RectF(body);
                    halo.inset(-toPx(5), -toPx(5));
                    canvas.drawOval(halo, paint);
                    paint.setAlpha(255);
                }
                paint.setColor(bodyColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(toPx(pressedBody >= 0 ? 5 : 3));
                canvas.drawOval(body, paint);
                paint.setStyle(Paint.Style.FILL);
                // The partner appears once a response exists or as soon as progress starts.
                if (values.optInt(2) == 1 || phase > 0) {
                    drawAsset(canvas, "v197:partner:1",
                            new RectF(width * .64f, height * .08f,
                                    width * .96f, height * .98f));
                }
            } else if (mode.equals("feeling")) {
                String asset;
                // After a response or past half progress the chosen need's picture shows; before
                // that, the chosen feeling, or a neutral partner when none is chosen.
                if (values.optInt(2) == 1 || phase > .5f) {
                    asset = values.optInt(1) == 0 ? "v197:companionship:0"
                            : values.optInt(1) == 1 ? "v197:help:3" : "v193:rest";
                } else {
                    int need = values.optInt(0);
                    asset = need < 0 ? "v197:partner:2" : new String[]{
                            "v193:sad", "v193:angry",
                            "v193:unsure", "v193:private"}[need];
                }
                drawAsset(canvas, asset,
                        new RectF(width * .1f, height * .03f,
                                width * .9f, height * .97f));
            }
        }

        /**
         * Draws help tasks from fixed shapes and assets. Except for "carry", a shelf and post sit
         * under the target's resting rect; for "carry", a gold circle marks the drop point until
         * an option is chosen. The target is drawn at its animated spot, with a ring that is gold
         * while a press is on it and green once an option is chosen.
         */
        public final void drawCarry(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            boolean repair = data.optString("helpTask197").equals("carry");
            JSONArray values = game.session.values();
            int playerIndex = 1;
            float sceneLeft = width * .64f;
            float sceneTop = height * .05f;
            float sceneRight = width * .96f;
            float sceneBottom = height * .89f;

            canvas.drawColor(getContext().getColor(R.color.zz_game_paper));
            paint.setColor(0xffe5cda3);
            canvas.drawRoundRect(width * .04f, height * .91f,
                    width * .96f, height * .97f,
                    toPx(6), toPx(6), paint);
            RectF body = null;
            if (!repair) {
                body = getTargetRect(false);
                paint.setColor(0xffbc8d57);
                canvas.drawRoundRect(width * .05f, body.bottom,
                        width * .43f, body.bottom + toPx(8),
                        toPx(4), toPx(4), paint);
                paint.setColor(0xffead8b8);
                canvas.drawRect(width * .10f, body.bottom + toPx(8),
                        width * .14f, height * .91f, paint);
            }
            drawAsset(canvas, "v197:partner:" + playerIndex,
                    new RectF(sceneLeft, sceneTop, sceneRight, sceneBottom));
            if (repair && values.optInt(0) < 0) {
                paint.setColor(getContext().getColor(R.color.zz_guided_gold));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(toPx(2));
                canvas.drawCircle(width * .60f, height * .73f, toPx(25), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            RectF partner = getTargetRect(true);
            drawAsset(canvas, data.optString("helpPicture197"), partner);
            if (showHint || values.optInt(0) >= 0) {
                paint.setColor(getContext().getColor(values.optInt(0) >= 0
                        ? R.color.zz_fg_green : R.color.zz_guided_gold));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(toPx(showHint ? 4 : 2));
                RectF ring = new RectF(partner);
                ring.inset(-toPx(3), -toPx(3));
                canvas.drawRoundRect(ring, toPx(10), toPx(10), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * A square of side min(24% of width, max(48 dp, 32% of height)), moving between start and
         * end points that depend on "carry". When animated, phase is 1 after a response, else
         * progress clamped at 0; e.g. width 400, not "carry", phase .5 puts the centre x at 96 +
         * (232 - 96) * .5 = 164. A drag overrides this with the finger position.
         */
        public final RectF getTargetRect(boolean animated) {
            float width = getWidth();
            float height = getHeight();
            float size = Math.min(width * .24f,
                    Math.max(toPx(48), height * .32f));
            boolean repair = data.optString("helpTask197").equals("carry");
            float startX = width * .24f;
            float startY = height * (repair ? .73f : .23f);
            float endX = width * (repair ? .77f : .58f);
            float endY = height * (repair ? .56f : .73f);
            if (animated) {
                float phase = game.session.values().optInt(2) == 1 ? 1f
                        : Math.max(0f, game.getProgress());
                // Once "carry" has an option chosen, the path starts from the drop point instead
                // of the far left.
                if (repair && game.session.values().optInt(0) >= 0) {
                    startX = width * .60f;
                }
                startX += (endX - startX) * phase;
                startY += (endY - startY) * phase;
                if (dragging) {
                    startX = targetX;
                    startY = targetY;
                }
            }
            return new RectF(startX - size / 2, startY - size / 2,
                    startX + size / 2, startY + size / 2);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Refuses the gesture and clears any partial state whenever input is not allowed.
            if (!windowFocused || detached || !game.isInteractive()) {
                resetTouch();
                return false;
            }
            int action = event.getActionMasked();
            // A new values array from the session mid-gesture abandons the gesture while still
            // consuming the event.
            if (action != MotionEvent.ACTION_DOWN &&
                    touchSnapshot != game.session.values()) {
                resetTouch();
                return true;
            }
            boolean repairTask = mode.equals("help") && data.has("helpTask197");
            boolean pointCard = repairTask &&
                    data.optString("helpTask197").equals("carry");
            if (action == MotionEvent.ACTION_DOWN) {
                touchSnapshot = game.session.values();
                dragX = event.getX();
                dragY = event.getY();
                touchActive = true;
                // In hurt mode the press remembers which body slot it started on; a tap counts
                // only if it ends on the same one.
                pressedBody = mode.equals("hurt") ? hitTestBody(dragX, dragY) : -1;
                showHint = repairTask && game.session.values().optInt(0) < 0 &&
                        getTargetRect(false).contains(dragX, dragY);
                // A drag starts either on the "carry" target before any option, or within 48 dp of
                // the ball's resting point in turn mode while exchanges remain and the player is
                // not resting.
                dragging = pointCard && showHint ||
                        mode.equals("turn") && Math.hypot(dragX - getWidth() * .23f,
                                dragY - getHeight() * .78f) < toPx(48) &&
                        game.session.values().optInt(3) <
                                data.optInt("exchanges", 1) &&
                        game.session.values().optInt(4) == 0;
                setPressed(pressedBody >= 0 || showHint || dragging);
                targetX = dragX;
                targetY = dragY;
                invalidate();
                // Stops ancestors from intercepting the rest of the drag; it is released on cancel
                // and on up.
                if (dragging && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL ||
                    action == MotionEvent.ACTION_POINTER_DOWN) {
                resetTouch();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // A drag follows the finger, clamped to the view; without a drag, moving past
                // touchSlop drops the tap and the press highlight.
                if (dragging) {
                    targetX = Math.max(0, Math.min(getWidth(), event.getX()));
                    targetY = Math.max(0, Math.min(getHeight(), event.getY()));
                    invalidate();
                } else if (Math.hypot(
                        event.getX() - dragX, event.getY() - dragY) >
                        touchSlop) {
                    touchActive = false;
                    pressedBody = -1;
                    showHint = false;
                    setPressed(false);
                    invalidate();
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                // Gesture state is copied before resetTouch clears it.
                boolean drag = dragging;
                boolean tap = touchActive && Math.hypot(
                        event.getX() - dragX, event.getY() - dragY) <= touchSlop;
                boolean hint = showHint;
                int body = pressedBody;
                resetTouch();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // A "carry" drop within 40 dp of the drop point chooses option 0; a drop anywhere
                // else calls sendRepair.
                if (pointCard && drag &&
                        Math.hypot(event.getX() - getWidth() * .60f,
                                event.getY() - getHeight() * .73f) <=
                                toPx(40)) {
                    game.chooseOption(0);
                } else if (pointCard && drag) {
                    game.sendRepair();
                } else if (repairTask && !pointCard && tap && hint &&
                        getTargetRect(false).contains(event.getX(), event.getY())) {
                    game.chooseOption(0);
                } else if (!repairTask && drag && event.getX() > getWidth() * .62f &&
                        event.getX() < getWidth() &&
                        event.getY() > 0 && event.getY() < getHeight()) {
                    game.chooseTurn(GuideController.isTurnWayAllowed(data, 0) ? 0 : 1);
                } else if (tap && mode.equals("hurt")) {
                    int option = hitTestBody(event.getX(), event.getY());
                    if (option >= 0 && option == body) game.chooseBody(option);
                }
                // Calls View's own performClick so accessibility sees a click without running this
                // class's override, which could choose an option a second time.
                super.performClick();
                // Refreshes the panel so cards, buttons and caption match whatever the gesture
                // changed.
                GuidedPanelView.this.refresh();
                return true;
            }
            return false;
        }

        /**
         * Click path without a touch gesture: for help tasks it chooses option 0 when nothing is
         * chosen yet and the view is focused, attached and interactive.
         */
        @Override public boolean performClick() {
            super.performClick();
            if (data.has("helpTask197") && windowFocused && !detached &&
                    game.isInteractive() && game.session.values().optInt(0) < 0) {
                game.chooseOption(0);
                GuidedPanelView.this.refresh();
            }
            return true;
        }
    }

    public final void drawAsset(
            Canvas canvas, String resource, RectF bounds) {
        // The float bounds are cut to whole pixels; alpha is set back to full each time because
        // cached drawables are shared between draws.
        ResourceDrawable drawable = getAsset(resource);
        drawable.setBounds((int) bounds.left, (int) bounds.top,
                (int) bounds.right, (int) bounds.bottom);
        drawable.setAlpha(255);
        drawable.draw(canvas);
    }

    public final ResourceDrawable getAsset(String resource) {
        // Creates a drawable on first request and stores it, so each resource name is loaded once
        // per panel.
        ResourceDrawable drawable = assetCache.get(resource);
        if (drawable == null) {
            drawable = new ResourceDrawable(getContext(), resource);
            assetCache.put(resource, drawable);
        }
        return drawable;
    }
}
