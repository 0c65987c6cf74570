/*
 * Runs on the main thread to apply a subtitle track parsed by a TextLoader. It drops the track if
 * the activity is closing, or if the loader's session counter or item index no longer matches the
 * activity's.
 */
package com.bravavia.zanzan.ui;

public class ApplyResult implements Runnable {
    public final TextLoader loader;
    public final ParsedText track;

    public ApplyResult(TextLoader loader, ParsedText track) {
        this.loader = loader;
        this.track = track;
    }

    @Override
    public void run() {
        if (loader.activity.isFinishing() || loader.activity.isDestroyed()) {
            return;
        }
        // Drop results that belong to an earlier session or item
        if (loader.sessionCounter != ZzPlayerActivity.getSessionCounter(loader.activity)) {
            return;
        }
        if (loader.index != ZzPlayerActivity.getCurrentIndex(loader.activity)) {
            return;
        }
        ZzPlayerActivity.setSubtitleTrack(loader.activity, track);
        // Clears the shown line, then picks it again from the new track at the player's current
        // position when a player exists.
        ZzPlayerActivity.setSubtitleText(loader.activity, "");
        if (ZzPlayerActivity.getPlayer(loader.activity) != null) {
            ZzPlayerActivity.updateSubtitleFor(loader.activity, (int) ZzPlayerActivity.getPlayer(loader.activity).getCurrentPosition());
        }
    }
}
