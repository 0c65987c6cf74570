/*
 * Builds animation controllers over a view tree, attaches them to a lifecycle and shows them. Each
 * controller is registered before setVisible(true), so its started flag already matches the
 * lifecycle. It then animates at once if the owner is started, or on the next onStart if not. The
 * flight and scene variants return nothing, while startAll wraps its three controllers in a handle
 * that the caller keeps.
 */
package app.vip;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import androidx.annotation.NonNull;

public final class BirdAnimators {

    public static void startFlight(@NonNull LifecycleOwner owner, @NonNull View root, @NonNull View landingTarget) {
        BirdFlightController controller = new BirdFlightController(owner, root, landingTarget);
        controller.register();
        controller.setVisible(true);
    }

    public static void startScene(@NonNull LifecycleOwner owner, @NonNull View root) {
        BirdFlightController controller = new BirdFlightController(owner, root);
        controller.register();
        controller.setVisible(true);
    }

    public static BirdAnimationControl startAll(@NonNull LifecycleOwner owner, @NonNull View root) {
        VipArrowAnimator arrowAnimator = new VipArrowAnimator(owner, root);
        VipNonMemberAnimator wingAnimator = new VipNonMemberAnimator(owner, root);
        VipMemberAnimator starAnimator = new VipMemberAnimator(owner, root);
        arrowAnimator.register();
        wingAnimator.register();
        starAnimator.register();
        CombinedBirdAnimator combinedBirdAnimator = new CombinedBirdAnimator(
                arrowAnimator,
                wingAnimator,
                starAnimator
        );
        combinedBirdAnimator.startVipArrow();
        return combinedBirdAnimator;
    }
}
