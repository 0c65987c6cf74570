package app.player.events;

import g.p0_2;

import sg.f_2;

/**
 * 事件监听
 */

public interface EventListener {

    /**
     * Called with the layout the event concerns; no result is returned.
     */
    void onEvent(@p0_2 f_2 layout);
}
