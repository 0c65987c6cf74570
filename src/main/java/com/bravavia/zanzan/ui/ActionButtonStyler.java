/*
 * Styles action buttons by sizing a ForestActionIcon, choosing whether it sits beside or above the
 * label, and setting padding from the space the caller reports. applyActionWithText does the
 * sizing and padding, then hands the chosen size and gap to applyDrawable; if
 * LetteredActionArt.setArtBounds or LetteredActionArt.bind returns true, the rest of that method
 * is skipped. Views are written only when a value differs from what they already hold. resolveKind
 * keeps a label-to-kind table in static fields that every button shares, and rebuilds it when the
 * locale's language tags change.
 */
package com.bravavia.zanzan.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.Map;

public final class ActionButtonStyler {
	/**
	 * Language tags of the locale that actionKinds was built for; resolveKind compares against it
	 * on each call.
	 */
	public static String cachedLocale = "";
	/**
	 * Maps a localized label string to its action kind, shared by all buttons and rebuilt by
	 * resolveKind.
	 */
	public static final Map<String, ForestActionIcon.ForestAction> actionKinds = new HashMap<>();

	public static void applyAction(TextView button, int availableWidth, int availableHeight,
			ForestActionIcon.ForestAction kind, boolean primary) {
		// Uses the button's current text as the label to measure.
		applyActionWithText(button, availableWidth, availableHeight, kind, primary, button.getText());
	}

	public static void applyActionWithText(TextView button, int availableWidth, int availableHeight,
			ForestActionIcon.ForestAction kind, boolean primary, CharSequence labelText) {
		button.setGravity(Gravity.CENTER);
		// When LetteredActionArt.setArtBounds returns true, none of the icon or padding layout below is
		// applied.
		if (LetteredActionArt.setArtBounds(button, availableWidth, availableHeight)) {
			return;
		}
		if (primary) {
			// Only primary buttons remap their kind from the label text; the caller's kind stays
			// as the fallback when the label is not in the table.
			kind = resolveKind(button, kind);
		}
		int iconSize;
		int horizontalPadding;
		int verticalPadding;
		// Measures with a copy of the button's paint at the readable minimum size, so the button's
		// own paint is left unchanged.
		TextPaint labelPaint = new TextPaint(button.getPaint());
		labelPaint.setTextSize(button.getResources().getDimension(R.dimen.zz_fs_action_readable_min));
		// Primary actions place the icon beside the label when the label fits in 80% of the width.
		boolean horizontalPrimary = primary && availableWidth >= dimenPx(button, R.dimen.zz_action_inline_limit)
				&& labelPaint.measureText(labelText.toString()) <= availableWidth * 0.8F
						- dimenPx(button, R.dimen.zz_action_primary_icon)
						- 2 * dimenPx(button, R.dimen.zz_action_gap);
		// Primary buttons use the inline icon size when laid out horizontally and the stacked size
		// otherwise; other buttons start from the plain action icon size.
		iconSize = dimenPx(button, primary
				? (horizontalPrimary ? R.dimen.zz_action_primary_icon
						: R.dimen.zz_action_stack_icon)
				: R.dimen.zz_action_icon);
		// Non-primary icons shrink to the height left after the label and three gaps, but never
		// below the stacked size. Example: height 100, label 20, gap 8 leaves 56; with a 64 icon
		// and a 40 stacked size, min(64, max(40, 56)) = 56.
		if (!primary) {
			int availableForIcon = availableHeight
					- dimenPx(button, R.dimen.zz_action_label)
					- 3 * dimenPx(button, R.dimen.zz_action_gap);
			iconSize = Math.min(iconSize, Math.max(
					dimenPx(button, R.dimen.zz_action_stack_icon), availableForIcon));
		}
		horizontalPadding = dimenPx(button, R.dimen.zz_action_side);
		// Primary buttons get at least 10% of the width as side padding, e.g. 40 px for a width of
		// 400.
		if (primary) {
			horizontalPadding = Math.max(horizontalPadding,
					Math.round(availableWidth * 0.1F));
		}
		verticalPadding = dimenPx(button, R.dimen.zz_action_vertical);
		int gap = dimenPx(button, R.dimen.zz_action_gap);
		// Centers the icon, gap and label, with the label measured at the title size. Example:
		// width 400, icon 48, gaps 8, label 200 gives (400-48-8-200-8)/2 = 68 px per side, kept
		// only if it exceeds the earlier padding.
		if (horizontalPrimary) {
			TextPaint primaryLabelPaint = new TextPaint(button.getPaint());
			primaryLabelPaint.setTextSize(button.getResources().getDimension(R.dimen.zz_guided_title));
			int labelWidth = (int) Math.ceil(primaryLabelPaint.measureText(labelText.toString()));
			horizontalPadding = Math.max(horizontalPadding,
					(availableWidth - iconSize - gap - labelWidth
							- dimenPx(button, R.dimen.zz_action_gap)) / 2);
		}
		// Stacked primary actions lower than 80dp drop their icon.
		if (!primary || horizontalPrimary || availableHeight
				>= Math.round(80 * button.getResources().getDisplayMetrics().density)) {
			applyDrawable(button, kind, horizontalPrimary, iconSize, gap);
		} else {
			// Icons and their padding are cleared only when present, so an already bare button is
			// not touched.
			Drawable[] icons = button.getCompoundDrawablesRelative();
			if (icons[0] != null || icons[1] != null || icons[2] != null || icons[3] != null) {
				button.setCompoundDrawablesRelative(null, null, null, null);
			}
			if (button.getCompoundDrawablePadding() != 0) {
				button.setCompoundDrawablePadding(0);
			}
		}
		// Padding is set only when any side differs.
		if (button.getPaddingLeft() != horizontalPadding || button.getPaddingTop() != verticalPadding
				|| button.getPaddingRight() != horizontalPadding
				|| button.getPaddingBottom() != verticalPadding) {
			button.setPadding(horizontalPadding, verticalPadding,
					horizontalPadding, verticalPadding);
		}
	}

