package app.player.events;

import g.d1_2;
import g.p0_2;

import sg.f_2;
import tg.b_2;

public interface ItemListener {

    /**
     * Receives the layout with two b_2 states; the annotation lists LIBRARY, LIBRARY_GROUP and
     * SUBCLASSES.
     */
    @d1_2({d1_2.a_2.LIBRARY, d1_2.a_2.LIBRARY_GROUP, d1_2.a_2.SUBCLASSES})
    void onItems(@p0_2 f_2 layout, @p0_2 b_2 state, @p0_2 b_2 state_2);
}
