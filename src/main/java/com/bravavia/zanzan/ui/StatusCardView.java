/*
 * Draws a fixed-layout status card from a JSON payload whose "kind" field picks one of five
 * pictograms: trial results, venue seats and minutes, a participant count, a notice time and
 * place, or a bar of planned time plus delay. All drawing happens in a 360 by 130 design space
 * that onDraw stretches to the view's size. The helpers drawDot, drawLabel and drawClock share the
 * one paint, so each sets the color, style or text settings it needs before drawing. The payload's
 * facts array becomes the view's content description.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.json.JSONObject;

public final class StatusCardView extends View {
  /**
   * Read on every draw and never copied; the opt getters make a missing key yield 0, false or an
   * empty string instead of throwing.
   */
  public final JSONObject payload;
  /**
   * Shared by every drawing step; style, stroke width, text size and alignment persist between
   * calls and across frames.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  public StatusCardView(Context context, JSONObject payload) {
    super(context);
    this.payload = payload;
    setContentDescription(ProposalBoardView.joinLines(payload.optJSONArray("facts")));
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int restore = canvas.save();
    // The scale is not uniform: a 720 by 130 view doubles x but keeps y, so shapes stretch to the
    // view's aspect ratio.
    canvas.scale(getWidth() / 360f, getHeight() / 130f);
    paint.setColor(0xFFFFF7DF);
    canvas.drawRoundRect(0, 0, 360, 130, 14, 14, paint);
    // An unknown or missing kind leaves only the background card.
    String kind = payload.optString("kind");
    if (kind.equals("trial")) {
      int found = payload.optInt("found");
      int unclear = payload.optInt("unclear");
      int total = found + unclear;
      for (int i = 0; i < total; i++) {
        // Centers the row on x = 180 with 76-unit spacing; for a total of 3 the centers are 104,
        // 180 and 256. Found items come first, then unclear ones.
        float cx = 180 + (i - (total - 1) / 2f) * 76;
        drawDot(canvas, cx, 42, 15, i < found ? 0xFF467857 : 0xFFBD8732);
        paint.setColor(i < found ? 0xFF467857 : 0xFFBD8732);
        canvas.drawRoundRect(cx - 20, 62, cx + 20, 95, 8, 8, paint);
        drawLabel(canvas, i < found ? "\u2713" : "?", cx, 88, 25, 0xFFFFFFFF);
      }
      drawLabel(canvas, "本次模拟：" + found + "个成功，" + unclear + "个待改", 180, 119, 16, 0xFF423B2C);
    } else if (kind.equals("venue")) {
      int seats = payload.optInt("seats");
      for (int i = 0; i < seats; i++) {
        // Seats fill a three-column grid left to right; seat 4 lands in column 1, row 1, at x 113,
        // y 68.
        float x = 50 + (i % 3) * 63, y = 16 + (i / 3) * 52;
        paint.setColor(0xFF467857);
        canvas.drawRoundRect(x, y, x + 30, y + 20, 4, 4, paint);
        canvas.drawRect(x, y + 23, x + 30, y + 31, paint);
        canvas.drawRect(x + 2, y + 30, x + 6, y + 39, paint);
        canvas.drawRect(x + 24, y + 30, x + 28, y + 39, paint);
      }
      drawLabel(canvas, seats + "座", 112, 124, 18, 0xFF423B2C);
      // The ring is drawn as an outline, and the style goes back to FILL right after so later
      // labels and shapes stay solid.
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(4);
      paint.setColor(0xFFBD8732);
      canvas.drawCircle(281, 49, 32, paint);
      paint.setStyle(Paint.Style.FILL);
      drawLabel(canvas, "可用", 281, 56, 20, 0xFF423B2C);
      drawLabel(canvas, payload.optInt("available") + "分钟", 281, 111, 19, 0xFF423B2C);
    } else if (kind.equals("participants")) {
      int count = payload.optInt("count");
      for (int i = 0; i < count; i++) {
        // Four figures per row, 65 units apart, with 47 units between rows.
        float cx = 80 + (i % 4) * 65, cy = 22 + (i / 4) * 47;
        drawDot(canvas, cx, cy, 9, 0xFF467857);
        paint.setColor(0xFF467857);
        canvas.drawRoundRect(cx - 12, cy + 13, cx + 12, cy + 31, 5, 5, paint);
      }
      drawLabel(canvas, count + "名角色：" + (payload.optBoolean("simultaneous") ? "必须同时参加" : "允许分批参加"), 180, 124, 18, 0xFF423B2C);
    } else if (kind.equals("notice")) {
      drawClock(canvas, 90, 63, 47, payload.optInt("hour"), 0xFF423B2C, 0xFFBD8732);
      drawLabel(canvas, (payload.optString("day").isEmpty() ? "" : payload.optString("day") + " ") + payload.optInt("hour") + ":00", 250, 53, 27, 0xFF423B2C);
      drawLabel(canvas, payload.optString("place"), 250, 94, 25, 0xFF467857);
    } else if (kind.equals("delay")) {
      // Floats keep the bar ratios from truncating; an available of 0 gives infinite or NaN widths
      // rather than an exception.
      float available = payload.optInt("available"), ideal = payload.optInt("planned"), delay = payload.optInt("delay");
      paint.setColor(0xFFE5DFCA); canvas.drawRoundRect(18, 40, 342, 70, 8, 8, paint);
      // The 324-unit track spans 18 to 342; with available 60, planned 30 and delay 15, the
      // planned part ends at 180 and the delay part at 261.
      paint.setColor(0xFF467857); canvas.drawRect(18, 40, 18 + 324 * ideal / available, 70, paint);
      paint.setColor(0xFFBD8732); canvas.drawRect(18 + 324 * ideal / available, 40, 18 + 324 * (ideal + delay) / available, 70, paint);
      drawLabel(canvas, (int) ideal + "分钟 + 晚到" + (int) delay + "分钟", 180, 27, 19, 0xFF423B2C);
      drawLabel(canvas, "可用" + (int) available + "分钟", 180, 109, 20, 0xFF423B2C);
    }
    // Undoes the scale so the canvas goes back to the caller unchanged.
    canvas.restoreToCount(restore);
  }

  public void drawClock(Canvas canvas, float cx, float cy, float radius, int hour, int color, int faded) {
    // Draws the face in the faded color, a fixed long hand pointing straight up and a short hand
    // at the given hour, then resets the paint to FILL for the center dot and for later callers.
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); paint.setColor(faded); canvas.drawCircle(cx, cy, radius, paint);
    paint.setColor(color); canvas.drawLine(cx, cy, cx, cy - radius * .77f, paint);
    // Hour 3 gives angle 0 and points right; hour 0 or 12 gives minus a quarter turn, which points
    // up because canvas y grows downward.
    double angle = (hour % 12) * Math.PI / 6 - Math.PI / 2; canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius * .55f, cy + (float) Math.sin(angle) * radius * .55f, paint);
    paint.setStyle(Paint.Style.FILL); drawDot(canvas, cx, cy, 3, color);
  }
  public void drawDot(Canvas c, float x, float y, float r, int color){paint.setColor(color);c.drawCircle(x,y,r,paint);} 
  /**
   * Text is centered on x, and y is the baseline, not the top.
   */
  public void drawLabel(Canvas c, String t, float x, float y, float s, int color){paint.setColor(color);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(s);c.drawText(t,x,y,paint);} 
}
