/*
 * Four static checks on a playback control; each returns false for every argument, null included,
 * without reading the control.
 */
package com.bravavia.zanzan.ui;

public final class ContentChecks {
    public static boolean isHidden(MusicPanelView.PlaybackControl selectedWork) { return false; }
    public static boolean isMuted(MusicPanelView.PlaybackControl selectedWork) { return false; }
    public static boolean isPinned(MusicPanelView.PlaybackControl selectedWork) { return false; }
    public static boolean isExpired(MusicPanelView.PlaybackControl selectedWork) { return false; }
}
