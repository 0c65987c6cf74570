package app.player.events;

import android.content.Context;

import g.p0_2;

import sg.d_2;
import sg.f_2;

/**
 * Same shape as ViewCreator, but the result is a d_2 instead of a c_2.
 */
public interface HolderCreator {

    @p0_2
    d_2 create(@p0_2 Context context, @p0_2 f_2 layout);
}
