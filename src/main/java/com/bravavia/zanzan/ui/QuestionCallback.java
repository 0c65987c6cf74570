package com.bravavia.zanzan.ui;

import com.bravavia.zanzan.R;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * After a clarification question (payload) of a WorkshopGameView was spoken, speaks its answer and
 * then marks the question (mode) heard. index is the action token and count the round of the
 * request; a stale token or round ends it.
 */
public final class QuestionCallback implements Consumer<Boolean> {
    public final WorkshopGameView owner;
    public final int index, count, mode;
    public final JSONObject payload;

    public QuestionCallback(WorkshopGameView owner, int index, int count, JSONObject payload, int mode) {
        this.owner = owner;
        this.index = index;
        this.count = count;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public void accept(Boolean finished) {
        if (index != owner.actionCount || owner.detached || count != owner.progress.optInt("round")) return;
        if (!owner.session.isActive()) { owner.speaking = false; owner.refreshAll(); return; }
        if (!finished) { owner.speaking = false; owner.refreshAll(); owner.showFeedback(R.string.zz_sc_voice_fail); return; }
        owner.speaker.speak(payload.optString("answer"), answerHeard -> {
            if (index != owner.actionCount || owner.detached || count != owner.progress.optInt("round")) return;
            owner.speaking = false; if (!owner.session.isActive()) { owner.refreshAll(); return; }
            if (answerHeard) { JSONObject previous = owner.snapshotProgress(); owner.putProgress("clarificationHeard", 1 << mode | owner.progress.optInt("clarificationHeard")); owner.commitProgress(previous, false); } else owner.showFeedback(R.string.zz_sc_voice_fail);
            owner.refreshAll();
        });
    }
}
