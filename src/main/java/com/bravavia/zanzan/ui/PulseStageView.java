/*
 * A ViewGroup for a tap-along rhythm round, with a bear button that starts a round, a drum button
 * for taps, a status line and beat dots drawn above. All state comes from the shared
 * RhythmTapView: its canAnswer, running, generation, session values, player progress and config.
 * Touches are handled in dispatchTouchEvent, which records the pressed button, the generation, a
 * session snapshot and the player progress at down, and acts on up only if none of these has
 * changed. refresh syncs enabled states, images, descriptions and the status text, then
 * invalidates so onDraw repaints the dots from config keys such as beats, lead, unit, tolerance
 * and silent.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * 跟拍舞台：小熊按钮开始一轮，鼓面按钮在播放时跟拍点击，上方画出各拍的拍点。
 */
public final class PulseStageView extends ViewGroup {
    public final RhythmTapView state; public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    public final android.widget.ImageButton bearButton,drumButton;
    public final TextView statusView;
    /**
     * Four drawables are loaded once; refresh shows index 0, 1 or 3 on the bear and the drum
     * always shows index 2.
     */
    public final Drawable[] dotDrawables=new Drawable[4];
    /**
     * -1 matches no asset index, so the first refresh always sets the bear image.
     */
    public int currentDrawableIndex=-1;
    /**
     * Button of the press being tracked, or null when there is none.
     */
    public View pressedView;

