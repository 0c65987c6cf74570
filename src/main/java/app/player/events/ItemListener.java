package app.player.events;

import androidx.annotation.RestrictTo;
import androidx.annotation.NonNull;

import sg.f_2;
import tg.b_2;

public interface ItemListener {

    /**
     * Receives the layout with two b_2 states; the annotation lists LIBRARY, LIBRARY_GROUP and
     * SUBCLASSES.
     */
    @RestrictTo({RestrictTo.Scope.LIBRARY, RestrictTo.Scope.LIBRARY_GROUP, RestrictTo.Scope.SUBCLASSES})
    void onItems(@NonNull f_2 layout, @NonNull b_2 state, @NonNull b_2 state_2);
}
