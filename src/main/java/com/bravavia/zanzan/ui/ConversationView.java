/*
 * Runs a short picture-and-card conversation exercise of one to three lines, with all progress
 * kept in a host-owned JSON state array that is validated by isValidState. Each user action copies
 * that array, sets bits or a card index for the current line and hands the copy to the host's
 * tryCommit, then calls refresh to rebuild the view from the committed state. Speech and the timed
 * submit run asynchronously, and their callbacks are matched against requestSerial and the
 * identity of the state array captured at start, so that resetState or a host state change
 * silently drops them. When one of four visualConversation flags is set, rendering is handed to a
 * matching stage view; otherwise a drawn SceneBoardView plus a rebuilt column of buttons is shown.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConversationView extends LinearLayout {
    /**
     * Run before every card choice, playback, repair or submit, ahead of any speech that action
     * starts.
     */
    public final Runnable onInteraction;
    public final EarlySortView.EarlySortHost state;
    public final JSONObject conversation;
    /**
     * Closed and set to null on detach and recreated on attach; playQuestion, playReply and
     * selectCard call it without a null check.
     */
    public WorkshopGameView.SpeechEngine player;
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    public SceneBoardView board;
    public VisualStageView cardStage;
    public DialogueStageView dialogueStage;
    public VideoStageView videoStage;
    public AnimationStageView animationStage;
    /**
     * Cache key for the default layout; refresh skips rebuilding while the key is unchanged, and
     * resetState clears it to force the next rebuild.
     */
    public String lastKey = "";
    /**
     * Generation counter: each async request captures the value after incrementing it, and a
     * callback whose captured value no longer matches is ignored, so bumping it cancels every
     * in-flight callback.
     */
    public int requestSerial;
    public float progress;
    /**
     * busy covers any speech or timed submit in flight; submitted is set only during submitAnswer;
     * detached and windowFocused only affect input in visualConversation371 mode.
     */
    public boolean busy, submitted, detached, windowFocused = true;
    /**
     * Reply text of the chosen card; empty hides the reply text until the line is marked replied.
     */
    public String reply = "";
    /**
     * State array captured when a busy request began; refresh compares by identity, so any
     * replacement by the host cancels the request.
     */
    public JSONArray pendingState;

    public ConversationView(Context context, JSONObject spec, EarlySortView.EarlySortHost callbacks, Runnable interaction) {
        super(context);
        conversation = spec;
        state = callbacks;
        onInteraction = interaction;
        setOrientation(VERTICAL);
        player = new TranslatorSpeechEngine(context);
        // Builds the first layout straight away, so the host must already hold state that fits
        // this spec.
        refresh();
    }

    // state: [0] current line, [1..5] per-line bit masks, [6..] chosen card per line (-1 = none)
    public static boolean isValidState(JSONObject spec, JSONArray state) {
        JSONArray dialogue = spec.optJSONArray("dialogue");
        // all is a mask with one bit per line, e.g. three lines give 0b111 = 7.
        int count = dialogue.length(), all = (1 << count) - 1;
        if (count < 1 || count > 3 || state == null || state.length() != count + 6) return false;
        for (int i = 0; i < state.length(); i++) {
            Object raw = state.opt(i);
            int n = state.optInt(i);
            // Rejects non-numbers and fractions: 1.5 reads as 1 through optInt, and 1.5 != 1 fails
            // the check.
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != n) return false;
            // Index 0 must name an existing line, the five masks must stay within all, and each
            // card slot must be -1 or a valid index into that line's cards.
            if (i == 0 ? n < 0 || n >= count : i < 6 ? n < 0 || n > all : n < -1 || n >= dialogue.optJSONObject(i - 6).optJSONArray("cards").length()) return false;
        }
        int current = state.optInt(0), revealed = state.optInt(1), answered = state.optInt(2),
                replied = state.optInt(3), savedReply = state.optInt(4), repaired = state.optInt(5);
        // Enforces the mask chain: answered within revealed, replied within answered, savedReply
        // within revealed, and repaired within replied.
        if ((~revealed & answered) != 0 || (~answered & replied) != 0 || (~revealed & savedReply) != 0 || (~replied & repaired) != 0) return false;
        for (int i = 0; i < count; i++) {
            int bit = 1 << i;
            // Lines after the current one must be untouched; for example, with current 0, any set
            // bit 1 or card at index 7 is rejected.
            if (i > current && (((revealed | answered | replied | savedReply | repaired) & bit) != 0 || state.optInt(i + 6) != -1)) return false;
            if ((answered & bit) != 0 && state.optInt(i + 6) < 0) return false;
            if ((replied & bit) != 0 && !hasAccepted(spec, i, state.optInt(i + 6))) return false;
            // Every earlier line must have been replied with an accepted card, which is what
            // goNext requires before advancing.
            if (i < current && ((replied & bit) == 0 || !hasAccepted(spec, i, state.optInt(i + 6)))) return false;
        }
        return true;
    }

    public static boolean isComplete(JSONObject spec, JSONArray state) {
        if (!isValidState(spec, state)) return false;
        int all = (1 << spec.optJSONArray("dialogue").length()) - 1;
        // Completion needs every line revealed, answered and replied; masks 4 and 5 are not
        // consulted.
        return state.optInt(1) == all && state.optInt(2) == all && state.optInt(3) == all;
    }

    public static void onAudioProgress(ConversationView view, int serial, JSONArray values, Float value) {
        // Identity comparison means progress from a request started on an older state array is
        // dropped.
        if (serial == view.requestSerial && view.state.isInteractive() && view.state.values() == values) {
            view.progress = value;
            if (view.cardStage != null) view.cardStage.updateProgress();
            if (view.dialogueStage != null) view.dialogueStage.invalidateScene();
            if (view.videoStage != null) view.videoStage.invalidateSceneView();
            if (view.animationStage != null) view.animationStage.invalidateScene();
            if (view.board != null) view.board.invalidate();
        }
    }

    public static void onHearResult(ConversationView view, int serial, JSONArray values, Boolean heard) {
        if (serial != view.requestSerial) return;
        // Bumping the serial makes any repeat delivery for this request fail the check above.
        view.requestSerial++;
        view.busy = false;
        if (view.state.isInteractive() && view.state.values() == values) {
            if (heard) {
                JSONArray next = view.copyState();
                // A heard cue both reveals the line's cards and sets the savedReply mask bit.
                view.setStateField(next, 1, next.optInt(1) | view.getCurrentBit());
                view.setStateField(next, 4, next.optInt(4) | view.getCurrentBit());
                view.state.tryCommit(next);
            } else {
                // Speech that did not finish leaves state unchanged and only prompts a retry.
                view.state.speakFlush(view.getText(R.string.zz_conv50_voice_retry), false);
            }
        }
        view.refresh();
    }

    public static void ignoreCardSpeech(Boolean finished) {
    }

    public static void ignoreRepairSpeech(Boolean finished) {
    }

    public static void onReplyHeard(ConversationView view, int serial, JSONArray values, Boolean heard) {
        if (serial != view.requestSerial) return;
        view.requestSerial++;
        view.busy = false;
        if (view.state.isInteractive() && view.state.values() == values) {
            // The reply counts only if it finished and the chosen card is listed in the line's
            // accepted cards.
            if (heard && hasAccepted(view.conversation, view.getDialogueIndex(), view.state.values().optInt(view.getDialogueIndex() + 6))) {
                JSONArray next = view.copyState();
                view.setStateField(next, 3, next.optInt(3) | view.getCurrentBit());
                view.setStateField(next, 5, next.optInt(5) | view.getCurrentBit());
                view.state.tryCommit(next);
            } else {
                // A finished reply with a wrong card speaks the line's repair text, falling back
                // to the spec-wide one; an unfinished reply speaks the retry prompt.
                view.state.speakFlush(heard
                        ? view.getCurrentDialogue().optString("repair", view.conversation.optString("repair"))
                        : view.getText(R.string.zz_conv50_voice_retry), false);
            }
        }
        view.refresh();
    }

    public static float progressOf(ConversationView view) {
        return view.progress;
    }

    public static boolean isSubmittedOf(ConversationView view) {
        return view.submitted;
    }

    public boolean isSpeaking() {
        return busy && !submitted;
    }

    public int getDialogueIndex() {
        return state.values().optInt(0);
    }

    public JSONObject getCurrentDialogue() {
        return conversation.optJSONArray("dialogue").optJSONObject(getDialogueIndex());
    }

    public String getQuestion() {
        return getCurrentDialogue().optString("question", conversation.optString("displayPrompt"));
    }

    public float getProgress() {
        return progress;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void refresh() {
        // Flags are checked in this order and the first true one wins; each mode cancels stale
        // work, creates its stage once and then only refreshes it.
        if (conversation.optBoolean("visualConversation371")) {
            if (busy && state.values() != pendingState) resetState();
            if (cardStage == null) {
                // Clears the board and buttons of the default layout, or any other stage, before
                // the stage is added.
                removeAllViews();
                addView(cardStage = new VisualStageView(getContext(), this), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            cardStage.refreshUi();
            return;
        }
        if (conversation.optBoolean("visualConversation278")) {
            if (busy && state.values() != pendingState) resetState();
            if (dialogueStage == null) {
                removeAllViews();
                addView(dialogueStage = new DialogueStageView(getContext(), this), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            dialogueStage.refresh();
            return;
        }
        if (conversation.optBoolean("visualConversation277")) {
            if (busy && state.values() != pendingState) resetState();
            if (videoStage == null) {
                removeAllViews();
                addView(videoStage = new VideoStageView(getContext(), this), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            videoStage.rebuild();
            return;
        }
        if (conversation.optBoolean("visualConversation228")) {
            if (busy && state.values() != pendingState) resetState();
            if (animationStage == null) {
                removeAllViews();
                addView(animationStage = new AnimationStageView(getContext(), this), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            animationStage.refreshState();
            return;
        }
        if (busy && state.values() != pendingState) resetState();
        // Key combines the serialized state with every flag that changes the button set;
        // windowFocused and detached are omitted because they only matter in the visual mode
        // above.
        String key = state.values() + ":" + state.isInteractive() + ":" + busy + ":" + submitted + ":" + reply;
        if (key.equals(lastKey)) return;
        lastKey = key;
        if (board == null) {
            board = new SceneBoardView();
            board.setTag("cv-board");
            // Board, hear and read are built once and always occupy the first three child slots.
            addView(board, new LayoutParams(MATCH_PARENT, getDimension2(R.dimen.zz_conv50_board)));
            addButton(getText(R.string.zz_conv50_hear), "cv-hear", this::playQuestion);
            addButton(getText(R.string.zz_conv50_read), "cv-read", this::markRead);
        }
        while (getChildCount() > 3) removeViewAt(getChildCount() - 1);
        board.invalidate();
        JSONArray values = state.values();
        int bit = getCurrentBit();
        findViewWithTag("cv-hear").setEnabled(canInteract());
        // Reading stays available while busy so the text path can override a running playback,
        // since markRead calls resetState.
        findViewWithTag("cv-read").setEnabled(state.isInteractive() && !submitted);
        // Cue, reference card, cards and send appear only once the current line is revealed.
        if ((values.optInt(1) & bit) != 0) {
            if (CvReferenceCard.isValid(conversation.optJSONObject("referenceCard"))) {
                addView(new CvReferenceCard(getContext(), conversation.optJSONObject("referenceCard")), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            TextView cue = createTextView(getCurrentDialogue().optString("cue"));
            cue.setTag("cv-cue");
            addView(cue);
            JSONArray cards = getCurrentDialogue().optJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                int choice = i;
                // Each choice button is selected when its index matches the stored card for this
                // line.
                addButton(cards.optJSONObject(i).optString("text"), "cv-choice:" + i, () -> selectCard(choice)).setSelected(values.optInt(getDialogueIndex() + 6) == i);
            }
            // Send requires a chosen card; -1 keeps it disabled.
            addButton(getText(R.string.zz_conv50_send), "cv-send", this::submitAnswer).setEnabled(canInteract() && values.optInt(getDialogueIndex() + 6) >= 0);
        }
        if ((values.optInt(2) & bit) != 0) {
            String replyText = getSelectedCard().optString("reply");
            // The reply text shows only after a reply was started or the line is already marked
            // replied.
            if (!reply.isEmpty() || (values.optInt(3) & bit) != 0) {
                TextView replyView = createTextView(replyText);
                replyView.setTag("cv-reply");
                addView(replyView);
            }
            addButton(getText(R.string.zz_conv50_reply), "cv-reply-read", this::answerReply);
            addButton(getText(R.string.zz_conv50_reply_hear), "cv-reply-hear", this::playReply);
        }
        // The next button is omitted on the last line and enabled only after the current line is
        // replied.
        if (getDialogueIndex() + 1 < conversation.optJSONArray("dialogue").length()) {
            addButton(getText(R.string.zz_conv50_next), "cv-next", this::goNext).setEnabled(canInteract() && (values.optInt(3) & bit) != 0);
        }
    }

    public boolean markRead() {
        // In visualConversation371 mode the window must also be attached and focused.
        if (!state.isInteractive() || submitted || conversation.optBoolean("visualConversation371") && (detached || !windowFocused)) return false;
        resetState();
        JSONArray next = copyState();
        setStateField(next, 1, next.optInt(1) | getCurrentBit());
        // An unchanged state counts as success without asking the host to commit.
        boolean ok = next.toString().equals(state.values().toString()) || state.tryCommit(next);
        refresh();
        return ok;
    }

    public boolean answerReply() {
        if (!canInteract() || (state.values().optInt(2) & getCurrentBit()) == 0) return false;
        // Reply text is set before the acceptance check so a wrong card's reply still shows
        // alongside the repair speech.
        reply = getSelectedCard().optString("reply");
        if (!hasAccepted(conversation, getDialogueIndex(), state.values().optInt(getDialogueIndex() + 6))) {
            state.speakFlush(getCurrentDialogue().optString("repair", conversation.optString("repair")), false);
            refresh();
            // Returns true for a wrong card because the repair was delivered, even though state is
            // unchanged.
            return true;
        }
        JSONArray next = copyState();
        setStateField(next, 3, next.optInt(3) | getCurrentBit());
        boolean ok = next.toString().equals(state.values().toString()) || state.tryCommit(next);
        refresh();
        return ok;
    }

    public boolean selectCard(int card) {
        if (!canInteract() || (state.values().optInt(1) & getCurrentBit()) == 0 || card < 0 || card >= getCurrentDialogue().optJSONArray("cards").length()) return false;
        resetState();
        JSONArray next = copyState();
        // Reselecting the same card skips the commit but still replays its text.
        if (next.optInt(getDialogueIndex() + 6) != card) {
            setStateField(next, getDialogueIndex() + 6, card);
            // a new choice clears this line's answered, replied and reply-heard marks
            int[] fields = {2, 3, 5};
            for (int field : fields) setStateField(next, field, next.optInt(field) & ~getCurrentBit());
            reply = "";
            // A rejected commit returns before speaking, leaving reply cleared.
            if (!state.tryCommit(next)) return false;
        }
        onInteraction.run();
        // Card speech outcome is ignored, so it never changes state.
        player.speak(getCurrentDialogue().optJSONArray("cards").optJSONObject(card).optString("text"), ConversationView::ignoreCardSpeech);
        refresh();
        return true;
    }

    public boolean submitAnswer() {
        if (!canInteract() || (state.values().optInt(1) & getCurrentBit()) == 0 || state.values().optInt(getDialogueIndex() + 6) < 0) return false;
        resetState();
        onInteraction.run();
        busy = true;
        submitted = true;
        progress = 0;
        JSONArray values = state.values();
        pendingState = values;
        // Pre-increment gives this request its own serial; resetState or another request
        // invalidates it.
        int serial = ++requestSerial;
        refresh();
        // Schedules a 900-unit run that reports progress, then applies the answer when it
        // finishes.
        scheduler.schedule(900, value -> onAudioProgress(this, serial, values, value), () -> {
            if (serial != requestSerial) return;
            requestSerial++;
            busy = false;
            submitted = false;
            // If the host changed or locked the state meanwhile, the answer is discarded without a
            // commit.
            if (!state.isInteractive() || state.values() != values) {
                refresh();
                return;
            }
            JSONArray next = copyState();
            setStateField(next, 2, next.optInt(2) | getCurrentBit());
            if (next.toString().equals(state.values().toString()) || state.tryCommit(next)) {
                reply = getSelectedCard().optString("reply");
                // Reply playback starts only after the answered bit is in place, because playReply
                // checks that bit.
                playReply();
            }
            refresh();
        });
        return true;
    }

    public void speakRepair() {
        resetState();
        // Speaks the spec-wide repair through the host and again through the local player when one
        // exists.
        state.speakFlush(conversation.optString("repair"), false);
        onInteraction.run();
        if (player != null) player.speak(conversation.optString("repair"), ConversationView::ignoreRepairSpeech);
        refresh();
    }

    public boolean playQuestion() {
        if (!canInteract()) return false;
        resetState();
        onInteraction.run();
        busy = true;
        JSONArray values = state.values();
        pendingState = values;
        int serial = ++requestSerial;
        refresh();
        // Plays the line's cue text, not the question, and feeds the result to onHearResult.
        player.speak(getCurrentDialogue().optString("cue"), finished -> onHearResult(this, serial, values, finished));
        return true;
    }

    public boolean playReply() {
        if (!canInteract() || (state.values().optInt(2) & getCurrentBit()) == 0) return false;
        resetState();
        onInteraction.run();
        busy = true;
        JSONArray values = state.values();
        pendingState = values;
        int serial = ++requestSerial;
        // Setting reply before refresh shows the reply text while it is spoken.
        reply = getSelectedCard().optString("reply");
        refresh();
        player.speak(reply, finished -> onReplyHeard(this, serial, values, finished));
        return true;
    }

    public boolean goNext() {
        // Advancing needs the current line replied and a following line to exist.
        if (!canInteract() || (state.values().optInt(3) & getCurrentBit()) == 0 || getDialogueIndex() + 1 >= conversation.optJSONArray("dialogue").length()) return false;
        resetState();
        JSONArray next = copyState();
        setStateField(next, 0, getDialogueIndex() + 1);
        // Clearing reply hides the old reply text on the new line.
        reply = "";
        boolean ok = state.tryCommit(next);
        refresh();
        return ok;
    }

    public final TextView addButton(String text, String tag, Runnable action) {
        TextView button = createTextView(text);
        // Extra right padding leaves room for the selection mark drawn by SelectionCardDrawable.
        button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), button.getPaddingRight() + getDimension2(R.dimen.zz_pt74_mark), button.getPaddingBottom());
        button.setTag(tag);
        button.setFocusable(true);
        button.setMinHeight(getDimension2(R.dimen.zz_conv50_touch));
        button.setBackground(new SelectionCardDrawable(button, false));
        // Initial enabled state comes from canInteract; callers override it where a stricter rule
        // applies.
        button.setEnabled(canInteract());
        button.setOnClickListener(v -> action.run());
        LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        int gap = getDimension2(R.dimen.zz_game_gap) / 2;
        params.setMargins(gap, gap, gap, gap);
        addView(button, params);
        return button;
    }

    public boolean canInteract() {
        // Only visualConversation371 mode gates input on attachment and focus; every mode requires
        // an interactive host and no request in flight.
        return (!conversation.optBoolean("visualConversation371") || !detached && windowFocused) && state.isInteractive() && !busy;
    }

    public int getCurrentBit() {
        return 1 << getDialogueIndex();
    }

    public JSONObject getSelectedCard() {
        // Uses the stored card index directly, so with -1 the lookup yields no card.
        return getCurrentDialogue().optJSONArray("cards").optJSONObject(state.values().optInt(getDialogueIndex() + 6));
    }

    public void resetState() {
        if (cardStage != null) cardStage.cancelPress();
        if (dialogueStage != null) dialogueStage.resetState();
        if (videoStage != null) videoStage.invalidateState();
        // Bumping the serial cancels every pending speech and submit callback before the player
        // and scheduler are stopped.
        requestSerial++;
        busy = false;
        submitted = false;
        progress = 0;
        if (player != null) player.stop();
        scheduler.stop();
        // Forces the default layout to rebuild on the next refresh.
        lastKey = "";
        if (animationStage != null) animationStage.clearPress();
        if (board != null) board.invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();
        // Recreates the player closed by an earlier detach.
        if (player == null) player = new TranslatorSpeechEngine(getContext());
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before resetState so canInteract already reports the view as unavailable.
        detached = true;
        resetState();
        if (player != null) {
            player.close();
            player = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!conversation.optBoolean("visualConversation371")) return;
        // Focus is tracked only in visualConversation371 mode; losing it cancels whatever is
        // running.
        windowFocused = focused;
        if (!focused) resetState();
        refresh();
    }

    public void setStateField(JSONArray array, int index, int value) {
        EarlySortView.putValue(array, index, value);
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(state.values());
    }

    public static boolean hasAccepted(JSONObject spec, int index, int card) {
        JSONArray accepted = spec.optJSONArray("dialogue").optJSONObject(index).optJSONArray("accepted");
        // Linear scan; a card of -1 matches only if -1 itself is listed.
        for (int i = 0; i < accepted.length(); i++) if (accepted.optInt(i) == card) return true;
        return false;
    }

    public final TextView createTextView(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(getColor2(R.color.zz_game_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_conv50_text));
        int padding = getDimension2(R.dimen.zz_game_gap);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    public String getText(int id) {
        return getContext().getString(id);
    }

    public int getColor2(int id) {
        return getContext().getColor(id);
    }

    public int getDimension2(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public final class SceneBoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final CastMemberDrawable childAvatar = new CastMemberDrawable(getContext(), conversation.optString("child", "小兔"));
        /**
         * One avatar per dialogue line, indexed by the current line when drawing.
         */
        public final CastMemberDrawable[] speakerAvatars = new CastMemberDrawable[conversation.optJSONArray("dialogue").length()];
        public final String sceneProp = conversation.optString("sceneProp");
        /**
         * Only created when the prop name maps to a known prop index.
         */
        public final GamePropDrawable propDrawable = GamePropDrawable.propIndexFor(sceneProp) >= 0 ? new GamePropDrawable(getContext(), sceneProp) : null;

        public SceneBoardView() {
            super(ConversationView.this.getContext());
            for (int i = 0; i < speakerAvatars.length; i++) {
                speakerAvatars[i] = new CastMemberDrawable(getContext(), conversation.optJSONArray("dialogue").optJSONObject(i).optString("speaker", "小熊"));
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            paint.setColor(getColor2(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, 20, 20, paint);
            // A line with comparison178 data replaces the avatars and prop with a two-column count
            // comparison.
            if (getCurrentDialogue().has("comparison178")) {
                JSONObject data = getCurrentDialogue().optJSONObject("comparison178");
                for (int side = 0; side < 2; side++) {
                    float x = side == 0 ? width * .25f : width * .75f;
                    int need = data.optJSONArray("needs").optInt(side), given = data.optJSONArray("given").optInt(side);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(getResources().getDimension(R.dimen.zz_sc178_text));
                    paint.setColor(getColor2(R.color.zz_game_ink));
                    canvas.drawText(data.optJSONArray("labels").optString(side), x, height * .18f, paint);
                    for (int i = 0; i < Math.max(need, given); i++) {
                        // Slots fill a two-wide grid: i % 2 picks a side offset of ±0.06 width and
                        // i / 2 picks the row, so i = 3 lands at x + 0.06·width and 0.56·height.
                        float cx = x + ((i % 2) * .12f - .06f) * width, cy = height * (.37f + (i / 2) * .19f);
                        float w = width * .085f, barH = height * .13f;
                        paint.setColor(getColor2(R.color.zz_ps_gold_dark));
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(3f);
                        if (i < need) canvas.drawRoundRect(cx - w / 2, cy - barH / 2, cx + w / 2, cy + barH / 2, 5, 5, paint);
                        paint.setStyle(Paint.Style.FILL);
                        // Given counts draw a smaller filled block inside the need outline; extra
                        // given items beyond need show without an outline.
                        if (i < given) {
                            paint.setColor(getColor2(R.color.zz_fg_green));
                            canvas.drawRoundRect(cx - w * .36f, cy - barH * .36f, cx + w * .36f, cy + barH * .36f, 4, 4, paint);
                        }
                    }
                    paint.setColor(getColor2(R.color.zz_game_ink));
                    // Footer shows need then given, e.g. "3 / 2".
                    canvas.drawText(need + " / " + given, x, height * .88f, paint);
                }
            } else {
                childAvatar.setBounds((int) (width * .06f), (int) (height * .1f), (int) (width * .33f), (int) (height * .9f));
                // Speaker avatar switches with the current dialogue line.
                CastMemberDrawable speaker = speakerAvatars[getDialogueIndex()];
                speaker.setBounds((int) (width * .67f), (int) (height * .1f), (int) (width * .94f), (int) (height * .9f));
                childAvatar.draw(canvas);
                speaker.draw(canvas);
                // Towel and cushion are drawn by hand before propDrawable is consulted, so they
                // never use the drawable.
                if ("towel".equals(sceneProp) || "cushion".equals(sceneProp)) {
                    float x = width * .37f, y = height * .22f;
                    float w = width * .26f, h = height * .4f;
                    // Towel corners use 4% of the width, cushion corners 20%.
                    float radius = "towel".equals(sceneProp) ? w * .04f : w * .2f;
                    paint.setColor(getColor2(R.color.zz_sort_blue));
                    canvas.drawRoundRect(x, y, x + w, y + h, radius, radius, paint);
                    paint.setColor(getColor2(R.color.zz_game_paper));
                    paint.setAlpha(180);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(2f, w * .025f));
                    canvas.drawRoundRect(x + w * .08f, y + h * .12f, x + w * .92f, y + h * .88f, radius, radius, paint);
                    if ("towel".equals(sceneProp)) {
                        canvas.drawLine(x + w * .04f, y + h * .68f, x + w * .96f, y + h * .68f, paint);
                        canvas.drawLine(x + w * .04f, y + h * .78f, x + w * .96f, y + h * .78f, paint);
                    }
                    // Restores fill style and full alpha on the shared paint so the later progress
                    // pill and dots draw solid.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(255);
                } else if (propDrawable != null) {
                    propDrawable.setBounds((int) (width * .37f), (int) (height * .14f), (int) (width * .63f), (int) (height * .64f));
                    propDrawable.draw(canvas);
                } else if ("flower".equals(sceneProp)) {
                    // The flower is drawn only when no prop drawable was created for this name.
                    float cx = width * .5f, cy = height * .38f, petal = Math.min(width * .09f, height * .16f);
                    paint.setColor(getColor2(R.color.zz_fg_green));
                    canvas.drawRect(cx - petal * .12f, cy, cx + petal * .12f, height * .73f, paint);
                    paint.setColor(getColor2(R.color.zz_sort_yellow));
                    // Six petals at 60° steps around the centre.
                    for (int i = 0; i < 6; i++) {
                        double angle = i * Math.PI / 3.0;
                        canvas.drawCircle(cx + (float) Math.cos(angle) * petal, cy + (float) Math.sin(angle) * petal, petal * .65f, paint);
                    }
                    paint.setColor(getColor2(R.color.zz_game_ink));
                    canvas.drawCircle(cx, cy, petal * .45f, paint);
                }
                if (isSubmittedOf(ConversationView.this)) {
                    paint.setColor(getColor2(R.color.zz_fg_green));
                    // Pill slides from 30% to 70% of the width as progress grows; a progress of
                    // 0.5 centres it.
                    float x = width * (.3f + progressOf(ConversationView.this) * .4f);
                    float w = width * .05f;
                    canvas.drawRoundRect(x - w, height * .77f, x + w, height * .94f, 14, 14, paint);
                } else {
                    // One dot per line, 6% of the width apart starting at 44%, green once that
                    // line is replied.
                    for (int i = 0; i < speakerAvatars.length; i++) {
                        paint.setColor(getColor2((state.values().optInt(3) & (1 << i)) != 0 ? R.color.zz_fg_green : R.color.zz_sort_yellow));
                        canvas.drawCircle(width * (.44f + i * .06f), height * .88f, getDimension2(R.dimen.zz_game_gap) * .5f, paint);
                    }
                }
            }
        }
    }
}