    /**
     * The constructor ends with refresh so the initial enabled states, descriptions and status are
     * set before the first draw.
     */
    public PulseStageView(Context context,RhythmTapView view){super(context);state=view;setTag("pulse356-stage");setWillNotDraw(false);
        for(int i=0;i<4;i++)dotDrawables[i]=new ResourceDrawable(context,"v203:cast:"+i);
        bearButton=createButton(context,"pulse356-bear","点小熊，开始跟拍");
        // A bear click reaches this listener through performClick on ACTION_UP and checks
        // canAnswer again.
        bearButton.setOnClickListener(item->{if(state.canAnswer())state.startRound();});
        addView(bearButton);drumButton=createButton(context,"pulse356-drum","跟着亮点轻点鼓面");drumButton.setImageDrawable(dotDrawables[2]);
        // This listener calls tap() with no beat, while the touch path calls tapAt with the
        // progress recorded at touch down.
        drumButton.setOnClickListener(item->state.tap());addView(drumButton);
        statusView=new TextView(context);statusView.setTag("pulse356-status");statusView.setTextSize(12f);
        statusView.setTextColor(0xff395b4c);statusView.setGravity(Gravity.CENTER);statusView.setMaxLines(2);
        statusView.setIncludeFontPadding(false);statusView.setBackgroundColor(Color.TRANSPARENT);statusView.setPadding(0,0,0,0);addView(statusView);refresh();}
    /**
     * The drum counts as active only while answering is allowed and a round is running.
     */
    public final boolean isDrumActive(){return state.canAnswer()&&state.running;}
    /**
     * Values captured at ACTION_DOWN and compared on later events of the same gesture.
     */
    public float downX,downY,downBeat;public int downToken;public String downSnapshot;
    /**
     * Can be called with nothing pressed; it undoes the drum scale, clears the pressed state and
     * snapshot and lets the parent intercept touches again.
     */
    public void resetPress(){if(state.config.optBoolean("visualPulse422")){drumButton.setScaleX(1f);drumButton.setScaleY(1f);}
        if(pressedView!=null)pressedView.setPressed(false);pressedView=null;downSnapshot=null;
        if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(false);}
    /**
     * 按下时记住命中的按钮，抬起时仍在按钮内才触发；滑出、多指和轮次变化都会作废本次点击。
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event){
        // Every event returns true, so child buttons never get touches directly; their actions
        // come only from this method.
        int action=event.getActionMasked();
        if(action==MotionEvent.ACTION_DOWN){
            // A new down clears any press left over from the previous gesture.
            resetPress();
            // Returning with pressedView null makes the rest of this gesture be ignored at the
            // null check below.
            if(!state.canAnswer()) return true;
            downX=event.getX();
            downY=event.getY();
            // The bear wins if both bounds contain the point; the drum is only pressed while
            // isDrumActive.
            if(hitTest(bearButton,downX,downY)&&bearButton.isEnabled())pressedView=bearButton;
            else if(hitTest(drumButton,downX,downY)&&isDrumActive())pressedView=drumButton;
            if(pressedView!=null){
                // Generation and session text are recorded so a round restart or a recorded tap
                // during the press cancels it.
                downToken=state.generation;
                downSnapshot=state.session.values().toString();
                // The beat is taken at touch down, so a drum tap is timed by when the finger
                // landed, not when it lifted.
                downBeat=state.player.getProgress();
                pressedView.setPressed(true);
                if(pressedView==drumButton&&state.config.optBoolean("visualPulse422")){
                    drumButton.setScaleX(0.96f);
                    drumButton.setScaleY(0.96f);
                }
                // Keeps a scrolling parent from taking the gesture while a press is tracked.
                if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        if(pressedView==null)return true;
        // Cancel, a second finger, lost answering, a new generation or a changed session all drop
        // the press.
        if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN
                ||event.getPointerCount()>1||!state.canAnswer()
                ||downToken!=state.generation
                ||!downSnapshot.equals(state.session.values().toString())){resetPress();return true;}
        // Distance is measured from the down point against the scaled touch slop.
        boolean move=Math.hypot(event.getX()-downX,event.getY()-downY)
                >ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if(action==MotionEvent.ACTION_MOVE&&move){resetPress();return true;}
        // Target and beat are saved before resetPress clears the fields, then the up point is
        // hit-tested against the same child.
        if(action==MotionEvent.ACTION_UP){View target=pressedView;boolean inside=hitTest(target,event.getX(),event.getY());
            // The drum re-checks isDrumActive at release and sends the beat recorded at down.
            float beat=downBeat;resetPress(); if(inside){if(target==bearButton)target.performClick();else if(isDrumActive())state.tapAt(beat);}return true;}
        return true;
    }
    /**
     * Clears the press and releases the parent's intercept block when the view leaves the window.
     */
    @Override public void onDetachedFromWindow(){resetPress();super.onDetachedFromWindow();}
    @Override public void onMeasure(int widthSpec,int heightSpec){int width=MeasureSpec.getSize(widthSpec);
        // Child sizes are fixed in dp; the drum is min(190dp, width − 112dp) wide, e.g. 168 px on
        // a 280 px view at density 1. The height is 278dp plus the status view's 38dp.
        measureExactly(bearButton,dp(90),dp(110));measureExactly(drumButton,Math.min(dp(190),width-dp(112)),dp(166));measureExactly(statusView,width-dp(12),dp(38));setMeasuredDimension(width,dp(278)+statusView.getMeasuredHeight());}
    /**
     * The bear sits 8dp from the left, the drum 8dp from the right edge, and the status line
     * starts at 278dp.
     */
    @Override public void onLayout(boolean changed,int left,int top,int right,int bottom){layoutChild(bearButton,dp(8),dp(132));layoutChild(drumButton,getWidth()-dp(8)-drumButton.getMeasuredWidth(),dp(106));layoutChild(statusView,dp(6),dp(278));}
    public final int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Left and top are inclusive and right and bottom exclusive, in this view's coordinates, which
     * match the event coordinates because the buttons are direct children.
     */
    public final boolean hitTest(View view,float x,float y){return x>=view.getLeft()&&x<view.getRight()
            &&y>=view.getTop()&&y<view.getBottom();}
    public final android.widget.ImageButton createButton(Context context,String tag,String description){
        android.widget.ImageButton button=new android.widget.ImageButton(context);button.setTag(tag);
        button.setContentDescription(description);button.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);button.setBackgroundColor(Color.TRANSPARENT);button.setPadding(0,0,0,0);button.setFocusable(true);return button;}
    /**
     * Math.max(1, width) keeps the measured width positive when the view is too narrow.
     */
    public final void measureExactly(View view,int width,int height){view.measure(MeasureSpec.makeMeasureSpec(Math.max(1,width),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));}
    public final void layoutChild(View view,int left,int top){view.layout(left,top,left+view.getMeasuredWidth(),top+view.getMeasuredHeight());}
    /**
     * A tracked press is dropped if the round state changed since touch down, matching the checks
     * in dispatchTouchEvent.
     */
    public void refresh(){if(pressedView!=null&&(!state.canAnswer()||downToken!=state.generation
            ||!downSnapshot.equals(state.session.values().toString())))resetPress();
        bearButton.setEnabled(state.canAnswer());
        bearButton.setContentDescription(state.running?"重新开始这一段跟拍":"点小熊，开始跟拍");
        // The bear shows asset 0 while running, otherwise asset 3 when isCorrectTiming passes and
        // asset 1 when it does not.
        int assetIndex=state.running?0:(RhythmTapView
                .isCorrectTiming(state.config,state.session.values())?3:1);
        if(assetIndex!=currentDrawableIndex){currentDrawableIndex=assetIndex;
            bearButton.setImageDrawable(dotDrawables[assetIndex]);}
        drumButton.setEnabled(isDrumActive());drumButton.setAlpha(isDrumActive()?1f:0.7f);
        // Element 0 of the session values is left out of the count, as in onDraw's fill loop.
        int pressed=state.session.values().length()-1;
        drumButton.setContentDescription("跟着亮点轻点鼓面，已点"+pressed+"下，共"
                +RhythmTapView.playableBeats(state.config)+"下");
        // The active beat index is beats × progress, e.g. 8 × 0.3 → 2; it is -1 when no round is
        // running.
        float beat=state.running?state.player.getProgress():-1f;int active=beat<0f?-1:(int)(state.config.optInt("beats",8)*beat);
        String status;
        // While running, the text depends on whether the active beat is still within lead and
        // whether progress has reached 1; otherwise it depends on timing correctness, on whether
        // taps exist, and on whether element 0 equals 1.
        if(state.running){status=active<state.config.optInt("lead",2)?"先听两拍":(beat>=1f?"听完这句话":"轮到你，跟着亮点敲");}
        else status=RhythmTapView.isCorrectTiming(state.config,state.session.values())?"接上啦，点做好了":(state.session.values().length()>1
                ||state.session.values().optInt(0)==1?"点小熊，再来一次":"点小熊，开始跟拍");
        // setText runs only when the text differs, which avoids needless relayout; invalidate
        // always repaints the dots.
        if(!status.contentEquals(statusView.getText()))statusView.setText(status);invalidate();}
    /**
     * Dot spacing is (width − 24dp) / beats, e.g. 336 / 8 = 42 px at density 1 on a 360 px view;
     * the ring is drawn only while progress is in [0, 1).
     */
    @Override public void onDraw(Canvas canvas){RhythmTapView view=state;paint.setStyle(Paint.Style.FILL);paint.setColor(0xeefff9e5);canvas.drawRoundRect(0,0,getWidth(),getHeight(),dp(18),dp(18),paint);int beats=view.config.optInt("beats",8),lead=view.config.optInt("lead",2),unit=view.config.optInt("unit"),tolerance=view.config.optInt("tolerance",220);float left=dp(12),spacing=(getWidth()-dp(24))/(float)beats;float beat=view.running?view.player.getProgress():-1f;int active=beat>=0&&beat<1f?(int)(beat*beats):-1;
        paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(dp(11)*getResources().getConfiguration().fontScale);paint.setColor(0xff456758);
        // The two labels are centred over the lead section and over the remaining beats.
        canvas.drawText("先听2拍",left+spacing*lead/2,dp(28),paint);
        canvas.drawText("跟着点6下",left+spacing*(lead+(beats-lead)/2f),dp(28),paint);
        JSONArray silent=view.config.optJSONArray("silent"),actual=view.session.values();
        for(int index=0;index<beats;index++){float x=left+spacing*(index+.5f),y=dp(61);
            // A beat listed in the silent array gets a dashed outline.
            boolean missing=false;for(int pausedIndex=0;silent!=null&&pausedIndex<silent.length();pausedIndex++)missing|=silent.optInt(pausedIndex)==index;
            // A dot is filled when any tap from element 1 on lies within tolerance of index ×
            // unit; with unit 500 and tolerance 220, a tap at 1180 fills index 2.
            boolean filled=false;for(int pos=1;pos<actual.length();pos++)filled|=Math.abs(actual.optInt(pos)-index*unit)<=tolerance;
            // Lead beats use their own fill colour whether tapped or not.
            paint.setColor(index<lead?0xffbcd8ef:(filled?0xffedc557:0xfffffbeb));paint.setStyle(Paint.Style.FILL);canvas.drawCircle(x,y,dp(9),paint);paint.setColor(0xff8f8059);paint.setStrokeWidth(dp(1));paint.setStyle(Paint.Style.STROKE);
            // The dash effect applies only to this outline and is cleared straight after.
            if(missing)paint.setPathEffect(new DashPathEffect(new float[]{dp(2),dp(2)},0));canvas.drawCircle(x,y,dp(9),paint);paint.setPathEffect(null);
            // The active beat gets a thicker, larger ring.
            if(index==active){paint.setColor(0xffb2791b);paint.setStrokeWidth(dp(3));canvas.drawCircle(x,y,dp(13),paint);}paint.setStyle(Paint.Style.FILL);}
        // A vertical divider at left + spacing × lead separates the lead beats from the rest.
        paint.setColor(0xff799286);paint.setStrokeWidth(dp(1));canvas.drawLine(left+spacing*lead,dp(42),left+spacing*lead,dp(79),paint);
        // The hint is drawn only when silent beats exist; otherwise an empty string is drawn.
        paint.setColor(0xff456758);paint.setTextSize(dp(11)*getResources().getConfiguration().fontScale);canvas.drawText(silent!=null&&silent.length()>0?"虚线拍没有鼓声，也要继续":"",getWidth()/2f,dp(96),paint);}
}
