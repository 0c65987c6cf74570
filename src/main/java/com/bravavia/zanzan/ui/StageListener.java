/*
 * Adapts the WritingPanel's listener calls onto the owning BookLabView, reaching its private
 * checks through the view's static accessors and its public fields and methods directly.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONArray;
import org.json.JSONObject;

public class StageListener implements WritingPanel.WritingStageListener {
    /**
     * Clears only strokes and stamps, leaving the card layout and draft alone.
     */
    public static void resetMarks(JSONObject value) {
        BookLabView.putValue(value, "strokes", new JSONArray());
        BookLabView.putValue(value, "stamps", new JSONArray());
    }

    public final BookLabView owner;

    public StageListener(final BookLabView owner) {
        this.owner = owner;
    }

    /**
     * Uses the owner's editable check, not just interactive, so a pending speech or review also
     * blocks the panel.
     */
    @Override public boolean isInteractive() { return BookLabView.canEdit(owner); }
    @Override public int currentTool() { return owner.tool; }

    @Override
    public void setTool(int value) {
        if (isInteractive()) {
            owner.tool = value;
            BookLabView.refresh(owner);
        }
    }

    @Override public void submitStroke(byte[] bytes) { owner.addStrokeBytes(bytes); }
    @Override public void placeStamp(int x, int y) { owner.placeStamp(x, y); }

    @Override
    public void clear() {
        // Goes through commitChange, so clearing is undoable and invalidates any review.
        owner.commitChange(value -> resetMarks(value));
    }

    @Override public boolean canStop() { return owner.pending; }
    @Override public JSONObject state() { return owner.progress; }
    @Override public boolean canOpenPortfolio() { return BookLabView.canInteract(owner); }
    @Override public boolean isReadMode() { return owner.readMode; }
    @Override public void setReadMode(boolean value) { owner.setReadMode(value); }
    @Override public void setPage(int page) { owner.goToPage(page); }

    @Override
    public void hearPage() {
        owner.speakText(owner.currentRound().optJSONArray("pages")
                .optString(owner.progress.optInt("page")), true);
    }

    /**
     * show true places the example card into slot 0; otherwise it speaks the card's text without
     * marking any page seen.
     */
    @Override
    public void hearExample(int index, boolean show) {
        if (show) owner.moveCard(index, 0);
        else owner.speakText(owner.currentRound().optJSONArray("cards").optJSONObject(index)
                .optString("text"), false);
    }

    @Override public void writeWords() { owner.openWords(); }
    @Override public void openPortfolio() { owner.showPortfolio(); }

    @Override
    public void stop() {
        // halt only stops running work, so the refresh that follows updates the controls.
        BookLabView.halt(owner);
        BookLabView.refresh(owner);
    }
}
