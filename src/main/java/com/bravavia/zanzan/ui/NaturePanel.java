/*
 * Draws the nature scenes (leafdrop, movement, carelog, paperreuse, watermarks) in 0–100
 * coordinates, choosing what to show from the stage that getStage derives from session values, and
 * supplies vector icons for the action buttons. refreshActions rebuilds button state and listeners
 * whenever the session's string snapshot changes. handleTouch turns single-finger taps on hit
 * regions into performAction(0) or startFlip. startFlip runs a ValueAnimator whose progress2 is
 * read by drawScene. Shared state: a non-null animator means a flip is running, generation
 * invalidates callbacks of stopped animators, and every helper reconfigures the single paint4
 * before drawing.
 */
package com.bravavia.zanzan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.json.JSONObject;

/** Renders the nature panels and their icon drawables. */
public final class NaturePanel extends ScenePanelView {
    /**
     * Six sprites loaded by key in the constructor; drawSprite indexes straight into this array,
     * so every sprite index used in drawScene and ToyDrawable must be 0–5.
     */
    public final Drawable[] toyDrawables = new Drawable[6];
    /**
     * Index 0 is drawn as the front picture and index 1 as the back picture, both in the
     * paperreuse card and in the flower/ball icons.
     */
    public final Drawable[] extraDrawables = new Drawable[2];
    /**
     * One paint shared by every helper, which each change color, style, stroke and path effect, so
     * each shape must set the paint up first.
     */
    public final Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Non-null only while a flip runs; handleTouch ignores touches, the flip button is disabled
     * and drawScene reads progress2 instead of the transition progress.
     */
    public ValueAnimator animator;
    /**
     * True from an ACTION_DOWN inside a hit region until the move, up, cancel or state change that
     * ends the gesture.
     */
    public boolean touchArmed;
    public float downX;
    public float downY;
    /**
     * Flip progress from 0 to 1, reset to 0 when a flip ends or is stopped.
     */
    public float progress2;
    public int generation;
    /**
     * Which side stage 5 shows after completed flips; cleared whenever the state key changes.
     */
    public boolean flipped;
    public String animKey = "";
    /**
     * State key seen by the previous refreshActions, used to detect a change between calls.
     */
    public String lastState = "";
    /**
     * State key captured at touch down; the tap only counts if the key is unchanged at touch up.
     */
    public String pressState = "";

    public NaturePanel(Context context, SceneLayout controller, View sceneView) {
        super(context, controller, sceneView);
        setTag("nature308-panel");

        for (int index = 0; index < toyDrawables.length; index++) {
            toyDrawables[index] = new ResourceDrawable(context, "v308:toys:" + index);

        }

        // The extra pictures come from a different key set than the six sprites.
        extraDrawables[0] = new ResourceDrawable(context, "v307:toys:3");

        extraDrawables[1] = new ResourceDrawable(context, "v307:toys:4");
        // Runs once all drawables exist, so the buttons match the initial session state.
        refreshActions();

    }

