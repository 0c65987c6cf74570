/*
 * Renders a logic rule from a trial's JSON as a grid of cards, one per combination of its inputs:
 * two for "not" and four for the two-input operators. onMeasure picks the column count and the
 * height, and onDraw reuses them. Each card draws the rule's item or items, with a slash through
 * each false input, and a check or cross chosen by applyOperator. drawMark and drawItem share one
 * Paint and set its style back to fill when they finish.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draws every case of a sorting rule as a card with its pictures and a check or cross for the outcome. */
public final class SceneCardPainter extends View {
  public final JSONObject rule;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Set by onMeasure and read by onDraw, so drawing relies on a measure pass having run first.
   */
  public int columns;

  public SceneCardPainter(Context context, JSONObject trial) {
    super(context);
    rule = trial.optJSONObject("rule");
    setTag("sort-rule-pictures");
    setContentDescription(trial.optString("prompt"));
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int gap = dimen(R.dimen.zz_sort_scene_gap);
    // A view at least as wide as the wide dimension puts every card in one row; a narrower one
    // uses two columns.
    columns =
        width >= dimen(R.dimen.zz_sort_rule_wide) ? cellCount() : 2;
    // The row count rounds up: four cards in two columns give two rows, and two "not" cards give
    // one row either way. Each row is one card height plus one gap.
    int height =
        ((cellCount() + columns - 1) / columns)
            * (dimen(R.dimen.zz_sort_rule_height) + gap);
    setMeasuredDimension(width, height);
  }

  @Override
  public void onDraw(Canvas canvas) {
    int gap = dimen(R.dimen.zz_sort_scene_gap);
    int height = dimen(R.dimen.zz_sort_rule_height);
    // Gaps sit only between columns. For example, a 1000 px view with a 20 px gap and four columns
    // gives cards (1000 - 60) / 4 = 235 px wide.
    float width = (float) (getWidth() - gap * (columns - 1)) / columns;
    boolean negation = rule.optString("op").equals("not");
    for (int index = 0; index < cellCount(); ++index) {
      float left = index % columns * (width + gap);
      float top = index / columns * (height + gap);
      paint.setColor(getContext().getColor(R.color.zz_feeling_paper));
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRoundRect(left, top, left + width, top + height, gap, gap, paint);

      // For two-input rules, indexes 0 to 3 walk the truth table (T,T), (T,F), (F,T), (F,F). For
      // "not", card 0 is true and card 1 is false, and second is never drawn.
      boolean first = negation ? index == 0 : index < 2;
      boolean second = index % 2 == 0;
      // A quarter of the card height is kept at the right for the mark, so the content box stops
      // short of it.
      float markWidth = height * 0.25f;
      RectF content =
          new RectF(left + gap / 2f, top + gap / 2f, left + width - markWidth - gap, top + height - gap / 2f);
      drawOperator(canvas, getContext(), paint, content, rule, first, second);
      drawMark(
          canvas,
          getContext(),
          paint,
          left + width - markWidth * 0.65f - gap / 2f,
          top + height / 2f,
          markWidth * 0.6f,
          applyOperator(rule.optString("op"), first, second));
    }
  }

  public final int cellCount() {
    return rule.optString("op").equals("not") ? 2 : 4;
  }

  public static boolean isValidItem(JSONArray item) {
    if (item == null || item.length() != 2 || !(item.opt(1) instanceof Number)) return false;
    String kind = item.optString(0);
    int value = item.optInt(1, -1);
    // Colours and shapes accept 0 to 2 and sizes accept 0 to 1, the ranges drawItem indexes with.
    // The last test rejects fractions: 1.5 reads as 1 through optInt, but 1.5 != 1.
    return ((kind.equals("color") || kind.equals("shape")) && value >= 0 && value <= 2
            || kind.equals("size") && value >= 0 && value <= 1)
        && item.opt(1) instanceof Number number
        && number.doubleValue() == value;
  }

  /**
   * Any op other than the five listed throws IllegalArgumentException.
   */
  public static boolean applyOperator(String op, boolean first, boolean second) {
    return switch (op) {
      case "not" -> !first;
      case "and" -> first && second;
      case "or" -> first || second;
      case "xor" -> first != second;
      case "implies" -> !first || second;
      default -> throw new IllegalArgumentException(op);
    };
  }

  public static boolean matchesCondition(JSONObject object, JSONArray item) {
    // Different defaults for a missing key (-1) and a missing value (-2) keep two absent fields
    // from counting as a match.
    return object.optInt(item.optString(0), -1) == item.optInt(1, -2);
  }

  public static void drawOperator(
      Canvas canvas,
      Context context,
      Paint paint,
      RectF bounds,
      JSONObject rule,
      boolean first,
      boolean second) {
    boolean negation = rule.optString("op").equals("not");
    // Two items span 2.25 object widths, which is two widths plus a quarter-width gap, and are
    // centred. Bounds of 225 by 120 give min(120, 100) = 100, so the items run from 112.5 to 12.5
    // px left of centre and from 12.5 to 112.5 px right of it.
    float objectWidth = Math.min(bounds.height(), bounds.width() / (negation ? 1f : 2.25f));
    float left = bounds.centerX() - objectWidth * (negation ? 0.5f : 1.125f);
    float top = bounds.centerY() - objectWidth / 2f;
    float bottom = bounds.centerY() + objectWidth / 2f;
    drawItem(
        canvas,
        context,
        paint,
        new RectF(left, top, left + objectWidth, bottom),
        rule.optJSONArray("a"),
        first);
    if (!negation) {
      drawItem(
          canvas,
          context,
          paint,
          new RectF(
              left + objectWidth * 1.25f,
              top,
              left + objectWidth * 2.25f,
              bottom),
          rule.optJSONArray("b"),
          second);
    }
  }

