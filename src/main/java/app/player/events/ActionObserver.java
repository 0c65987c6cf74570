package app.player.events;

import g.p0_2;

import sg.f_2;

public interface ActionObserver {

    /**
     * Called with the layout the action concerns; nothing is returned to the caller.
     */
    void onAction(@p0_2 f_2 layout);
}
