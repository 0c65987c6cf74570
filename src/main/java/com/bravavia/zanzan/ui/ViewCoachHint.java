/*
 * Draws an animated pointing hand and highlight rings over a host view group to show which child
 * to tap or drag, and keeps a matching guide message in the host's feedback view. Each draw call
 * rebuilds the candidate list with collectTargets, picks one view and reschedules the next frame
 * while the hint window (hintDeadline) is open. onTouch and onRelease suspend and restore that
 * window around presses, and onStateChanged does the same for outside state changes. hintRunnable,
 * posted to the host, refreshes the text through updateText. All timing state lives in shared
 * fields, so onTouch must see ACTION_DOWN before onRelease can recognise a clean tap.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.Objects;

import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * Draws the coach hint over a host view group, tracks touches on hint targets and writes guide text into the feedback view.
 */
public final class ViewCoachHint {
    /**
     * A panel in the anchor tree. When it reports ready, only the hear button is targeted. When it
     * reports a confirm step, only the check button is targeted and a confirm message is shown. A
     * label that is fully visible suppresses the guide text.
     */
    public interface GuidePanel { TextView getLabel(); boolean isReady(); boolean isConfirmStep(); String getMessage(); }
    /**
     * An ancestor that can reject a descendant; hasNoBlockingAncestor passes the original view,
     * not the direct child, to accepts.
     */
    public interface ChildFilter { boolean accepts(View child); }
    /**
     * Points are in the view's local pixels and are offset by its screen position relative to the
     * host. draw() starts at getOffset. getPointAt overrides that start. When getPointAt is null,
     * the hand moves linearly toward getLeadPoint. getTrailPoint places a second hand, and
     * isAnimated allows a scaled ghost copy of the view.
     */
    public interface HintTarget {
        View getView(); boolean isActive(); PointF getOffset(); PointF getPointAt(float phase); PointF getLeadPoint();
        PointF getTrailPoint(float phase); boolean isAnimated(); void perform();
    }
    /**
     * Wraps a plain view whose string tag has a colon and whose gesture is "drag". Its lead point
     * is null, so motion comes only from getPointAt.
     */
    public static final class ViewTarget implements HintTarget {
        public final View view; public ViewTarget(View view) { this.view = view; }
        @Override public View getView() { return view; }
        @Override public boolean isActive() { return true; }
        @Override public PointF getOffset() { return TouchUtils.getStartPoint(this); }
        @Override public PointF getPointAt(float phase) { return PointHelper.arcPoint(view, phase); }
        @Override public PointF getLeadPoint() { return null; }
        @Override public PointF getTrailPoint(float phase) { return TouchUtils.getOffset(this, phase); }
        @Override public boolean isAnimated() { return true; }
        @Override public void perform() { TouchUtils.clearGesture(this); }
    }
    /**
     * HINT_MS is the length of one hint window and HINT_DELAY_MS how long the press ring lingers
     * after a clean tap. TAP_STEP_MS is how long the hand stays on each tap target before cycling,
     * and ANIM_MS is the animation period.
     */
    private static final long HINT_MS = 6500L; private static final long HINT_DELAY_MS = 700L; private static final long TAP_STEP_MS = 1400L; private static final long ANIM_MS = 1800L;
    /**
     * panel presence is checked when the runnable runs, not when it is posted, so text is forced
     * only if a panel exists at that moment.
     */
    public final ViewGroup host; public final Supplier<View> anchorSupplier; public final Runnable hintRunnable = () -> updateText(currentPanel() != null);
    /**
     * Scratch objects reused every frame; computeBounds and the visibility checks overwrite
     * tmpRect, and screenRect keeps the anchor's visible rect from the last collectTargets.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); public final Rect tmpRect = new Rect(); public final Rect screenRect = new Rect();
    public final int[] windowOffset = new int[2]; public final ArrayList<View> targets = new ArrayList<>(); public final RectF pressBounds = new RectF();
    /**
     * hintDeadline is an uptime in milliseconds and 0 means no hint is running; shownText lets
     * clearFeedback and updateText tell their own text from text set elsewhere; lastTag and
     * lastDescription snapshot the pressed view for isStillOnTarget.
     */
    public boolean started; public long hintDeadline; public String shownText; public View lastTarget; public Object lastTag; public String lastDescription; public PracticePage bubble;
    public boolean pressed; public boolean paused; public boolean moved; public View pressedView; public float downX; public float downY;
    /**
     * pauseDelay holds the hint time left at a press or external pause for resumeIfPaused;
     * resumeDelay holds the time saved by pause() for resume(); pendingUntil ends the lingering
     * press ring.
     */
    public long pauseDelay; public long resumeDelay; public long pendingUntil;

