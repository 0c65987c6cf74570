package app.player.events;

import android.content.Context;

import androidx.annotation.NonNull;

import sg.c_2;
import sg.f_2;

/**
 * Pluggable factory: implementations decide how a c_2 is built for each layout.
 */
public interface ViewCreator {

    @NonNull
    c_2 create(@NonNull Context context, @NonNull f_2 layout);
}
