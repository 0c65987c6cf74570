package app.player.events;

import android.content.Context;

import g.p0_2;

import sg.c_2;
import sg.f_2;

/**
 * Pluggable factory: implementations decide how a c_2 is built for each layout.
 */
public interface ViewCreator {

    @p0_2
    c_2 create(@p0_2 Context context, @p0_2 f_2 layout);
}
