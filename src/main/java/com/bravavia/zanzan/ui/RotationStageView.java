/*
 * Shows one rotation puzzle step as a tool row (hint, listen, full-text toggle, stop), a custom
 * board, and up to four action buttons built from the current node's JSON. refreshState rebuilds
 * every control from the SceneLayout's current node and session values, and the board's drawing
 * and layout read that same node on each pass. An action with a target index runs a 900 ms
 * animation through the scheduler before calling state.performAction. A generation counter and a
 * snapshot of the session values turn any stale progress or completion callback into a no-op.
 * Losing focus, detaching and the stop button all call reset.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RotationStageView extends ActionPanelLayout {
    public final SceneLayout state;
    public final String kind;
    public final TextView hintText;
    public final BoardView board; public final LinearLayout actionContainer;
    /**
     * Slot i holds the view built for action i by the last refreshState, or null when the node has
     * fewer actions; BoardView.onLayout positions only the slots whose parent is the board.
     */
    public final View[] actionViews = new View[4]; public final TextView captionText;
    public final ImageButton hearButton; public final ImageButton readButton;
    public final ImageButton stopButton;
    /**
     * revealed swaps the board for the full caption text and is cleared whenever the step changes;
     * progress goes from 0 to 1 and only affects drawing while animating.
     */
    public boolean revealed; public boolean animating; public float progress;
    /**
     * generation is bumped by every animation start, finish and reset, so a callback carrying an
     * older value knows it is stale.
     */
    public int generation; public GameExperienceView.Scheduler runner = new HideSeekWorkshopView.HandlerTicker();
    /**
     * pendingAction is the index being animated, -1 for none; lastKey and lastState remember what
     * refreshState last saw so it can tell a new step from a plain redraw.
     */
    public int pendingAction = -1; public int lastKey = -1; public String lastState = "";

    public RotationStageView(Context context, SceneLayout sceneState) {
        super(context); state = sceneState; kind = sceneState.config.optString("sceneKind375"); setTag("rotation375-stage"); LinearLayout tools = new LinearLayout(context); tools.setGravity(Gravity.CENTER_VERTICAL);
        hintText = createLabel("点图来试试", 12);
        tools.addView(hintText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听当前任务", "r375-hear", sceneState::speakPrompt);
        // The read button's action only flips revealed; the swap between board and caption is
        // applied by refreshState.
        readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "r375-read", () -> revealed = !revealed);
        stopButton = createActionButton(ForestActionIcon.ForestAction.STOP, "停止当前动作", "r375-stop", this::reset);
        for (View button : new View[]{hearButton, readButton, stopButton})
            tools.addView(button, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        addView(tools, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // This 235dp height is provisional; refreshState resets it to 145, 210 or 240dp depending
        // on phase and action count.
        board=new BoardView(context); board.setTag("r375-board"); addView(board,new LinearLayout.LayoutParams(MATCH_PARENT,dpToPx(235)));
        captionText=createLabel("",15); addView(captionText,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        actionContainer=new LinearLayout(context); addView(actionContainer,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); refreshState();
    }
    // Animation progress update; ignored once the run it belongs to is stale.
    public static void onAnimationProgress(RotationStageView view, int version, Object snapshot, String snapshotKey, Float value) {
        // Takes a value only if it belongs to the current run (version equals generation) and the
        // session values are the same object with the same string form as at the start, so a late
        // tick after reset or a step change cannot move the drawing.
        if (version == view.generation && view.canInteract() && snapshot == view.state.session.values() && snapshotKey.equals(view.state.session.values().toString())) { view.progress = value; view.board.invalidate(); }
    }
    @Override public boolean isActionable(){return state!=null&&state.session.isInteractive()&&state.windowFocused;}
    @Override public View getResizableView(){return board;}
    @Override public Object currentState(){return state.session.values();}
    @Override public void onDetachedFromWindow(){reset();super.onDetachedFromWindow();}
    /**
     * Focus loss cancels any running animation before refreshing; isActionable also requires
     * windowFocused.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus){super.onWindowFocusChanged(hasWindowFocus);if(!hasWindowFocus)reset();refreshState();}

    @Override public void refreshState() {
        // The step is identified by the end node index plus the string form of the session values;
        // a change in either counts as a new step.
        int pos = currentKey(); String stateKey = state.session.values().toString();
        // A new step cancels any animation and hides the full text; a redraw of the same step
        // keeps them.
        if(pos != lastKey || !stateKey.equals(lastState)) { reset(); lastKey = pos; lastState = stateKey; revealed = false; }
        JSONArray actions = state.currentNode().optJSONArray("actions");
        // Action buttons are enabled only when interaction is possible, nothing is animating or
        // playing, and the node is not terminal.
        int count = actions == null ? 0 : actions.length(); boolean active = canInteract() && !animating && !state.isPlaying() && !state.currentNode().optBoolean("terminal");
        // Hint priority: animating first, then no actions left, then the execute phase (wording
        // chosen by visualRotation411), else the default prompt.
        hintText.setText(animating ? "看一看变化"
                : count == 0 ? "做到了，点做好了" : getPhase().equals("execute") ? (state.config.optBoolean("visualRotation411")?"点狐狸转动":"点小狐狸来转动") : "点图来试试");
        hearButton.setEnabled(canInteract() && !animating); readButton.setEnabled(canInteract() && !animating); stopButton.setVisibility(animating?View.VISIBLE:View.INVISIBLE); stopButton.setEnabled(canInteract() && animating);
        captionText.setText(state.getShortPrompt()); captionText.setVisibility(revealed ? View.VISIBLE : View.GONE); board.setVisibility(revealed ? View.GONE : View.VISIBLE); boolean buildLike = isBuildOrCompare();
        actionContainer.setVisibility(revealed || !buildLike ? View.GONE : View.VISIBLE);
        // Build and compare phases move the actions below the board, so it shrinks to 145dp;
        // otherwise four compass buttons need 240dp and any other count 210dp.
        board.getLayoutParams().height = dpToPx(buildLike ? 145 : count == 4 ? 240 : 210);
        // Action views are rebuilt from scratch on every refresh; the board's only children are
        // these labels.
        board.removeAllViews(); actionContainer.removeAllViews();
        // At most four actions are shown; extra entries in the JSON array are ignored.
        for(int i=0;i<4;i++) {
            actionViews[i] = null;
            if(i >= count) continue;
            // Build and compare actions become cards in actionContainer, a drawn icon over a text
            // label, sharing the width equally.
            View button; if(buildLike){LinearLayout card=new LinearLayout(getContext()); button=card; card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setBackground(buildStateBackground());
                card.addView(new ActionIconView(getContext(), i), new LinearLayout.LayoutParams(MATCH_PARENT,dpToPx(48))); TextView label=createLabel(actionLabel(i),14); label.setMinHeight(dpToPx(42)); card.addView(label,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); params.setMargins(dpToPx(3),dpToPx(3),dpToPx(3),dpToPx(3)); actionContainer.addView(card,params);
            } else { TextView text=createLabel(actionLabel(i),14); button=text; text.setGravity(count == 4 ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); if(count==4) text.setBackground(buildStateBackground());
                // The 48dp size here is replaced in BoardView.onLayout, which measures each label
                // exactly to its compass cell or to the strip below the program.
                text.setPadding(dpToPx(3),dpToPx(3),dpToPx(3),dpToPx(4)); board.addView(text,new FrameLayout.LayoutParams(dpToPx(48),dpToPx(48)));
            }
            // The listener checks enabled and canInteract again because state may have changed
            // since this view was built; performAction repeats its own guards as well.
            button.setTag("r375-action:"+i);button.setContentDescription(getAction(i).optString("label"));button.setFocusable(true);button.setEnabled(active);final int index=i;button.setOnClickListener(v->{if(v.isEnabled()&&canInteract())performAction(index);});actionViews[i]=button;
        }
        board.setContentDescription(state.getShortPrompt()); board.requestLayout(); board.invalidate();
    }

    /**
     * Draws the scene in onDraw and places the action labels itself in onLayout; both read the
     * current node, so it must be invalidated after state changes.
     */
    public final class BoardView extends FrameLayout {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Drawable[] pieceDrawables = new Drawable[4];
        /**
         * setWillNotDraw(false) is needed because a FrameLayout skips onDraw by default. The
         * frames are used as base piece, rotating piece, compare picture and program strip, in
         * that order.
         */
        public BoardView(Context context){super(context);setWillNotDraw(false); for(int i=0;i<4;i++) pieceDrawables[i] = new ResourceDrawable(context, "v375:"+i); }
        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas); float w=getWidth(), h=getHeight();
            drawProgram(canvas);
            // Example: w=400, h=240 in the execute phase gives size=min(200,120)=120, centred at
            // (200,136.8).
            float size = Math.min((getPhase().equals("predict")||getPhase().equals("answer")?0.46f:0.50f)*w,
                    (isBuildOrCompare() ? 0.40f:0.50f)*h);
            float cx=w*.5f, cy=isBuildOrCompare()?h*0.66f:h*0.57f; drawPiece(canvas,0,new RectF(cx-.5f*size,cy-.5f*size,cx+.5f*size,cy+.5f*size));
            // 90° per facing step, plus during an execute animation the pending action's
            // motionTurn375 scaled by progress: facing 1, turn -1, progress 0.5 gives 90-45=45°.
            float angle = state.currentNode().optInt("facing375") * 90f; if(animating && getPhase().equals("execute")) angle += getAction(pendingAction).optInt("motionTurn375")*90f*progress;
            canvas.save(); canvas.rotate(angle,cx,cy); drawPiece(canvas,1,new RectF(cx-.44f*size,cy-.44f*size,cx+.44f*size,cy+.44f*size)); canvas.restore(); if(!(getPhase().equals("predict")||getPhase().equals("answer"))) drawArrow(canvas,cx,cy-size*.55f,dpToPx(10),0,0xff84916b);
            // While a predict action animates, the guess arrow already shows the pending choice.
            int guess = state.currentNode().optInt("guess375", -1); if(animating && getPhase().equals("predict")) guess = pendingAction;
            if(guess >= 0 && (getPhase().equals("predict")||getPhase().equals("answer"))) { drawLabel(canvas,"我猜",w*.12f,h*.38f); drawArrow(canvas,w*.12f,h*.57f,dpToPx(27),guess,0xffb37a2a); }
            // Compare scenes add the earlier picture and a right-facing arrow labelled as the
            // original way once comparing, finishing or in a demo node.
            if(kind.equals("compare") && (getPhase().equals("compare") || getPhase().equals("finish") || state.currentNode().optBoolean("demo375"))) {
                drawPiece(canvas,2,new RectF(w*.01f,h*.38f,w*.22f,h*.86f)); drawLabel(canvas,"原办法",w*.88f,h*.40f); drawArrow(canvas,w*.88f,h*.62f,dpToPx(27),1,0xff487b5e);
            }
            // The bottom row shows the facing after each executed step: d sums program turns mod
            // 4, floorMod keeping -1 as 3. Program [1,-1,2] with done375=2 draws three arrows
            // facing 0, 1, 0.
            if(!(getPhase().equals("predict")||getPhase().equals("answer"))){JSONArray program=state.currentNode().optJSONArray("program375"); int executed=state.currentNode().optInt("done375"); int d=0; for(int i=0;i<=executed;i++){ if(i>0)d=Math.floorMod(d+program.optInt(i-1),4); drawArrow(canvas,w*.34f+i*(w*.11f),h*.88f,dpToPx(16),d,0xff548969);}}
        }
        public void drawProgram(Canvas canvas) {
            // The program strip is 54dp tall and as wide as the smaller of 70% of the view width
            // and 210dp, centred.
            JSONArray program=state.currentNode().optJSONArray("program375"); int done=state.currentNode().optInt("done375"); float w=getWidth(); float h=getHeight(); float y=dpToPx(54); float lineWidth=Math.min(w*.7f,dpToPx(210)); float left=(w-lineWidth)/2f;
            // Predict scenes show only the first two turns as arcs, green once executed, and skip
            // the strip.
            if(kind.equals("predict")) { for(int i=0;i<2;i++) { float x=w*(.4f+i*.2f); drawTurnArc(canvas,x,y*.5f,dpToPx(29),program.optInt(i),i<done?0xff328263:0xff654521);} return; }
            // Each of three slots shows a program entry, or during a build animation the pending
            // button's turn (1, -1, 2 for right, left, half), or a dot when empty. Slots sit at
            // 24%, 50% and 76% of the group width.
            drawPiece(canvas,3,new RectF(left,0,left+lineWidth,y)); for(int i=0;i<3;i++){ int turn=i<program.length()?program.optInt(i):animating&&getPhase().equals("build")&&i==program.length()?new int[]{1,-1,2}[pendingAction]:0; float group=Math.min(lineWidth,y*2.8235292f); float x=(w-group)/2f+group*(.24f+i*.26f); if(turn!=0)drawTurnArc(canvas,x,y*.5f,dpToPx(27),turn,i<done?0xff328263:0xff654521); else {paint.setColor(0xffc6b087); canvas.drawCircle(x,y*.5f,dpToPx(2.5f),paint);} }
        }
        /**
         * frame indexes pieceDrawables, so it must be 0 to 3; bounds are rounded to whole pixels.
         */
        public void drawPiece(Canvas canvas,int frame,RectF bounds) { Drawable drawable = pieceDrawables[frame]; drawable.setBounds(Math.round(bounds.left),Math.round(bounds.top),Math.round(bounds.right),Math.round(bounds.bottom)); drawable.draw(canvas); }
        /**
         * The arrow points up at dir 0 and each step rotates it 90° clockwise, so 0 to 3 are up,
         * right, down, left, matching the predict labels.
         */
        public void drawArrow(Canvas canvas,float cx,float cy,float radius,int dir,int color) { canvas.save(); canvas.translate(cx,cy); canvas.rotate(dir*90); paint.setStyle(Paint.Style.FILL); paint.setColor(color); Path path=new Path(); path.moveTo(0,-radius*.48f);path.lineTo(radius*.32f,-radius*.1f);path.lineTo(radius*.12f,-radius*.1f);path.lineTo(radius*.12f,radius*.42f);path.lineTo(-radius*.12f,radius*.42f);path.lineTo(-radius*.12f,-radius*.1f);path.lineTo(-radius*.32f,-radius*.1f); path.close(); canvas.drawPath(path,paint); canvas.restore(); }
        /**
         * The arc starts at the top and sweeps turn×90°, positive clockwise. The head at its end
         * follows the tangent, flipped by the sign of turn, and a dot marks the start. The shared
         * paint is left in FILL style.
         */
        public void drawTurnArc(Canvas canvas,float cx,float cy,float radius,int turn,int color) { paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dpToPx(2.5f)); paint.setStrokeCap(Paint.Cap.ROUND); RectF oval=new RectF(cx-radius*.32f,cy-radius*.32f,cx+radius*.32f,cy+radius*.32f); float start=-90f; float sweep=turn*90f; canvas.drawArc(oval,start,sweep,false,paint); float end=start+sweep; double rad=Math.toRadians(end); float tx=cx+(float)Math.cos(rad)*(radius*.32f); float ty=cy+(radius*.32f)*(float)Math.sin(rad); float tipX=-(float)Math.sin(rad)*Math.signum(turn); float tipY=(float)Math.cos(rad)*Math.signum(turn); float back=.20f*radius; float side=.14f*radius; canvas.drawLine(tx,ty,tx-back*tipX+side*tipY,ty-back*tipY-side*tipX,paint); canvas.drawLine(tx,ty,tx-back*tipX-side*tipY,ty-back*tipY+side*tipX,paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx,cy-radius*.32f,dpToPx(2f),paint); }
        /**
         * Style and colour are set on every call because the paint is shared with the other draw
         * helpers.
         */
        public void drawLabel(Canvas canvas,String text,float x,float y) { paint.setStyle(Paint.Style.FILL);paint.setColor(0xff675032);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(dpToPx(12)); canvas.drawText(text,x,y,paint); }
        /**
         * With four actions each label is centred on a compass point (top, right, bottom, left),
         * matching direction indices 0 to 3. Otherwise it fills the area below the 54dp strip,
         * inset 20dp. Views outside the board, such as build cards, are skipped.
         */
        @Override public void onLayout(boolean changed,int left,int top,int right,int bottom){int n=state.currentNode().optJSONArray("actions")==null?0:state.currentNode().optJSONArray("actions").length(); for(int i=0;i<actionViews.length;i++){View b=actionViews[i]; if(b==null||b.getParent()!=this)continue;int l,t,r,bo; if(n==4){float[][]p={{.5f,.28f},{.88f,.57f},{.5f,.89f},{.12f,.57f}};int s=dpToPx(48);int cx=Math.round(p[i][0]*getWidth()),cy=Math.round(p[i][1]*getHeight());l=cx-s/2;t=cy-s/2;r=l+s;bo=t+s;}else{l=dpToPx(20);r=getWidth()-dpToPx(20);t=dpToPx(55);bo=getHeight()-dpToPx(3);}b.measure(MeasureSpec.makeMeasureSpec(r-l,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(bo-t,MeasureSpec.EXACTLY));b.layout(l,t,r,bo);}}
    }
    /**
     * Icon for a build or compare card, hidden from accessibility because the card's content
     * description already names the action.
     */
    public final class ActionIconView extends View{public final int index; public ActionIconView(Context context,int actionIndex){super(context); index=actionIndex; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);}
        /**
         * In build it draws the turn arc for its button. Otherwise it draws the guessed arrow
         * (predict scenes) or a right-facing one, an equals sign and the node's facing, with a
         * slash on the second card to read as not-equal.
         */
        @Override public void onDraw(Canvas canvas){float w=getWidth(),h=getHeight(); if(getPhase().equals("build")){float cx=w*.5f,cy=h*.5f,r=Math.min(w*.6f,h*.85f); int[]turn={1,-1,2}; board.drawTurnArc(canvas,cx,cy,r,turn[index],0xff6d512a); return;} int source = kind.equals("predict") ? state.currentNode().optInt("guess375") : 1; int target = state.currentNode().optInt("facing375"); board.drawArrow(canvas,w*.25f,h*.5f,h*.65f,source,0xffb7853f); board.drawArrow(canvas,w*.75f,h*.5f,h*.65f,target,0xff487b5e); board.paint.setColor(0xff675032);board.paint.setStrokeWidth(dpToPx(2)); canvas.drawLine(w*.43f,h*.43f,w*.57f,h*.43f,board.paint); canvas.drawLine(w*.43f,h*.57f,w*.57f,h*.57f,board.paint); if(index==1)canvas.drawLine(w*.46f,h*.72f,w*.54f,h*.28f,board.paint);} }
    /**
     * In execute, motionTurn375 picks the wording: -2 and 2 are half turns, other negatives are
     * left and everything else is right.
     */
    public String actionLabel(int index){if(getPhase().equals("predict")||getPhase().equals("answer"))return new String[]{"上","右","下","左"}[index];if(getPhase().equals("build"))return new String[]{"右转","左转","半圈"}[index];if(getPhase().equals("compare"))return index==0?"相同":"不同"; if(getPhase().equals("reset"))return "再试一次"; JSONObject item=getAction(index); int turn=item.optInt("motionTurn375"); return turn==-2?"左转半圈":turn==2?"转半圈":turn<0?"向左转":"向右转";}
    /**
     * getAction returns null when the node has no actions or index is out of range.
     */
    public boolean isBuildOrCompare(){return getPhase().equals("build")||getPhase().equals("compare");} public String getPhase(){return state.currentNode().optString("phase375");} public JSONObject getAction(int index){JSONArray actions=state.currentNode().optJSONArray("actions"); return actions == null ? null : actions.optJSONObject(index);}
    /**
     * Actions without a non-negative to run at once; others animate for 900 ms first. On
     * completion a stale generation is dropped and the generation is bumped so late ticks are
     * ignored. The action is applied only if the session values are still the same object and
     * string; otherwise the animation is just cleared.
     */
    public void performAction(int index){if(!canInteract()||animating||state.isPlaying()||state.currentNode().optBoolean("terminal"))return; JSONObject action=getAction(index); if(action==null)return; if(action.optInt("to",-1)<0){state.performAction(index);refreshState();return;} animating=true;pendingAction=index;progress=0f; int myGeneration=++generation; Object snapshot=state.session.values(); String snapshotKey=snapshot.toString(); refreshState(); runner.schedule(900,new GuardedCallback(this,myGeneration,snapshot,snapshotKey),()->{if(myGeneration!=generation)return; generation++; animating=false; if(canInteract()&&snapshot==state.session.values()&&snapshotKey.equals(state.session.values().toString())){state.performAction(index);pendingAction=-1;progress=0f; refreshState();}else{pendingAction=-1;progress=0f;refreshState();}});}
    /**
     * Bumping generation makes any pending completion or progress callback return without effect.
     */
    public void reset(){generation++;animating=false;pendingAction=-1;progress=0f;runner.stop(); clearPress();}
    /**
     * refreshState compares this key with lastKey to detect a new step.
     */
    public int currentKey(){return SceneLayout.endNodeIndex(state.config,state.session.values());}
}
