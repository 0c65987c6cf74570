/*
 * Maps tool names to sprite keys and draws tool sprites, a background panel and an on/off toggle
 * onto a canvas. drawTool keeps one ResourceDrawable per key in toolCache and sets its bounds
 * again on every call. createToolDrawable optionally wraps a sprite with a selection badge.
 * ToggleDrawable reads its level and enabled state from suppliers each time it draws, so it always
 * reflects the caller's current state without being rebuilt.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

public final class ToolRenderer{
    public final Context context;
    public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    public final Map<String,Drawable> toolCache=new HashMap<>();
    public ToolRenderer(Context context){this.context=context;}
    /**
     * flower and pompom share one sprite, and ball comes from a different sheet. Any other name
     * throws, so callers may pass only the names listed here.
     */
    public static String toolKeyFor(String tool){
        switch(tool){
            case"tongs":return "v231:tools:0";
            case"scoop":return "v231:tools:1";
            case"brush":return "v231:tools:2";
            case"flower":case"pompom":return "v231:tools:3";
            case"block":return "v231:tools:4";
            case"clue":return "v231:tools:5";
            case"box":return "v231:tools:6";
            case"off":return "v231:tools:7";
            case"on":return "v231:tools:8";
            case"ball":return "v229:toys:4";
            default:throw new IllegalArgumentException("Unknown visual tool material: "+tool);
        }
    }
    /**
     * An unselected request returns the plain sprite. A selected one draws the sprite, then a red
     * circle badge with a white X in the bottom-right corner, with a radius of 16% of the shorter
     * side. For 100x80 bounds the radius is 12.8, centered at (right - 12.8, bottom - 12.8).
     */
    public static Drawable createToolDrawable(Context context,int role,boolean selected){
        Drawable sprite=new ResourceDrawable(context,"v231:tools:"+role);
        if(!selected) return sprite;
        return new Drawable(){
            public final Paint selectPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
            public void draw(Canvas canvas){
                sprite.setBounds(getBounds());sprite.draw(canvas);
                Rect bounds=getBounds();float radius=Math.min(bounds.width(),bounds.height())*.16f;
                float cx=bounds.right-radius,cy=bounds.bottom-radius;
                selectPaint.setStyle(Paint.Style.FILL);selectPaint.setColor(0xffb84c37);
                canvas.drawCircle(cx,cy,radius,selectPaint);selectPaint.setColor(0xffffffff);
                selectPaint.setStrokeWidth(Math.max(2f,radius*.18f));selectPaint.setStrokeCap(Paint.Cap.ROUND);
                float d=radius*.38f;canvas.drawLine(cx-d,cy-d,cx+d,cy+d,selectPaint);
                canvas.drawLine(cx-d,cy+d,cx+d,cy-d,selectPaint);
            }
            // Alpha and color filter reach only the sprite. The badge paint is unaffected.
            public void setAlpha(int alpha){sprite.setAlpha(alpha);}
            public void setColorFilter(ColorFilter filter){sprite.setColorFilter(filter);}
            public int getOpacity(){return PixelFormat.TRANSLUCENT;}
        };
    }
    /**
     * Draws the outer panel inset by 1 px, with a darker band from 68% to 97% of the height.
     */
    public void drawBackground(Canvas canvas,float width,float height){
        paint.setStyle(Paint.Style.FILL);paint.setColor(0xfffbf1d7);
        canvas.drawRoundRect(1,1,width-1,height-1,24,24,paint);paint.setColor(0xffede0b9);
        canvas.drawRoundRect(width*.04f,height*.68f,width*.96f,height*.97f,18,18,paint);
    }
    /**
     * The sprite is a square of side 2 * radius centered on (cx, cy). Its cache entry is created
     * on first use.
     */
    public void drawTool(Canvas canvas,String tool,float cx,float cy,float radius){
        String key=toolKeyFor(tool);
        Drawable sprite=toolCache.get(key);
        if(sprite==null){sprite=new ResourceDrawable(context,key);toolCache.put(key,sprite);}
        sprite.setBounds(Math.round(cx-radius),Math.round(cy-radius),
                Math.round(cx+radius),Math.round(cy+radius));
        sprite.draw(canvas);
    }

    public void drawToggle(Canvas canvas,float width,float height,boolean enabled){
        // The radius is limited by 29% of the width and 42% of the height. When enabled, a
        // translucent glow 1.12 times that radius is drawn first.
        float radius=Math.min(width*.29f,height*.42f);
        if(enabled){paint.setColor(0x33ffd358);
            canvas.drawCircle(width/2,height*.48f,radius*1.12f,paint);}
        drawTool(canvas,enabled?"on":"off",width/2,height*.48f,radius);
    }
    /**
     * Draws a box with one of three tool sprites, placed inside the box when on and raised above
     * it when off. It adds a check mark at the top right when on and a downward arrow at the
     * center when off.
     */
    public static final class ToggleDrawable extends Drawable{
        public final IntSupplier levelSupplier;
        public final BooleanSupplier enabledSupplier;
        public final ResourceDrawable boxDrawable;
        public final Drawable[] toolDrawables;public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG
                |Paint.FILTER_BITMAP_FLAG);
        private int strokeAlpha=255;
        public ToggleDrawable(Context context,IntSupplier levelSupplier,BooleanSupplier enabledSupplier){
            this.levelSupplier=levelSupplier;this.enabledSupplier=enabledSupplier;
            boxDrawable=new ResourceDrawable(context,"v231:tools:6");
            toolDrawables=new Drawable[]{ToolRenderer.createToolDrawable(context,0,false),
                    ToolRenderer.createToolDrawable(context,1,false),
                    ToolRenderer.createToolDrawable(context,2,false)};
        }
        @Override public void draw(Canvas canvas){Rect r=getBounds();float w=r.width(),h=r.height();
            boxDrawable.setBounds(r.left+(int)(w*.08f),r.top+(int)(h*.37f),r.right-(int)(w*.08f),r.bottom);
            boxDrawable.draw(canvas);
            // The level is clamped to 0-2, so -1 selects tool 0 and 5 selects tool 2.
            Drawable tool=toolDrawables[Math.max(0,Math.min(2,levelSupplier.getAsInt()))];
            boolean on=enabledSupplier.getAsBoolean();tool.setBounds(r.left+(int)(w*.28f),
                    r.top+(int)(h*(on?.38f:.02f)),
                    r.left+(int)(w*.72f),r.top+(int)(h*(on?.85f:.48f)));tool.draw(canvas);
            // Alpha is applied after setColor because setColor also replaces the alpha. The stroke
            // is at least 2 px wide.
            paint.setColor(on?0xff2d8059:0xff986732);paint.setAlpha(strokeAlpha);paint.setStrokeWidth(Math.max(2,w*.04f));
            paint.setStrokeCap(Paint.Cap.ROUND);if(on){
                canvas.drawLine(r.right-w*.25f,r.top+h*.18f,r.right-w*.17f,r.top+h*.27f,paint);
                canvas.drawLine(r.right-w*.17f,r.top+h*.27f,r.right-w*.05f,r.top+h*.08f,paint);
            } else { canvas.drawLine(r.exactCenterX(),r.top+h*.48f,r.exactCenterX(),r.top+h*.64f,paint);
                canvas.drawLine(r.exactCenterX()-w*.07f,r.top+h*.57f,r.exactCenterX(),
                        r.top+h*.64f,paint);
                canvas.drawLine(r.exactCenterX()+w*.07f,r.top+h*.57f,r.exactCenterX(),
                        r.top+h*.64f,paint);}}
        /**
         * Alpha and color filter affect only the strokes. The box and tool sprites keep their own
         * settings.
         */
        @Override public void setAlpha(int alpha){strokeAlpha=alpha;paint.setAlpha(alpha);}
        @Override public void setColorFilter(ColorFilter colorFilter){paint.setColorFilter
                (colorFilter);}
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
}
