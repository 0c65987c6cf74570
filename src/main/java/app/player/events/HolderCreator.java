package app.player.events;

import android.content.Context;

import androidx.annotation.NonNull;

import sg.d_2;
import sg.f_2;

/**
 * Same shape as ViewCreator, but the result is a d_2 instead of a c_2.
 */
public interface HolderCreator {

    @NonNull
    d_2 create(@NonNull Context context, @NonNull f_2 layout);
}
