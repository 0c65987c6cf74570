package app.player.events;

import android.content.Context;

import androidx.annotation.NonNull;

import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * Same shape as ViewCreator, but the result is a RefreshHeader instead of a RefreshFooter.
 */
public interface HolderCreator {

    @NonNull
    RefreshHeader create(@NonNull Context context, @NonNull RefreshLayout layout);
}
