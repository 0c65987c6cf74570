/*
 * Ties a subclass's animation to a lifecycle and a visibility flag. Animation runs only while the
 * controller is started, visible and not destroyed, which isActive() reports for asynchronous
 * callbacks. Subclasses supply playAnimation, stopAnimations and resetViews. Stopping, hiding and
 * destroying stop and reset the animation, while starting or showing restarts it when the other
 * condition already holds. register() must be called before any lifecycle events arrive.
 */
package app.vip;

import android.view.View;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import androidx.annotation.NonNull;

public abstract class LifecycleAnimationController implements DefaultLifecycleObserver {

    public final Lifecycle lifecycle;
    public final View view;

    public boolean observing;
    public boolean started;
    public boolean destroyed;
    public boolean visible;

    public LifecycleAnimationController(LifecycleOwner owner, View view) {
        this.lifecycle = owner.getLifecycle();
        this.view = view;
    }

    public final void register() {
        if (observing || destroyed) {
            return;
        }
        // An owner that is already destroyed marks the controller destroyed, so later setVisible
        // calls do nothing.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            destroyed = true;
            return;
        }
        observing = true;
        // started is seeded before addObserver, which replays events up to the current state; if
        // visible is still false, as in BirdAnimators, a replayed onStart plays nothing.
        started = lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        lifecycle.addObserver(this);
    }

    @Override
    public final void onStart(@NonNull LifecycleOwner owner) {
        started = true;
        if (visible) {
            restartAnimation();
        }
    }

    @Override
    public final void onStop(@NonNull LifecycleOwner owner) {
        started = false;
        stopAnimations();
        resetViews();
    }

    @Override
    public final void onDestroy(@NonNull LifecycleOwner owner) {
        destroyed = true;
        started = false;
        visible = false;
        stopAnimations();
        resetViews();
        if (observing) {
            lifecycle.removeObserver(this);
            observing = false;
        }
    }

    public final void setVisible(boolean visible) {
        // Repeated values are ignored, so showing twice does not restart a running animation.
        if (destroyed || this.visible == visible) {
            return;
        }
        this.visible = visible;
        if (!visible) {
            stopAnimations();
            resetViews();
            return;
        }
        if (started) {
            restartAnimation();
        }
    }

    public final boolean isActive() {
        return !destroyed && started && visible;
    }

    public final void restartAnimation() {
        stopAnimations();
        // Old animators are stopped first; with system animations off, the views go to rest
        // instead.
        if (AnimatorUtils.isAnimationEnabled(view)) {
            playAnimation();
        } else {
            resetViews();
        }
    }

    public abstract void playAnimation();

    public abstract void stopAnimations();

    public abstract void resetViews();
}