    @Override public void refreshActions() {
        // The string form of the session values serves as a state key: two equal keys mean the
        // shown state has not changed.
        String stateKey = controller.session.values().toString();
        // Disarms a pending press if the state changed since touch down or the session or window
        // is no longer usable, so a later ACTION_UP cannot act on stale state.
        if (touchArmed && (!stateKey.equals(pressState) || !controller.session.isInteractive() || !controller.windowFocused)) touchArmed = false;
        // A new state ends any running flip and shows the front again
        if (lastState != null && !lastState.equals(stateKey)) {
            stopAnimation();
            flipped = false;

        }

        // Stored before the base refresh so the next call compares against this state.
        lastState = stateKey;
        // The base refresh sets up the buttons; the branches below then replace button 0's
        // behaviour.
        super.refreshActions();
        // At paperreuse stage 5 button 0 becomes a local flip control instead of a session action.
        if (type.equals("paperreuse") && getStage() == 5) {
            buttons[0].setVisibility(View.VISIBLE);
            buttons[0].setText("翻面看看");
            buttons[0].setContentDescription("翻转同一张纸，查看正面的小花和背面的小球，不改变通关进度");
            Drawable icon = createIconDrawable("flip");
            int iconSize = dp(82f);
            icon.setBounds(0,0,iconSize,iconSize);
            buttons[0].setCompoundDrawables(null,icon,null,null);
            // Because startFlip assigns animator before calling refreshActions, the button greys
            // out for the whole flip and is re-enabled by the refresh in onAnimationEnd.
            buttons[0].setEnabled(controller.session.isInteractive() && controller.windowFocused && animator == null);
            buttons[0].setAlpha(buttons[0].isEnabled()?1f:.45f);
            // The captured stateKey makes clicks on a button built for an older state do nothing.
            buttons[0].setOnClickListener(v->{
                if(stateKey.equals(controller.session.values().toString()))startFlip();
            });
            return;

        }

        // Replaces the listener with the same staleness check plus focus and transition guards
        // before delegating to action 0.
        buttons[0].setOnClickListener(v->{
            if(stateKey.equals(controller.session.values().toString())&&controller.windowFocused&&!isTransitioning())controller.performAction(0);
        });

    }

    @Override public boolean handleTouch(MotionEvent e) {
        int a=e.getActionMasked();
        // Multi-touch, cancel, a running flip or transition, or an unusable session disarms the
        // press and still consumes the event, so nothing underneath reacts.
        if(!controller.session.isInteractive()||!controller.windowFocused||isTransitioning()||animator!=null||a==MotionEvent.ACTION_CANCEL||a==MotionEvent.ACTION_POINTER_DOWN||e.getPointerCount()!=1){touchArmed=false;return true;}
        // Touch coordinates are mapped onto the centered 100x100 scene square
        if(a==MotionEvent.ACTION_DOWN){float size=Math.min(scene.getWidth(),scene.getHeight());if(size<=0)return false;float px=(e.getX()-(scene.getWidth()-size)/2)*100/size;float py=(e.getY()-(scene.getHeight()-size)/2)*100/size;int stage=getStage();boolean hit=(type.equals("paperreuse")&&(stage==1||stage==5)&&px>20&&px<80&&py>18&&py<84)||(type.equals("leafdrop")&&(stage==1||stage==2)&&px>25&&px<80&&py>30&&py<80)||(type.equals("watermarks")&&(stage==1||stage==2)&&Math.abs(px-(stage==1?26:74))<17&&py>30&&py<78);touchArmed=hit;if(touchArmed){pressState=controller.session.values().toString();downX=e.getX();downY=e.getY();}return touchArmed;}
        // Later events of a gesture that did not start on a hit region are not consumed.
        if(!touchArmed)return false;
        // Moving farther than the system touch slop turns the press into a drag and cancels the
        // tap.
        if(a==MotionEvent.ACTION_MOVE&&Math.hypot(e.getX()-downX,e.getY()-downY)>ViewConfiguration.get(getContext()).getScaledTouchSlop()){touchArmed=false;return true;}
        // performClick keeps accessibility click handling in step with the tap; paperreuse stage 5
        // flips locally, while every other hit performs action 0.
        if(a==MotionEvent.ACTION_UP){boolean tap=pressState.equals(controller.session.values().toString())&&Math.hypot(e.getX()-downX,e.getY()-downY)<=ViewConfiguration.get(getContext()).getScaledTouchSlop();touchArmed=false;if(tap){scene.performClick();if(type.equals("paperreuse")&&getStage()==5)startFlip();else controller.performAction(0);}}
        return true;
    }

