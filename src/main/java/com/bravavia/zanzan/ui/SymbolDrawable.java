/*
 * Draws a filled, outlined shape for a choice symbol. The constructor normalizes the symbol to a
 * shape name and picks fill and stroke colors, and draw builds a square, triangle or circle path
 * from that name and the current bounds. Any symbol not matched as a square or triangle, including
 * colour names and emoji, draws as a circle.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import androidx.core.graphics.ColorUtils;

public final class SymbolDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String shape;
    public final int fillColor;
    public final int strokeColor;
    /**
     * ■ and ▲ become their Chinese shape names, and other symbols are kept as given. Fill is black
     * for ●, ■ and ▲; red, yellow, green or purple for the matching names or emoji; and blue for
     * anything else. The stroke is the fill blended 22% toward the ink colour.
     */
    public SymbolDrawable(Context context,String symbol){this.shape=symbol.equals("■")?"正方形":symbol.equals("▲")?"三角形":symbol;fillColor=context.getColor(symbol.equals("●")||symbol.equals("■")||symbol.equals("▲")?R.color.zz_choice_shape_black:symbol.equals("红色")||symbol.equals("🔴")?R.color.zz_sort_red:symbol.equals("黄色")||symbol.equals("🟡")?R.color.zz_sort_yellow:symbol.equals("绿色")?R.color.zz_guided_green:symbol.equals("紫色")?R.color.zz_workshop_purple:R.color.zz_sort_blue);strokeColor=ColorUtils.blendARGB(
                fillColor,context.getColor(R.color.zz_guided_ink),.22f);}
    /**
     * Lists every symbol that maps to a defined shape or colour, so callers can check a symbol
     * before creating one.
     */
    public static boolean isKnownShape(String symbol){return switch(symbol){case "圆形","■","正方形","▲","三角形","●","大圆","小圆","大方块","小方块","红色","🔴","黄色","🟡","绿色","蓝色","🔵","紫色"->true;default->false;};}
    /**
     * Radius is 40% of the shorter side, or 21% for names starting with 小; 100 by 80 bounds give
     * 32, or 16.8, with stroke width max(1, 3.5% of radius) = 1.12. The fill is drawn before the
     * outline, and the style is reset to FILL afterwards.
     */
    @Override public void draw(Canvas canvas){Rect bounds=getBounds();float radius=Math.min(bounds.width(),bounds.height())*(shape.startsWith("小")?.21f:.4f);float centerX=bounds.exactCenterX(),centerY=bounds.exactCenterY();Path path=new Path();if(shape.equals("正方形")||shape.endsWith("方块"))path.addRect(centerX-radius,centerY-radius,centerX+radius,centerY+radius,Path.Direction.CW);else if(shape.equals("三角形")){path.moveTo(centerX,centerY-radius);path.lineTo(centerX+radius,centerY+radius);path.lineTo(centerX-radius,centerY+radius);path.close();}else path.addCircle(centerX,centerY,radius,Path.Direction.CW);paint.setColor(fillColor);paint.setStyle(Paint.Style.FILL);canvas.drawPath(path,paint);paint.setColor(strokeColor);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(1f,radius*.035f));canvas.drawPath(path,paint);paint.setStyle(Paint.Style.FILL);}
    @Override public void setAlpha(int alpha){paint.setAlpha(alpha);invalidateSelf();}
    @Override public void setColorFilter(ColorFilter colorFilter){paint.setColorFilter(colorFilter);invalidateSelf();}
    /**
     * Reported as translucent because anti-aliased edges and setAlpha leave pixels partly
     * transparent.
     */
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