    /**
     * anchorSupplier is queried on every lookup and may return null, which yields no panel and no
     * anchor targets.
     */
    public ViewCoachHint(ViewGroup host, Supplier<View> anchorSupplier) { this.host = host; this.anchorSupplier = anchorSupplier; }

    public static void styleButton(TextView button){button.setText(R.string.zz_coach_entry);button.setTextColor(button.getContext().getColor(R.color.zz_reading_ink));button.setTextSize(TypedValue.COMPLEX_UNIT_PX,button.getResources().getDimension(R.dimen.zz_play_caption));button.setGravity(Gravity.CENTER);button.setMinHeight(button.getResources().getDimensionPixelSize(R.dimen.zz_coach_touch));int horizontal=button.getResources().getDimensionPixelSize(R.dimen.zz_play_gap);button.setPadding(horizontal,0,horizontal,0);button.setBackground(new ButtonBackground(button,false));button.setFocusable(true);}
    /**
     * Returns false as soon as any ChildFilter ancestor rejects root, and true once the walk
     * leaves the view hierarchy.
     */
    public static boolean hasNoBlockingAncestor(View root){ViewParent parent=root.getParent();while(parent instanceof View){if(parent instanceof ChildFilter&&!((ChildFilter)parent).accepts(root))return false;parent=parent.getParent();}return true;}
    /**
     * Pairs a panel's simple class name with a tag prefix that gestureOf treats as "drag".
     * resolveTarget additionally needs a colon in the tag, so a drag tag without one gets no
     * ViewTarget.
     */
    public static final String[][] panelTagTable = {{"ZzListen254Panel", "sc-item:"}, {"ZzManipulation208Panel", "im-object:"},
            {"ZzBio199Panel", "bi-card:"}, {"ZzClassify263Panel", "bi-card:"}, {"ZzHabitat262Panel", "bi-card:"},
            {"ZzStory235Panel", "sl-card:"}, {"ZzWord212Panel", "wp-card:"}, {"ZzSound209Panel", "sound-card:"},
            {"ZzGarden217Panel", "gd-leaf:"}, {"ZzMath202Panel", "math202-piece:"}, {"ZzMeasure342Panel", "measure342-piece:"},
            {"ZzCooperate225Panel", "co-object:"}, {"ZzBridge255Panel", "mk-piece:"}, {"ZzAttention195Panel", "attention195-card:"},
            {"ZzBlocks220Panel", "ct-supply220"}, {"ZzEarly230Panel", "early-piece:"}, {"ZzLife261Panel", "nl-card:"},
            {"ZzMemory351Panel", "pl-piece:"}, {"ZzNature200Panel", "nl-card:"}, {"ZzPreference229Panel", "preference-token"},
            {"ZzPuzzle361Panel", "pl-piece:"}, {"ZzQuantity205Panel", "pl-piece:"}, {"ZzSocial194Panel", "social194-item:"},
            {"ZzSpatial206Panel", "pl-piece:"}, {"ZzSplit340Panel", "pl-piece:"}, {"ZzTone207Panel", "st-key:"},
            {"ZzGate237Panel", "fd-item:"}, {"ZzShape239Panel", "fd-item:"}, {"ZzShape360Panel", "fd-item:"},
            {"ZzAim230Panel", "aim-scene230"}, {"ZzAim304Panel", "aim-scene304"}, {"ZzMaker234Panel", "mk234-vote:"},
            {"ZzPattern259Panel", "workshop-choice:"}, {"ZzWorkshop232Panel", "workshop-choice:"},
    };

