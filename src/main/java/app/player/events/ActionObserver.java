package app.player.events;

import androidx.annotation.NonNull;

import sg.f_2;

public interface ActionObserver {

    /**
     * Called with the layout the action concerns; nothing is returned to the caller.
     */
    void onAction(@NonNull f_2 layout);
}
