package app.player.events;

import androidx.annotation.RestrictTo;
import androidx.annotation.NonNull;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

public interface ItemListener {

    /**
     * Receives the layout with two RefreshState states; the annotation lists LIBRARY, LIBRARY_GROUP and
     * SUBCLASSES.
     */
    @RestrictTo({RestrictTo.Scope.LIBRARY, RestrictTo.Scope.LIBRARY_GROUP, RestrictTo.Scope.SUBCLASSES})
    void onItems(@NonNull RefreshLayout layout, @NonNull RefreshState state, @NonNull RefreshState state_2);
}