    public void startFlip() {
        // Only one flip at a time, and only at stage 5 with a usable session and focused window.
        if(animator!=null||isTransitioning()||!controller.session.isInteractive()||!controller.windowFocused||getStage()!=5)return;
        // Snapshot that the update and end listeners compare with the live state key.
        String stamp=controller.session.values().toString();
        animKey=stamp;
        // The generation guards callbacks of an animation that was stopped in the meantime
        int gen=++generation;
        ValueAnimator flipAnimator=ValueAnimator.ofFloat(0,1);
        animator=flipAnimator;
        progress2=0;
        // With animations disabled the 1 ms duration still reaches onAnimationEnd, so the side
        // toggles almost at once.
        flipAnimator.setDuration(PanelHelper.areAnimationsEnabled()?700:1);
        flipAnimator.addUpdateListener(a->{
            if(gen!=generation)return;
            // Abandons the flip if the state, interactivity or focus changed; stopAnimation bumps
            // generation, so the end callback fired by cancel returns early and flipped is left as
            // it was.
            if(!controller.session.isInteractive()||!controller.windowFocused||!stamp.equals(controller.session.values().toString())){stopAnimation();refreshActions();return;}
            // Feeds the cosine squeeze in drawScene's paperreuse branch.
            progress2=(Float)a.getAnimatedValue();
            scene.invalidate();
        });
        flipAnimator.addListener(new AnimatorListenerAdapter(){@Override public void onAnimationEnd(Animator a){
            if(gen!=generation)return;
            animator=null;
            progress2=0;
            // Toggles only if the flip finished under the same state, so a flip ending after a
            // change never alters the shown side.
            if(controller.session.isInteractive()&&controller.windowFocused&&stamp.equals(controller.session.values().toString()))flipped=!flipped;
            refreshActions();
        }});
        // Called after animator is set so the flip button is already disabled when the animation
        // starts.
        refreshActions();
        flipAnimator.start();

    }

    public void stopAnimation() {
        // The counter is bumped and animator cleared before cancel, because cancel delivers
        // onAnimationEnd, which must see a mismatched generation and do nothing.
        generation++;
        ValueAnimator old=animator;
        animator=null;
        progress2=0;
        if(old!=null)old.cancel();

    }

    @Override public void cancelTransition() {
        // A pending tap and any flip are dropped before the base transition is cancelled.
        touchArmed=false;
        stopAnimation();
        super.cancelTransition();

    }

