/*
 * Builds custom-drawn visuals for a toolbar of icon buttons and for a game scene, using Android
 * Drawables and Canvas. setTopIcon gives a TextView button a TextBubbleDrawable background and
 * places an IconDrawable above its text. wrapInHorizontalScroll nests a HorizontalScrollView and a
 * self-sizing row inside a given layout and returns that row for callers to fill. The icon and
 * bubble drawables delegate their rounded shapes to RoundedBackground and forward state changes to
 * it; the workbench and meadow code draws parts of bitmaps obtained from TileDrawable.loadBitmap.
 * The text-based drawables read size and text from their TextView at draw time, so each redraw
 * reflects the current text.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class ZanIconViews {

    /**
     * The type value picks the glyph in IconDrawable.draw: 0 to 3 each have their own shape, and
     * any other value falls through to the last branch.
     */
    public static void setTopIcon(TextView view, int type) {
        DragController.styleButton(view);
        view.setBackground(new TextBubbleDrawable(view));
        int iconSize = view.getResources().getDimensionPixelSize(R.dimen.zz_studio_icon);
        Drawable icon = new IconDrawable(view.getContext(), type);
        // setCompoundDrawables uses the drawable's current bounds as given, and IconDrawable
        // reports no intrinsic size, so without this call the icon would have no size.
        icon.setBounds(0, 0, iconSize, iconSize);
        view.setCompoundDrawables(null, icon, null, null);
        view.setCompoundDrawablePadding(view.getResources().getDimensionPixelSize(R.dimen.zz_studio_gap) / 2);
    }

    /**
     * Children must be added to the returned inner row, not to original; the scroll view itself is
     * what gets added to original, at full width.
     */
    public static LinearLayout wrapInHorizontalScroll(LinearLayout original) {
        HorizontalScrollView hud = new HorizontalScrollView(original.getContext());
        hud.setFillViewport(true);
        hud.setHorizontalScrollBarEnabled(false);
        hud.setHorizontalFadingEdgeEnabled(true);
        
        LinearLayout adaptive = new LinearLayout(original.getContext()) {
            // Each text child is at least its text width, or an equal share of the parent's width
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The width is read from the parent's previous measure; if the parent has not been
                // measured yet this is 0, targetWidth becomes 0, and each child falls back to its
                // text width.
                int availableWidth = 0;
                if (getParent() instanceof View) {
                    availableWidth = ((View) getParent()).getMeasuredWidth();
                }
                // Math.max(1, ...) avoids dividing by zero when there are no children; for
                // example, a 1080 px parent with 4 children gives a share of 270 each.
                int targetWidth = Math.max(0, availableWidth / Math.max(1, getChildCount()));
                
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i) instanceof TextView) {
                        TextView child = (TextView) getChildAt(i);
                        child.setSingleLine(true);
                        
                        LayoutParams params = (LayoutParams) child.getLayoutParams();
                        // With weight set to 0, LinearLayout uses the explicit width below instead
                        // of sharing out the leftover space.
                        params.weight = 0;
                        
                        // Text width rounded up, plus the compound paddings on both sides, plus 2
                        // px of slack.
                        int minimumWidth = (int) Math.ceil(child.getPaint().measureText(child.getText().toString()))
                                + child.getCompoundPaddingLeft() + child.getCompoundPaddingRight() + 2;
                        
                        // For example, a share of 270 with 8 px margins on each side gives 254; if
                        // the text needs 300, the child gets 300, the row grows wider than the
                        // viewport, and the row scrolls.
                        params.width = Math.max(minimumWidth, Math.max(child.getMinimumHeight(), targetWidth - params.leftMargin - params.rightMargin));
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        adaptive.setBaselineAligned(false);
        hud.addView(adaptive, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        original.addView(hud, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        return adaptive;
    }

    /**
     * Paints a RoundedBackground and then a stroked glyph chosen by type on top of it.
     */
    public static final class IconDrawable extends Drawable {
        public final Context context;
        public final int type;
        public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RoundedBackground background;
        public final Path path = new Path();

        public IconDrawable(Context context, int type) {
            this.context = context;
            this.type = type;
            this.background = new RoundedBackground(context, RoundedBackground.MODE_MEDIUM);
            // The background starts in the enabled state, so it has a defined look before any
            // state is pushed from the view.
            this.background.setState(new int[] {android.R.attr.state_enabled});
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            background.setBounds(b);
            background.draw(canvas);

            // Icons are drawn on a 24x24 grid inside the middle 60% of the bounds
            canvas.save();
            // Example: for 100x100 bounds the origin moves to (20, 20) and the scale is 60/24 =
            // 2.5, so grid point 24 lands at 80 and the 1.8 stroke width becomes 4.5 px.
            canvas.translate(b.left + b.width() * 0.20f, b.top + b.height() * 0.20f);
            canvas.scale(b.width() * 0.60f / 24f, b.height() * 0.60f / 24f);

            // setColor also overwrites alpha, so the alpha set through setAlpha is saved here and
            // reapplied afterwards.
            int alpha = p.getAlpha();
            p.setColor(context.getColor(R.color.zz_fg_green));
            p.setAlpha(alpha);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.8f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            // The path is reused across draws and must be reset so earlier glyphs do not pile up;
            // types 2 and 3 add nothing to it, so drawPath then draws an empty path.
            path.reset();

            if (type == 0) {
                canvas.drawArc(5, 5, 21, 21, 210, 280, false, p);
                path.moveTo(3, 4); path.lineTo(3, 10); path.lineTo(9, 10);
            } else if (type == 1) {
                canvas.drawRoundRect(4, 11, 20, 21, 2, 2, p);
                path.moveTo(12, 3); path.lineTo(12, 14);
                path.moveTo(8, 10); path.lineTo(12, 14); path.lineTo(16, 10);
            } else if (type == 2) {
                // Draws three rows at y = 5, 12 and 19, with the middle circle at x 15 and the
                // other two at x 8.
                for (int i = 0; i < 3; i++) {
                    float y = 5 + i * 7;
                    canvas.drawLine(3, y, 21, y, p);
                    canvas.drawCircle(i == 1 ? 15 : 8, y, 2.4f, p);
                }
            } else if (type == 3) {
                canvas.drawRoundRect(3, 3, 21, 21, 3, 3, p);
                canvas.drawRect(7, 3, 16, 9, p);
                canvas.drawRoundRect(7, 13, 17, 21, 1, 1, p);
            } else {
                canvas.drawRoundRect(3, 5, 21, 20, 2, 2, p);
                canvas.drawCircle(8, 9, 1.4f, p);
                path.moveTo(4, 17); path.lineTo(10, 12); path.lineTo(14, 16); path.lineTo(17, 13); path.lineTo(21, 17);
            }

            canvas.drawPath(path, p);
            // Pairs with save() so the translate and scale do not carry over into later drawing on
            // the same canvas.
            canvas.restore();
        }

        @Override
        public boolean onStateChange(int[] state) {
            background.setState(state);
            invalidateSelf();
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
            // Unlike WorkbenchDrawable, this does not call invalidateSelf, so the change shows on
            // the next redraw.
            p.setAlpha(alpha);
            background.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            p.setColorFilter(colorFilter);
            background.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public boolean isStateful() {
            return true;
        }
    }

    /**
     * Draws a bubble around the view's text line, centred horizontally, instead of filling the
     * full bounds.
     */
    public static final class TextBubbleDrawable extends Drawable {
        public final TextView view;
        public final RoundedBackground bubble;

        public TextBubbleDrawable(TextView view) {
            this.view = view;
            this.bubble = new RoundedBackground(view.getContext(), RoundedBackground.MODE_LARGE);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect rect = getBounds();
            int gap = view.getResources().getDimensionPixelSize(R.dimen.zz_studio_gap);
            Paint.FontMetrics fm = view.getPaint().getFontMetrics();
            
            // Example: text measuring 120 px with a gap of 8 gives 152, which is then clamped to
            // the bounds width.
            int tw = (int) Math.ceil(view.getPaint().measureText(view.getText().toString())) + gap * 4;
            tw = Math.min(rect.width(), tw);
            
            // The bubble's bottom edge sits at the bounds bottom minus the view's bottom padding,
            // plus half a gap; for example, bottom 200, padding 10 and gap 8 give 194.
            int bottom = rect.bottom - view.getPaddingBottom();
            bottom += gap / 2;
            
            // Height is the font's line height plus one gap; a 40 px line with a gap of 8 gives
            // 48, so the bubble spans 146 to 194. The tw / 2 step drops 1 px from odd widths.
            int th = (int) Math.ceil(fm.bottom - fm.top) + gap;
            
            bubble.setBounds(rect.centerX() - tw / 2, bottom - th, rect.centerX() + tw / 2, bottom);
            bubble.draw(canvas);
        }

        @Override
        public boolean onStateChange(int[] state) {
            bubble.setState(state);
            invalidateSelf();
            return true;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
            bubble.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            bubble.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Fills a rounded rectangle from the left edge whose width is the text width plus two gaps,
     * cut off at the right bound, with a corner radius of two gaps.
     */
    public static final class TextHighlightDrawable extends Drawable {
        public final TextView view;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF rect = new RectF();

        public TextHighlightDrawable(TextView view) {
            this.view = view;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float r = view.getResources().getDimension(R.dimen.zz_studio_gap);
            float w = view.getPaint().measureText(view.getText().toString());
            rect.set(b.left, b.top, Math.min(b.right, b.left + (w + r * 2)), b.bottom);
            // Same alpha preservation as in IconDrawable, because setColor overwrites alpha.
            int alpha = paint.getAlpha();
            paint.setColor(view.getContext().getColor(R.color.zz_fg_green));
            paint.setAlpha(alpha);
            canvas.drawRoundRect(rect, r * 2, r * 2, paint);
        }

        @Override
        public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override
        public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Stretches the whole workbench bitmap over the bounds, loading it on every draw.
     */
    public static final class WorkbenchDrawable extends Drawable {
        public final Context context;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF destRect = new RectF();

        public WorkbenchDrawable(Context context) {
            this.context = context;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            destRect.set(b);
            // A null source rectangle means the entire bitmap is drawn.
            Bitmap bmp = TileDrawable.loadBitmap(context, R.drawable.zz_game_workbench_v29);
            canvas.drawBitmap(bmp, null, destRect, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * srcRect and dstRect are overwritten by every call, so a call's rectangles do not survive the
     * next call.
     */
    public static final class SceneBackgroundPainter {
        public final Context context;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Rect srcRect = new Rect();
        public final RectF dstRect = new RectF();

        public SceneBackgroundPainter(Context context) {
            this.context = context;
        }

        /**
         * Rows above 63% go into 0..splitY and the rest into splitY..h; for a 1000 px bitmap,
         * srcSplit is 630, and with splitY 400 and h 1200, 630 rows shrink into 400 while 370 rows
         * stretch into 800.
         */
        public void drawMeadow(Canvas canvas, float w, float h, float splitY) {
            Bitmap bmp = TileDrawable.loadBitmap(context, R.drawable.zz_game_meadow_v29);
            // The bitmap is split at 63% of its height; each part is stretched separately
            int srcSplit = Math.round(bmp.getHeight() * 0.63f);

            srcRect.set(0, 0, bmp.getWidth(), srcSplit);
            dstRect.set(0, 0, w, splitY);
            canvas.drawBitmap(bmp, srcRect, dstRect, paint);

            srcRect.set(0, srcSplit, bmp.getWidth(), bmp.getHeight());
            dstRect.set(0, splitY, w, h);
            canvas.drawBitmap(bmp, srcRect, dstRect, paint);
        }

        /**
         * Takes the band between 80% and 91% of the bitmap height, truncated to whole rows (for a
         * 500 px bitmap, rows 400 to 455), and stretches it across the full width from top to
         * bottom.
         */
        public void drawWorkbench(Canvas canvas, float w, float top, float bottom) {
            Bitmap bmp = TileDrawable.loadBitmap(context, R.drawable.zz_game_workbench_v29);
            int topFrame = (int) (bmp.getHeight() * 0.80f);
            int bottomFrame = (int) (bmp.getHeight() * 0.91f);
            srcRect.set(0, topFrame, bmp.getWidth(), bottomFrame);
            dstRect.set(0, top, w, bottom);
            canvas.drawBitmap(bmp, srcRect, dstRect, paint);
        }
    }
}
