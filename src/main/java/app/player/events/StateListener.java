package app.player.events;

import sg.c_2;
import sg.d_2;

/**
 * Also inherits onItems from ItemListener. Start, resume, progress and buffering receive a d_2;
 * pause, seek, position and error receive a c_2.
 */
public interface StateListener extends ItemListener, SignDrawable {

    void onStarted(d_2 view, int icon, int color);

    void onResumed(d_2 view, int icon, int color);

    void onPaused(c_2 view, int icon, int color);

    void onProgress(d_2 view, boolean glyph, float caption, int caption_size, int description, int description_size);

    void onBuffering(d_2 view, boolean visual);

    void onSeeking(c_2 view, boolean seeking);

    void onPosition(c_2 view, boolean position, float caption, int caption_size, int description, int description_size);

    void onError(c_2 view, int icon, int color);
}
