/*
 * Single-method callback that receives a non-null RefreshLayout, the same shape as ActionObserver.
 */
package app.player.events;

import androidx.annotation.NonNull;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * 事件监听
 */

public interface EventListener {

    void onEvent(@NonNull RefreshLayout layout);
}
