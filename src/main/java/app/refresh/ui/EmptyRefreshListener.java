package app.refresh.ui;

import androidx.annotation.NonNull;

import sg.d_2;

import tg.b_2;

import app.player.events.f_2;

/**
 * Empty implementation of every f_2 callback. Subclass it and override only the callbacks you
 * need.
 */
public class EmptyRefreshListener implements f_2 {
    @Override public void m(@NonNull sg.f_2 layout, @NonNull b_2 oldState, @NonNull b_2 newState) {}
    @Override public void g(@NonNull sg.f_2 layout) {}

    @Override public void n(d_2 component, boolean isDragging, float percent, int offset, int height, int extendHeight) {}
    @Override public void o(d_2 component, boolean success) {}

    @Override public void q(@NonNull sg.f_2 layout) {}

    @Override public void d(d_2 component, int height, int extendHeight) {}
    @Override public void l(sg.c_2 component, int height, int extendHeight) {}
    @Override public void h(d_2 component, int height, int extendHeight) {}

    @Override public void t(sg.c_2 component, int height, int extendHeight) {}

    @Override public void r(sg.c_2 component, boolean success) {}

    @Override
    public void s(sg.c_2 component, boolean isDragging, float percent, int offset, int height, int extendHeight) {

    }
}
