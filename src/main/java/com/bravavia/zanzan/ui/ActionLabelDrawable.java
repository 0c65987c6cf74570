/*
 * Maps a fixed set of Chinese action labels to short emoji strings and draws the matching string
 * as a drawable, centred horizontally and scaled to its bounds. The constructor looks the label up
 * in the static map once and sets the ink colour. draw sizes the text from the current bounds on
 * each call. Alpha and colour filter go straight to the paint.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import java.util.Collections;

import java.util.HashMap;
import java.util.Map;

public final class ActionLabelDrawable extends Drawable {
  /**
   * Read-only once the class is initialised; its keys are the labels the constructor can resolve.
   */
  public static final Map<String, String> EMOJI;

  static {
    Map<String, String> map = new HashMap<>();
    map.put("剥皮", "\ud83e\udd32 \ud83c\udf4c");
    map.put("吃香蕉", "\ud83c\udf4c \ud83d\ude0b");
    map.put("把皮放进垃圾桶", "\ud83c\udf4c \ud83d\uddd1\ufe0f");
    map.put("打开水打湿手", "\ud83d\udeb0 \ud83e\udd32");
    map.put("抹皂搓洗", "\ud83e\uddfc \ud83e\udd32");
    map.put("冲净擦干", "\ud83d\udca7 \ud83e\uddfb");
    map.put("拿出纸笔", "\ud83d\udcc4 \u270f\ufe0f");
    map.put("画一幅画", "\ud83c\udfa8 \ud83d\uddbc\ufe0f");
    map.put("收好画笔", "\ud83d\udd8c\ufe0f \ud83e\uddfa");
    EMOJI = Collections.unmodifiableMap(map);
  }

  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final String label;

  public ActionLabelDrawable(Context context, String label) {
    // Holds the emoji text rather than the label passed in; a label with no entry leaves this
    // null, and containsLabel tells whether a label has an entry.
    this.label = EMOJI.get(label);
    paint.setColor(context.getColor(R.color.zz_game_ink));
    paint.setTextAlign(Paint.Align.CENTER);
  }

  public static boolean containsLabel(String currentLabel) {
    return EMOJI.containsKey(currentLabel);
  }

  @Override
  public void draw(Canvas canvas) {
    // Text size and baseline follow the bounds height: a 100-pixel-high bound gives 78-pixel text
    // whose baseline sits 15 pixels above the bottom edge.
    paint.setTextSize(getBounds().height() * 0.78f);
    canvas.drawText(label, getBounds().exactCenterX(),
        getBounds().bottom - getBounds().height() * 0.15f, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