    @Override public void drawScene(Canvas canvas, JSONObject scene) {
        super.drawScene(canvas, scene);
        // Nothing beyond the base scene is drawn while the sprite array is unfilled.
        if (toyDrawables[0] == null) return;

        int stage = getStage();
        // The transition progress runs from 0 to 1 and is 0 when the scene is idle.
        float progress = isTransitioning() ? getProgress() : 0f;
        if (type.equals("leafdrop")) {
            drawLabel(canvas, "这片叶子 · 这一次", 50, 10, 5);
            // The leaf tilts from 0° to 18° during the stage 2 transition and stays at 18° from
            // stage 3; a progress of .5 gives 9°.
            float lean = stage < 3 ? (isTransitioning() && stage == 2 ? 18f * progress : 0f) : 18f;
            canvas.save();

            canvas.rotate(lean, 50, 54);
            drawSprite(canvas, 0, 50, 54, 78, 66);
            // The slide fraction is 0 before stage 2, follows progress during that transition and
            // is 1 from stage 3.
            float moved = stage >= 3 ? 1f : isTransitioning() && stage == 2 ? progress : 0f;
            if (stage >= 2 || isTransitioning() && stage == 1) {
                // During the stage 1 transition the drop falls from y 23 to 44; afterwards it
                // slides from (46,44) to (65,63) with moved.
                float dropY = isTransitioning() && stage == 1 ? lerp(23, 44, progress) : lerp(44, 63, moved);
                drawDrop(canvas, lerp(46, 65, moved), dropY, 4.5f);

            }

            // The outline marks where the drop will land until it has arrived.
            if (stage < 2) {
                setupStroke(0xfff6f7c3, 1);

                canvas.drawCircle(46, 44, 5, paint4);

            }

            // A dashed trail shows the slide path; the dash is removed at once so it cannot leak
            // into later strokes.
            if (stage >= 3) {
                setupStroke(0xfff4f4cf, .8f);
                paint4.setPathEffect(new DashPathEffect(new float[] {2, 2}, 0));

                canvas.drawLine(46, 44, 62, 60, paint4);
                paint4.setPathEffect(null);

            }

            // The pointer sprite and the arrow are drawn after the restore, so they are not
            // rotated with the leaf.
            canvas.restore();
            if (stage == 1) drawSprite(canvas, 1, 46, 20, 10, 28);

            if (stage == 2) drawArrow(canvas, 74, 73, 84, 84);
            return;

        }

        if (type.equals("movement")) {
            // At stage 0 the swimmer shifts 12 units right as the transition runs.
            if (stage == 0) {

                setPaintColor3(0xffb4dfe9);
                canvas.drawRoundRect(13, 24, 87, 77, 12, 12, paint4);

                drawSprite(canvas, 2, 50 + (isTransitioning() ? 12f * progress : 0f), 48, 53, 40);
                setupStroke(0xff6aa9bd, 1);
                for (int line = 0; line < 3; line++) {

                    float lineY = 63 + line * 3;
                    canvas.drawLine(20, lineY, 76, lineY, paint4);

                }

                drawLabel(canvas, "游动", 50, 85, 6);
                return;

            }

            // Outside idle stage 1, two birds grow from 75% to full size over the transition; a
            // progress of .5 gives 40 × .875 = 35.
            if (stage != 1 || isTransitioning()) {
                float distance = isTransitioning() ? lerp(.75f, 1, progress) : 1;
                drawBird(canvas, 27, 51, 40 * distance, false);
                drawBird(canvas, 73, 51, 40 * distance, true);
                drawLabel(canvas, "同一只小鸟", 50, 88, 5);
            } else {
                // Idle stage 1 shows a single sprite above two smaller birds.
                drawSprite(canvas, 3, 50, 33, 33, 33);
                drawBird(canvas, 27, 68, 35, false);
                drawBird(canvas, 73, 68, 35, true);
                return;

            }

            return;

        }

        if (type.equals("carelog")) {
            // From stage 3 the before and after sprites are shown side by side.
            if (stage >= 3) {
                drawSprite(canvas, 4, 26, 54, 37, 61);

                drawSprite(canvas, 5, 74, 54, 37, 61);
                drawLabel(canvas, "此前", 26, 17, 5);
                drawLabel(canvas, "后续记录", 74, 17, 5);
                drawArrow(canvas, 45, 52, 55, 52);

                drawLabel(canvas, "看记录，不故意让植物缺水", 50, 92, 4);
                return;

            }

            drawSprite(canvas, 4, 27, 57, 36, 60);

            drawCard2(canvas, 72, 51, 41, 58);

            drawLabel(canvas, "照护记录", 72, 31, 4.5f);
            // Before opening, the record shows a clock and a prompt; once the transition starts
            // the entries appear, and the last line changes at stage 2.
            if (stage == 0 && !isTransitioning()) {
                drawClock(canvas, 72, 52, 10, .2f);

                drawLabel(canvas, "打开看看", 72, 73, 4);
            } else {

                drawLabel(canvas, "近期未浇水", 72, 44, 4);

                drawLabel(canvas, "土壤偏干", 72, 54, 4);

                drawLabel(canvas, stage < 2 ? "还需核对环境" : "本次记录：缺水", 72, 70, 3.6f);

            }

            if (isTransitioning()) {
                setPaintColor3(0xfff6edd6);
                // A page-colored sheet grows leftward from the card's right edge, covering x 52 to
                // 92 at progress 1.
                float left = 92 - progress * 40;

                canvas.drawRect(left, 24, 92, 78, paint4);
                setupStroke(0xffd1c4a2, .5f);
                canvas.drawLine(left, 24, left, 78, paint4);

            }

            drawLabel(canvas,
                    stage == 2 ? "补水后的变化，查看后续记录" : "先观察，再查照护记录", 50, 92, 4);
            return;

        }

        if (type.equals("paperreuse")) {
            // Stage 4 is a summary: two single-use cards next to one card used on both sides.
            if (stage == 4) {
                drawCard2(canvas, 17, 50, 22, 35);
                drawExtra(canvas, 0, 17, 49, 16, 25);

                drawCard2(canvas, 42, 50, 22, 35);
                drawExtra(canvas, 1, 42, 49, 15, 15);

                drawArrow(canvas, 57, 50, 66, 50);

                drawCard2(canvas, 81, 50, 23, 35);
                drawExtra(canvas, 1, 81, 50, 15, 15);

                drawLabel(canvas, "2 张", 30, 78, 6);
                drawLabel(canvas, "1 张 · 两面用", 79, 78, 4.5f);
                return;
            }

            // isTwo selects the front side (extra drawable 0, front label); it holds at stages
            // 0–1, and at stage 5 only when flipped.
            boolean isTwo = stage <= 1 || stage == 5 && flipped;
            // A turn happens during the stage 1 transition or during a flip, each with its own
            // progress source.
            boolean rotating = isTransitioning() && stage == 1 || animator != null;
            float turn = animator != null ? progress2 : progress;
            // The visible side switches halfway through the turn
            if (rotating && turn >= .5f) isTwo = !isTwo;
            canvas.save();
            canvas.translate(50, 51);

            if (rotating) {
                // The horizontal scale |cos(π·turn)| narrows the card to edge-on at .5 and back to
                // full width at 1 (turn .25 gives .707). The .015 floor keeps the scale above
                // zero.
                canvas.scale(Math.max(.015f, Math.abs((float) Math.cos(turn * Math.PI))), 1);

            }

            drawCard2(canvas, 0, 0, 58, 65);

            boolean drawDrawing = stage == 1 || stage >= 3 || isTransitioning() && (stage == 0 || stage == 2);

            // The front drawing is hidden once the stage 1 turn passes halfway.
            if (isTransitioning() && stage == 1 && progress >= .5f) drawDrawing = false;
            if (drawDrawing) {
                canvas.save();

                // During the stage 0 or 2 transition the drawing is revealed from the top; the
                // clip's bottom edge moves across the card's 65-unit height, so progress .5
                // reveals the upper half.
                if (isTransitioning() && (stage == 0 || stage == 2)) canvas.clipRect(-29, -32.5f, 29, lerp(-32.5f, 32.5f, progress));

                // The front picture is drawn at 32×49, the back at 36×36.
                drawExtra(canvas, isTwo ? 0 : 1, 0, 0, isTwo ? 32 : 36, isTwo ? 49 : 36);
                canvas.restore();

            }

            canvas.restore();
            drawLabel(canvas, isTwo ? "正面" : "背面", 50, 13, 5);

            drawLabel(canvas, "同一张纸", 50, 93, 5);
            return;

        }

        if (type.equals("watermarks")) {
            drawLabel(canvas, stage >= 4 ? "同一时刻的示例记录" : "同样大的纸 · 每张一滴", 50, 11, 4.5f);

            for (int side = 0; side < 2; side++) {

                float x = side == 0 ? 26 : 74;

                drawCard2(canvas, x, 54, 33, 48);
                drawLabel(canvas, side == 0 ? "甲" : "乙", x, 25, 6);

                // Side 0 gets its drop from the stage 1 transition onward and side 1 from the
                // stage 2 transition onward.
                boolean fill = stage > side + 1 || isTransitioning() && stage == side + 1;

                // From the stage 3 transition the drops spread into ovals, side 1 wider: full size
                // is 17×23 versus 27×38, and coverage .5 gives 12×16 versus 17×23.5.
                if (stage >= 4 || isTransitioning() && stage == 3) {
                    float coverage = stage >= 4 ? 1 : progress;
                    setPaintColor3(0x9964b0d1);

                    canvas.drawOval(x - lerp(7, side == 0 ? 17 : 27, coverage) / 2, 54 - lerp(9, side == 0 ? 23 : 38, coverage) / 2, x + lerp(7, side == 0 ? 17 : 27, coverage) / 2, 54 + lerp(9, side == 0 ? 23 : 38, coverage) / 2, paint4);

                } else if (fill) drawDrop(canvas, x, isTransitioning() && stage == side + 1 ? lerp(28, 54, progress) : 54, 4);

                // The pointer marks the side handleTouch accepts at this stage: left at stage 1,
                // right at stage 2.
                if (stage == side + 1) drawSprite(canvas, 1, x, 18, 8, 24);

            }

            // At stage 3 only the clock's sweeping hand shows progress, and no bottom caption is
            // drawn.
            if (stage == 3) {
                drawClock(canvas, 50, 87, 7, progress);

                return;

            }

            drawLabel(canvas, stage >= 5 ? "范围大小 ≠ 吸水总量" : stage == 4 ? "比较水印覆盖的范围" : "只改变纸的种类", 50, 92, stage >= 5 ? 4.5f : 4);

        }

    }

