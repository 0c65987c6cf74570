/*
 * Sizes and places a square scene view with caption buttons over its lower part, and supplies
 * emotion icons drawn by the nested IconPainter. onMeasure fixes the panel side first; onLayout
 * then centres the scene and sets the captions into two columns from that measured size. Icon
 * drawables map their bounds onto a 100×100 unit space and delegate to IconPainter.drawEmotion.
 * drawScene composes the whole illustration in the same unit space from the JSON sequence and
 * scene, the stage, tracker progress and the motor's transition progress. All helpers share
 * basePainter.paint and set its colour or stroke before drawing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** motor314 面板：绘制场景插图与表情图标。 */
public final class MotorRendererA extends BasePanelView {
    /**
     * Created lazily by createIconDrawable on first use and then shared by every icon drawable
     * this panel returns.
     */
    public IconPainter painter;

    public MotorRendererA(Context context, SceneLayout state, View face) { super(context, state, face); setTag("motor314-panel"); }

    /**
     * The panel side is the width minus 20dp, capped at 350dp. When the inherited width field is
     * set, the side is also capped at that width minus 10dp, but that cap never goes below 176dp.
     */
    @Override public void onMeasure(int widthSpec, int heightSpec) { int w=MeasureSpec.getSize(widthSpec); int panel=Math.min(w-dp(20), dp(350)); if (width!=Integer.MAX_VALUE) panel=Math.min(panel, Math.max(dp(176), width-dp(10))); scene.measure(MeasureSpec.makeMeasureSpec(panel, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(panel, MeasureSpec.EXACTLY));
        // Each caption is measured to 44%×40% of the panel with a top icon of 25%. If the text
        // still overflows, the icon shrinks by the overflow plus 2dp, at most twice and never
        // below 20dp. For example, with a 300px panel, ch is 120 and the icon is 75. A 135px text
        // need gives an overflow of 15, so the icon becomes 75−15−2dp.
        for (TextView caption:buttons){int cw=Math.round(panel*0.44f), ch=Math.round(panel*0.40f); Drawable icon=caption.getCompoundDrawables()[1]; if (icon!=null){int s=Math.round(panel*0.25f); icon.setBounds(0,0,s,s); caption.setCompoundDrawables(null, icon, null, null);} caption.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY)); for(int i=0;i<2&&icon!=null&&caption.getLayout()!=null;i++){int overflow=caption.getLayout().getHeight()+caption.getCompoundPaddingTop()+caption.getCompoundPaddingBottom()-ch; if(overflow<=0)break; int min=dp(20), next=Math.max(min, icon.getBounds().height()-overflow-dp(2)); icon.setBounds(0,0,next,next); caption.setCompoundDrawables(null, icon, null, null); caption.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));}
            // 最终兜底：文字仍超高时，在面板尺寸内增高卡片，避免文字被裁切。
            if(caption.getVisibility()==View.VISIBLE&&caption.getLayout()!=null){int need=caption.getLayout().getHeight()+caption.getCompoundPaddingTop()+caption.getCompoundPaddingBottom(); if(need>ch){int up=Math.min(panel, need+dp(2)); caption.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(up, MeasureSpec.EXACTLY));}}}
        // The width is taken from the spec size whatever its mode, and the extra 10dp leaves room
        // below the square scene.
        setMeasuredDimension(w, panel+dp(10)); }
    /**
     * The scene is laid out as a square at the top, centred horizontally on its measured width.
     */
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) { int size=scene.getMeasuredWidth(), x=(getWidth()-size)/2; scene.layout(x,0,x+size,size);
        // Here cw is the horizontal offset: 4% of the side for even indexes and 52% for odd ones.
        // ch is the top edge, at 58% of the side but raised so the caption's bottom stays inside
        // the scene. For a 300 side and 120 height, the top is min(174,180)=174. For a card
        // enlarged to 140, it is min(174,160)=160.
        for(int i=0;i<buttons.length;i++){View caption=buttons[i]; int cw=i%2==0?Math.round(.04f*size):Math.round(.52f*size), ch=Math.min(Math.round(.58f*size), size-caption.getMeasuredHeight()); caption.layout(x+cw,ch,x+cw+caption.getMeasuredWidth(),ch+caption.getMeasuredHeight());} }
    /**
     * The drawable scales the canvas by bounds/100 so drawEmotion can always work in 0–100 units.
     * Alpha and colour filter calls have no effect, and it reports itself as translucent.
     */
    @Override public Drawable createIconDrawable(final String emotion) { if(painter==null)painter=new IconPainter(getContext()); return new Drawable(){@Override public void draw(Canvas canvas){Rect b=getBounds();canvas.save();canvas.translate(b.left,b.top);canvas.scale(b.width()/100f,b.height()/100f);painter.drawEmotion(canvas,emotion);canvas.restore();}@Override public void setAlpha(int alpha){} @Override public void setColorFilter(ColorFilter cf){} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}; }

    /**
     * Holds six indexed toy drawables plus two helper painters. Every method draws in the caller's
     * current 100-unit canvas space.
     */
    public static final class IconPainter{public final BasePanelView.ToyPainter basePainter; public final FeelingsMotorPanelView.PanelRenderer shapePainter; public final Drawable[] toys=new Drawable[6];
        /**
         * The toy index used by drawToy must be 0–5, the length of this array.
         */
        public IconPainter(Context c){basePainter=new BasePanelView.ToyPainter(c); shapePainter=new FeelingsMotorPanelView.PanelRenderer(c); for(int i=0;i<toys.length;i++)toys[i]=new ResourceDrawable(c,"v314:toys:"+i);}
        /**
         * "speak" and "answer" share one icon, and any emotion not matched below falls through to
         * the face-head-question-card icon.
         */
        public void drawEmotion(Canvas q, String emotion){
            if(emotion.equals("speak")||emotion.equals("answer")){drawMouth(q,37,46,29,1);drawCard(q,74,24,37,false,1);}
            else if(emotion.equals("goodbye")){drawToy(q,3,73,28,49,37);drawMouth(q,33,51,27,1);drawArrow(q,68,80,21,0);}
            else if(emotion.equals("register")){drawHead(q,50,22,34);drawToy(q,1,50,63,88,57);drawToy(q,5,38,48,25,20);drawHands(q,80,24,1);}
            else if(emotion.equals("rush")){drawFace(q,48,47,69,0,false,true);for(int i=0;i<3;i++){basePainter.setStroke(0xffaf813e,2f);q.drawLine(3,25+i*16,20+i*3,25+i*16,basePainter.paint);}drawArrow(q,66,89,28,0);}
            else if(emotion.equals("distance")){drawFace(q,23,31,38,0,false,false);drawHead(q,62,31,38);drawArrow(q,33,57,18,0);drawFace(q,18,80,29,0,false,false);drawHead(q,78,80,29);drawArrow(q,50,73,-15,0);}
            else {drawFace(q,24,50,54,0,false,false);drawHead(q,78,50,54);drawCard(q,51,17,24,true,1);}
        }
        public void drawToy(Canvas q,int i,float cx,float cy,float w,float h){basePainter.drawDrawable(q,toys[i],cx,cy,w,h);}
        /**
         * Each of the five pose values moves linearly from c to e by progress, so 0 gives c and 1
         * gives e. At 0.5 the first value is −0.33+(−0.70+0.33)×0.5 = −0.515.
         */
        public void drawMouth(Canvas q,float cx,float cy,float w,float progress){float[] c={-0.33f,0.65f,0.33f,0.65f,0f},e={-.70f,-.10f,.33f,.65f,0f};for(int i=0;i<5;i++)c[i]=c[i]+(e[i]-c[i])*progress;basePainter.figureRenderer.drawBody(q,cx,cy,w,c);}
        /**
         * The s value is passed through only to the check mark, while the cushion size is fixed at
         * 15.
         */
        public void drawHands(Canvas q,float cx,float cy,float s){shapePainter.drawCushion(q,cx,cy,15);shapePainter.drawCheck(q,cx,cy,9,s);}
        /**
         * Only when strong is the mascot lifted by sin(hesitate·6π)×1.3. At hesitate 1/12 that is
         * the full 1.3 units. The shadow oval beneath is not lifted, and the optional toy 5
         * overlay moves with the mascot.
         */
        public void drawFace(Canvas q,float cx,float cy,float size,float hesitate,boolean strong,boolean tablet){float break_=strong?(float)Math.sin(hesitate*Math.PI*6)*1.3f:0;basePainter.setSolidColor(0x245c4b2b);q.drawOval(cx-.25f*size,cy+.43f*size,cx+.25f*size,cy+.51f*size,basePainter.paint);basePainter.drawDrawable(q,shapePainter.mascot,cx,cy-break_,size*.78f,size);if(tablet)drawToy(q,5,cx,cy+.12f*size-break_,size*.48f,size*.33f);}
        public void drawHead(Canvas q,float cx,float cy,float size){basePainter.drawDrawable(q,basePainter.toy1Drawable,cx,cy,size*.78f,size);}
        /**
         * The card is size wide and 0.8·size tall, with a tail triangle at its lower left. A
         * question card sets text size, alignment and a bold typeface on the shared paint.
         * Otherwise three lines grow to 0.55·size·progress in length.
         */
        public void drawCard(Canvas q,float cx,float cy,float size,boolean question,float progress){basePainter.setSolidColor(0xfffff9e8);float w=size*.50f,h=size*.40f;q.drawRoundRect(cx-w,cy-h,cx+w,cy+h,size*.16f,size*.16f,basePainter.paint);Path p=new Path();p.moveTo(cx-.25f*size,cy+.30f*size);p.lineTo(cx-.27f*size,cy+.55f*size);p.lineTo(cx,cy+.30f*size);p.close();q.drawPath(p,basePainter.paint);if(question){basePainter.setSolidColor(0xff825d31);basePainter.paint.setTextSize(.65f*size);basePainter.paint.setTextAlign(Paint.Align.CENTER);basePainter.paint.setTypeface(Typeface.DEFAULT_BOLD);q.drawText("?",cx,cy+.22f*size,basePainter.paint);}else{basePainter.setStroke(0xff397d67,1.3f);for(int i=0;i<3;i++)q.drawLine(cx-.28f*size,cy-size*.16f+i*size*.16f,cx-.28f*size+size*.55f*progress,cy-size*.16f+i*size*.16f,basePainter.paint);}}
        /**
         * Each arrowhead barb is 3 units long at ±0.60 rad from the shaft. For rx=21, ry=0, the
         * barbs end about 2.5 units back and 1.7 units off the line.
         */
        public void drawArrow(Canvas q,float x,float y,float rx,float ry){basePainter.setStroke(0xffb28b42,1.2f);q.drawLine(x,y,x+rx,y+ry,basePainter.paint);float a=(float)Math.atan2(ry,rx);q.drawLine(x+rx,y+ry,x+rx-(float)Math.cos(a-.60f)*3,y+ry-(float)Math.sin(a-.60f)*3,basePainter.paint);q.drawLine(x+rx,y+ry,x+rx-(float)Math.cos(a+.60f)*3,y+ry-(float)Math.sin(a+.60f)*3,basePainter.paint);}
        /**
         * The confirm flag mirrors the layout, swapping the left and right toy positions and
         * choosing the right-hand prop.
         */
        public void drawCharacter(Canvas q,boolean confirm){drawToy(q,0,confirm?20:78,28,29,38);drawHead(q,confirm?50:22,24,22);drawToy(q,1,confirm?50:22,39,34,25);if(confirm)drawToy(q,4,82,28,29,43);else shapePainter.drawToy(q,3,62,82,48,26);}
        /**
         * Gesture 0 hides the arrow, arc and card. Between 0 and 1, it grows the arc sweep to 65°,
         * the arrow to 14 units and the card lines, and slides the head by up to 6 units.
         */
        public void drawGesture(Canvas q,boolean convenient,float mouth,float gesture){if(convenient){drawToy(q,3,72,26,49,35);drawHead(q,77+6*gesture,61,27);if(gesture>0){drawArrow(q,78,80,14*gesture,0);basePainter.setStroke(0xffc79539,1.2f);q.drawArc(22,23,38,48,180,65*gesture,false,basePainter.paint);}}else{drawToy(q,2,73,25,46,39);drawHead(q,80,57,28);if(gesture>0)drawCard(q,35,18,23,false,gesture);}drawMouth(q,38,42,25,mouth);}
        /**
         * The cream panel covers y 15–96, and a darker band from y 61 gives a floor area.
         */
        public void drawFrame(Canvas q){basePainter.drawDrawable(q,basePainter.clearingDrawable,50,50,100,100);basePainter.setSolidColor(0xf2fff1cc);q.drawRoundRect(3,15,97,96,6,6,basePainter.paint);basePainter.setSolidColor(0xffe8ce91);q.drawRoundRect(3,61,97,96,6,6,basePainter.paint);}
        /**
         * With more than one action, content is scaled by 0.56 and shifted 22 units, so the centre
         * stays at x 50 (22+28). The type string selects the branch, and an unmatched type draws
         * only the frame. Path-driven faces follow getGesturePath for the stage at tracker
         * progress. tracker is used unconditionally at the end, so it must be non-null, while
         * motor may be null. After both restores, the tracker draws in the caller's original
         * coordinates, outside the clip.
         */
        public void drawScene(Canvas q,int w,int h,JSONObject sequence,JSONObject scene,int stage,PathGestureTracker tracker,ScenePanelView motor){q.save();q.scale(w/100f,h/100f);Path clip=new Path();clip.addRoundRect(0,0,100,100,6,6,Path.Direction.CW);q.clipPath(clip);drawFrame(q);JSONArray actions=scene.optJSONArray("actions");boolean envelope=actions!=null&&actions.length()>1,idle=scene.optBoolean("terminal"),transitioning=motor!=null&&motor.isTransitioning();float transition=transitioning?motor.getProgress():0,progress=basePainter.computeProgress(tracker,0);String type=sequence.optString("spatial306");q.save();if(envelope){q.translate(22,0);q.scale(.56f,.56f);}if("silentborrow".equals(type)){drawCharacter(q,false);if(!idle){float[] p=basePainter.interpolatePoint(basePainter.getGesturePath(sequence,stage),progress);drawFace(q,p[0],p[1],29,progress,tracker.engaged,stage>0);if(stage==0)drawToy(q,5,78,33,16,12);if(stage==2)drawHands(q,41,29,1);}else{drawFace(q,62,60,31,0,false,false);shapePainter.drawToy(q,3,62,80,48,26);drawToy(q,5,62,69,26,19);drawHands(q,41,29,1);}drawRow(q,idle?3:stage,false);}else if("samegesture".equals(type)){if(idle){q.save();q.translate(2,16);q.scale(.48f,.48f);drawGesture(q,false,1,1);q.restore();q.save();q.translate(51,16);q.scale(.48f,.48f);drawGesture(q,true,1,1);q.restore();basePainter.setStroke(0xffb59e72,.6f);q.drawLine(50,16,50,79,basePainter.paint);}else drawGesture(q,stage>=2,envelope?1:progress,transition);}else if("rehearsal".equals(type)){if(stage==1){for(int i=0;i<3;i++){float px=18+32*i;shapePainter.drawCushion(q,px,29,27);if(i==1&&!transitioning)drawCard(q,50,27,20,true,1);else drawToy(q,i==0?0:i==1?1:4,px,29,i==1?24*transition:24,25);if(i<2)drawArrow(q,33+i*32,29,5,0);}drawHead(q,43,66,37);drawCard(q,73,62,24,!transitioning,transition);if(transitioning)drawHands(q,80,83,transition);}else{drawCharacter(q,true);if(!idle){float[] p=basePainter.interpolatePoint(basePainter.getGesturePath(sequence,stage),progress);drawFace(q,p[0],p[1],29,progress,tracker.engaged,true);if(stage==0){drawHead(q,45,77,23);drawCard(q,60,70,18,true,1);}if(stage==3)drawHands(q,68,35,1);}else{drawFace(q,82,52,29,0,false,true);drawHands(q,68,35,1);drawCard(q,50,65,22,false,1);}drawRow(q,idle?3:stage==0?1:stage==2?1:2,true);}}else if("spaceexpression".equals(type)){if(stage<2){float[] p=basePainter.interpolatePoint(basePainter.getGesturePath(sequence,stage),progress);drawHead(q,75,50,35);drawFace(q,p[0],p[1],33,progress,tracker.engaged,false);basePainter.setStroke(0xffae8e51,.7f);q.drawLine(p[0]+12,p[1]+20,63,70,basePainter.paint);if(stage==1){basePainter.setSolidColor(0x2046816a);q.drawCircle(p[0],p[1],19,basePainter.paint);}}else{float tx=idle?1:transition;for(int i=0;i<2;i++){float ty=i==0?29:76;basePainter.setSolidColor(0xbbfff8e3);q.drawRoundRect(8,ty-20,93,ty+21,5,5,basePainter.paint);basePainter.setStroke(0xffd7bf88,.6f);q.drawRoundRect(8,ty-20,93,ty+21,5,5,basePainter.paint);drawHead(q,79,ty,31);drawFace(q,i==0?49:49-28*tx,ty,29,0,false,false);if(i==0)drawArrow(q,18,ty+19,20,0);else drawArrow(q,51,ty+19,-24*tx,0);}if(idle)shapePainter.drawCheck(q,90,91,7,1);}}q.restore();q.restore();tracker.drawGesture(q,scene,false);}
        /**
         * Three cushions sit at x 18, 50 and 82 with arrows between them, and the last toy is 4
         * for plush or 5 otherwise. Checks are drawn for the first done slots, so 3 checks all of
         * them and 0 checks none.
         */
        public void drawRow(Canvas q,int done,boolean plush){for(int i=0;i<3;i++){float x=18+32*i;shapePainter.drawCushion(q,x,88,21);int full=i==0?0:i==1?1:(plush?4:5);drawToy(q,full,x,88,17,17);if(i<done)shapePainter.drawCheck(q,27+32*i,95,5,1);if(i<2)drawArrow(q,31+32*i,88,6,0);}}
    }
}
