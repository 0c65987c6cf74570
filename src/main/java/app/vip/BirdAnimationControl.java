/*
 * Handle that callers keep to toggle the active state of the bird animations and reset them.
 */
package app.vip;

public interface BirdAnimationControl {

    void setActive(boolean active);

    void resetAnimations();
}