    /**
     * Draws a teardrop from two mirrored cubic curves between the tip at cy − .65·size and the
     * base at cy + .65·size, then adds a short highlight stroke.
     */
    public void drawDrop(Canvas g, float cx, float cy, float size) {
        setPaintColor3(0xff45b5e5);

        Path path = new Path();
        path.moveTo(cx, cy - size * .65f);

        path.cubicTo(cx - size, cy + size * .2f, cx - size * .5f, cy + size * .65f, cx, cy + size * .65f);

        path.cubicTo(cx + size * .5f, cy + size * .65f, cx + size, cy + size * .2f, cx, cy - size * .65f);

        g.drawPath(path, paint4);

        setupStroke(0xfff2ffff, size * .12f);

        g.drawLine(cx - size * .22f, cy, cx - size * .28f, cy + size * .2f, paint4);

    }

    /**
     * t = 0 gives a and t = 1 gives b; t is not clamped, so values outside 0–1 extrapolate.
     */
    public float lerp(float a, float b, float t) {
        return a + (b - a) * t;

    }

    /**
     * One hand points fixed to 12 o'clock; the other turns clockwise by progress × 360°, using
     * −cos because screen y grows downward, so .25 points right.
     */
    public void drawClock(Canvas g, float cx, float cy, float size, float progress) {
        setPaintColor3(0xfffff9de);

        g.drawCircle(cx, cy, size, paint4);

        setupStroke(0xff608269, 1);

        g.drawCircle(cx, cy, size, paint4);

        g.drawLine(cx, cy, cx, cy - size * .6f, paint4);

        float radians = progress * (float) Math.PI * 2;

        g.drawLine(cx, cy, cx + size * .7f * (float) Math.sin(radians), cy - size * .7f * (float) Math.cos(radians), paint4);

    }

