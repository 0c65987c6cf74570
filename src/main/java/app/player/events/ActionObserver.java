/*
 * Declares one callback that receives the non-null RefreshLayout involved.
 */
package app.player.events;

import androidx.annotation.NonNull;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

public interface ActionObserver {

    void onAction(@NonNull RefreshLayout layout);
}
