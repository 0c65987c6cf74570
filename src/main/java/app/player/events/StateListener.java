package app.player.events;

import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;

/**
 * Also inherits onItems from ItemListener. Start, resume, progress and buffering receive a RefreshHeader;
 * pause, seek, position and error receive a RefreshFooter.
 */
public interface StateListener extends ItemListener, SignDrawable {

    void onStarted(RefreshHeader view, int icon, int color);

    void onResumed(RefreshHeader view, int icon, int color);

    void onPaused(RefreshFooter view, int icon, int color);

    void onProgress(RefreshHeader view, boolean glyph, float caption, int caption_size, int description, int description_size);

    void onBuffering(RefreshHeader view, boolean visual);

    void onSeeking(RefreshFooter view, boolean seeking);

    void onPosition(RefreshFooter view, boolean position, float caption, int caption_size, int description, int description_size);

    void onError(RefreshFooter view, int icon, int color);
}