    /**
     * The arrowhead is two 4-unit strokes at ±.6 rad from the reversed shaft direction at the end
     * point.
     */
    public void drawArrow(Canvas g, float sx, float sy, float ex, float ey) {
        setupStroke(0xff398363, 1.5f);

        g.drawLine(sx, sy, ex, ey, paint4);

        double radians = (float) Math.atan2(ey - sy, ex - sx);
        g.drawLine(ex, ey, ex - (float) Math.cos(radians - .6) * 4, ey - (float) Math.sin(radians - .6) * 4, paint4);

        g.drawLine(ex, ey, ex - (float) Math.cos(radians + .6) * 4, ey - (float) Math.sin(radians + .6) * 4, paint4);

    }

    /**
     * flying picks the tinted plate and a wing arc; otherwise a ground line with three footprint
     * dots is drawn. A caption sits below the plate.
     */
    public void drawBird(Canvas g, float cx, float cy, float size, boolean flying) {
        setPaintColor3(flying ? 0xffdfedf3 : 0xffe2ebcf);
        g.drawRoundRect(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2, 4, 4, paint4);

        drawSprite(g, 3, cx, cy - 2, size * .7f, size * .7f);

        if (flying) {

            setupStroke(0xff88b4cb, 1);

            g.drawArc(cx - size * .35f, cy - size * .37f, cx + size * .35f, cy + size * .1f, 180, 150, false, paint4);

        } else {
            setupStroke(0xff8aab6b, 1);

            g.drawLine(cx - size * .34f, cy + size * .27f, cx + size * .34f, cy + size * .27f, paint4);

            for (int dot = 0; dot < 3; dot++) {
                setPaintColor3(0xff9fb787);

                g.drawOval(cx - size * .22f + dot * size * .15f, cy + size * .3f, cx - size * .17f + dot * size * .15f, cy + size * .37f, paint4);

            }

        }

        drawLabel(g, flying ? "飞" : "走", cx, cy + size * .47f, size * .16f);

    }

