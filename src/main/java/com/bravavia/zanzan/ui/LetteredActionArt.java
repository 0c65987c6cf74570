/*
 * Replaces a TextView's label with a cropped region of a sprite bitmap when the label matches an
 * entry in localized resource arrays, and puts the view back when the label stops matching or the
 * binding is removed. A binding stored in the view's tag snapshots the view's appearance when it
 * is created, then listens for text edits and layout changes. Each event runs refresh, which looks
 * up the label's index, derives an art size from layout bounds, overrides and dimension caps,
 * strips the view's own decoration and sets spannable text carrying a replacement span. The span
 * reports that size to text layout and draws the sprite with pressed, disabled, selected and
 * focused effects. The label-to-index map is static, shared by every view and rebuilt when the
 * locale changes.
 */
package com.bravavia.zanzan.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Swaps action labels on TextViews for inline sprite art.
 *
 * <p>One binding per TextView replaces the displayed text with sprite art
 * when the label matches a known action word. A label that matches no word
 * restores the view's original background, drawables, padding, gravity and
 * size.
 *
 * <h2>Consumer contract</h2>
 *
 * <ul>
 *   <li><strong>{@link #bind(TextView)}</strong> — attaches a binding that
 *       registers a {@link TextWatcher} and a
 *       {@link View.OnLayoutChangeListener}, so the art follows label changes
 *       and the view's laid-out size. Returns whether art is shown.</li>
 *   <li><strong>{@link #setArtSize(TextView, int)}</strong> — fixes the art
 *       height to the given dimension resource.</li>
 *   <li><strong>{@link #setArtBounds(TextView, int, int)}</strong> — sizes the
 *       art against the given pixel bounds. Returns {@code false} if the
 *       label is not a known word.</li>
 *   <li><strong>{@link #unbind(TextView)}</strong> — removes the binding and
 *       restores the original view state.</li>
 * </ul>
 */
public final class LetteredActionArt {

    /**
     * Holds the snapshot taken at bind time and the mutable sizing state; it is both the text
     * watcher and the layout listener that bind registers, so every change funnels into refresh.
     */
    public static final class LetteredActionBinding implements TextWatcher, View.OnLayoutChangeListener {
        public final TextView view;
        public final Drawable originalBackground;
        /**
         * Start, top, end and bottom relative drawables; clone copies the array, not the
         * drawables.
         */
        public final Drawable[] originalDrawables;
        /**
         * Left, top, right, bottom, the order setPadding takes them in during restore.
         */
        public final int[] originalPadding;
        public final int originalDrawablePadding;
        public final int originalGravity;
        /**
         * TextView reports -1 here when the minimum was set in lines, which restore uses to choose
         * between setMinHeight and setMinLines.
         */
        public final int originalMinHeight;
        public final int originalMinLines;
        public final boolean originalIncludeFontPadding;
        /**
         * Label at bind time; contentDescriptionFor reuses originalDescription only while the
         * label still equals this text.
         */
        public final String originalText;
        public final CharSequence originalDescription;
        /**
         * Pixel height from setArtSize; when positive it wins over maxHeight and skips the inline
         * height cap.
         */
        public int heightOverride;
        /**
         * Set while refresh or restore edits the view, so the text watcher fired by their own
         * setText calls returns at once instead of recursing.
         */
        public boolean updating;
        /** True once {@link #setArtBounds(TextView, int, int)} has set the bounds. */
        public boolean sizeLocked;
        /**
         * Sprite index currently shown, or -1 when no art is applied.
         */
        public int appliedIndex = -1;
        public LetteredArtSpan span;
        /**
         * Layout or locked bounds in pixels; zero means none are known yet, so refresh falls back
         * to the view width or a dimension resource.
         */
        public int maxWidth;
        public int maxHeight;

        public LetteredActionBinding(TextView view) {
            this.view = view;
            originalBackground = view.getBackground();
            originalDrawables = view.getCompoundDrawablesRelative().clone();
            originalPadding = new int[] {
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    view.getPaddingBottom()
            };
            originalDrawablePadding = view.getCompoundDrawablePadding();
            originalGravity = view.getGravity();
            originalMinHeight = view.getMinHeight();
            originalMinLines = view.getMinLines();
            originalIncludeFontPadding = view.getIncludeFontPadding();
            originalDescription = view.getContentDescription();
            originalText = view.getText().toString();
        }

        /**
         * Example: bound with text Play and description Start game, the label Play yields Start
         * game, while any other label, or a null description, yields the label itself.
         */
        public CharSequence contentDescriptionFor(String label) {
            return originalText.equals(label) && originalDescription != null
                    ? originalDescription
                    : label;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            refresh();
        }

        /**
         * Recomputes sprite and size for the current text; an unknown label restores the view only
         * when art was applied, so views that never matched are left untouched.
         */
        public void refresh() {
            if (updating) {
                return;
            }
            final String label = view.getText().toString();
            final int index = actionIndex(view, label);
            if (index < 0) {
                if (span != null) {
                    restore();
                }
                return;
            }
            // Width fallback order: locked or laid-out maxWidth, then the current width, then a
            // dimension chosen by label length, the action width for labels longer than two
            // characters.
            final int measuredWidth = maxWidth > 0
                    ? maxWidth
                    : view.getWidth() > 0
                            ? view.getWidth()
                            : view.getResources().getDimensionPixelSize(label.length() > 2
                                    ? R.dimen.zz_lettered_action_width
                                    : R.dimen.zz_lettered_aux_width);
            // Entries are x, y, width and height inside the sprite bitmap, the same layout
            // LetteredArtSpan crops with.
            final int[] rect = ActionSpriteTable.spriteRects[index];
            final int measuredHeight = heightOverride > 0
                    ? heightOverride
                    : maxHeight > 0
                            ? maxHeight
                            : Math.round((float) (rect[3] * measuredWidth) / rect[2]);
            // Example: a 200 by 100 sprite region in a 300 pixel width has an aspect height of
            // 150; with maxHeight 120, natural is 120, and it never drops below 1.
            final int natural = Math.max(1, Math.min(measuredHeight, Math.round((float) (measuredWidth * rect[3]) / rect[2])));
            // Art that is neither locked nor overridden is also capped at the inline maximum
            // height.
            final int height = !sizeLocked && heightOverride == 0
                    ? Math.min(natural, view.getResources().getDimensionPixelSize(R.dimen.zz_lettered_inline_art_max_height))
                    : natural;
            // Priority book indices are capped at the refined icon size.
            final int artHeight = GuideTables.isPriorityBook(index)
                    ? Math.min(height, view.getResources().getDimensionPixelSize(R.dimen.zz_refined_icon_size))
                    : height;
            // Standard book indices are capped at the override if set, otherwise at the refined
            // primary height.
            final int finalHeight = GuideTables.isStandardBook(index)
                    ? Math.min(artHeight, heightOverride > 0
                            ? heightOverride
                            : view.getResources().getDimensionPixelSize(R.dimen.zz_refined_primary_height))
                    : artHeight;
            // Width follows the final height to keep the sprite's proportions: a 200 by 100 region
            // at height 120 gives 240, narrower than the available 300 when a cap cut the height.
            final int width = Math.max(1, Math.round((float) (rect[2] * finalHeight) / rect[3]));
            // View state is re-applied every time; the span is only rebuilt when art or size changed.
            final boolean artChanged = span == null
                    || appliedIndex != index
                    || span.width != width
                    || span.height != finalHeight;
            updating = true;
            try {
                appliedIndex = index;
                // Each setter below runs only when its value differs, so repeated refreshes from
                // layout passes do not reissue settings already in place.
                if (view.getBackground() != null) {
                    view.setBackground(null);
                }
                final Drawable[] drawables = view.getCompoundDrawablesRelative();
                if (drawables[0] != null || drawables[1] != null || drawables[2] != null || drawables[3] != null) {
                    view.setCompoundDrawablesRelative(null, null, null, null);
                }
                if (view.getCompoundDrawablePadding() != 0) {
                    view.setCompoundDrawablePadding(0);
                }
                if (view.getPaddingLeft() != 0
                        || view.getPaddingTop() != 0
                        || view.getPaddingRight() != 0
                        || view.getPaddingBottom() != 0) {
                    view.setPadding(0, 0, 0, 0);
                }
                if (view.getGravity() != android.view.Gravity.CENTER) {
                    view.setGravity(android.view.Gravity.CENTER);
                }
                if (view.getIncludeFontPadding()) {
                    view.setIncludeFontPadding(false);
                }
                // The minimum height becomes the touch target size however small the art is.
                final int touchSize = view.getResources().getDimensionPixelSize(R.dimen.zz_lettered_action_touch);
                if (view.getMinHeight() != touchSize) {
                    view.setMinHeight(touchSize);
                }
                view.setContentDescription(contentDescriptionFor(label));
                // Besides an index or size change, the span is rebuilt when the text has lost it,
                // for example after a caller sets the same label again as plain text.
                if (artChanged
                        || !(view.getText() instanceof Spanned)
                        || ((Spanned) view.getText()).getSpans(0, label.length(), LetteredArtSpan.class).length == 0) {
                    span = new LetteredArtSpan(view, index, width, finalHeight);
                    final SpannableString drawableText = new SpannableString(label);
                    drawableText.setSpan(span, 0, drawableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // This setText fires afterTextChanged, which the updating flag turns into a
                    // no-op.
                    view.setText(drawableText, TextView.BufferType.SPANNABLE);
                }
            } finally {
                // Cleared in finally so an exception mid-update does not leave the binding
                // ignoring every later change.
                updating = false;
            }
        }

        /**
         * Reapplies the snapshot; heightOverride, sizeLocked and the max bounds are kept, so a
         * later matching label is sized as before.
         */
        public void restore() {
            updating = true;
            try {
                final String label = view.getText().toString();
                span = null;
                appliedIndex = -1;
                // Setting a plain string drops the art span and keeps the label.
                view.setText(label);
                view.setBackground(originalBackground);
                view.setCompoundDrawablesRelative(
                        originalDrawables[0],
                        originalDrawables[1],
                        originalDrawables[2],
                        originalDrawables[3]);
                view.setCompoundDrawablePadding(originalDrawablePadding);
                view.setPadding(
                        originalPadding[0],
                        originalPadding[1],
                        originalPadding[2],
                        originalPadding[3]);
                view.setGravity(originalGravity);
                view.setIncludeFontPadding(originalIncludeFontPadding);
                // Only one minimum mode was active at bind time; the getter for the other returned
                // -1.
                if (originalMinHeight >= 0) {
                    view.setMinHeight(originalMinHeight);
                } else if (originalMinLines >= 0) {
                    view.setMinLines(originalMinLines);
                }
                view.setContentDescription(contentDescriptionFor(label));
            } finally {
                updating = false;
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Zero-sized layouts are ignored. Unless setArtBounds has locked the size, any real
            // layout size replaces maxWidth and maxHeight before refreshing.
            final int width = right - left;
            final int height = bottom - top;
            if (width > 0 && height > 0) {
                if (!sizeLocked) {
                    maxWidth = width;
                    maxHeight = height;
                }
                // Refresh rebuilds the span only when the new bounds change its size, so a layout
                // that yields the same size leaves the text untouched.
                refresh();
            }
        }
    }

    /**
     * Draws a cropped sprite region in place of the spanned characters, at the fixed size refresh
     * chose.
     */
    public static final class LetteredArtSpan extends ReplacementSpan {
        public final TextView view;
        public final int width;
        public final int height;
        public final Bitmap bitmap;
        public final Rect sourceRect;
        public final ColorMatrixColorFilter grayFilter;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF artBounds = new RectF();

        public LetteredArtSpan(TextView view, int index, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
            bitmap = TileDrawable.loadBitmap(view.getContext(), ActionSpriteTable.spriteDrawables[index]);
            final int[] rect = ActionSpriteTable.spriteRects[index];
            // The source rectangle is clamped to the bitmap's size, so a region reaching past its
            // edge is cut off.
            sourceRect = new Rect(
                    rect[0],
                    rect[1],
                    Math.min(bitmap.getWidth(), rect[0] + rect[2]),
                    Math.min(bitmap.getHeight(), rect[1] + rect[3]));
            final ColorMatrix matrix = new ColorMatrix();
            // Saturation 0.15 keeps a trace of color for the disabled look.
            matrix.setSaturation(0.15f);
            grayFilter = new ColorMatrixColorFilter(matrix);
        }

        @Override
        public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // An ascent of -height with zero descent makes the line exactly as tall as the art,
            // with the baseline at its bottom edge; fm may be null, in which case only the width
            // is reported.
            if (fm != null) {
                fm.top = -height;
                fm.ascent = -height;
                fm.descent = 0;
                fm.bottom = 0;
                fm.leading = 0;
            }
            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint p) {
            // Art sits on the baseline y and extends height pixels above it, matching the metrics
            // from getSize.
            artBounds.set(x, y - height, x + width, y);
            if (view.isPressed() && view.isEnabled()) {
                // Pressed look, for example at 240 by 120: the art shrinks by about 4.3 pixels on
                // each side horizontally and 2.2 vertically, then moves 3 pixels down.
                artBounds.inset(width * 0.018f, height * 0.018f);
                artBounds.offset(0, height * 0.025f);
            }
            // Disabled art is desaturated and drawn at alpha 140 of 255.
            paint.setColorFilter(view.isEnabled() ? null : grayFilter);
            paint.setAlpha(view.isEnabled() ? 255 : 140);
            canvas.drawBitmap(bitmap, sourceRect, artBounds, paint);
            // The filter is cleared before the badge and focus ring so they keep their exact
            // colors.
            paint.setColorFilter(null);
            final float density = view.getResources().getDisplayMetrics().density;
            if (view.isSelected() || view.isActivated()) {
                // Badge radius is the smaller of 14 dp and 16% of the art height; at height 120
                // and density 2 that is 19.2 rather than 28, centered 1.4 radii in from the top
                // right corner.
                final float radius = Math.min(14f * density, height * 0.16f);
                final float cx = artBounds.right - radius * 1.4f;
                final float cy = artBounds.top + radius * 1.4f;
                paint.setColor(view.getContext().getColor(R.color.zz_guided_green));
                // setColor replaces the alpha, so the disabled dim is applied again for the fill;
                // the cream ring takes its alpha from its color.
                paint.setAlpha(view.isEnabled() ? 255 : 140);
                canvas.drawCircle(cx, cy, radius, paint);
                paint.setColor(view.getContext().getColor(R.color.zz_creation_cream));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * density);
                canvas.drawCircle(cx, cy, radius, paint);
                final float mark = radius * 0.5f;
                // Two strokes form a check mark inside the badge.
                canvas.drawLine(cx - mark, cy, cx - radius * 0.1f, cy + radius * 0.35f, paint);
                canvas.drawLine(cx - radius * 0.1f, cy + radius * 0.35f, cx + mark, cy - radius * 0.4f, paint);
                // Style returns to FILL because the same paint is reused on the next draw.
                paint.setStyle(Paint.Style.FILL);
            }
            if (view.isFocused()) {
                paint.setColor(view.getContext().getColor(R.color.zz_guided_green));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * density);
                // The focus ring follows the pressed-adjusted bounds, with corners a quarter of
                // the art height.
                canvas.drawRoundRect(artBounds, height * 0.25f, height * 0.25f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Maps label and alias strings to sprite indices for all views; valid for the locale in
     * cachedLocale.
     */
    public static final Map<String, Integer> labelIndices = new HashMap<>();

    public static String cachedLocale = "";

    /**
     * Creates the binding once per view, keyed by the view tag; later calls only refresh. Returns
     * true only when art is displayed after this refresh.
     */
    public static boolean bind(TextView view) {
        LetteredActionBinding binding = getBinding(view);
        if (binding == null) {
            binding = new LetteredActionBinding(view);
            view.setTag(R.id.zz_lettered_action_binding, binding);
            view.addTextChangedListener(binding);
            view.addOnLayoutChangeListener(binding);
        }
        binding.refresh();
        return binding.span != null;
    }

    /**
     * Listeners come off before restore, and the tag is cleared so a later bind snapshots the
     * view's current state afresh.
     */
    public static void unbind(TextView view) {
        final LetteredActionBinding binding = getBinding(view);
        if (binding == null) {
            return;
        }
        view.removeTextChangedListener(binding);
        view.removeOnLayoutChangeListener(binding);
        binding.restore();
        view.setTag(R.id.zz_lettered_action_binding, null);
    }

    /**
     * Gives -1 when unbound or when the label matched nothing.
     */
    public static int getArtIndex(TextView view) {
        final LetteredActionBinding binding = getBinding(view);
        return binding == null ? -1 : binding.appliedIndex;
    }

    /**
     * A binding whose label matches nothing still exists but counts as unbound here.
     */
    public static boolean isBound(TextView view) {
        final LetteredActionBinding binding = getBinding(view);
        return binding != null && binding.span != null;
    }

    /**
     * bind guarantees a binding exists before the override is set; the override is the resource's
     * pixel size and takes effect through a second refresh.
     */
    public static void setArtSize(TextView view, int dimensionRes) {
        bind(view);
        final LetteredActionBinding binding = getBinding(view);
        binding.heightOverride = view.getResources().getDimensionPixelSize(dimensionRes);
        binding.refresh();
    }

    public static int lookupIndex(TextView view, String label) {
        final Resources resources = view.getResources();
        final String locale = androidx.core.os.ConfigurationCompat.getLocales(resources.getConfiguration()).toLanguageTags();
        // The map is rebuilt on first use and whenever the configuration's language tags change;
        // aliases are added after labels, so an alias equal to a label replaces its index.
        if (labelIndices.isEmpty() || !cachedLocale.equals(locale)) {
            labelIndices.clear();
            cachedLocale = locale;
            final String[] labels = resources.getStringArray(R.array.zz_lettered_action_labels);
            for (int index = 0; index < labels.length; index++) {
                labelIndices.put(labels[index], index);
            }
            final String[] aliases = resources.getStringArray(R.array.zz_lettered_action_aliases);
            // Parallel to the aliases array: alias i maps to the sprite index at position i.
            final int[] aliasIndices = resources.getIntArray(R.array.zz_lettered_action_alias_indices);
            for (int index = 0; index < aliases.length; index++) {
                labelIndices.put(aliases[index], aliasIndices[index]);
            }
        }
        final Integer index = labelIndices.get(label);
        // Matching is exact, case and whitespace included; unknown labels give -1, which refresh
        // treats as no art.
        return index == null ? -1 : index;
    }

    public static LetteredActionBinding getBinding(TextView view) {
        return (LetteredActionBinding) view.getTag(R.id.zz_lettered_action_binding);
    }

    /** Convenience passthrough to {@link #lookupIndex}. */
    public static int actionIndex(TextView view, String label) {
        return lookupIndex(view, label);
    }

    /** Locks the art size to the supplied bounds. See {@link LetteredActionBinding}. */
    public static boolean setArtBounds(TextView view, int width, int height) {
        bind(view);
        final LetteredActionBinding binding = getBinding(view);
        // The refresh inside bind decides whether art exists; without art the bounds are not
        // stored.
        if (binding.span == null) {
            return false;
        }
        binding.sizeLocked = true;
        // Clamped to at least 1 so the positive checks in refresh always take these values, and
        // sizeLocked stops onLayoutChange from replacing them.
        binding.maxWidth = Math.max(1, width);
        binding.maxHeight = Math.max(1, height);
        binding.refresh();
        return true;
    }
}
