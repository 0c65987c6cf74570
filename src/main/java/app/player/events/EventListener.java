package app.player.events;

import androidx.annotation.NonNull;

import sg.f_2;

/**
 * 事件监听
 */

public interface EventListener {

    /**
     * Called with the layout the event concerns; no result is returned.
     */
    void onEvent(@NonNull f_2 layout);
}