    /**
     * Drawn as a shadow offset by (.8, 1), then the paper fill, then a thin outline, all with 1.3
     * corner radius.
     */
    public void drawCard2(Canvas g, float cx, float cy, float width, float height) {
        setPaintColor3(0xffc3b28c);

        g.drawRoundRect(cx - width / 2 + .8f, cy - height / 2 + 1, cx + width / 2 + .8f, cy + height / 2 + 1, 1.3f, 1.3f, paint4);

        setPaintColor3(0xfffffdf1);

        g.drawRoundRect(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2, 1.3f, 1.3f, paint4);

        setupStroke(0xffd0bf95, .5f);

        g.drawRoundRect(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2, 1.3f, 1.3f, paint4);

    }

    public void drawDrawable(Canvas g, Drawable drawable, float cx, float cy, float width, float height) {
        if (drawable == null) return;

        // Drawable bounds are integer, so the centered box is rounded; at scene scale this can
        // move a sprite by up to half a unit.
        drawable.setBounds(Math.round(cx - width / 2), Math.round(cy - height / 2), Math.round(cx + width / 2), Math.round(cy + height / 2));

        drawable.draw(g);

    }

    public void drawSprite(Canvas g, int index, float cx, float cy, float width, float height) {
        drawDrawable(g, toyDrawables[index], cx, cy, width, height);

    }

    public void drawExtra(Canvas g, int index, float cx, float cy, float width, float height) {
        drawDrawable(g, extraDrawables[index], cx, cy, width, height);

    }

    /**
     * setPaintColor3 runs first because it forces FILL and clears any path effect; the stroke
     * settings must come after it.
     */
    public void setupStroke(int color, float width) {
        setPaintColor3(color);

        paint4.setStyle(Paint.Style.STROKE);

        paint4.setStrokeWidth(width);

        paint4.setStrokeCap(Paint.Cap.ROUND);

    }

    /**
     * Clearing the path effect keeps a dash set by an earlier stroke from leaking into fills.
     */
    public void setPaintColor3(int color) {
        paint4.setColor(color);

        paint4.setStyle(Paint.Style.FILL);

        paint4.setPathEffect(null);

    }

    /** Draws centered bold text over a rounded backing plate. */

    public void drawLabel(Canvas g, String text, float cx, float cy, float size) {
        paint4.setTextAlign(Paint.Align.CENTER);

        paint4.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        paint4.setTextSize(size);

        // The plate is the text width plus 1.3 units of padding on each side, and reaches from
        // size + 1 above the baseline to 1.3 below it.
        float half = paint4.measureText(text) / 2 + 1.3f;
        setPaintColor3(0xeefef8e5);

        g.drawRoundRect(cx - half, cy - size - 1, cx + half, cy + 1.3f, 1.5f, 1.5f, paint4);

        // setPaintColor3 leaves alignment, typeface and size alone, so the text keeps the settings
        // made above.
        setPaintColor3(0xff405639);

        g.drawText(text, cx, cy, paint4);

    }

    public int getStage() {
        // Every drawing branch, hit region and the flip guard key off this index.
        return SceneLayout.endNodeIndex(controller.config, controller.session.values());

    }

    @Override public Drawable createIconDrawable(String kind) {
        // Any kind that no branch of ToyDrawable recognizes draws as an empty icon.
        return new ToyDrawable(kind);

    }

    /**
     * An inner class, so icons reuse the panel's sprites, helpers and shared paint.
     */
    public final class ToyDrawable extends Drawable {
        public final String kind;

        public ToyDrawable(String kind) {
            this.kind = kind;

        }