	/** Puts the icon at the start when {@code horizontal}, otherwise above the label. */
	public static void applyDrawable(TextView button, ForestActionIcon.ForestAction kind, boolean horizontal, int iconSize, int gap) {
		// If LetteredActionArt.bind returns true, no compound icon is set here.
		if (LetteredActionArt.bind(button)) {
			return;
		}
		Drawable[] icons = button.getCompoundDrawablesRelative();
		Drawable icon = icons[horizontal ? 0 : 1];
		// Keeps the existing icon only if it is a ForestActionIcon of the same kind and width and
		// the other slot (start or top) is empty. Otherwise it builds a new square icon and clears
		// the remaining slots.
		if (!(icon instanceof ForestActionIcon) || ((ForestActionIcon) icon).getAction() != kind
				|| icon.getBounds().width() != iconSize || icons[horizontal ? 1 : 0] != null) {
			icon = new ForestActionIcon(button.getContext(), kind);
			icon.setBounds(0, 0, iconSize, iconSize);
			button.setCompoundDrawablesRelative(horizontal ? icon : null, horizontal ? null : icon, null, null);
		}
		if (button.getCompoundDrawablePadding() != gap) {
			button.setCompoundDrawablePadding(gap);
		}
	}

	public static void applyLettered(TextView button, ForestActionIcon.ForestAction kind,
			CharSequence accessibleName) {
		// Turns the button into a label-free icon: the text is removed, the accessible name
		// carries the meaning, and the icon becomes the background with no tint. Both minimum
		// heights are set to the touch target size.
		LetteredActionArt.unbind(button);
		button.setText("");
		button.setContentDescription(accessibleName);
		button.setCompoundDrawablesRelative(null, null, null, null);
		button.setCompoundDrawablePadding(0);
		button.setPadding(0, 0, 0, 0);
		button.setBackgroundTintList(null);
		button.setGravity(Gravity.CENTER);
		button.setBackground(new ForestActionIcon(button.getContext(), kind));
		int touch = dimenPx(button, R.dimen.zz_lettered_action_touch);
		button.setMinHeight(touch);
		button.setMinimumHeight(touch);
	}

