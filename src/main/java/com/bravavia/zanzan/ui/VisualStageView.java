/*
 * Builds a vertical stage for one ConversationView, made of a header, a scene image, a progress
 * bar, three choice cards, body text and two buttons, and redraws all of it in refreshUi from the
 * player's current dialogue JSON and the array that currentScene returns. Each click path checks
 * isInteractive, calls into the player, then calls refreshUi so labels and enabled states follow
 * the new state. Two local flags, showingReply and listenDone, sit on top of the player's state
 * and are cleared whenever the dialogue index changes. dispatchTouchEvent finds the pressed child
 * itself and drops the press if the scene state changes before the finger lifts.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VisualStageView extends LinearLayout {
    public final TextView headerText;
    public final ImageView sceneImage;
    public final ProgressBar progressBar;
    public final LinearLayout choicesLayout;
    /**
     * Fixed at three cards: both the constructor and refreshUi loop to 3, so each dialogue's
     * cards, captions371 and art371 arrays are read at indexes 0 to 2.
     */
    public final ChoiceView[] choiceViews = new ChoiceView[3];
    public final TextView bodyText;
    public final TextView readStoryButton;
    public final TextView listenButton;
    public final ConversationView player;
    /**
     * When true, the body shows the dialogue's cue and both buttons act to return from it.
     */
    public boolean showingReply;
    /**
     * Set when choosing ends (an invalid choice, or after the reply); it makes isChoosing false,
     * so the card row can show again.
     */
    public boolean listenDone;
    /**
     * -1 makes the first refreshUi treat any other dialogue index as a change and reset both
     * flags.
     */
    public int lastSceneIndex = -1;
    public boolean detached;
    /**
     * Starts true so the view can be interactive before any focus callback arrives.
     */
    public boolean windowFocused = true;
    public boolean pressCancelled;
    public View pressedView;
    public int activePointerId = -1;
    public float touchDownX;
    public float touchDownY;
    public float scrollOffsetX;
    public float scrollOffsetY;
    /**
     * Captured on ACTION_DOWN as the scene array's text plus both flags; stateSnapshot keeps the
     * array reference itself, and a later event that differs in either cancels the press.
     */
    public String stateKey = "";
    public JSONArray stateSnapshot;

    public VisualStageView(Context context, ConversationView player) {
        super(context);
        this.player = player;
        setTag("conversation371-stage"); setOrientation(VERTICAL); setPadding(dp(8), dp(4), dp(8), dp(6)); setBackgroundColor(0xfffffaed);
        headerText = createTextView("", 15);
        addView(headerText, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Tapping the scene plays the reply while choosing and the question otherwise.
        sceneImage = new ImageView(context); sceneImage.setScaleType(ImageView.ScaleType.FIT_CENTER); sceneImage.setTag("c371-scene"); FocusHelper.applyPressFeedback(sceneImage); sceneImage.setFocusable(true); sceneImage.setOnClickListener(view -> { if (isInteractive()) { if (isChoosing()) player.playReply(); else player.playQuestion(); refreshUi(); } });
        addView(sceneImage, new LayoutParams(MATCH_PARENT, dp(130)));
        // Max 1000 maps a player progress of 0..1 onto the bar; 0.4567 becomes Math.round(456.7) =
        // 457.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal); progressBar.setMax(1000); progressBar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); addView(progressBar, new LayoutParams(MATCH_PARENT, dp(4)));
        choicesLayout = new LinearLayout(context); choicesLayout.setBaselineAligned(false); addView(choicesLayout, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero width with weight 1 shares the row evenly among the three cards, and the index is
        // copied to a final local so each listener selects its own card.
        for (int i = 0; i < 3; i++) { choiceViews[i] = new ChoiceView(context, i); LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); params.setMargins(dp(3), dp(3), dp(3), dp(3)); choicesLayout.addView(choiceViews[i], params); final int choice = i; choiceViews[i].setOnClickListener(view -> { if (isInteractive()) { player.selectCard(choice); refreshUi(); } }); }
        bodyText = createTextView("", 15); bodyText.setTag("c371-body"); addView(bodyText, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        readStoryButton = createButton("看故事", "c371-secondary", this::onReadStoryClick); listenButton = createButton("听故事", "c371-primary", this::onListenClick);
        LinearLayout row = new LinearLayout(context); row.setBaselineAligned(false); row.addView(readStoryButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); row.addView(listenButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // This filled, rounded background replaces the ButtonBackground that createButton gave the
        // listen button.
        GradientDrawable button = new GradientDrawable(); button.setColor(0xff357a59); button.setCornerRadius(dp(16)); button.setStroke(dp(1), 0xffd5b261); listenButton.setBackground(button); FocusHelper.applyPressFeedback(listenButton); listenButton.setTextColor(Color.WHITE);
        // refreshUi queries the player's current dialogue and scene here, so the player must
        // already answer those calls when the view is built.
        refreshUi();
    }

    // Handles presses itself; a press is dropped when the state changes mid-gesture or the finger moves past the touch slop.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture clears any leftover press first, then records the down point for the
            // slop test.
            cancelPress(); pressCancelled = false; touchDownX = event.getX(); touchDownY = event.getY();
            stateKey = currentScene().toString() + showingReply + listenDone;
            stateSnapshot = currentScene();
            // Only a clickable, enabled, visible descendant starts a press; because
            // super.dispatchTouchEvent is never called, children receive no events and returning
            // false ends the gesture here.
            if (isInteractive()) { pressedView = findClickableAt(this, event.getX(), event.getY()); if (pressedView != null) { activePointerId = event.getPointerId(0); pressedView.setPressed(true); return true; } }
            return false;
        }
        // With no active press, every later event in the gesture is declined.
        if (pressedView == null) return false;
        // A second finger, a different pointer, lost interactivity, or a scene array that is a
        // different object or prints differently cancels the press while still consuming the
        // event.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1 || event.getPointerId(0) != activePointerId || !isInteractive() || stateSnapshot != currentScene() || !stateKey.equals(currentScene().toString() + showingReply + listenDone)) { cancelPress(); return true; }
        // The distance is measured in a straight line; with a slop of 24px, a move of 15px right
        // and 20px down is 25px and cancels.
        if (Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { cancelPress(); return true; }
        if (action == MotionEvent.ACTION_UP) {
            // The target's bounds are mapped into this view's coordinates, and the press is
            // cleared before the click runs.
            View target = pressedView; Rect bounds = new Rect(0, 0, target.getWidth(), target.getHeight()); offsetDescendantRectToMyCoords(target, bounds); boolean inside = bounds.contains((int) event.getX(), (int) event.getY()); cancelPress();
            // Enabled and visibility are checked again because the click may land after the state
            // changed.
            if (inside && target.isEnabled() && target.getVisibility() == VISIBLE) target.performClick();
        }
        return true;
    }

    /**
     * The action runs only while interactive and is followed by refreshUi; the 48dp minimum keeps
     * a usable touch height.
     */
    public TextView createButton(String text, String tag, Runnable action) {
        TextView button = createTextView(text, 14); button.setTag(tag); button.setMinHeight(dp(48)); button.setFocusable(true); button.setBackground(new ButtonBackground(button, false)); button.setOnClickListener(view -> { if (isInteractive()) { action.run(); refreshUi(); } }); return button;
    }

    /**
     * Can be called when nothing is pressed; it then only resets the fields.
     */
    public void cancelPress() { if (pressedView != null) pressedView.setPressed(false); pressedView = null; activePointerId = -1; pressCancelled = true; }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(8) = round(22.0) = 22.
     */
    public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    public void updateProgress() { progressBar.setProgress(Math.round(player.getProgress() * 1000)); }

    /**
     * Scans children from last to first so the topmost drawn child wins, and descends into groups
     * before testing the group itself; bounds are mapped into this stage's coordinates, so x and y
     * must be stage coordinates at every depth.
     */
    public View findClickableAt(ViewGroup group, float x, float y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i); if (child.getVisibility() != VISIBLE) continue;
            Rect bounds = new Rect(0, 0, child.getWidth(), child.getHeight()); offsetDescendantRectToMyCoords(child, bounds); if (!bounds.contains((int) x, (int) y)) continue;
            if (child instanceof ViewGroup) { View inner = findClickableAt((ViewGroup) child, x, y); if (inner != null) return inner; }
            if (child.isClickable() && child.isEnabled()) return child;
        }
        return null;
    }

    public TextView createTextView(String text, int size) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(size); view.setTextColor(0xff543d23); view.setBackgroundColor(Color.TRANSPARENT); view.setGravity(Gravity.CENTER); view.setPadding(dp(5), dp(5), dp(5), dp(5)); return view;
    }

    /**
     * Order of cases: close the reply if markRead allows; before flag one, play the question;
     * while choosing, an invalid choice ends choosing, and a valid one plays the reply until flag
     * three is set, then moves on; otherwise clear listenDone and submit the answer.
     */
    public void onListenClick() {
        if (showingReply) { if (player.markRead()) showingReply = false; }
        else if (!hasFlagOne()) player.playQuestion(); else if (isChoosing()) { if (!isChoiceValid()) listenDone = true; else if (!hasFlagThree()) player.playReply(); else player.goNext(); }
        else { listenDone = false; player.submitAnswer(); }
        refreshUi();
    }

    /**
     * Toggles the reply view outside choosing mode; while choosing, it answers the reply before
     * flag three and ends choosing after it.
     */
    public void onReadStoryClick() {
        if (showingReply) showingReply = false; else if (!hasFlagOne() || !isChoosing()) showingReply = true; else if (!hasFlagThree()) player.answerReply(); else listenDone = true;
        refreshUi();
    }

    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; refreshUi(); }
    @Override public void onDetachedFromWindow() { detached = true; cancelPress(); super.onDetachedFromWindow(); }
    /**
     * Losing focus cancels the press and resets the player's state; regaining it only refreshes.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) { cancelPress(); player.resetState(); } refreshUi(); }

    /**
     * Read again on each call, so the identity check in dispatchTouchEvent compares against the
     * player's latest array.
     */
    public JSONArray currentScene() { return player.state.values(); }
    /**
     * Each flag masks slot 1, 2 or 3 of the scene array with the player's current bit; a slot
     * value of 5 with bit 4 gives 4, so the flag is set.
     */
    public boolean hasFlagOne() { return (currentScene().optInt(1) & player.getCurrentBit()) != 0; }
    public boolean hasFlagTwo() { return (currentScene().optInt(2) & player.getCurrentBit()) != 0; }
    public boolean hasFlagThree() { return (currentScene().optInt(3) & player.getCurrentBit()) != 0; }
    public boolean isChoosing() { return hasFlagTwo() && !listenDone && !showingReply; }
    /**
     * The chosen card index sits at slot dialogueIndex + 6, which optInt reads as 0 when missing;
     * negative values count as no choice.
     */
    public boolean isChoiceValid() { int choice = currentScene().optInt(player.getDialogueIndex() + 6); return choice >= 0 && ConversationView.hasAccepted(player.conversation, player.getDialogueIndex(), currentScene().optInt(player.getDialogueIndex() + 6)); }
    public boolean isInteractive() { return windowFocused && !detached && player.canInteract(); }

    public void refreshUi() {
        // A change of dialogue index clears both local flags so the new line starts in its default
        // mode.
        if (player.getDialogueIndex() != lastSceneIndex) {
            lastSceneIndex = player.getDialogueIndex();
            showingReply = false;
            listenDone = false;
        }
        JSONObject current = player.getCurrentDialogue();
        boolean chooser = isChoosing();
        // active means the card row is shown: flag one is set, and the view is neither showing the
        // reply nor choosing.
        boolean active = hasFlagOne() && !showingReply && !chooser;
        // For index 2 of 5 dialogue entries, this gives "3 / 5 · " followed by the speaker.
        headerText.setText((player.getDialogueIndex() + 1) + " / " + player.conversation.optJSONArray("dialogue").length() + " · " + current.optString("speaker"));
        sceneImage.setImageDrawable(new ResourceDrawable(getContext(), current.optString("scene371")));
        sceneImage.setEnabled(isInteractive());
        sceneImage.setContentDescription(player.isSpeaking() ? player.getText(R.string.audio_player_now_playing) : current.optString("cue"));
        // The scene shrinks from 130dp to 55dp while cards show; the requestLayout at the end
        // applies the new height.
        sceneImage.getLayoutParams().height = dp(active ? 55 : 130); sceneImage.setVisibility(VISIBLE);
        // Alpha 0 hides the bar until submission while keeping its space in the layout.
        progressBar.setProgress(Math.round(player.getProgress() * 1000)); progressBar.setAlpha(player.isSubmitted() ? 1f : 0f);
        choicesLayout.setVisibility(active ? VISIBLE : GONE);
        JSONArray cards = current.optJSONArray("cards");
        JSONArray labels = current.optJSONArray("captions371");
        JSONArray assets = current.optJSONArray("art371");
        int selected = currentScene().optInt(player.getDialogueIndex() + 6);
        for (int i = 0; i < 3; i++) {
            // Requires cards, captions371 and art371 on every dialogue, with cards holding objects
            // at 0 to 2.
            choiceViews[i].choiceImage.setImageDrawable(new ResourceDrawable(getContext(), assets.optString(i)));
            choiceViews[i].choiceText.setText(labels.optString(i));
            choiceViews[i].setSelected(selected == i);
            choiceViews[i].setEnabled(isInteractive() && active);
            choiceViews[i].setContentDescription(cards.optJSONObject(i).optString("text") + "，点图选择并听一听");
        }
        // Body priority: the cue while showing the reply, the selected card's reply while
        // choosing, the chosen card's text or a prompt while cards show, otherwise the dialogue's
        // caption371.
        bodyText.setText(showingReply ? current.optString("cue") : chooser ? player.getSelectedCard().optString("reply") : active ? (selected >= 0 ? cards.optJSONObject(selected).optString("text") : "选一句，先听听怎么说") : current.optString("caption371")); bodyText.setContentDescription(bodyText.getText());
        listenButton.setText(showingReply ? "我看到了" : !hasFlagOne() ? "听故事" : chooser ? (!isChoiceValid() ? "换一句说法" : !hasFlagThree() ? "听听回复" : (ConversationView.isComplete(player.conversation, currentScene()) ? "已经聊完啦" : "继续聊")) : player.isSubmitted() ? "正在告诉伙伴…" : "告诉" + current.optString("speaker"));
        // While audio plays, the now-playing label overrides every case except the reply view.
        if (player.isSpeaking() && !showingReply) listenButton.setText(player.getText(R.string.audio_player_now_playing));
        // Enabled for the reply view, before flag one, while choosing on an incomplete
        // conversation, or when a card is selected in the card row.
        listenButton.setEnabled(isInteractive() && (showingReply || !hasFlagOne() || (chooser && !ConversationView.isComplete(player.conversation, currentScene())) || (active && selected >= 0)));
        readStoryButton.setText(showingReply ? "返回" : !hasFlagOne() ? "看故事" : chooser ? (hasFlagThree() ? "再选一句" : "我看到了回复") : "再看故事"); readStoryButton.setEnabled(isInteractive());
        requestLayout();
    }

    /**
     * A card with an 84dp image above a caption of at least two lines; both children are hidden
     * from accessibility so that the card's own description, set in refreshUi, is read.
     */
    public final class ChoiceView extends LinearLayout {
        public final ImageView choiceImage;
        public final TextView choiceText;
        public ChoiceView(Context context, int index) { super(context); setTag("c371-choice:" + index); setOrientation(VERTICAL); setBackground(new ButtonBackground(this, false)); setFocusable(true);
            choiceImage = new ImageView(context); choiceImage.setScaleType(ImageView.ScaleType.FIT_CENTER); choiceImage.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); addView(choiceImage, new LayoutParams(MATCH_PARENT, dp(84)));
            choiceText = createTextView("", 13); choiceText.setMinLines(2); choiceText.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); addView(choiceText, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
    }
}
