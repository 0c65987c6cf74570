/*
 * Draws one level board into a rectangle of the given canvas: a frame, then a graphic for each
 * cell, then (for trace boards) the traced path, then an optional pulsing ring on one target. All
 * drawing uses board-local coordinates after clipping and translating to the rectangle, and the
 * canvas state is restored at the end. Cell contents come from state "cells", or from board
 * "initial" when state is null, and preview with no state fills gaps with sample content.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 绘制关卡棋盘：trace 类型绘制圆点与连线路径，其余类型绘制格子与积木；
 * 预览且无状态时用示例内容填充空格。selectPulse 不小于 0 时在目标格上绘制脉动圆环。
 */
public final class BoardRenderer {
    /**
     * A palette value taken mod 6 indexes this array to build the block resource name; the order
     * matches the stroke colors picked in the trace branch, so a palette value names the same hue
     * in both.
     */
    public static final String[] colorNames = new String[] {
            "blue",   // 0
            "orange", // 1
            "green",  // 2
            "purple", // 3
            "red",    // 4
            "yellow"  // 5
    };

    public static void drawBoard(
            Context context,
            Canvas canvas,
            RectF rect,
            JSONObject board,
            JSONObject state,
            int feedbackColor,
            float selectPulse,
            boolean preview) {
        // The save count is restored at the end, so the clip and translate never leak to the
        // caller's canvas.
        int save = canvas.save();
        canvas.clipRect(rect);
        canvas.translate(rect.left, rect.top);
        float boardW = rect.width();
        float boardH = rect.height();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        SelectableFrameDrawable frame = new SelectableFrameDrawable(context);
        frame.setBounds(0, 0, (int) boardW, (int) boardH);
        frame.draw(canvas);
        // Slots are row-major: slot = row * size + column.
        int size = board.optInt("size");
        int count = size * size;
        float cellW = boardW / size;
        float cellH = boardH / size;
        // Radii and block sizes use the smaller cell side, so they stay square when the rectangle
        // is not.
        float cell = Math.min(cellW, cellH);
        JSONArray palette = board.optJSONArray("palette");
        JSONArray slots = state == null ? board.optJSONArray("initial") : state.optJSONArray("cells");
        JSONArray path = state == null ? null : state.optJSONArray("path");
        String kind = board.optString("kind");
        for (int slot = 0; slot < count; slot++) {
            // Slot 6 on a size-4 board gives column 2 and row 1, so the center is at 2.5 cell
            // widths and 1.5 cell heights.
            float center = cellW * (slot % size + 0.5f);
            float middle = cellH * (slot / size + 0.5f);
            if (kind.equals("trace")) {
                paint.setColor(context.getColor(R.color.zz_sl_shadow));
                canvas.drawCircle(center, middle + cell * 0.025f, cell * 0.13f, paint);
                paint.setColor(context.getColor(R.color.zz_sl_card));
                canvas.drawCircle(center, middle, cell * 0.12f, paint);
            } else {
                paint.setColor(context.getColor(R.color.zz_joy_tile));
                paint.setAlpha(195);
                canvas.drawRoundRect(center - cellW * 0.44f, middle - cellH * 0.43f,
                        center + cellW * 0.44f, middle + cellH * 0.43f, cell * 0.10f, cell * 0.10f,
                        paint);
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1, cell * 0.015f));
                paint.setColor(context.getColor(R.color.zz_joy_edge));
                canvas.drawRoundRect(center - cellW * 0.44f, middle - cellH * 0.43f,
                        center + cellW * 0.44f, middle + cellH * 0.43f, cell * 0.10f, cell * 0.10f,
                        paint);
                paint.setStyle(Paint.Style.FILL);
                // A missing, non-numeric or out-of-range entry reads as -1, meaning an empty cell.
                int token = slots == null ? -1 : slots.optInt(slot, -1);
                if (preview && state == null && token < 0) {
                    // Build sample for slot 5: 5 % 4 * 3 + 5 % 2 = 4, which becomes a two-block
                    // stack of palette entry 1; other kinds just cycle palette entries 0 to 3.
                    token = kind.equals("build") ? slot % 4 * 3 + slot % 2 : slot % 4;
                }
                if (token >= 0) {
                    // Build tokens pack palette index * 3 + (height - 1), so heights run from 1 to
                    // 3.
                    int height = kind.equals("build") ? token % 3 + 1 : 1;
                    int color = palette.optInt(kind.equals("build") ? token / 3 : token);
                    ResourceDrawable block = new ResourceDrawable(
                            context, "v193:block-" + colorNames[Math.floorMod(color, 6)]);
                    float blockSize = cell * (kind.equals("build") ? 0.66f : 0.84f);
                    float gap = cell * 0.15f;
                    // The bottom block is pushed down so the stack stays centered on the cell:
                    // with height 3 the layers sit at middle + gap, middle and middle - gap.
                    float baseCenter = middle + gap * (height - 1) / 2.0f;
                    for (int layer = 0; layer < height; layer++) {
                        float blockCenter = baseCenter - layer * gap;
                        float half = blockSize / 2.0f;
                        block.setBounds(
                                Math.round(center - half),
                                Math.round(blockCenter - half),
                                Math.round(center + half),
                                Math.round(blockCenter + half));
                        block.draw(canvas);
                    }
                }
            }
        }
        if (kind.equals("trace")) {
            // feedbackColor indexes the palette, and the palette value mod 6 picks the stroke
            // color.
            int color = Math.floorMod(palette.optInt(feedbackColor), 6);
            paint.setColor(context.getColor(new int[] {
                    R.color.zz_so_blue,
                    R.color.zz_so_orange,
                    R.color.zz_so_green,
                    R.color.zz_so_purple,
                    R.color.zz_sf_red,
                    R.color.zz_sf_gold
            }[color]));
            paint.setStrokeWidth(Math.max(2, cell * 0.065f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The preview path covers the first size + 1 slots; on a size-4 board that is slots 0
            // to 4, ending with a diagonal from the end of row 0 to the start of row 1.
            if (preview && state == null) {
                path = new JSONArray();
                for (int slot = 0; slot < Math.min(size + 1, count); slot++) {
                    path.put(slot);
                }
            }
            // Each consecutive pair of path slots is joined by a segment, so a one-slot path gets
            // only a dot.
            for (int index = 1; path != null && index < path.length(); index++) {
                int from = path.optInt(index - 1);
                int to = path.optInt(index);
                canvas.drawLine(
                        cellW * (from % size + 0.5f), cellH * (from / size + 0.5f),
                        cellW * (to % size + 0.5f), cellH * (to / size + 0.5f), paint);
            }
            // Dots are drawn after the lines, so they cover the segment joints.
            for (int index = 0; path != null && index < path.length(); index++) {
                int slot = path.optInt(index);
                canvas.drawCircle(
                        cellW * (slot % size + 0.5f), cellH * (slot / size + 0.5f),
                        cell * 0.12f, paint);
            }
        }
        // A negative selectPulse turns the ring off. Otherwise the pulse picks a target at
        // floor(length * pulse), clamped to the last one; with 3 targets, 0.5 picks index 1. The
        // ring radius swings by 0.025 cell with sin(pulse * 20).
        if (selectPulse >= 0.0f) {
            JSONArray targets = board.optJSONArray("targets");
            int target = targets.optInt(Math.min(
                    targets.length() - 1, (int) (targets.length() * selectPulse)));
            paint.setColor(context.getColor(R.color.zz_form_primary));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2, cell * 0.04f));
            canvas.drawCircle(
                    cellW * (target % size + 0.5f), cellH * (target / size + 0.5f),
                    cell * (0.24f + 0.025f * (float) Math.sin(selectPulse * 20.0f)), paint);
        }
        canvas.restoreToCount(save);
    }
}
