/*
 * Paints a square step-card picture chosen by the step's picture code. draw centres a square as
 * wide as the shorter side of the bounds and scales it so a 100-by-100 grid fills it. It then
 * hands a whole code to ResourceDrawable, renders level boards through BoardRenderer or
 * VisualSceneConverter, or composes smaller pictures and stroked lines. isAfterStep decides
 * whether saved selections appear on the boards.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Vector step-card image. */
public final class StepPictureDrawable extends Drawable {
  public final Context context;
  public final JSONObject levelData;
  public final JSONObject step;
  public final JSONArray selections;
  public final String pictureCode;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  public final int goalCount;

  public StepPictureDrawable(Context context, JSONObject levelData, JSONObject step,
      int pictureIndex, JSONArray selections, int goalCount) {
    this.context = context;
    this.levelData = levelData;
    this.step = step;
    this.selections = selections;
    this.goalCount = goalCount;
    // The step must hold a "pictures193" array, because optJSONArray yields null without one and
    // the next call would then throw.
    this.pictureCode = step.optJSONArray("pictures193").optString(pictureIndex);
  }

  /**
   * Matching uses reference identity, so step must be the very JSONObject instance stored in
   * levelData's "after" array. Without "visualSelf338" only the first entry counts; with it, any
   * entry matches.
   */
  public final boolean isAfterStep() {
    JSONArray after = levelData.optJSONArray("after");
    if (!levelData.optBoolean("visualSelf338")) return step == after.optJSONObject(0);
    for (int i = 0; i < after.length(); i++) if (step == after.optJSONObject(i)) return true;
    return false;
  }

  public final void drawPicture(Canvas canvas, String code, float left, float top, float right, float bottom) {
    // A new ResourceDrawable is made per call, and the float edges are rounded to integer bounds
    // inside the scaled 100-unit grid.
    ResourceDrawable drawable = new ResourceDrawable(context, code);
    drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    drawable.draw(canvas);
  }

  public final void drawBoard(Canvas canvas, int index, RectF bounds) {
    JSONArray boards = levelData.optJSONArray("boards");
    // An index past the end of "boards" falls back to board 0.
    if (index >= boards.length()) index = 0;
    JSONObject board = boards.optJSONObject(index);
    JSONObject boardState = selections == null ? null : selections.optJSONObject(index);
    // Saved selections are shown only on an after step; other steps draw the board with no state.
    if (!isAfterStep()) boardState = null;
    if (levelData.optBoolean("sceneInterestV36")) {
      VisualSceneConverter.drawPreview(context, canvas, bounds, board, boardState);
    } else {
      BoardRenderer.drawBoard(context, canvas, bounds, board, boardState, 0, -1f, true);
    }
  }