	/**
	 * FIT_CENTER scales the icon to fit inside the view bounds, and the null tint keeps the icon's
	 * own colors.
	 */
	public static void applyIcon(ImageView button, ForestActionIcon.ForestAction kind) {
		button.setBackground(null);
		button.setImageTintList(null);
		button.setImageDrawable(new ForestActionIcon(button.getContext(), kind));
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	public static void applyMaxWidth(TextView button, int maxTextWidth) {
		if (LetteredActionArt.setArtBounds(button, button.getLayoutParams().width, maxTextWidth)) {
			return;
		}
		// Room for the icon is the width minus 1.3 times the label dimension (rounded up) and one
		// gap. The icon size is then held between the nav icon size (floor) and the action icon
		// size (ceiling), always TOOLS, stacked, with no gap.
		int available = maxTextWidth
				- (int) Math.ceil(button.getResources().getDimension(R.dimen.zz_action_label) * 1.3F)
				- dimenPx(button, R.dimen.zz_action_gap);
		applyDrawable(button, ForestActionIcon.ForestAction.TOOLS, false,
				Math.max(dimenPx(button, R.dimen.zz_action_nav_icon),
						Math.min(dimenPx(button, R.dimen.zz_action_icon), available)), 0);
		// Padding is reset only when the left or top side is non-zero.
		if (button.getPaddingLeft() != 0 || button.getPaddingTop() != 0) {
			button.setPadding(0, 0, 0, 0);
		}
	}

	public static void applyIconButton(TextView button, ForestActionIcon.ForestAction kind) {
		// The tint list is cleared so the custom label background draws in its own colors;
		// LetteredActionArt.bind runs after the background is in place.
		ForestActionIcon.applyStyle(button, kind);
		button.setAllCaps(false);
		button.setBackgroundTintList(null);
		button.setGravity(Gravity.CENTER);
		button.setBackground(new ForestActionIcon.LabelBackgroundDrawable(button, false));
		LetteredActionArt.bind(button);
	}

	public static void applyPrimaryStyle(TextView button) {
		button.setAllCaps(false);
		button.setBackgroundTintList(null);
		// The small rounded background uses the primary ink color list for its text; as in
		// applyIconButton, lettered art binds last.
		button.setBackground(new RoundedBackground(button.getContext(), RoundedBackground.MODE_SMALL, button, false));
		button.setTextColor(button.getContext().getColorStateList(R.color.zz_play_primary_ink));
		button.setGravity(Gravity.CENTER);
		LetteredActionArt.bind(button);
	}

	public static int dimenPx(TextView button, int dimenId) {
		// getDimensionPixelSize rounds the dimension to whole pixels and gives at least one pixel
		// for a non-zero size.
		return button.getResources().getDimensionPixelSize(dimenId);
	}

	/** Looks up the action kind for the button's label, rebuilding the table when the locale changes. */
	public static ForestActionIcon.ForestAction resolveKind(TextView button, ForestActionIcon.ForestAction fallback) {
		// The two string arrays are matched by position: labels[i] maps to kinds[i]. valueOf
		// throws IllegalArgumentException for a name that is not a ForestAction constant, and a
		// repeated label keeps the later kind. The lookup uses the button's text, not a
		// caller-supplied label.
		Resources resources = button.getResources();
		String locale = androidx.core.os.ConfigurationCompat.getLocales(resources.getConfiguration()).toLanguageTags();
		if (!locale.equals(cachedLocale) || actionKinds.isEmpty()) {
			cachedLocale = locale;
			actionKinds.clear();
			String[] labels = resources.getStringArray(R.array.zz_action_labels);
			String[] kinds = resources.getStringArray(R.array.zz_action_kinds);
			for (int i = 0; i < labels.length; i++) {
				actionKinds.put(labels[i], ForestActionIcon.ForestAction.valueOf(kinds[i]));
			}
		}
		ForestActionIcon.ForestAction kind = actionKinds.get(button.getText().toString());
		return kind == null ? fallback : kind;
	}
}