        @Override public void draw(Canvas g) {
            Rect r=getBounds();
            float side=Math.min(r.width(),r.height());
            // Icons are laid out on a 100x100 grid centered in the bounds
            g.save();g.translate(r.exactCenterX()-side/2,r.exactCenterY()-side/2);g.scale(side/100,side/100);
            // Each branch draws one icon kind in the 0–100 grid; the few kinds that share code
            // differ only in positions, sizes or extra marks.
            if(kind.equals("one-leaf")||kind.equals("many-leaves")){if(kind.equals("many-leaves")){drawSprite(g,0,27,36,45,40);drawSprite(g,0,73,36,45,40);drawSprite(g,0,50,72,45,40);}else{drawSprite(g,0,50,50,75,70);drawDrop(g,51,50,7);}}
            else if(kind.equals("drop-leaf")||kind.equals("tilt-leaf")){g.save();if(kind.equals("tilt-leaf"))g.rotate(18,50,65);drawSprite(g,0,50,65,72,50);drawDrop(g,50,62,6);g.restore();if(kind.equals("drop-leaf"))drawSprite(g,1,50,25,17,47);else drawArrow(g,72,23,86,45);}
            else if(kind.equals("swim")){setPaintColor3(0xffb3dfea);g.drawOval(6,25,94,79,paint4);drawSprite(g,2,50,47,75,60);}
            else if(kind.equals("walk"))drawBird(g,50,50,78,false); else if(kind.equals("both")){drawBird(g,25,50,44,false);drawBird(g,75,50,44,true);}
            else if(kind.equals("single"))drawBird(g,50,50,70,true); else if(kind.equals("droop"))drawSprite(g,4,50,51,64,85);
            else if(kind.equals("record")||kind.equals("check-care")||kind.equals("later")){drawCard2(g,50,50,67,80);if(kind.equals("later")){drawSprite(g,5,50,50,45,65);drawClock(g,76,77,15,.25f);}else{drawSprite(g,4,37,43,30,46);setupStroke(0xff91a583,3);for(int i=0;i<3;i++)g.drawLine(59,27+i*17,75,27+i*17,paint4);if(kind.equals("check-care")){setupStroke(0xff447d60,4);g.drawCircle(65,65,17,paint4);g.drawLine(78,78,92,92,paint4);}}}
            else if(kind.equals("flower")||kind.equals("ball")){drawCard2(g,50,50,64,83);drawExtra(g,kind.equals("flower")?0:1,50,48,45,kind.equals("flower")?64:45);}
            else if(kind.equals("flip")){drawCard2(g,50,50,45,75);drawArrow(g,14,25,37,25);drawArrow(g,85,76,63,76);}
            else if(kind.equals("paper-one")||kind.equals("paper-two")){boolean two=kind.equals("paper-two");if(two)drawCard2(g,32,50,37,62);drawCard2(g,two?74:50,50,two?37:54,two?62:74);}
            else if(kind.endsWith("drops")){drawCard2(g,25,62,37,53);drawCard2(g,75,62,37,53);drawDrop(g,25,55,8);drawDrop(g,75,55,8);if(kind.startsWith("unequal")){drawDrop(g,67,75,6);drawDrop(g,84,75,6);}}
            else if(kind.equals("drop-a")||kind.equals("drop-b")){drawCard2(g,50,64,65,56);drawLabel(g,kind.endsWith("a")?"甲":"乙",27,75,17);drawSprite(g,1,58,30,20,50);drawDrop(g,58,66,7);}
            else if(kind.equals("clock"))drawClock(g,50,50,36,.3f); else if(kind.startsWith("stain-")){drawCard2(g,50,50,65,82);setPaintColor3(0x9964b0d1);float s=kind.endsWith("b")?49:30;g.drawOval(50-s/2,50-s*.65f,50+s/2,50+s*.65f,paint4);drawLabel(g,kind.endsWith("b")?"乙":"甲",50,92,13);}
            else if(kind.equals("question"))drawLabel(g,"?",50,73,70); else if(kind.equals("more-water")){drawDrop(g,50,51,33);drawArrow(g,86,76,86,21);}
            // Restores the translate and scale so the caller's canvas is left unchanged.
            g.restore();
        }
        /**
         * Alpha and color filters are ignored, and the icon reports itself as translucent.
         */
        @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter f){} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
}
