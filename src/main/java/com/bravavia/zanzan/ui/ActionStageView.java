/*
 * Shows one node of a guided narrative from `controller.config` as a card with three parts: a
 * square scene picture, a caption, and two action slots. Each slot is either a button row (picture
 * plus label) or an outlined hotspot laid over the picture. `refresh()` binds the current node,
 * and `SceneView` draws it. `onMeasure` sizes the card from every node's text, so the card's
 * measured size does not depend on which node is showing; `accepts` caps the height.
 * `dispatchTouchEvent` keeps all touches for itself. It compares an `endNodeIndex` stamp taken at
 * press time with the stamp at release, so a press cannot act on a node state that has since
 * changed.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Picture-first guided card: a scene picture, a caption and two fixed action slots, with gesture and hotspot support. */
public final class ActionStageView extends ViewGroup implements IndexCheck {
    /**
     * Supplies the config, the session, the current node and the actions this card triggers.
     */
    public final SceneLayout controller;
    /** Current node. */
    public JSONObject scene;
    public final int touchSlop;
    public final SceneView sceneView;
    public final TextView caption;
    /**
     * The two slot arrays are indexed by action index; slot i serves action i of the current node.
     */
    public final LinearLayout[] actionLayouts = new LinearLayout[2];
    public final ImageView[] choiceImages = new ImageView[2];
    public final TextView[] actionLabels = new TextView[2];
    /** Hotspot buttons laid over the scene picture. */
    public final TextView[] hotspotViews = new TextView[2];
    /**
     * The picture reference last bound to each slot, so an unchanged picture is not rebuilt on
     * refresh.
     */
    public final String[] choicePictures = new String[2];

    /**
     * The action count of the current node; `refresh` rejects nodes with more than two.
     */
    public int actionCount;
    /**
     * True if any node in the config has a visible action that is not a hotspot. It is computed
     * once and drives the wide layout and the action row height.
     */
    public boolean hasActions;
    public boolean hasPictureChoice;
    /**
     * Set by `onMeasure` and read by `onLayout`, so layout must follow a measure pass.
     */
    public boolean wideLayout;
    /** Largest height available to the card; Integer.MAX_VALUE when unbounded. */
    public int maxSize = Integer.MAX_VALUE;
    /**
     * Starts null, so the first `refresh` always loads a scene drawable.
     */
    public String sceneName;
    public float downX, downY;
    public int pressedIndex = -1;
    /**
     * The `endNodeIndex` at `ACTION_DOWN`; the release activates only if it still matches.
     */
    public int pressedStamp = -1;
    /**
     * Once set, the remaining events of the gesture are consumed and ignored until the next
     * `ACTION_DOWN`.
     */
    public boolean pressCancelled;

