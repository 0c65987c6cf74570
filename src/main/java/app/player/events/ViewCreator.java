package app.player.events;

import android.content.Context;

import androidx.annotation.NonNull;

import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * Pluggable factory: implementations decide how a RefreshFooter is built for each layout.
 */
public interface ViewCreator {

    @NonNull
    RefreshFooter create(@NonNull Context context, @NonNull RefreshLayout layout);
}
