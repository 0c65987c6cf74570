/*
 * Drives a message-building exercise: the player picks up to six tokens in order, previews the
 * result, gives a verdict and a reason, then confirms. All progress lives in an 11-slot JSONArray
 * owned by the session. Every action copies it, edits the copy, and offers it through commit,
 * which lets only states passing isWellFormed reach session.tryCommit. rebuild redraws the
 * controls from the current state. Spoken playback is chained through speechPlayer and tagged with
 * generation, so stopPlayback can abandon any pending chain by bumping the counter. With the
 * visualMessage365 flag, a MessageStageView draws everything instead.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PartnerReview extends LinearLayout {
	/**
	 * Incremented by stopPlayback; speech callbacks compare it against the snapshot they captured
	 * and do nothing once it has moved on.
	 */
	public int generation;
	public MessageStageView visualView;
	/**
	 * The last state string plus interactive flag that rebuild drew, so unchanged state skips
	 * redrawing.
	 */
	public String lastState = "";
	public final JSONObject config;
	public final EarlySortView.EarlySortHost session;
	public final Runnable finishAction;
	public WorkshopGameView.SpeechEngine speechPlayer;

	public PartnerReview(Context context, JSONObject config, EarlySortView.EarlySortHost session, Runnable finishAction) {
		super(context);
		this.config = config;
		this.session = session;
		this.finishAction = finishAction;
		// The speech engine is closed and set to null on detach and recreated on attach.
		speechPlayer = new TranslatorSpeechEngine(context);
		setOrientation(VERTICAL);
		setPadding(gap(), gap(), gap(), gap());
		rebuild();
	}

	public void rebuild() {
		// In visual mode the stage view is created once and refreshed on every call; lastState is
		// neither read nor written.
		if (config.optBoolean("visualMessage365")) {
			setPadding(0, 0, 0, 0);
			if (visualView == null) {
				visualView = new MessageStageView(getContext(), this);
				addView(visualView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			}
			visualView.refresh();
			return;
		}
		// The key is the state array's JSON text plus the interactive flag, e.g.
		// "[1,3,-1,-1,-1,-1,-1,-1,-1,-1,0]:true".
		String renderKey = getState() + ":" + isInteractive();
		if (renderKey.equals(lastState)) {
			return;
		}
		lastState = renderKey;
		removeAllViews();
		addButton(str(R.string.zz_ms105_source), "ms-source", this::speakScenario, false);
		// Before the scenario has been started (slot 0 is not 1), only the source button is shown.
		if (getState().optInt(0) != 1) {
			return;
		}
		addView(createText(config.optString("scenario")));
		TextView message = createText(tokenMask(getState()) == 0 ? str(R.string.zz_ms105_empty) : buildMessage(config, getState()));
		message.setTag("ms-message");
		GradientDrawable messagePaper = new GradientDrawable();
		messagePaper.setColor(getContext().getColor(R.color.zz_game_paper));
		messagePaper.setCornerRadius(gap());
		message.setBackground(messagePaper);
		addView(message, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		// The count line measures code points, so a character outside the basic plane counts once;
		// the limit falls back to 120.
		String text = buildMessage(config, getState());
		addView(createText(str(R.string.zz_ms105_count, text.codePointCount(0, text.length()),
				config.optInt("messageMaxChars", 120))));
		addView(createText(str(R.string.zz_ms105_edit)));
		if (config.optBoolean("pictorialMessage")) {
			LinearLayout row = null;
			// Lays the six tokens out two per row, starting a new row at each even index, which
			// gives three rows.
			for (int i = 0; i < 6; i++) {
				if (i % 2 == 0) {
					row = new LinearLayout(getContext());
					addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
				}
				TextView token = createText(config.optJSONArray("messageLabels").optString(i));
				token.setTag("ms-token:" + i);
				token.setGravity(Gravity.CENTER);
				token.setFocusable(true);
				token.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_sc178_touch));
				token.setEnabled(isInteractive());
				// A token is shown selected when its bit is set in the current mask.
				token.setSelected((tokenMask(getState()) & 1 << i) != 0);
				token.setBackground(new ButtonBackground(token, false));
				token.setContentDescription(config.optJSONArray("messageTokens").optString(i));
				String art = config.optJSONArray("messageArt").optString(i);
				if (!art.isEmpty()) {
					// Art names that CastMemberDrawable knows as roles draw a cast member; any
					// other non-empty name draws a game prop.
					Drawable icon = CastMemberDrawable.roleIndexOf(art) >= 0
							? new CastMemberDrawable(getContext(), art)
							: new GamePropDrawable(getContext(), art);
					int size = getResources().getDimensionPixelSize(R.dimen.zz_sc178_icon);
					icon.setBounds(0, 0, size, size);
					token.setCompoundDrawables(null, icon, null, null);
				}
				// The index is copied into an effectively final local so the lambda can capture
				// it.
				int message365Token = i;
				token.setOnClickListener(clicked -> onTokenTapped(message365Token));
				LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1f);
				params.setMargins(gap() / 2, gap() / 2, gap() / 2, gap() / 2);
				row.addView(token, params);
			}
		} else {
			for (int i = 0; i < 6; i++) {
				String label = config.optJSONArray("messageTokens").optString(i);
				int message365Token = i;
				addButton(label, "ms-token:" + i, () -> onTokenTapped(message365Token),
						(tokenMask(getState()) & 1 << i) != 0);
			}
		}
		addButton(str(R.string.zz_ms105_clear), "ms-clear", this::clearAll, false);
		addButton(str(R.string.zz_ms105_preview), "ms-preview", this::preview, false);
		// The verdict and reason controls appear only when slot 7 holds the hash of the current
		// order, meaning the preview still matches what is placed.
		if (getState().optInt(7) != hashState(getState())) {
			return;
		}
		TextView reader = createText(describeState(getState()));
		reader.setTag("ms-reader");
		addView(reader);
		addButton(str(R.string.zz_ms105_understood), "ms-verdict:0",
				() -> submitChoice(8, 0), getState().optInt(8) == 0);
		addButton(str(R.string.zz_ms105_revise), "ms-verdict:1",
				() -> submitChoice(8, 1), getState().optInt(8) == 1);
		addView(createText(str(R.string.zz_ms105_why)));
		for (int i = 0; i < config.optJSONArray("messageReasons").length(); i++) {
			String reason = config.optJSONArray("messageReasons").optString(i);
			int message365Token = i;
			addButton(reason, "ms-reason:" + i, () -> submitChoice(9, message365Token),
					getState().optInt(9) == i);
		}
		addButton(str(R.string.zz_ms105_save), "ms-confirm", this::confirm, false);
	}

	/**
	 * Every button is disabled while the session is not interactive, and selected marks the
	 * currently chosen option.
	 */
	public void addButton(String text, String testTag, Runnable action, boolean selected) {
		TextView button = createText(text);
		button.setTag(testTag);
		button.setGravity(Gravity.CENTER_VERTICAL);
		button.setPadding(gap(), gap(), getResources().getDimensionPixelSize(R.dimen.zz_reading_end), gap());
		button.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_reading_touch));
		button.setFocusable(true);
		button.setEnabled(isInteractive());
		button.setSelected(selected);
		button.setBackground(new ButtonBackground(button, false));
		button.setOnClickListener(clicked -> action.run());
		LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		params.setMargins(0, gap() / 2, 0, gap() / 2);
		addView(button, params);
	}

	public void onTokenTapped(int token) {
		if (!isInteractive()) {
			return;
		}
		int stage = getState().optInt(0);
		if (stage != 1 || token < 0 || token > 5) {
			return;
		}
		stopPlayback();
		JSONArray next = copyState();
		// A token already placed is removed and later slots shift left; otherwise it fills the
		// first empty slot and is dropped if all six are full. Example: slots 3,1,4 with token 1
		// tapped become 3,4 then empties; tapping 5 instead gives 3,1,4,5.
		int slot = -1;
		for (int i = 1; i <= 6; i++) {
			if (next.optInt(i) == token) {
				slot = i;
			}
		}
		if (slot >= 0) {
			for (int i = slot; i < 6; i++) {
				setValue(next, i, next.optInt(i + 1));
			}
			setValue(next, 6, -1);
		} else {
			for (int i = 1; i <= 6; i++) {
				if (next.optInt(i) == -1) {
					setValue(next, i, token);
					break;
				}
			}
		}
		// Any change to the order discards the preview, verdict, reason and confirmation.
		for (int i = 7; i <= 9; i++) {
			setValue(next, i, -1);
		}
		setValue(next, 10, 0);
		// The token is spoken only after the session accepts the new state.
		if (commit(next)) {
			session.speak(config.optJSONArray("messageTokens").optString(token));
		}
	}

	public void clearAll() {
		if (!isInteractive()) {
			return;
		}
		stopPlayback();
		JSONArray next = copyState();
		// Empties every token slot along with the preview, verdict and reason, while leaving slot
		// 0 started.
		for (int i = 1; i <= 9; i++) {
			setValue(next, i, -1);
		}
		setValue(next, 10, 0);
		commit(next);
	}

	public void preview() {
		if (!isInteractive() || getState().optInt(0) != 1 || tokenMask(getState()) == 0) {
			return;
		}
		JSONArray next = copyState();
		// Stamps the preview hash so submitChoice and rebuild treat this order as previewed. It
		// commits only if the state actually changed, and a refused commit stops here before any
		// speech.
		setValue(next, 7, hashState(next));
		setValue(next, 8, -1);
		setValue(next, 9, -1);
		setValue(next, 10, 0);
		if (!next.toString().equals(getState().toString()) && !commit(next)) {
			return;
		}
		String preview = describeState(next);
		// The second argument is true when the order fails validation. finishTurn then runs the
		// finish action and reads the tokens aloud.
		session.speakFlush(preview, !isOrderValid(config, next));
		finishTurn(next);
	}

	public void submitChoice(int field, int value) {
		// Choices are accepted only while the preview hash is current: field 8 takes 0 or 1, field
		// 9 takes an index into messageReasons.
		if (!isInteractive() || getState().optInt(7) != hashState(getState()) || (field != 8 && field != 9)
				|| value < 0 || value >= (field == 8 ? 2 : config.optJSONArray("messageReasons").length())) {
			return;
		}
		JSONArray next = copyState();
		stopPlayback();
		setValue(next, field, value);
		setValue(next, 10, 0);
		if (commit(next) && field == 9) {
			session.speak(config.optJSONArray("messageReasons").optString(value));
		}
	}

	public void confirm() {
		if (!isInteractive()) {
			return;
		}
		stopPlayback();
		// An unsolved state is never marked confirmed; the repair text is spoken instead.
		if (!isSolved(config, getState())) {
			repair();
			return;
		}
		JSONArray next = copyState();
		setValue(next, 10, 1);
		commit(next);
	}

	public void repair() {
		stopPlayback();
		// The repair text is passed to speakFlush with true and then again to speak.
		session.speakFlush(config.optString("repair"), true);
		session.speak(config.optString("repair"));
	}

	public boolean commit(JSONArray nextState) {
		// The && skips tryCommit entirely for a malformed state.
		return isWellFormed(config, nextState) && session.tryCommit(nextState);
	}

	public void finishTurn(JSONArray nextState) {
		stopPlayback();
		finishAction.run();
		// The generation is read after stopPlayback has bumped it, so only this chain's callbacks
		// stay live.
		int snapshot = generation;
		List<String> speech = new ArrayList<>();
		// Speaks each placed token in slot order, then the success line if the order is valid or
		// the repair line if not.
		for (int i = 1; i <= 6; i++) {
			if (nextState.optInt(i) >= 0) {
				speech.add(config.optJSONArray("messageTokens").optString(nextState.optInt(i)));
			}
		}
		speech.add(isOrderValid(config, nextState) ? config.optString("messageSuccess") : config.optString("repair"));
		scheduleSpeech(speech, 0, snapshot);
	}

	public void speakScenario() {
		if (!isInteractive()) {
			return;
		}
		stopPlayback();
		JSONArray next = copyState();
		setValue(next, 0, 1);
		// Marks the scenario started; the commit happens only when slot 0 was not already 1, and a
		// refused commit skips the speech.
		if (getState().optInt(0) != 1 && !commit(next)) {
			return;
		}
		session.speak(config.optString("scenario"));
	}

	/**
	 * Speaks one entry and, when the engine reports ready, recurses for the next index. A newer
	 * generation, a non-interactive session or a missing engine ends the chain; a not-ready report
	 * speaks the missing-voice message instead.
	 */
	public void scheduleSpeech(List<String> speech, int index, int snapshot) {
		if (snapshot != generation || !isInteractive() || speechPlayer == null || index >= speech.size()) {
			return;
		}
		speechPlayer.speak(speech.get(index), ready -> {
			if (snapshot != generation || !isInteractive()) {
				return;
			}
			if (ready) {
				scheduleSpeech(speech, index + 1, snapshot);
			} else {
				session.speakFlush(str(R.string.zz_sort_voice_missing), true);
			}
		});
	}

	public void stopPlayback() {
		if (visualView != null) {
			visualView.cancelPress();
		}
		generation++;
		if (speechPlayer != null) {
			speechPlayer.stop();
		}
	}

	public String getPrompt() {
		return config.optString("displayPrompt");
	}

	public String describeState(JSONArray current) {
		int mask = tokenMask(current);
		// Checks run in a fixed order: missing required roles, forbidden tokens, length, ordering,
		// then success. Example: required 0b101 with mask 0b001 leaves missing 0b100, so role 2 is
		// named.
		int missing = config.optInt("messageRequired") & ~mask;
		if (missing != 0) {
			StringBuilder description = new StringBuilder(str(R.string.zz_ms105_missing));
			JSONArray labels = config.optJSONArray("messageRoles");
			for (int i = 0; i < 6; i++) {
				if ((missing & 1 << i) != 0) {
					description.append(' ').append(labels.optString(i));
				}
			}
			return description.toString();
		}
		if ((mask & config.optInt("messageForbidden")) != 0) {
			return str(R.string.zz_ms105_conflict);
		}
		String message = buildMessage(config, current);
		if (message.codePointCount(0, message.length()) > config.optInt("messageMaxChars", 120)) {
			return str(R.string.zz_ms105_over);
		}
		if (!isOrderValid(config, current)) {
			return str(R.string.zz_ms105_order);
		}
		return config.optString("messageSuccess");
	}

	public TextView createText(String text) {
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setTextColor(getContext().getColor(R.color.zz_game_ink));
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_reading_text));
		view.setPadding(gap(), gap(), gap(), gap());
		return view;
	}

	public int gap() {
		return getResources().getDimensionPixelSize(R.dimen.zz_game_gap);
	}

	/**
	 * State slots: 0 started, 1-6 chosen token order (-1 empty), 7 preview hash,
	 * 8 verdict, 9 reason, 10 confirmed.
	 */
	public JSONArray getState() {
		return session.values();
	}

	public JSONArray copyState() {
		return PlayLabWorkshopView.copyArray(getState());
	}

	public boolean isInteractive() {
		return session.isInteractive();
	}

	public String str(int id, Object... args) {
		return getContext().getString(id, args);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (speechPlayer == null) {
			speechPlayer = new TranslatorSpeechEngine(getContext());
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// Playback is stopped before the engine is closed and set to null; onAttachedToWindow
		// builds a new one.
		stopPlayback();
		if (speechPlayer != null) {
			speechPlayer.close();
			speechPlayer = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Sets one bit per placed token. Example: slots holding 3 and 1 give 0b1010 = 10.
	 */
	public static int tokenMask(JSONArray current) {
		int mask = 0;
		for (int i = 1; i <= 6; i++) {
			if (current.optInt(i) >= 0) {
				mask |= 1 << current.optInt(i);
			}
		}
		return mask;
	}

	public static String buildMessage(JSONObject config, JSONArray current) {
		StringBuilder message = new StringBuilder();
		for (int i = 1; i <= 6; i++) {
			int token = current.optInt(i);
			if (token >= 0) {
				message.append(config.optJSONArray("messageTokens").optString(token));
			}
		}
		return message.toString();
	}

	public static int hashState(JSONArray current) {
		int hash = 0;
		for (int i = 1; i <= 6; i++) {
			// Encodes the six slots in base 7 after shifting -1..5 up to 0..6, so each order gets
			// its own value, at most 7^6-1 = 117648. Example: 2,0 then four empties gives 3, 22,
			// 154, 1078, 7546, 52822.
			hash = hash * 7 + current.optInt(i) + 1;
		}
		return hash;
	}

	public static boolean isReasonAccepted(JSONObject config, int reason) {
		JSONArray accepted = config.optJSONArray("messageReasonsAccepted");
		for (int i = 0; i < accepted.length(); i++) {
			if (accepted.optInt(i) == reason) {
				return true;
			}
		}
		return false;
	}

	public static boolean isOrderValid(JSONObject config, JSONArray current) {
		int mask = tokenMask(current);
		if ((mask & config.optInt("messageRequired")) != config.optInt("messageRequired")
				|| (mask & config.optInt("messageForbidden")) != 0) {
			return false;
		}
		String message = buildMessage(config, current);
		if (message.codePointCount(0, message.length()) > config.optInt("messageMaxChars", 120)) {
			return false;
		}
		// slots maps a token to its position. Each messageBefore pair fails only when both tokens
		// are placed and the first is not earlier. Example: pair [3,1] with 3 in slot 1 and 1 in
		// slot 2 passes.
		int[] slots = {-1, -1, -1, -1, -1, -1};
		for (int i = 1; i <= 6; i++) {
			if (current.optInt(i) >= 0) {
				slots[current.optInt(i)] = i;
			}
		}
		JSONArray constraints = config.optJSONArray("messageBefore");
		for (int i = 0; i < constraints.length(); i++) {
			JSONArray constraint = constraints.optJSONArray(i);
			int before = constraint.optInt(0);
			int after = constraint.optInt(1);
			if (slots[before] >= 0 && slots[after] >= 0 && slots[before] >= slots[after]) {
				return false;
			}
		}
		return true;
	}

	public static boolean isSolved(JSONObject config, JSONArray current) {
		return current.optInt(0) == 1
				&& isOrderValid(config, current)
				&& current.optInt(7) == hashState(current)
				&& current.optInt(8) == 0
				&& isReasonAccepted(config, current.optInt(9));
	}

	public static boolean isFinished(JSONObject config, JSONArray current) {
		return isWellFormed(config, current) && isSolved(config, current) && current.optInt(10) == 1;
	}

	public static boolean isWellFormed(JSONObject config, JSONArray current) {
		// Requires exactly six config tokens and 11 state slots, each an integer-valued Number.
		if (config.optJSONArray("messageTokens").length() != 6 || current == null || current.length() != 11) {
			return false;
		}
		for (int i = 0; i < current.length(); i++) {
			Object value = current.opt(i);
			if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) {
				return false;
			}
		}
		if (current.optInt(0) < 0 || current.optInt(0) > 1 || current.optInt(8) < -1 || current.optInt(8) > 1
				|| current.optInt(9) < -1
				|| current.optInt(9) >= config.optJSONArray("messageReasons").length()
				|| current.optInt(10) < 0
				|| current.optInt(10) > 1) {
			return false;
		}
		int selected = 0;
		boolean gap = false;
		// Tokens must fill slots from 1 onward with no gap before a token, lie within 0..5, and
		// not repeat.
		for (int i = 1; i <= 6; i++) {
			int token = current.optInt(i);
			if (token == -1) {
				gap = true;
				continue;
			}
			if (token < 0 || token > 5 || gap || (selected & 1 << token) != 0) {
				return false;
			}
			selected |= 1 << token;
		}
		// An unstarted state holds no tokens; a preview hash must match the current order; without
		// a preview, the verdict, reason and confirmation must stay unset; and confirmation
		// requires a solved state.
		if (current.optInt(0) == 0 && selected != 0) {
			return false;
		}
		if (current.optInt(7) != -1 && current.optInt(7) != hashState(current)) {
			return false;
		}
		if (current.optInt(7) == -1 && (current.optInt(8) != -1
				|| current.optInt(9) != -1 || current.optInt(10) != 0)) {
			return false;
		}
		return current.optInt(10) == 0 || isSolved(config, current);
	}

	/**
	 * Turns the checked JSONException into an unchecked exception so callers need no try block.
	 */
	public static void setValue(JSONArray target, int index, int value) {
		try {
			target.put(index, value);
		} catch (JSONException error) {
			throw new IllegalStateException(error);
		}
	}
}
