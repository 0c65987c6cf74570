/*
 * Puts three lifecycle controllers behind one handle. The arrow is shown once at start.
 * setActive(true) shows the wing controller and hides the star controller, and false does the
 * reverse. resetAnimations asks the star controller to pulse.
 */
package app.vip;

public final class CombinedBirdAnimator implements BirdAnimationControl {

    public final VipArrowAnimator vipArrow;
    public final VipNonMemberAnimator wingAnimator;
    public final VipMemberAnimator starAnimator;

    public CombinedBirdAnimator(
            VipArrowAnimator vipArrow,
            VipNonMemberAnimator wingAnimator,
            VipMemberAnimator starAnimator
    ) {
        this.vipArrow = vipArrow;
        this.wingAnimator = wingAnimator;
        this.starAnimator = starAnimator;
    }

    @Override
    public void setActive(boolean active) {
        wingAnimator.setVisible(active);
        starAnimator.setVisible(!active);
    }

    public void startVipArrow() {
        vipArrow.setVisible(true);
    }

    @Override
    public void resetAnimations() {
        starAnimator.playPulse();
    }
}