    public ActionStageView(Context context, SceneLayout controller) {
        super(context);
        this.controller = controller;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setTag("action201-panel");

        sceneView = new SceneView(context);
        sceneView.setTag("action201-scene");
        sceneView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The picture is hidden from accessibility; the slots carry the content descriptions
        // instead.
        sceneView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(sceneView);
        caption = createCaption(18); caption.setTag("action201-caption"); addView(caption);
        for (int i = 0; i < 2; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL); row.setGravity(Gravity.CENTER); row.setPadding(dp(5), dp(5), dp(5), dp(5));
            row.setBackground(new ButtonBackground(row, false));
            row.setClickable(true); row.setFocusable(true);
            ImageView img = new ImageView(context); img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            TextView label = createCaption(16); label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // This height is only a starting value; `onMeasure` overwrites it with the tallest
            // label across all nodes.
            row.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54 * fontScale())));
            actionLayouts[i] = row; choiceImages[i] = img; actionLabels[i] = label; addView(row);
            TextView hotspot = createCaption(14); hotspot.setClickable(true); hotspot.setFocusable(true); hotspot.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            android.graphics.drawable.GradientDrawable hotDrawable = new android.graphics.drawable.GradientDrawable();
            hotDrawable.setColor(0x18FFF6CB); hotDrawable.setCornerRadius(dp(14));
            hotDrawable.setStroke(dp(2), context.getColor(R.color.zz_guided_gold)); hotspot.setBackground(hotDrawable);
            hotspotViews[i] = hotspot; addView(hotspot);
        }
        // Requires the config to hold a `nodes` array of objects. Hidden actions and hotspot
        // actions do not count toward `hasActions`.
        JSONArray nodes = controller.config.optJSONArray("nodes");
        for (int i=0;i<nodes.length();i++) { JSONArray ch=nodes.optJSONObject(i).optJSONArray("actions"); if(ch!=null) for(int j=0;j<ch.length();j++) { JSONObject ac=ch.optJSONObject(j); hasActions |= (!ac.has("hotspot201") && !ac.optBoolean("hidden180")); hasPictureChoice |= ac.has("choicePicture201"); } }
        refresh();
    }

    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Clamped at 1 so a small system font never shrinks the reserved sizes.
     */
    private float fontScale() { return Math.max(1f, getResources().getConfiguration().fontScale); }
    /**
     * Uses this view's coordinates and `actionView`, so a hotspot slot is tested by its overlay
     * bounds. Returns the first visible, enabled slot under the point, or -1.
     */
    private int hitTestAction(float x, float y) {
        for (int i=0;i<actionCount;i++) { View c=actionView(i); if(c.getVisibility()==VISIBLE && c.isEnabled() && x>=c.getLeft()&&x<c.getRight()&&y>=c.getTop()&&y<c.getBottom()) return i; }
        return -1;
    }
    /**
     * Sizes are floored at 1px so a zero or negative request still measures.
     */
    private void measureExactly(View child, int w, int h) { child.measure(MeasureSpec.makeMeasureSpec(Math.max(1,w), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1,h), MeasureSpec.EXACTLY)); }
    private void layoutAt(View child,int x,int y) { child.layout(x,y,x+child.getMeasuredWidth(),y+child.getMeasuredHeight()); }
    private TextView createCaption(int size){TextView v=new TextView(getContext()); v.setTextSize(size); v.setTextColor(getContext().getColor(R.color.zz_guided_ink)); v.setGravity(Gravity.CENTER); v.setMaxLines(4); v.setIncludeFontPadding(false); v.setPadding(dp(5),dp(5),dp(5),dp(5)); return v;}

    /**
     * Draws the current `scene` node. The `drawableCache` keys drawables by reference and only
     * ever grows. `touchIndex` holds the node stamp taken when a gesture starts.
     */
    public final class SceneView extends AppCompatImageView {
        public final PathGestureTracker gestures = new PathGestureTracker(this);
        public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Map<String, Drawable> drawableCache=new HashMap<>(); public final CachedTextRenderer predictionBubble=new CachedTextRenderer(); public int touchIndex=-1;
        public SceneView(Context context){ super(context); setClickable(true); }
        @Override public boolean performClick(){ super.performClick(); return true; }
        public final void drawPicture(Canvas c,String ref,RectF r){ Drawable d=drawableCache.get(ref); if(d==null){d=new ResourceDrawable(getContext(),ref); drawableCache.put(ref,d);} d.setBounds((int)r.left,(int)r.top,(int)r.right,(int)r.bottom); d.draw(c);}
        /**
         * With `occlusion201` the picture is drawn procedurally: a ball image standing on the 80%
         * height line, plus a gradient ramp. "side" moves the ball to 64% of the width and shrinks
         * the ramp to a thin strip. For example, with w=400 the ball is 160px wide and centred at
         * x=256.
         */
        @Override public void onDraw(Canvas c){ JSONObject node=scene; if(node==null) return; float w=getWidth(),h=getHeight(); if(node.has("occlusion201")){c.drawColor(0xFFFFFBEF);boolean side=node.optString("occlusion201").equals("side");float ball=w*.40f;float bx=w*(side?.64f:.5f);float bottom=h*.80f;drawPicture(c,"v201:ballbear:4",new RectF(bx-ball/2f,bottom-ball,bx+ball/2f,bottom)); RectF ramp=side?new RectF(w*.22f,h*.51f,w*.265f,bottom):new RectF(w*.14f,h*.51f,w*.86f,bottom);p.setStyle(Paint.Style.FILL); p.setShader(new LinearGradient(ramp.left,0,ramp.right,0,new int[]{0xFFC99452,0xFFEAC181,0xFFD5A15D},null,Shader.TileMode.CLAMP));c.drawRoundRect(ramp,dp(5),dp(5),p);p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(2));p.setColor(0xFFA87435);c.drawRoundRect(ramp,dp(5),dp(5),p);p.setStyle(Paint.Style.FILL);}
        else if (node.optBoolean("lines201")) {
            // Two gold bars drawn on a plain background; the base image is not drawn.
            c.drawColor(0xFFFFFBEF); p.setColor(getContext().getColor(R.color.zz_guided_gold)); c.drawRoundRect(w*.15f,h*.37f,w*.85f,h*.44f,dp(7),dp(7),p); c.drawRoundRect(w*.4f,h*.65f,w*.6f,h*.72f,dp(7),dp(7),p);
        } else if (node.optBoolean("square201")) { super.onDraw(c); if(node.optBoolean("terminal")){ p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(4)); p.setColor(getContext().getColor(R.color.zz_guided_green)); c.drawRect(w*.25f,h*.25f,w*.75f,h*.75f,p); p.setStyle(Paint.Style.FILL); } }
        else { int save=c.save();
            // A swaying node rotates up to ±4 degrees around a point at 78% of the height, with a
            // period equal to the audio pause (at least 200ms); a 1000ms pause gives one full
            // swing per second. Redraws are reposted only while attached. Past 42% of gesture
            // progress, the `gestureEnd201` picture replaces the base image.
            if(node.optBoolean("sway201")&&controller.isPlaying()&&PanelHelper.areAnimationsEnabled()){c.rotate((float)Math.sin(SystemClock.uptimeMillis()*Math.PI*2/Math.max(200,controller.audio.getPauseMs()))*4,w*.5f,h*.78f);if(isAttachedToWindow())postInvalidateOnAnimation();} if(node.has("gestureEnd201")&&gestures.engaged&&gestures.progress>.42f)drawPicture(c,node.optString("gestureEnd201"),new RectF(0,0,w,h)); else super.onDraw(c);c.restoreToCount(save);
        }
        // The beat dots are spaced 12% of the width apart, starting at 38%; three beats sit at
        // 38%, 50% and 62%.
        if (node.has("beats201")){int n=node.optInt("beats201");for(int i=0;i<n;i++){p.setColor(getContext().getColor(R.color.zz_guided_green));c.drawCircle(w*.38f+i*w*.12f,h*.93f,dp(8),p);}}
        // The gesture overlay is drawn last so it sits above the picture and the text.
        if(node.has("prediction201")){p.setColor(getContext().getColor(R.color.zz_guided_ink));p.setTextSize(dp(15*fontScale()));predictionBubble.drawText(c,"刚才猜："+node.optString("prediction201"),p,0,h-dp(36*fontScale()),w);} if(node.has("gesture182")) gestures.draw(c,node); }
    }

    /**
     * Children never receive touches directly; slot clicks arrive only through `performClick`
     * below. Requires `scene` to be set, which the constructor's `refresh` does.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if(scene.has("gesture182")){
            // The stamp taken at down is later compared with the live value, so a gesture begun
            // before the node state changed is not performed.
            if(action==MotionEvent.ACTION_DOWN)sceneView.touchIndex=SceneLayout.endNodeIndex(controller.config,controller.session.values());
            // Gesture nodes hand the touch to the scene picture in its own coordinates.
            MotionEvent local=MotionEvent.obtain(e); local.offsetLocation(-sceneView.getLeft(),-sceneView.getTop());
            // The gesture counts only while the session is interactive, nothing is playing and the
            // stamp is unchanged. The two callbacks perform the gesture for the captured stamp or
            // speak the config's repair line.
            boolean result=sceneView.gestures.handleTouch(local,scene,controller.session.isInteractive()&&!controller.isPlaying()&&sceneView.touchIndex==SceneLayout.endNodeIndex(controller.config,controller.session.values()),()->controller.performGestureAt(sceneView.touchIndex),()->controller.session.speakFlush(controller.config.optString("repair"), true));
            local.recycle(); return result;
        }
        // Moving past the touch slop cancels the press; only lifting over the pressed action activates it.
        if(action==MotionEvent.ACTION_DOWN){pressCancelled=false;pressedIndex=hitTestAction(e.getX(),e.getY());pressedStamp=SceneLayout.endNodeIndex(controller.config,controller.session.values());downX=e.getX();downY=e.getY(); if(pressedIndex>=0)actionView(pressedIndex).setPressed(true); return pressedIndex>=0;}
        // A cancel, a second finger, or a move beyond the slop ends the press but still consumes
        // the event.
        if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN||(action==MotionEvent.ACTION_MOVE&&Math.hypot(e.getX()-downX,e.getY()-downY)>touchSlop)){resetPress();return true;}
        if(pressCancelled) return true; if(action!=MotionEvent.ACTION_UP||pressedIndex<0) return pressedIndex>=0;
        int index=pressedIndex;
        // The release must land on the same slot while the stamp matches, the session is
        // interactive and nothing plays.
        boolean activate=hitTestAction(e.getX(),e.getY())==index&&pressedStamp==SceneLayout.endNodeIndex(controller.config,controller.session.values())&&controller.session.isInteractive()&&!controller.isPlaying();
        View pressed=actionView(index);
        // The press is cleared before the click runs, so any work in the listener sees no active
        // press.
        resetPress(); if(activate) pressed.performClick(); return true;
    }
    // Non-positive sizes mean unbounded; returns whether the size changed.
    @Override public boolean accepts(int size){ if(size<=0) size=Integer.MAX_VALUE; if(size==maxSize) return false; maxSize=size; LayoutRequester.forceLayoutUpTree(this); return true; }
    /**
     * Requires the current node to have an actions array with an entry at this index.
     */
    public final View actionView(int index){return scene.optJSONArray("actions").optJSONObject(index).has("hotspot201")?hotspotViews[index]:actionLayouts[index];}
    public void resetPress(){pressCancelled=true;pressedIndex=-1;sceneView.gestures.reset();for(LinearLayout v:actionLayouts)v.setPressed(false);for(TextView v:hotspotViews)v.setPressed(false);}

    /**
     * The width is taken from the spec as given; the height is computed and ignores the spec.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width=MeasureSpec.getSize(widthMeasureSpec), gap=dp(8);
        wideLayout=hasActions && width>=dp(700);
        // Compact sizing when less than 480dp of height is available.
        boolean compact=maxSize<dp(480);
        // In the narrow layout with actions, a 360dp width gives min(344dp, 400dp) = 344dp.
        int sceneSide=wideLayout?Math.min(dp(430), width/2-gap):Math.min(width-gap*2, dp(hasActions ? 400 : 480));
        int captionWidth = wideLayout ? width - sceneSide - gap*3 : width-gap*2;
        // Reserve room for the tallest caption and action label across all nodes.
        int actionHeight=dp((compact?28:54)*fontScale());
        for(TextView label:actionLabels) label.setTextSize(compact?14:16);
        JSONArray nodes=controller.config.optJSONArray("nodes"); int captionHeight=0;
        // A node's caption counts only when its `shortPrompt201` text differs from its
        // `shortPrompt183` text, both falling back to `prompt`. If no node differs, the height
        // stays 0 and the caption is hidden. Each label is measured at half the text width minus
        // the gap and 20dp of padding.
        for(int i=0;nodes!=null&&i<nodes.length();i++){JSONObject node=nodes.optJSONObject(i); String text=controller.fillNames(node.optString("shortPrompt201",node.optString("prompt"))); if(!text.equals(controller.fillNames(node.optString("shortPrompt183",node.optString("prompt")))))captionHeight=Math.max(captionHeight, TextMeasurer.buildLayout(caption,text,Math.max(1,captionWidth-dp(10))).getHeight()+dp(10)); JSONArray actions=node.optJSONArray("actions"); for(int j=0;actions!=null&&j<actions.length();j++){JSONObject action=actions.optJSONObject(j); if(action.optBoolean("hidden180")||action.has("hotspot201")) continue; String label=controller.fillNames(action.optString("label")); actionHeight=Math.max(actionHeight, TextMeasurer.buildLayout(actionLabels[0],label,Math.max(1,(captionWidth-gap)/2-dp(20))).getHeight()+dp(10));}}
        caption.setVisibility(captionHeight==0?GONE:VISIBLE); measureExactly(caption,captionWidth,Math.max(1,captionHeight));
        int row=(captionWidth-gap)/2;
        // Picture choices get a picture area above the label, capped at 145dp.
        int actionSize=!hasActions?0:(hasPictureChoice?(compact?dp(48):Math.min(row,dp(145)))+actionHeight+dp(10):Math.max(dp(48),actionHeight+dp(10)));
        // With a bounded height, the picture shrinks to fit what the text and actions leave, but
        // never below 96dp. Example: at density 2 in the narrow layout, maxSize 700px, caption
        // 100px and actions 150px give 700 − (100 + 150 + 64) = 386px.
        if (maxSize!=Integer.MAX_VALUE) sceneSide=Math.min(sceneSide,Math.max(dp(96),maxSize-(wideLayout?gap*2:captionHeight+actionSize+gap*4)));
        measureExactly(sceneView, sceneSide, sceneSide);
        // The scene may have shrunk above, so the wide text column is widened to match.
        if(wideLayout){captionWidth=width-sceneSide-gap*3; row=(captionWidth-gap)/2;
            measureExactly(caption,captionWidth,Math.max(1,captionHeight));}
        // A hotspot zone is [x, y, width, height] as fractions of the scene side; its size is
        // floored at 48dp. Slots without a zone are measured 1px square.
        for(int i=0;i<2;i++){actionLabels[i].getLayoutParams().height=actionHeight; measureExactly(actionLayouts[i],row,Math.max(dp(48),actionSize)); JSONArray zones=i<actionCount?scene.optJSONArray("actions").optJSONObject(i).optJSONArray("hotspot201"):null; measureExactly(hotspotViews[i],zones==null?1:Math.max(dp(48),(int)(sceneSide*zones.optDouble(2))),zones==null?1:Math.max(dp(48),(int)(sceneSide*zones.optDouble(3))));}
        // The narrow layout stacks scene, caption and actions with four gaps. The wide layout uses
        // the taller of the scene and the text column, plus two gaps.
        setMeasuredDimension(width,wideLayout?Math.max(sceneSide,captionHeight+actionSize+gap)+gap*2:sceneSide+captionHeight+actionSize+gap*4);
    }

    /**
     * A single action is centred in the text column; two sit side by side. Hotspots use zone
     * fractions 0 and 1 of the square scene and are clamped so the overlay stays inside it.
     */
    @Override public void onLayout(boolean changed,int left,int top,int right,int bottom){int gap=dp(8), sceneSide=sceneView.getMeasuredWidth(); int sx=wideLayout?gap:(getWidth()-sceneSide)/2,sy=gap; layoutAt(sceneView,sx,sy);int textLeft=wideLayout?gap*2+sceneSide:gap; layoutAt(caption,textLeft,wideLayout?gap:sceneView.getBottom()+gap);int actionTop=caption.getBottom()+gap;int totalW=wideLayout?getWidth()-sceneSide-gap*3:getWidth()-gap*2; for(int i=0;i<2;i++){View row=actionLayouts[i];layoutAt(row,textLeft+(actionCount==1?(totalW-row.getMeasuredWidth())/2:i*(row.getMeasuredWidth()+gap)),actionTop); JSONArray z=i<actionCount?scene.optJSONArray("actions").optJSONObject(i).optJSONArray("hotspot201"):null; int hx=z==null?0:Math.max(0,Math.min(sceneView.getMeasuredWidth()-hotspotViews[i].getMeasuredWidth(),(int)(z.optDouble(0)*sceneView.getMeasuredWidth()))),hy=z==null?0:Math.max(0,Math.min(sceneView.getMeasuredWidth()-hotspotViews[i].getMeasuredHeight(),(int)(z.optDouble(1)*sceneView.getMeasuredWidth()))); layoutAt(hotspotViews[i],sceneView.getLeft()+hx,sceneView.getTop()+hy);}}

    /**
     * Each slot is first hidden and untagged, so hidden actions and unused slots stay invisible.
     * The stamp captured here makes each click listener ignore clicks after the node state
     * changes. Hotspots show no text, only their outline. A `native201:` picture becomes a
     * `NativeShapeDrawable` named by the rest of the string.
     */
    public void refresh(){resetPress(); scene=controller.currentNode(); String ref=scene.optString("scene201"); if(!ref.equals(sceneName)){sceneView.setImageDrawable(new ResourceDrawable(getContext(),ref));sceneName=ref;} caption.setText(controller.fillNames(scene.optString("shortPrompt201",scene.optString("prompt")))); JSONArray actions=scene.optJSONArray("actions");actionCount=actions==null?0:actions.length();if(actionCount>2)throw new IllegalArgumentException("Illustrated narrative supports at most two authored actions");int stamp=SceneLayout.endNodeIndex(controller.config,controller.session.values());for(int i=0;i<2;i++){actionLayouts[i].setVisibility(INVISIBLE);hotspotViews[i].setVisibility(INVISIBLE);actionLayouts[i].setTag(null);hotspotViews[i].setTag(null);if(i<actionCount&&!actions.optJSONObject(i).optBoolean("hidden180")){JSONObject a=actions.optJSONObject(i);boolean zone=a.has("hotspot201");View row=zone?hotspotViews[i]:actionLayouts[i];row.setTag("sc178-action:"+i);row.setVisibility(VISIBLE);row.setEnabled(controller.session.isInteractive()&&!controller.isPlaying());String label=controller.fillNames(a.optString("label"));row.setContentDescription(label);final int index=i;row.setOnClickListener(v->{if(v.isEnabled()&&stamp==SceneLayout.endNodeIndex(controller.config,controller.session.values()))controller.performAction(index);});if(zone)hotspotViews[i].setText("");else{actionLabels[i].setText(label);String pic=a.optString("choicePicture201");choiceImages[i].setVisibility(pic.isEmpty()?GONE:VISIBLE);if(!pic.equals(choicePictures[i])){choiceImages[i].setImageDrawable(pic.isEmpty()?null:pic.startsWith("native201:")?new NativeShapeDrawable(pic.substring("native201:".length())):new ResourceDrawable(getContext(),pic));choicePictures[i]=pic;}}}}
        // A relayout is needed because hotspot sizes and positions come from the new node.
        requestLayout(); invalidate(); }

    // Outline square or triangle drawn for "native201:" choice pictures.
    public final class NativeShapeDrawable extends Drawable {
        public final String shape; public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        public NativeShapeDrawable(String shape){this.shape=shape;}
        /**
         * The shape spans 68% of the shorter bound side. "square" draws a square; any other name
         * draws a triangle.
         */
        @Override public void draw(Canvas c){android.graphics.Rect b=getBounds();float s=Math.min(b.width(),b.height())*.68f,x=b.exactCenterX(),y=b.exactCenterY();paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(5));paint.setColor(getContext().getColor(R.color.zz_guided_green));if(shape.equals("square"))c.drawRect(x-s/2,y-s/2,x+s/2,y+s/2,paint);else{android.graphics.Path t=new android.graphics.Path();t.moveTo(x,y-s/2);t.lineTo(x+s/2,y+s/2);t.lineTo(x-s/2,y+s/2);t.close();c.drawPath(t,paint);}}
        @Override public void setAlpha(int alpha){paint.setAlpha(alpha);}@Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);}@Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;}
    }
}