    /**
     * A view that is its own active HintTarget is "route". An explicit gesture tag other than
     * "tap" wins; a "tap" tag falls back to inference. In a DragMatchView, an "ob-item:" view is "tap"
     * only in "material" mode while bit i of optInt(1) is clear; for example, the third button
     * needs bit 4 clear. An unlisted button is "drag". The nearest matching ancestor decides.
     */
    public static String gestureOf(View v) { if (v instanceof HintTarget && ((HintTarget)v).isActive() && ((HintTarget)v).getView() == v) return "route"; Object o = v.getTag(R.id.zz_coach_gesture); if (o instanceof String && !"tap".equals(o)) return (String) o; Object t = v.getTag(); if (t instanceof String) for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) { if (p instanceof DragMatchView && ((String) t).startsWith("ob-item:")) { DragMatchView row = (DragMatchView) p; int i = -1; for (int j = 0; j < row.objectButtons.length; j++) if (row.objectButtons[j] == v) i = j; return i >= 0 && row.model.getMode().equals("material") && (row.model.session.values().optInt(1) & 1 << i) == 0 ? "tap" : "drag"; }
        // Runs once per ancestor, nearest first; matching uses getSimpleName, so a renamed panel
        // class silently stops matching.
        for (String[] e : panelTagTable) if (e[0].equals(p.getClass().getSimpleName()) && ((String) t).startsWith(e[1])) return "drag"; }
        // A missing or non-String tag, or no matching ancestor, falls back to "tap".
        return "tap"; }
    /**
     * Any non-null value also makes the view a candidate in addTargets even when it is not
     * clickable.
     */
    public static void setGesture(View v, String g) { v.setTag(R.id.zz_coach_gesture, g); }
    /**
     * Coordinates are dp multiplied by density d, with the fingertip near (x, y) and the palm up
     * to 37 dp below. The paint is left in FILL style at full alpha, so callers reset color and
     * style before each ring.
     */
    public static void drawHand(Canvas c, float x, float y, float d, Paint p, int ink, int fill) { c.save(); c.translate(x, y); p.setAlpha(255); p.setStrokeWidth(2f * d); Path arm = new Path(); arm.moveTo(-4f * d, 24f * d); arm.lineTo(-4f * d, 0f); arm.cubicTo(-4f * d, -6f * d, 4f * d, -6f * d, 4f * d, 0f); arm.lineTo(4f * d, 13f * d); arm.cubicTo(12f * d, 10f * d, 22f * d, 16f * d, 22f * d, 24f * d); arm.lineTo(19f * d, 37f * d); arm.lineTo(2f * d, 37f * d); arm.lineTo(-11f * d, 23f * d); arm.cubicTo(-15f * d, 16f * d, -8f * d, 15f * d, -4f * d, 24f * d); arm.close(); p.setStyle(Paint.Style.FILL); p.setColor(fill); c.drawPath(arm, p); p.setStyle(Paint.Style.STROKE); p.setColor(ink); c.drawPath(arm, p); c.restore(); p.setStyle(Paint.Style.FILL); }

    /**
     * Checks the view itself, then the nearest ancestor HintTarget with a view, then wraps a
     * drag-tagged view. isActive is not checked here, and each call allocates a new ViewTarget.
     */
    public static HintTarget resolveTarget(View root) {
        if (root instanceof HintTarget && ((HintTarget) root).getView() != null) return (HintTarget) root;
        for (ViewParent parent = root.getParent(); parent instanceof View; parent = parent.getParent()) if (parent instanceof HintTarget && ((HintTarget) parent).getView() != null) return (HintTarget) parent;
        Object tag = root.getTag(); return tag instanceof String && ((String) tag).contains(":") && "drag".equals(gestureOf(root)) ? new ViewTarget(root) : null;
    }

    /** Finds the first visible guide panel under the current anchor view. */
    public final GuidePanel currentPanel(){View root=anchorSupplier.get();return root==null?null:findPanelIn(root);}
    /**
     * Depth-first in child order; children that are not VISIBLE are skipped with their subtrees,
     * but the starting node is not tested for visibility.
     */
    public final GuidePanel findPanelIn(View node){
        if(node instanceof GuidePanel)return(GuidePanel)node;
        if(!(node instanceof ViewGroup))return null;
        ViewGroup group=(ViewGroup)node;
        for(int i=0;i<group.getChildCount();i++){
            View child=group.getChildAt(i);
            if(child.getVisibility()!=View.VISIBLE)continue;
            GuidePanel found=findPanelIn(child);
            if(found!=null)return found;
        }
        return null;
    }

    /** Stops the hint, clears the guide text and closes the guide bubble. */
    public void reset(){pause();clearFeedback();resumeDelay=0L;if(bubble!=null){bubble.close();bubble=null;}host.invalidate();}

    /**
     * True only if every target's gesture is "tap" and at least one is fully visible, meaning its
     * visible rect matches its width and height; an empty list gives false.
     */
    public boolean allVisibleTapped() {
        boolean visible = false; for (View v : targets) { if (!"tap".equals(gestureOf(v))) return false; if (v.getGlobalVisibleRect(tmpRect) && tmpRect.width() == v.getWidth() && tmpRect.height() == v.getHeight()) visible = true; } return visible; }

    /**
     * A clean tap (pressed, not moved, consumed, released inside pressBounds) keeps the ring for
     * HINT_DELAY_MS and drops the saved time, so the hint does not return. Any other release
     * restores the saved remainder. A consumed release with a panel reposts hintRunnable to
     * refresh the text.
     */
    public void onRelease(MotionEvent e, boolean consumed){if(e.getActionMasked()!=MotionEvent.ACTION_UP)return;if(pressed&&!moved&&consumed&&pressedView!=null&&pressBounds.contains(e.getX(),e.getY())){pendingUntil=SystemClock.uptimeMillis()+HINT_DELAY_MS;pauseDelay=0L;}else resumeIfPaused();pressed=false;pressedView=null;if(consumed&&currentPanel()!=null){host.removeCallbacks(hintRunnable);host.post(hintRunnable);}host.invalidate();}

    /**
     * On down, hit-testing runs from the last target to the first, so later deeper candidates win.
     * A hit saves the remaining time, for example 2500 ms when hintDeadline is 2500 ms away, then
     * stops the hint and clears the text. A move beyond touch slop only hides the ring, and the
     * time comes back at release. A cancel or second pointer abandons the press and restores the
     * time immediately.
     */
    public void onTouch(MotionEvent e){int action=e.getActionMasked(); if(action==MotionEvent.ACTION_DOWN){downX=e.getX();downY=e.getY();moved=false;pressedView=null;collectTargets();for(int i=targets.size()-1;i>=0;i--)if(computeBounds(targets.get(i),pressBounds)&&pressBounds.contains(downX,downY)){pressedView=targets.get(i);break;}lastTarget=pressedView;lastTag=pressedView==null?null:pressedView.getTag();lastDescription=pressedView==null||pressedView.getContentDescription()==null?null:pressedView.getContentDescription().toString();pressed=pressedView!=null;if(pressed){pauseDelay=Math.max(0L,hintDeadline-SystemClock.uptimeMillis());host.removeCallbacks(hintRunnable);clearFeedback();hintDeadline=0L;resumeDelay=0L;pendingUntil=0L;host.invalidate();}return;} if(action==MotionEvent.ACTION_MOVE&&Math.hypot(e.getX()-downX,e.getY()-downY)>ViewConfiguration.get(host.getContext()).getScaledTouchSlop()){moved=true;pressed=false;host.invalidate();return;} if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN){moved=true;pressed=false;pressedView=null;pendingUntil=0L;resumeIfPaused();host.invalidate();}}

    /**
     * Always restarts a full HINT_MS window and discards any saved delays.
     */
    public void beginHint() { started = true;pauseDelay=0L;resumeDelay=0L;hintDeadline = SystemClock.uptimeMillis() + HINT_MS;host.removeCallbacks(hintRunnable);host.post(hintRunnable); host.invalidate(); }

    /**
     * Converts the global visible rect into host coordinates by subtracting the host's window
     * position, ready for drawing on the host canvas. Hidden, disabled, fully clipped or zero-area
     * views give false.
     */
    public final boolean computeBounds(View v, RectF out) {
        if (!v.isShown() || !v.isEnabled() || !v.getGlobalVisibleRect(tmpRect)) return false;
        host.getLocationInWindow(windowOffset);
        out.set(tmpRect.left - windowOffset[0], tmpRect.top - windowOffset[1], tmpRect.right - windowOffset[0], tmpRect.bottom - windowOffset[1]);
        return out.width() > 0 && out.height() > 0;
    }

    /** Removes the guide text written here, but only while the feedback view still shows it. */
    public final void clearFeedback() { TextView feedback = host.findViewById(R.id.workshop_feedback); if (feedback != null && shownText != null && shownText.contentEquals(feedback.getText()) && (!(feedback instanceof ZzGameFeedback) || ((ZzGameFeedback)feedback).getState() == ZzGameFeedback.FeedbackState.GUIDE)) feedback.setText(""); shownText = null; }

    /**
     * Priority order: a ready panel yields only the hear button, or nothing. A confirm step yields
     * only a shown, enabled check button. With no anchor candidates, a check button showing a
     * prompt text is used, and failing that the hear button.
     */
    public final void collectTargets() {
        targets.clear(); View anchor = anchorSupplier.get(); if (anchor != null && anchor.getGlobalVisibleRect(screenRect)) addTargets(anchor);
        GuidePanel panel = currentPanel(); View check = host.findViewById(R.id.workshop_check);
        if (panel != null && panel.isReady()) { View hear = findHearButton(); targets.clear(); if (hear != null) targets.add(hear); return; }
        if ((panel != null && panel.isConfirmStep() || targets.isEmpty() && isPromptButton(check)) && check != null && check.isShown() && check.isEnabled()) { targets.clear(); targets.add(check); }
        if (targets.isEmpty()) { View hear = findHearButton(); if (hear != null) targets.add(hear); }
    }

    /**
     * Recursive; a group whose descendants added any target is not added itself, so the deepest
     * candidates win. A candidate must also overlap the anchor's screenRect.
     */
    public final void addTargets(View v) {
        if (v.getVisibility() != View.VISIBLE || !v.isEnabled()) return;
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; int n = targets.size(); for (int i = 0; i < g.getChildCount(); i++) addTargets(g.getChildAt(i)); if (targets.size() > n) return; }
        if ((v.isClickable() || v.getTag(R.id.zz_coach_gesture) != null || (v instanceof HintTarget && ((HintTarget)v).getView() == v)) && v.getGlobalVisibleRect(tmpRect) && Rect.intersects(screenRect, tmpRect)) targets.add(v);
    }

    /**
     * State 1 pauses and keeps the larger of the saved and remaining time; state 4 unpauses and
     * restores it; other values are ignored.
     */
    public void onStateChanged(int state){if(state==1){paused=true;pauseDelay=Math.max(pauseDelay,Math.max(0L,hintDeadline-SystemClock.uptimeMillis()));pendingUntil=0L;hintDeadline=0L;pressed=false;pressedView=null;host.removeCallbacks(hintRunnable);}else if(state==4){paused=false;resumeIfPaused();}}

    public void draw(Canvas canvas) {
        // An unfocused or hidden host returns without scheduling another frame. A disabled
        // practice view moves the remaining time into resumeDelay via pause(). Otherwise resume()
        // re-arms any time saved that way.
        if (!host.isShown() || !host.hasWindowFocus()) return; if (!started) beginHint(); View practice = host.findViewById(R.id.xp_practice); if (practice != null && !practice.isEnabled()) { if (hintDeadline > 0 || pressed || pendingUntil > 0) pause(); return; } if (paused) return; resume(); long now = SystemClock.uptimeMillis(); float d = host.getResources().getDisplayMetrics().density; paint.setColor(host.getContext().getColor(R.color.zz_joy_glow)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3f * d);
        // The lingering ring is dropped once the tapped view's tag, description or bounds change.
        // While it lingers, 40 ms redraws let it expire. Selected views that are plain or wrapped
        // by a ViewTarget get their own ring.
        if (now < pendingUntil && !isStillOnTarget()) { pendingUntil = 0; lastTarget = null; } if (pressed || now < pendingUntil) { paint.setAlpha(pressed ? 255 : 200); canvas.drawRoundRect(pressBounds, 12f * d, 12f * d, paint); if (!pressed) host.postInvalidateDelayed(40); } collectTargets(); RectF bounds = new RectF(); for (View v : targets) if ((resolveTarget(v) == null || resolveTarget(v) instanceof ViewTarget) && v.isSelected() && computeBounds(v, bounds)) { paint.setColor(host.getContext().getColor(R.color.zz_joy_glow)); paint.setAlpha(230); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3f * d); bounds.inset(2f * d, 2f * d); canvas.drawRoundRect(bounds, 10f * d, 10f * d, paint); }
        // Everything below, including the next frame request, runs only while the hint window is
        // open.
        if (now < hintDeadline) {
        // A fully visible HintTarget view, if any, is the only ring and the target. Otherwise all
        // reachable targets are ringed, and the target is the last drag view (or else the first
        // view) whose inset area is under 45% of the anchor; for a 1000x800 anchor, a 700x600 view
        // (420000 > 360000) is skipped. Any tap targets override this: the hand cycles through
        // them, so 3500 ms elapsed gives index 3500/1400 = 2, modulo the count.
        View first = firstVisibleTarget(); boolean reachableDescendant=false; for(View v:targets)if(hasNoBlockingAncestor(v)&&computeBounds(v,bounds)){reachableDescendant=true;break;} View target = null, only; ArrayList<View> tapOnly = new ArrayList<>(); for (View v : targets) { if (first != null && v != first || first == null && reachableDescendant && !hasNoBlockingAncestor(v) || !computeBounds(v, bounds)) continue; paint.setStyle(Paint.Style.STROKE); paint.setColor(host.getContext().getColor(R.color.zz_joy_glow)); paint.setAlpha(170); paint.setStrokeWidth(2f * d); bounds.inset(2f * d, 2f * d); canvas.drawRoundRect(bounds, 10f * d, 10f * d, paint); if (first == null && "tap".equals(gestureOf(v))) tapOnly.add(v); if (v != first && !(bounds.width() * bounds.height() < screenRect.width() * screenRect.height() * 0.45f) || target != null && !"drag".equals(gestureOf(v))) continue; target = v; } only = first == null && !tapOnly.isEmpty() ? tapOnly.get((int) (Math.max(0, HINT_MS - (hintDeadline - now)) / TAP_STEP_MS) % tapOnly.size()) : target;
        // phase runs 0 to 1 over ANIM_MS, or holds 0.35 without animations. local = min(1, phase *
        // 1.4) finishes the motion at about 71% of the period and holds the end point; phase 0.5
        // gives 0.7. getLocationOnScreen overwrites windowOffset here.
        if (only != null && computeBounds(only, bounds)) { float phase = PanelHelper.areAnimationsEnabled() ? (now % ANIM_MS) / (float) ANIM_MS : 0.35f; float x = bounds.centerX(); float y = bounds.centerY(); String gesture = gestureOf(only); HintTarget hintTarget = resolveTarget(only); if (hintTarget != null) { int[] loc = new int[2]; only.getLocationOnScreen(loc); host.getLocationOnScreen(windowOffset); float left = loc[0] - windowOffset[0]; float top = loc[1] - windowOffset[1]; PointF offset = hintTarget.getOffset(); if (offset != null) { x=left+offset.x; y=top+offset.y; } PointF lead=hintTarget.getLeadPoint();float local=Math.min(1f,phase*1.4f);PointF point=hintTarget.getPointAt(local);if(point!=null){x=left+point.x;y=top+point.y;}else if(lead!=null){x+=(left+lead.x-x)*local;y+=(top+lead.y-y)*local;}
            // The ghost is scaled so its larger side is at most 72 dp; a 240x120 px view at
            // density 2 gives s = 144/240 = 0.6. It is drawn at alpha 205. Plain non-tap targets
            // sway by a sine of amplitude min(32 dp, 24% of width), while tap targets stay
            // centred.
            if(hintTarget.isAnimated()&&point!=null&&local>0f&&local<1f&&PanelHelper.areAnimationsEnabled()){float s=Math.min(1f,72f*d/Math.max(only.getWidth(),only.getHeight()));int count=canvas.save();canvas.translate(x-only.getWidth()*s/2,y-only.getHeight()*s/2);canvas.scale(s,s);int layer=canvas.saveLayerAlpha(0,0,only.getWidth(),only.getHeight(),205);only.draw(canvas);canvas.restoreToCount(layer);canvas.restoreToCount(count);}PointF trail=hintTarget.getTrailPoint(local);if(trail!=null)drawHand(canvas,left+trail.x,top+trail.y,d,paint,host.getContext().getColor(R.color.zz_guided_ink),host.getContext().getColor(R.color.zz_creation_cream));} else { float range = Math.min(32f * d, bounds.width() * 0.24f); float p = (float) Math.sin(phase * Math.PI * 2); if (!"tap".equals(gesture)) x += p * range; }
            drawHand(canvas, x, y, d, paint, host.getContext().getColor(R.color.zz_guided_ink), host.getContext().getColor(R.color.zz_creation_cream)); }
        // Animations off slows the redraw to 300 ms; once hintDeadline passes, no further frame is
        // requested from here.
        host.postInvalidateDelayed(PanelHelper.areAnimationsEnabled() ? 50 : 300); }
    }

    /**
     * Clicking restarts the hint and may open the guide bubble via onHintClick.
     */
    public TextView createButton() { TextView hint=new TextView(host.getContext()); styleButton(hint); hint.setOnClickListener(v->onHintClick()); return hint; }

    /**
     * Uses the targets from the last collectTargets; it picks the first unblocked, fully visible
     * view that is its resolved HintTarget's own view.
     */
    public final View firstVisibleTarget() { for (View v : targets) { HintTarget hintTarget = resolveTarget(v); if (hasNoBlockingAncestor(v) && hintTarget != null && hintTarget.getView() == v && v.getGlobalVisibleRect(tmpRect) && tmpRect.width() == v.getWidth() && tmpRect.height() == v.getHeight()) return v; } return null; }

    /**
     * The forest hear button is preferred when shown, but only if the workshop hear button exists
     * and is enabled; the forest button's own enabled state is not checked.
     */
    public final View findHearButton() { View hear = host.findViewById(R.id.workshop_hear); if (hear == null || !hear.isEnabled()) return null; View forest = host.findViewById(R.id.forest_game_hear); if (forest != null && forest.isShown()) return forest; return hear.isShown() ? hear : null; }

    public void updateText(boolean force) {
        if (!host.isAttachedToWindow() || !host.hasWindowFocus()) return; View practice = host.findViewById(R.id.xp_practice); if (practice != null && !practice.isEnabled()) return;
        // Without force, non-empty text that this class did not write is never overwritten; a
        // ZzGameFeedback outside the GUIDE state is never touched.
        TextView feedback = host.findViewById(R.id.workshop_feedback); if (feedback == null || feedback instanceof ZzGameFeedback && ((ZzGameFeedback) feedback).getState() != ZzGameFeedback.FeedbackState.GUIDE || !force && feedback.getText().length() > 0 && !feedback.getText().toString().equals(shownText)) return;
        // A panel label that is fully visible in height replaces the guide text, so this class
        // removes its own text instead.
        GuidePanel panel = currentPanel(); TextView check = host.findViewById(R.id.workshop_check); TextView panelLabel = panel == null ? null : panel.getLabel(); if (panelLabel != null && panelLabel.getText().length() > 0 && panelLabel.isShown() && panelLabel.getGlobalVisibleRect(tmpRect) && tmpRect.height() == panelLabel.getHeight()) { clearFeedback(); return; }
        // Without a panel, message temporarily holds a gesture word from currentGesture, which
        // also refreshes targets for the checks below.
        String message = panel != null && panel.isConfirmStep() && check != null && check.isEnabled() && check.getVisibility() == View.VISIBLE ? host.getContext().getString(R.string.zz_guidance_confirm, check.getText()) : panel != null ? panel.getMessage() : currentGesture(); if (panel == null && targets.isEmpty()) return;
        // A lone check target gives the start text and a lone hear target the listen text;
        // otherwise the gesture word maps to the drag, tap or general motion string. Only
        // non-blank messages are recorded in shownText, and setText is skipped when the text is
        // unchanged.
        if (panel == null && targets.size() == 1 && targets.get(0) == check) message = host.getContext().getString(R.string.zz_guidance_start, check.getText());
        else if (panel == null && targets.size() == 1 && targets.get(0) == findHearButton()) message = host.getContext().getString(R.string.zz_guidance_listen);
        else if (panel == null) message = host.getContext().getString("drag".equals(message) ? R.string.zz_guidance_drag : "tap".equals(message) ? R.string.zz_guidance_tap : R.string.zz_guidance_motion); if (message == null || message.trim().isEmpty()) return; shownText = message; if (!message.contentEquals(feedback.getText())) feedback.setText(message); }

    /**
     * Returns the first non-"tap" gesture in list order, such as "route" or "drag"; an empty or
     * all-tap list gives "tap".
     */
    public String currentGesture() { collectTargets(); for (View view : targets) { String g = gestureOf(view); if (!"tap".equals(g)) return g; } return "tap"; }

    /**
     * Folds the largest of resumeDelay, pauseDelay and the remaining time into resumeDelay for the
     * next resume(); with 3000 ms left and nothing saved, resumeDelay becomes 3000. Unlike state
     * 1, it leaves paused false.
     */
    public void pause(){host.removeCallbacks(hintRunnable);resumeDelay=Math.max(resumeDelay,Math.max(pauseDelay,Math.max(0,hintDeadline-SystemClock.uptimeMillis())));pauseDelay=0L;pendingUntil=0L;hintDeadline=0L;paused=false;pressed=false;pressedView=null;lastTarget=null;host.invalidate();}

    /**
     * Compares the view's current text with each listed string; a null or non-text view gives
     * false.
     */
    public final boolean isPromptButton(View view) { if (!(view instanceof TextView)) return false; CharSequence text = ((TextView) view).getText(); int[] ids = { R.string.zz_cw_begin, R.string.zz_memory_hide, R.string.zz_memory_resume, R.string.zz_memory_scene_hide, R.string.zz_memory_scene_resume, R.string.zz_hide_start, R.string.zz_hide_replay, R.string.zz_xp_next }; for (int id : ids) if (host.getContext().getString(id).contentEquals(text)) return true; return false; }

    /**
     * Does nothing while externally paused or with no saved time, and restarts only the remainder,
     * not a full HINT_MS.
     */
    public final void resumeIfPaused(){if(pauseDelay<=0||paused)return;hintDeadline=SystemClock.uptimeMillis()+pauseDelay;pauseDelay=0L;host.removeCallbacks(hintRunnable);host.post(hintRunnable);host.invalidate();}

    /**
     * Runs on every unpaused frame but acts only when pause() has saved time.
     */
    public void resume(){if(resumeDelay<=0)return;hintDeadline=SystemClock.uptimeMillis()+resumeDelay;resumeDelay=0L;host.post(hintRunnable);host.invalidate();}

    /**
     * Requires an equal tag, the same description, and bounds exactly equal to pressBounds, so a
     * one-pixel shift cancels the lingering ring.
     */
    public final boolean isStillOnTarget(){if(lastTarget==null||!Objects.equals(lastTag,lastTarget.getTag())||!TextUtils.equals(lastDescription,lastTarget.getContentDescription()))return false;RectF current=new RectF();return computeBounds(lastTarget,current)&&pressBounds.equals(current);}

    /**
     * An active HintTarget on the first visible target performs its own action and no bubble
     * opens; an all-tap screen with a visible target also gets none. Otherwise a PracticePage is
     * shown for the current gesture and restarts the hint through beginHint.
     */
    public void onHintClick() { beginHint(); updateText(true); if (bubble != null) { bubble.close(); bubble = null; } collectTargets(); View first = firstVisibleTarget(); HintTarget hintTarget = first == null ? null : resolveTarget(first); if (hintTarget != null && hintTarget.isActive()) { hintTarget.perform(); return; } if (allVisibleTapped()) return; bubble = new PracticePage(host.getContext(), currentGesture(), this::beginHint); bubble.show(); }

}