  public static void drawMark(
      Canvas canvas,
      Context context,
      Paint paint,
      float centerX,
      float centerY,
      float size,
      boolean positive) {
    // A true result draws a check in the accent colour and a false one a red cross; the stroke
    // width never drops below 2 px.
    paint.setColor(
        context.getColor(positive ? R.color.zz_feeling_accent : R.color.zz_sort_red));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(2f, size * 0.2f));
    paint.setStrokeCap(Paint.Cap.ROUND);
    if (positive) {
      Path path = new Path();
      path.moveTo(centerX - size * 0.7f, centerY);
      path.lineTo(centerX - size * 0.15f, centerY + size * 0.6f);
      path.lineTo(centerX + size * 0.8f, centerY - size * 0.65f);
      canvas.drawPath(path, paint);
    } else {
      float extent = size * 0.65f;
      canvas.drawLine(centerX - extent, centerY - extent, centerX + extent, centerY + extent, paint);
      canvas.drawLine(centerX - extent, centerY + extent, centerX + extent, centerY - extent, paint);
    }
    // Restores the cap and style so that later fills on the shared paint are not stroked or
    // rounded.
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setStyle(Paint.Style.FILL);
  }

  public static void drawItem(
      Canvas canvas, Context context, Paint paint, RectF bounds, JSONArray item, boolean holding) {
    float centerX = bounds.centerX();
    float centerY = bounds.centerY();
    // The glyph radius is 32% of the box's shorter side, so the forbidden ring, at 1.35 times that
    // radius, stays inside the box.
    float radius = Math.min(bounds.width(), bounds.height()) * 0.32f;
    int value = item.optInt(1);
    String kind = item.optString(0);
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(255);
    paint.setColor(context.getColor(R.color.zz_feeling_accent));
    if (kind.equals("color")) {
      int[] colors = {R.color.zz_sort_red, R.color.zz_sort_blue, R.color.zz_sort_yellow};
      // value must be 0 to 2 here, the range isValidItem requires, or the lookup throws.
      paint.setColor(context.getColor(colors[value]));
      canvas.drawCircle(centerX, centerY, radius, paint);
    } else if (kind.equals("shape")) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(2f, radius * 0.15f));
      if (value == 0) {
        canvas.drawCircle(centerX, centerY, radius, paint);
      } else if (value == 1) {
        float corner = radius * 0.1f;
        canvas.drawRoundRect(
            centerX - radius, centerY - radius, centerX + radius, centerY + radius, corner, corner, paint);
      } else {
        Path path = new Path();
        path.moveTo(centerX, centerY - radius);
        path.lineTo(centerX + radius, centerY + radius);
        path.lineTo(centerX - radius, centerY + radius);
        path.close();
        canvas.drawPath(path, paint);
      }
    } else {
      // Any other kind is drawn as size: a small dot and a big dot, with the one named by value
      // opaque and ringed and the other faded to alpha 60.
      float small = radius * 0.35f;
      float big = radius * 0.7f;
      paint.setAlpha(value == 0 ? 255 : 60);
      canvas.drawCircle(centerX - radius * 0.75f, centerY + radius - small, small, paint);
      paint.setAlpha(value == 1 ? 255 : 60);
      canvas.drawCircle(centerX + radius * 0.55f, centerY + radius - big, big, paint);
      paint.setAlpha(255);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(2f, radius * 0.1f));
      float ringX = value == 0 ? centerX - radius * 0.75f : centerX + radius * 0.55f;
      float ringSize = value == 0 ? small : big;
      canvas.drawCircle(ringX, centerY + radius - ringSize, ringSize + radius * 0.13f, paint);
    }
    // A false input gets a red circle and slash. The wider paper-coloured line drawn first cuts a
    // gap through the glyph, so the thinner red slash on top stays readable.
    if (!holding) {
      paint.setStyle(Paint.Style.STROKE);
      float forbiddenRadius = radius * 1.35f;
      paint.setStrokeWidth(Math.max(2f, radius * 0.13f));
      paint.setColor(context.getColor(R.color.zz_sort_red));
      canvas.drawCircle(centerX, centerY, forbiddenRadius, paint);
      paint.setColor(context.getColor(R.color.zz_feeling_paper));
      paint.setStrokeWidth(Math.max(4f, radius * 0.3f));
      canvas.drawLine(
          centerX - radius, centerY + radius, centerX + radius, centerY - radius, paint);
      paint.setColor(context.getColor(R.color.zz_sort_red));
      paint.setStrokeWidth(Math.max(2f, radius * 0.13f));
      canvas.drawLine(
          centerX - radius, centerY + radius, centerX + radius, centerY - radius, paint);
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(255);
  }

  public final int dimen(int resource) {
    return getResources().getDimensionPixelSize(resource);
  }
}