  @Override public void draw(Canvas canvas) {
    Rect sourceRect = getBounds();
    int restore = canvas.save();
    // For bounds of 300 by 200, side is 200, the origin moves by (50, 0) and scale is 2, so 100
    // grid units span 200 pixels.
    float side = Math.min(sourceRect.width(), sourceRect.height());
    canvas.translate(sourceRect.left + (sourceRect.width() - side) / 2f,
        sourceRect.top + (sourceRect.height() - side) / 2f);
    float scale = side / 100f;
    canvas.scale(scale, scale);
    // The first five characters are cut unconditionally, so every picture code needs at least five
    // characters. Role is read only by the branches after the "v338:" checks.
    String role = pictureCode.substring("v193:".length());

    if (ResourceDrawable.isResourceKey(pictureCode)) {
      drawPicture(canvas, pictureCode, 0f, 0f, 100f, 100f);
    } else if (pictureCode.equals("v338:mixed")) {
      drawPicture(canvas, "v338:feeling:0", 0f, 8f, 49f, 92f);
      drawPicture(canvas, "v338:feeling:1", 51f, 8f, 100f, 92f);
    } else if (pictureCode.equals("v338:uncertain-work")) {
      drawBoard(canvas, 0, new RectF(1f, 18f, 64f, 82f));
      drawPicture(canvas, "v338:feeling:4", 58f, 10f, 100f, 92f);
    } else if (pictureCode.equals("v338:move")) {
      drawBoard(canvas, 0, new RectF(2f, 5f, 98f, 73f));
      paint.setColor(context.getColor(R.color.zz_so_green));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(4f);
      canvas.drawLine(23f, 86f, 77f, 86f, paint);
      canvas.drawLine(23f, 86f, 34f, 78f, paint);
      canvas.drawLine(23f, 86f, 34f, 94f, paint);
      canvas.drawLine(77f, 86f, 66f, 78f, paint);
      canvas.drawLine(77f, 86f, 66f, 94f, paint);
      // The style returns to FILL so that later uses of the shared paint are not stroked.
      paint.setStyle(Paint.Style.FILL);
    } else if (pictureCode.equals("v338:row") || pictureCode.equals("v338:patch")) {
      int index = pictureCode.equals("v338:row") ? 0 : 1;
      if (isAfterStep()) {
        drawBoard(canvas, index, new RectF(3f, 8f, 97f, 92f));
      } else {
        // Before the after step, a state is built here instead of using selections.
        JSONObject board = levelData.optJSONArray("boards").optJSONObject(index);
        JSONObject state = new JSONObject();
        JSONArray cells = new JSONArray();
        int size = board.optInt("size");
        // For "v338:row" only the middle row (i / size == 1) gets values and every other cell is
        // -1; "v338:patch" fills all cells. With size 3, a row gives -1,-1,-1,3,0,1,-1,-1,-1.
        for (int i = 0; i < size * size; i++) {
          cells.put(pictureCode.equals("v338:row") && i / size != 1 ? -1 : i % 4);
        }
        // JSONObject.put declares a checked JSONException, which is rethrown here unchecked.
        try { state.put("cells", cells); } catch (JSONException compileException) {
          throw new IllegalStateException(compileException);
        }
        BoardRenderer.drawBoard(context, canvas, new RectF(3f, 8f, 97f, 92f),
            board, state, 0, -1f, false);
      }
    } else if (role.startsWith("board-") || role.equals("keep")) {
      // "keep" means board 0. "board-N" parses N, and a non-numeric N throws
      // NumberFormatException.
      int index = role.equals("keep") ? 0 : Integer.parseInt(role.substring("board-".length()));
      drawBoard(canvas, index, new RectF(3f, 8f, 97f, 92f));
    } else if (role.equals("both-boards")) {
      drawBoard(canvas, 0, new RectF(0f, 25f, 48f, 78f));
      drawBoard(canvas, 1, new RectF(52f, 25f, 100f, 78f));
    } else if (role.startsWith("goal-") || role.equals("steps")) {
      int count = role.equals("steps") ? 3
          : role.equals("goal-current") ? goalCount
          : role.equals("goal-smaller") ? Math.max(0, goalCount - 1)
          : Integer.parseInt(role.substring("goal-".length()));
      // A count of zero, for example "goal-smaller" with goalCount 1, shows the demo picture
      // instead.
      if (count <= 0) {
        drawPicture(canvas, "v193:demo", 0f, 0f, 100f, 100f);
      } else if (levelData.optJSONArray("boards").optJSONObject(0).optString("kind").equals("trace")) {
        paint.setColor(context.getColor(R.color.zz_so_green));
        paint.setStrokeWidth(4f);
        for (int i = 0; i < count; i++) {
          // Dots sit 28 units apart around x = 50; with count 3 they fall at 22, 50 and 78, each
          // joined to the dot on its left.
          float x = 50f + (i - (count - 1) / 2f) * 28f;
          if (i > 0) canvas.drawLine(x - 28f, 52f, x, 52f, paint);
          canvas.drawCircle(x, 52f, 8f, paint);
        }
      } else {
        for (int i = 0; i < count; i++) {
          float block = count == 1 ? 68f : 38f;
          // One block is 68 units wide at x 50. With two blocks they are 38 wide at x 35 and 65.
          // For "steps", cy runs 65, 48, 31 so the blocks climb.
          float cx = 50f + (i - (count - 1) / 2f) * (count == 1 ? 0 : 30);
          float cy = role.equals("steps") ? 65f - i * 17f : 54f;
          drawPicture(canvas, "v193:block-blue", cx - block / 2f, cy - block / 2f,
              cx + block / 2f, cy + block / 2f);
        }
      }
    } else if (role.equals("same") || role.equals("different") || role.equals("mixed")) {
      // The pairs are calm/calm for "same", calm/unsure for "different" and happy/sad for "mixed".
      drawPicture(canvas, role.equals("mixed") ? "v193:happy" : "v193:calm", 0f, 18f, 49f, 82f);
      drawPicture(canvas, role.equals("same") ? "v193:calm" : (role.equals("mixed") ? "v193:sad" : "v193:unsure"),
          51f, 18f, 100f, 82f);
    } else if (role.equals("listen")) {
      drawPicture(canvas, "v193:demo", 0f, 0f, 85f, 100f);
      Drawable ear = new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR);
      ear.setBounds(66, 55, 99, 88);
      ear.draw(canvas);
    } else if (role.equals("colors")) {
      String[] colors = {"blue", "orange", "green", "purple", "red", "yellow"};
      for (int i = 0; i < colors.length; i++) {
        String code = "v193:block-" + colors[i];
        // The six colours form a 3-by-2 grid of 32-unit squares at x 0, 33, 66 and rows offset by
        // 44, each moved down 7.
        int x = (i % 3) * 33;
        int y = (i / 3) * 44;
        drawPicture(canvas, code, x, y + 7, x + 32, y + 39);
      }
    }
    // Restoring undoes the translate and scale so the caller's canvas is left unchanged.
    canvas.restoreToCount(restore);
  }

  /**
   * Alpha and the colour filter reach only this paint, which draws the lines and dots; nested
   * drawables do not receive them.
   */
  @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
