package app.player.events;

import android.content.Context;

import g.p0_2;

import sg.f_2;

/**
 * 初始化监听
 */
public interface Initializer {

    /**
     * Returns nothing, so any setup happens through the context and layout passed in.
     */
    void initialize(@p0_2 Context context, @p0_2 f_2 layout);
}
