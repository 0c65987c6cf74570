/*
 * Restyles and sizes a game panel built from views the panel already holds. The constructor runs
 * once: it adds a navigation bar as the first child, moves the round text, progress marks and
 * optional practice button into a new status row, and styles the task card and action buttons. For
 * each panel size, applySize works out the height of every band (navigation, status, optional
 * dock, scrolling content, feedback, action dock), measures the children and stores the results in
 * public fields. layoutChildren then places the children from those fields, so it depends on
 * applySize having run for the same size. The tools button opens a menu whose entries click the
 * panel's enabled hidden controls, and titleResFor turns the mode and task family into a title
 * string.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

/** Styles, measures and lays out the classic game panel. */
public final class GamePanelLayout {
    public final ZzGamePanel panel;
    public final String mode;
    public final TextView titleView, statusText, ruleText;
    public final View navBar, statusRow, taskCard, actionBar, feedbackView;
    public final LinearLayout statusBar;
    public final ScrollView scroll;
    /**
     * Found again by its "sl-dock" tag on every applySize and may be null; layoutChildren only
     * uses it when dockHeight > 0, and that happens only after it was found and measured.
     */
    public View slDock;
    public final ActionTextFitter textFitter;
    /**
     * Scratch paint for fitTextSize: it copies a view's paint and gets the maximum size, so text
     * is measured without changing the view's own paint.
     */
    public final TextPaint measurePaint = new TextPaint();
    /**
     * Identity-based set of views already switched to single line, so fitTextSize calls
     * setSingleLine only on a view's first pass and never relies on equals of the views.
     */
    public final Set<TextView> singleLineViews = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Pixel sizes written by applySize and read by layoutChildren; contentTop is the top edge of
     * the scroll view, and feedbackHeight and dockHeight are 0 when those views sit inside the
     * scrolling content instead.
     */
    public int margin, navHeight, statusHeight, dockHeight, footerHeight, feedbackHeight, contentHeight, contentTop;
    public int panelWidth, panelHeight;
    public final Runnable parentAction;
    /**
     * The tools menu that is showing, or null; dismissMenu closes it and clears the field.
     */
    public CustomDialog menuDialog;

    /**
     * Assumes the panel already contains every view these ids name. The navigation layout is
     * inflated with attachToRoot false, so it gets layout params from the panel and is then added
     * by hand at index 0.
     */
    public GamePanelLayout(ZzGamePanel panel, String mode, JSONObject descriptor, Runnable backAction, Runnable parentAction) {
        this.panel = panel;
        this.mode = mode;
        this.parentAction = parentAction;
        Context context = panel.getContext();
        textFitter = new ActionTextFitter(context);
        panel.setClipToOutline(false);
        panel.setPadding(0, 0, 0, 0);
        // The background kind is derived from both the mode and the descriptor, and the drawable
        // is created once here, not per size.
        int backgroundKind = ZzGamePanels.resolveKind(mode, descriptor);
        panel.setBackground(new ZzGamePanels.BackgroundDrawable(context, backgroundKind));
        statusText = (TextView) panel.findViewById(R.id.workshop_round);
        // Only the row that held the round text is hidden. The text itself is moved into statusBar
        // further down, and layoutChildren gives this row zero bounds.
        statusRow = (View) statusText.getParent();
        statusRow.setVisibility(View.GONE);
        scroll = (ScrollView) panel.findViewById(R.id.xp_scroll);
        actionBar = panel.findViewById(R.id.xp_actions);
        feedbackView = panel.findViewById(R.id.workshop_feedback);

        // Inserted at index 0, the navigation bar becomes the panel's first child and is drawn
        // before every view added after it.
        navBar = LayoutInflater.from(context).inflate(R.layout.zz_forest_game_navigation, panel, false);
        panel.addView(navBar, 0);
        titleView = (TextView) navBar.findViewById(R.id.forest_game_title);
        // Without a lesson title, the title comes from the mode and the task family.
        titleView.setText(descriptor.optString("originalLessonTitle").trim().isEmpty()
                ? context.getString(titleResFor(mode, descriptor)) : descriptor.optString("originalLessonTitle"));
        // The self lab shows a header for the first round's kind; the full title stays as the description.
        if (mode.equals("selflab") && VisualSceneConverter.isValidScene(descriptor)) {
            // The full title moves to the content description before the visible text is swapped,
            // so screen readers still announce it. A first round kind of "interest" or "strength"
            // picks its own header, and every other kind shows the reflect header.
            titleView.setContentDescription(titleView.getText());
            String firstKind = descriptor.optJSONArray("rounds").optJSONObject(0).optString("kind");
            titleView.setText(firstKind.equals("interest") ? R.string.zz_discovery_interest_header
                    : firstKind.equals("strength") ? R.string.zz_discovery_strength_header
                    : R.string.zz_discovery_reflect_header);
        }
        titleView.setBackground(null);
        titleView.setTextColor(context.getColor(R.color.zz_game_calm_heading));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.zz_fs_title));
        // All three toolbar buttons get a circle background, stay focusable and play no click
        // sound; only the ones that are TextViews get a text size, because the hear button is used
        // as an ImageView.
        int[] navIds = {R.id.forest_game_back, R.id.forest_game_hear, R.id.forest_game_tools};
        for (int id : navIds) {
            View button = navBar.findViewById(id);
            button.setBackground(new GridBackground(context, GridBackground.MODE_CIRCLE));
            button.setFocusable(true);
            button.setSoundEffectsEnabled(false);
            if (button instanceof TextView) ((TextView) button).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.zz_fs_tool));
        }
        TextView back = (TextView) navBar.findViewById(R.id.forest_game_back);
        // The back button's text is cleared so only its arrow drawable shows.
        back.setText("");
        back.setBackground(new ForestActionIcon(context, ForestActionIcon.ForestAction.PREVIOUS));
        ActionButtonStyler.applyIcon((ImageView) navBar.findViewById(R.id.forest_game_hear), ForestActionIcon.ForestAction.HEAR);
        ActionButtonStyler.applyIconButton((TextView) navBar.findViewById(R.id.forest_game_tools), ForestActionIcon.ForestAction.TOOLS);
        navBar.findViewById(R.id.forest_game_back).setOnClickListener(v -> backAction.run());
        // The toolbar hear button forwards to the hidden workshop hear button, and only when that
        // one is enabled, so a disabled action is never fired from the toolbar.
        navBar.findViewById(R.id.forest_game_hear).setOnClickListener(v -> {
            View hidden = panel.findViewById(R.id.workshop_hear);
            if (hidden.isEnabled()) hidden.performClick();
        });
        navBar.findViewById(R.id.forest_game_tools).setOnClickListener(v -> showHelpMenu());

        // Status row: round text, progress marks and, when present, the practice button.
        statusBar = new LinearLayout(context);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setBaselineAligned(false);
        // A view can have only one parent; adding statusText to statusBar without removing it
        // first would throw IllegalStateException.
        detachFromParent(statusText);
        statusText.setGravity(Gravity.CENTER);
        statusText.setIncludeFontPadding(false);
        statusText.setBackground(null);
        // The 8dp right padding keeps the round text off the progress marks beside it.
        statusText.setPadding(0, 0, dpToPx(8), 0);
        statusText.setTextColor(context.getColor(R.color.zz_creation_cream));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.zz_fs_tool));
        statusBar.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        // Width 0 with weight 1 lets the round text take whatever width is left after the
        // fixed-width progress marks and practice button.
        statusBar.addView(statusText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        View progressLive = panel.findViewById(R.id.xp_progress);
        detachFromParent(progressLive);
        // The 100dp by 24dp size is only a starting point; applySize sets the real width of the
        // progress marks for each panel size.
        statusBar.addView(progressLive, new LinearLayout.LayoutParams(dpToPx(100), dpToPx(24)));
        statusBar.setBackground(null);
        statusText.setTextColor(context.getColor(R.color.zz_game_calm_heading));
        panel.addView(statusBar);

        taskCard = panel.findViewById(R.id.xp_task_paper);
        taskCard.setBackgroundResource(R.drawable.zz_game_calm_card);
        taskCard.setPadding(dpToPx(30), dpToPx(14), dpToPx(30), dpToPx(14));
        ruleText = (TextView) panel.findViewById(R.id.workshop_rule);
        ruleText.setGravity(Gravity.CENTER);
        ruleText.setTextColor(context.getColor(R.color.zz_game_calm_ink));
        ruleText.setTypeface(ResourcesCompat.getFont(context, R.font.zz_misans_demibold));
        ruleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.zz_fs_task));
        // The task rule wraps to any number of lines with no ellipsis; text that overflows is
        // reached through the scroll view instead of being cut.
        ruleText.setMaxLines(Integer.MAX_VALUE);
        ruleText.setEllipsize(null);

        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        content.setGravity(Gravity.TOP);
        content.setPadding(0, 0, 0, dpToPx(12));
        TextView practice = (TextView) panel.findViewById(R.id.xp_practice);
        // The practice button is optional. When present it is moved to the end of the status row
        // at the help width, and applySize resizes it only while it is still a child of statusBar.
        if (practice != null) {
            detachFromParent(practice);
            ViewCoachHint.styleButton(practice);
            practice.setText(R.string.zz_scene_gesture_help);
            practice.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.zz_scene_status_text));
            statusBar.addView(practice, new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.zz_scene_help_width),
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout visualConstructionStage = (LinearLayout) panel.findViewById(R.id.workshop_stage);
        visualConstructionStage.setGravity(Gravity.CENTER_HORIZONTAL);
        visualConstructionStage.setPadding(0, dpToPx(4), 0, 0);
        // The feedback text is styled like the task card; its size and padding are set again in
        // applySize for each panel size.
        feedbackView.setBackgroundResource(R.drawable.zz_game_calm_card);
        ((TextView) feedbackView).setTextColor(context.getColor(R.color.zz_game_calm_ink));
        feedbackView.setPadding(dpToPx(22), dpToPx(8), dpToPx(22), dpToPx(8));

        actionBar.setPadding(0, 0, 0, 0);
        ((LinearLayout) actionBar).setGravity(Gravity.CENTER);
        for (int id : new int[]{R.id.workshop_undo, R.id.workshop_reset,
                R.id.workshop_check, R.id.xp_exit}) {
            TextView button = (TextView) panel.findViewById(id);
            // Check and exit count as primary buttons: they get the small rounded background,
            // title-size text and 20dp side padding, while undo and reset get 8dp.
            boolean primary = id == R.id.workshop_check || id == R.id.xp_exit;
            button.setBackground(new RoundedBackground(context, primary ? RoundedBackground.MODE_SMALL : RoundedBackground.MODE_MEDIUM, button));
            button.setTypeface(ResourcesCompat.getFont(context, R.font.zz_misans_demibold));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
                    primary ? R.dimen.zz_fs_title : R.dimen.zz_fs_tool));
            button.setPadding(dpToPx(primary ? 20 : 8), dpToPx(8), dpToPx(primary ? 20 : 8), dpToPx(8));
            button.setGravity(Gravity.CENTER);
            // setMinHeight is TextView's line-box minimum and setMinimumHeight is View's own
            // minimum; both are set so the 48dp touch height holds either way.
            button.setMinHeight(dpToPx(48));
            button.setMinimumHeight(dpToPx(48));
        }
        for (int id : new int[]{R.id.workshop_undo, R.id.workshop_reset}) {
            ActionButtonStyler.applyIconButton((TextView) panel.findViewById(id),
                    id == R.id.workshop_undo ? ForestActionIcon.ForestAction.UNDO
                            : ForestActionIcon.ForestAction.RESET);
        }
        ActionButtonStyler.applyPrimaryStyle((TextView) panel.findViewById(R.id.workshop_check));
        ActionButtonStyler.applyPrimaryStyle((TextView) panel.findViewById(R.id.xp_exit));
        panel.requestLayout();
    }

    /**
     * Does nothing when the root has no panel with the xp_panel id; otherwise the session
     * arguments are handed to the panel's initSession.
     */
    public static void refresh(View root, String mode, JSONObject descriptor, Runnable back, Runnable parentAction) {
        ZzGamePanel panel = (ZzGamePanel) root.findViewById(R.id.xp_panel);
        if (panel != null) panel.initSession(mode, descriptor, back, parentAction);
    }

    /**
     * Depth-first walk in child order that skips GONE subtrees and stops at the first IndexCheck
     * on each branch, so an IndexCheck nested inside another is not collected. Results are
     * appended to the caller's list, which is never cleared here.
     */
    public static void collectFeedbackViews(View view, List<View> result) {
        if (view.getVisibility() == View.GONE) return;
        if (view instanceof IndexCheck) {
            result.add(view);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectFeedbackViews(group.getChildAt(i), result);
        }
    }

    /**
     * Reads measured heights, so it is only valid after the children were measured. Sum of
     * padding, visible child heights and their vertical margins: bottom padding 12, children 100
     * and 50, one top margin of 4 gives 166. INVISIBLE children still count; only GONE ones are
     * skipped.
     */
    public static int measureContentHeight(LinearLayout content) {
        int height = content.getPaddingTop() + content.getPaddingBottom();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            height += child.getMeasuredHeight();
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                height += margins.topMargin + margins.bottomMargin;
            }
        }
        return height;
    }

    /**
     * A view with no parent, or whose parent is not a ViewGroup, is left as it is.
     */
    public static void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Missing or disabled targets get no entry. Label and action are always appended together, so
     * index i of both lists describes the same item. The action clicks the target when it is
     * chosen, not when it is added.
     */
    public final void addMenuItem(List<String> labels, List<Runnable> actions, int labelRes, int viewId) {
        View target = panel.findViewById(viewId);
        if (target == null || !target.isEnabled()) return;
        labels.add(panel.getContext().getString(labelRes));
        actions.add(target::performClick);
    }

    public void dismissMenu() {
        if (menuDialog != null) { menuDialog.dismiss(); menuDialog = null; }
    }

    /**
     * Rounds to the nearest pixel; 8dp at density 2.625 gives 21px.
     */
    public final int dpToPx(float value) {
        return Math.round(value * panel.getResources().getDisplayMetrics().density);
    }

    /**
     * Negative sizes are clamped to 0, because a negative size would spill into the mode bits of
     * the measure spec.
     */
    public final void measureExactly(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, width), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(0, height), View.MeasureSpec.EXACTLY));
    }

    /**
     * Padding plus line height times the line limit. Only a ZzGameFeedback supplies a limit; any
     * other view counts as one line. Padding 16 + 16 with a 40px line and 2 lines gives 112.
     */
    public final int computeFeedbackHeight() {
        TextView view = (TextView) feedbackView;
        int lines = feedbackView instanceof ZzGameFeedback
                ? ((ZzGameFeedback) feedbackView).computeLineLimit() : 1;
        return view.getCompoundPaddingTop() + view.getCompoundPaddingBottom()
                + ZzGameFeedback.measureLineHeight(view) * lines;
    }

    // Fits the text on one line inside the given box, never larger than the given dimension.
    public final void fitTextSize(TextView view, int innerWidth, int innerHeight, int maxSizeRes) {
        // When the lettered art accepts these bounds, the view is left alone and no text sizing
        // happens.
        if (LetteredActionArt.setArtBounds(view, innerWidth, innerHeight)) return;
        // Platform auto-sizing is switched off so it cannot override the size set manually below.
        if (TextViewCompat.getAutoSizeTextType(view) != 0) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(view, 0);
        }
        // add returns true only the first time a view is seen, so setSingleLine, which rebuilds
        // the text layout, runs once per view.
        if (singleLineViews.add(view)) view.setSingleLine(true);
        // Horizontal scrolling and any leftover scroll offset are cleared so the text starts at
        // the view's left edge.
        view.setHorizontallyScrolling(false);
        if (view.getScrollX() != 0) {
            view.scrollTo(0, 0);
        }
        if (view.getEllipsize() != null) view.setEllipsize(null);
        if (view.getIncludeFontPadding()) view.setIncludeFontPadding(false);
        float maxSize = panel.getResources().getDimension(maxSizeRes);
        measurePaint.set(view.getPaint());
        measurePaint.setTextSize(maxSize);
        // Usable width is the box minus compound padding and 4dp of slack, never below 1, so the
        // later division cannot go by zero or turn negative.
        float width = Math.max(1, innerWidth - view.getCompoundPaddingLeft()
                - view.getCompoundPaddingRight() - dpToPx(4));
        // Check and exit go through textFitter first, using the same paint and width, before the
        // scale is worked out from their text.
        if (view.getId() == R.id.workshop_check
                || view.getId() == R.id.xp_exit) {
            textFitter.fitText(view, measurePaint, width);
        }
        float height = Math.max(1, innerHeight - view.getCompoundPaddingTop()
                - view.getCompoundPaddingBottom() - dpToPx(2));
        // The scale is the tighter of width and height fit, capped at 1 so text never grows past
        // the maximum. Max 48px, text 300px wide in 240px gives 0.8; spacing 56px in 70px gives
        // 1.25; result 48 × 0.8 = 38.4px.
        float widthScale = width / Math.max(1f, measurePaint.measureText(view.getText().toString()));
        float heightScale = height / Math.max(1f, measurePaint.getFontSpacing());
        float resolved = maxSize * Math.min(1f, Math.min(widthScale, heightScale));
        // The size is set only when it changes by more than 0.1px, since setTextSize triggers a
        // new layout pass.
        if (Math.abs(view.getTextSize() - resolved) > 0.1f) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resolved);
    }

    /**
     * Pure placement from fields applySize computed: navigation at margin/2 from the top, the
     * status row centered on its measured width, the optional dock, the scroll view, then the
     * action dock at the bottom with feedback directly above it. With margin 20 and navHeight 80
     * the navigation spans 10 to 90 and the status row starts at 90.
     */
    public void layoutChildren() {
        navBar.layout(margin, margin / 2, panelWidth - margin, margin / 2 + navHeight);
        int statusTop = margin / 2 + navHeight;
        statusBar.layout((panelWidth - statusBar.getMeasuredWidth()) / 2, statusTop,
                (panelWidth + statusBar.getMeasuredWidth()) / 2, statusTop + statusHeight);
        if (dockHeight > 0) {
            // slDock is only non-null here because applySize sets dockHeight above 0 only after
            // finding and measuring it.
            slDock.layout(margin, statusTop + statusHeight, panelWidth - margin, statusTop + statusHeight + dockHeight);
        }
        scroll.layout(margin, contentTop, panelWidth - margin, contentTop + contentHeight);
        int actionTop = panelHeight - margin - footerHeight;
        actionBar.layout(margin, actionTop, panelWidth - margin, actionTop + footerHeight);
        if (feedbackHeight > 0) {
            // Feedback gets its own band only when applySize left it above the dock; inside the
            // scrolling content its height is 0 and the scroll view lays it out.
            feedbackView.layout(margin, actionTop - feedbackHeight, panelWidth - margin, actionTop);
        }
        // The original status row stays hidden and takes no space.
        statusRow.layout(0, 0, 0, 0);
    }

    /**
     * Recomputes every band for a width and height in pixels and measures the children in a fixed
     * order: navigation, status row, action dock, feedback, optional dock, then the scrolling
     * content. The fields it sets feed layoutChildren. Several setters are guarded by a check
     * first, because each of them requests a new layout.
     */
    public void applySize(int width, int height) {
        if (ruleText.getBackground() != null) ruleText.setBackground(null);
        if (ruleText.getPaddingLeft() != 0 || ruleText.getPaddingTop() != 0
                || ruleText.getPaddingRight() != 0 || ruleText.getPaddingBottom() != 0) {
            ruleText.setPadding(0, 0, 0, 0);
        }
        FeedbackVisuals.applyReadingStyle(panel.findViewById(R.id.workshop_stage));
        boolean missionMode = "mission".equals(mode);
        // Mission mode tags the action bar "mission-dock"; other modes clear the tag, though
        // commandDock may set it again below.
        actionBar.setTag(missionMode ? "mission-dock" : null);
        if (missionMode) actionBar.setPadding(0, 0, 0, 0);
        // Heights up to 760dp count as compact. Compact panels get 22dp side padding on the task
        // card and 16sp feedback text.
        boolean compactHeight = height <= dpToPx(760);
        // At a font scale of 1.3 or more, the card's vertical padding is a fixed 20dp instead of
        // the dimension resource.
        int verticalPadding = panel.getResources().getConfiguration().fontScale >= 1.3f
                ? dpToPx(20) : panel.getResources().getDimensionPixelSize(R.dimen.zz_game_text_vertical);
        taskCard.setPadding(dpToPx(compactHeight ? 22 : 30), verticalPadding,
                dpToPx(compactHeight ? 22 : 30), verticalPadding);
        ((TextView) feedbackView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                compactHeight ? panel.getResources().getDisplayMetrics().scaledDensity * 16
                        : panel.getResources().getDimension(R.dimen.zz_lesson_result_body));
        int horizontal = panel.getResources().getDimensionPixelSize(R.dimen.zz_game_text_horizontal);
        int vertical = panel.getResources().getDimensionPixelSize(R.dimen.zz_game_text_vertical);
        feedbackView.setPadding(horizontal, vertical, horizontal, vertical);
        panelWidth = width;
        panelHeight = height;
        // A margin of one 28th of the width, held between 8dp and 28dp: 1080px at density 3 gives
        // 38px, inside the 24 to 84px range.
        margin = Math.max(dpToPx(8), Math.min(dpToPx(28), width / 28));
        int contentWidth = width - 2 * margin;
        // The smallest of 98dp, width/7 and height/8, but never under the nav-height dimension;
        // resolveStackedHeight may then change it for the content width.
        navHeight = Math.max(panel.getResources().getDimensionPixelSize(R.dimen.zz_action_nav_height),
                Math.min(dpToPx(98), Math.min(width / 7, height / 8)));
        navHeight = ZzForestNavigation.resolveStackedHeight(panel.getContext(), contentWidth, navHeight);
        boolean narrowNav = ZzForestNavigation.isNarrow(panel.getContext(), contentWidth);
        int navTouchSize = narrowNav
                ? ZzForestNavigation.touchSize(panel.getContext())
                : panel.getResources().getDimensionPixelSize(R.dimen.zz_refined_icon_size);
        for (int id : new int[]{R.id.forest_game_back, R.id.forest_game_hear,
                R.id.forest_game_tools}) {
            View button = navBar.findViewById(id);
            // The params are changed in place and take effect when navBar is measured a few lines
            // below.
            button.getLayoutParams().width = navTouchSize;
            button.getLayoutParams().height = navTouchSize;
            button.setPadding(0, 0, 0, 0);
            if (button instanceof TextView) fitTextSize((TextView) button, navTouchSize, navTouchSize,
                    id == R.id.forest_game_tools
                            ? R.dimen.zz_action_label : R.dimen.zz_fs_back_label);
        }
        // In a single-row bar the title shares the width with the three nav buttons.
        int titleWidth = narrowNav
                ? contentWidth : contentWidth - 2 * navTouchSize - navTouchSize;
        // A narrow bar stacks the title on its own row with the full width and the stacked row
        // height. Otherwise it gets the full nav height and the width left after three buttons:
        // 1000 − 3 × 144 = 568px.
        int titleHeight = narrowNav
                ? ZzForestNavigation.titleRowHeight(panel.getContext()) : navHeight;
        GridBackground.applyPadding(titleView, titleWidth, titleHeight);
        fitTextSize(titleView, titleWidth, titleHeight, R.dimen.zz_fs_title);
        measureExactly(navBar, contentWidth, navHeight);
        // At least the status-height dimension, or 1.5 times the status text size plus 12dp; 42px
        // text at density 3 gives 63 + 36 = 99px.
        statusHeight = Math.max(panel.getResources().getDimensionPixelSize(R.dimen.zz_scene_status_height),
                Math.round(panel.getResources().getDimension(R.dimen.zz_scene_status_text) * 1.5f)
                        + dpToPx(12));
        int statusWidth = Math.min(contentWidth,
                panel.getResources().getDimensionPixelSize(R.dimen.zz_scene_status_width));
        View progress = panel.findViewById(R.id.xp_progress);
        TextView practice = (TextView) panel.findViewById(R.id.xp_practice);
        int practiceWidth = 0;
        // The practice width is the larger of the help width and the measured label plus padding
        // and 4dp, capped at max(48dp, min(100dp, statusWidth − 80dp)). At density 2 with
        // statusWidth 600 the cap is 200; a 160 help width and a 182 label give 182.
        if (practice != null && practice.getParent() == statusBar) {
            practiceWidth = Math.min(Math.max(
                    panel.getResources().getDimensionPixelSize(R.dimen.zz_scene_help_width),
                    (int) Math.ceil(practice.getPaint().measureText(
                            practice.getText().toString())) + practice.getPaddingLeft()
                            + practice.getPaddingRight() + dpToPx(4)),
                    Math.max(dpToPx(48), Math.min(dpToPx(100),
                            statusWidth - dpToPx(24)
                                    - dpToPx(56))));
            practice.getLayoutParams().width = practiceWidth;
            fitTextSize(practice, practiceWidth, statusHeight, R.dimen.zz_scene_status_text);
        }
        // The progress marks get the marks dimension, or less when the row cannot fit it after
        // 24dp of side padding, the practice button and 56dp, never below 0.
        progress.getLayoutParams().width = Math.max(0,
                Math.min(panel.getResources().getDimensionPixelSize(R.dimen.zz_scene_status_marks),
                        statusWidth - dpToPx(24) - practiceWidth - dpToPx(56)));
        // The first fit uses an estimated width with a floor of 36dp, because the weighted width
        // is only known after the status row is measured.
        fitTextSize(statusText, Math.max(dpToPx(36), statusWidth - dpToPx(24)
                - progress.getLayoutParams().width - practiceWidth), statusHeight,
                R.dimen.zz_scene_status_text);
        measureExactly(statusBar, statusWidth, statusHeight);
        // Re-clamp after measuring the real fixed sibling width.
        fitTextSize(statusText, statusText.getMeasuredWidth(), statusHeight, R.dimen.zz_scene_status_text);
        // The second fit may change the text size, so the row is measured again to pick it up.
        measureExactly(statusBar, statusWidth, statusHeight);
        // 64dp minimum, raised to 88dp above a 1.4 font scale, otherwise height/9 capped at the
        // footer-max dimension. Narrow non-mission panels then switch to the lettered dock height.
        footerHeight = Math.max(dpToPx(panel.getResources().getConfiguration().fontScale > 1.4f ? 88 : 64),
                Math.min(panel.getResources().getDimensionPixelSize(R.dimen.zz_fs_footer_max), height / 9));
        if (!missionMode
                && contentWidth < panel.getResources().getDimensionPixelSize(R.dimen.zz_lettered_dock_breakpoint)) {
            footerHeight = panel.getResources().getDimensionPixelSize(R.dimen.zz_lettered_dock_height);
        }
        // Narrow and short panels get a compact one-row dock.
        boolean commandDock = !missionMode
                && height <= dpToPx(760)
                && contentWidth
                < panel.getResources().getDimensionPixelSize(R.dimen.zz_lettered_dock_breakpoint);
        if (commandDock) {
            actionBar.setTag("compact-dock");
            footerHeight = dpToPx(64);
        }
        // Undo and reset are a third of the width minus 18dp in mission mode, 48dp in the compact
        // dock, and the nav touch size otherwise.
        int compactAuxWidth = missionMode ? (contentWidth - dpToPx(18)) / 3
                : commandDock ? dpToPx(48) : navTouchSize;
        for (int id : new int[]{R.id.workshop_undo, R.id.workshop_reset,
                R.id.workshop_check, R.id.xp_exit}) {
            View button = panel.findViewById(id);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            // Weight is cleared so LinearLayout uses the explicit widths set here instead of
            // sharing space.
            params.weight = 0f;
            boolean primary = id == R.id.workshop_check || id == R.id.xp_exit;
            boolean auxiliary = id == R.id.workshop_undo || id == R.id.workshop_reset;
            // Primary width is whatever the two auxiliary buttons and 18dp leave, capped by the
            // primary-max dimension and at least 48dp: 1000 − 2 × 144 − 54 = 658px at density 3
            // before the cap.
            params.width = auxiliary ? compactAuxWidth
                    : Math.max(dpToPx(48), Math.min(panel.getResources().getDimensionPixelSize(R.dimen.zz_reading_primary_max),
                        contentWidth - compactAuxWidth * 2 - dpToPx(18)));
            params.height = footerHeight;
            params.leftMargin = dpToPx(3);
            params.rightMargin = dpToPx(3);
            if (!primary) LetteredActionArt.setArtSize((TextView) button,
                    narrowNav
                            ? R.dimen.zz_lettered_action_touch
                            : R.dimen.zz_refined_icon_size);
            // In the narrow lettered layout, auxiliary buttons get the lettered width and the
            // lifted touch height, and primary buttons get the footer height less that lift and
            // the gap.
            if (!commandDock && contentWidth
                    < panel.getResources().getDimensionPixelSize(R.dimen.zz_lettered_dock_breakpoint)) {
                int gap = panel.getResources().getDimensionPixelSize(R.dimen.zz_lettered_dock_gap);
                int lifted = panel.getResources().getDimensionPixelSize(R.dimen.zz_lettered_action_touch);
                params.width = primary ? Math.min(contentWidth - gap,
                            panel.getResources().getDimensionPixelSize(R.dimen.zz_reading_primary_max))
                        : panel.getResources().getDimensionPixelSize(R.dimen.zz_lettered_aux_width);
                params.height = primary ? footerHeight - lifted - gap : lifted;
            }
            // Mission mode runs last, so its equal cells replace every width and height set above
            // for all four buttons.
            if (missionMode) {
                // Mission mode splits the dock into three equal cells.
                params.width = (contentWidth - dpToPx(18)) / 3;
                params.height = footerHeight;
                LetteredActionArt.setArtSize((TextView) button, R.dimen.zz_fs_footer_max);
            }
            // Exit shows the map icon and check the done icon, undo and reset their own; the label
            // comes from textFitter's display text for the button.
            ActionButtonStyler.applyActionWithText((TextView) button, params.width, params.height,
                    primary ? (id == R.id.xp_exit ? ForestActionIcon.ForestAction.MAP
                            : ForestActionIcon.ForestAction.DONE)
                            : (id == R.id.workshop_undo ? ForestActionIcon.ForestAction.UNDO
                                    : ForestActionIcon.ForestAction.RESET),
                    primary, textFitter.getDisplayText((TextView) button));
            // Text is fitted after styling so it is measured against the button's final size and
            // text.
            fitTextSize((TextView) button, params.width, params.height,
                    primary ? R.dimen.zz_fs_title : R.dimen.zz_action_label);
        }
        measureExactly(actionBar, contentWidth, footerHeight);

        feedbackHeight = 0;
        // Feedback sits above the dock unless that would leave less than half the height
        // for the play area; then it moves to the end of the scrolling content.
        if (feedbackView.getVisibility() != View.GONE) {
            // The measured height is at most the larger of 48dp (68dp when not compact) and the
            // height computeFeedbackHeight asks for.
            feedbackView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(dpToPx(compactHeight ? 48 : 68), computeFeedbackHeight()),
                            View.MeasureSpec.AT_MOST));
            feedbackHeight = feedbackView.getMeasuredHeight();
        }
        // Height 1600, nav 200, status 100, footer 200, feedback 150, margin 40 leaves 870, which
        // is not under 800, so feedback stays above the dock.
        boolean feedbackInPlayArea = height - navHeight - statusHeight - footerHeight
                - feedbackHeight - 2 * margin < height * .5f;
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        ViewGroup feedbackParent = feedbackInPlayArea ? content : panel;
        if (feedbackView.getParent() != feedbackParent) {
            detachFromParent(feedbackView);
            // Inside the content it goes last; in the panel it is inserted just before the action
            // bar.
            feedbackParent.addView(feedbackView, feedbackInPlayArea ? content.getChildCount()
                    : panel.indexOfChild(actionBar), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Inside the scroll view the feedback needs no band of its own, so no height is reserved
        // for it.
        if (feedbackInPlayArea) feedbackHeight = 0;

        // The optional dock stays below the status row, or joins the scrolling content
        // when there is not enough height for it.
        slDock = panel.findViewWithTag("sl-dock");
        dockHeight = 0;
        if (slDock != null && slDock.getVisibility() != View.GONE) {
            // The dock may be at most 120dp or a sixth of the panel height, whichever is smaller.
            slDock.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.min(dpToPx(120), height / 6), View.MeasureSpec.AT_MOST));
            int desired = slDock.getMeasuredHeight();
            // Same half-height rule as for feedback, now also subtracting the dock's own height; a
            // scene-owned dock is appended to the scrolling content, and a panel dock goes just
            // before the scroll view.
            boolean sceneOwnsDock = height - navHeight - statusHeight - footerHeight
                    - feedbackHeight - 2 * margin - desired < height * .5f;
            ViewGroup dockParent = sceneOwnsDock ? (LinearLayout) scroll.getChildAt(0) : panel;
            if (slDock.getParent() != dockParent) {
                detachFromParent(slDock);
                int index = sceneOwnsDock ? dockParent.getChildCount() : panel.indexOfChild(scroll);
                dockParent.addView(slDock, index, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (!sceneOwnsDock) dockHeight = desired;
        }

        // Margin 40, nav 200, status 100 and no dock put the content at 320; with footer 200 and
        // feedback 150 it gets 1600 − 320 − 200 − 150 − 40 = 890px.
        contentTop = margin / 2 + navHeight + statusHeight + dockHeight;
        contentHeight = Math.max(0, height - contentTop - footerHeight - feedbackHeight - margin);
        List<View> feedbackViews = new ArrayList<>();
        collectFeedbackViews(content, feedbackViews);
        // Each SceneLayout is fitted against the rule text, using the width left inside the
        // content padding and the task card's side padding.
        for (View child : feedbackViews) if (child instanceof SceneLayout)
            ((SceneLayout) child).fitMinHeight(ruleText,
                    contentWidth - content.getPaddingLeft() - content.getPaddingRight()
                    - taskCard.getPaddingLeft() - taskCard.getPaddingRight());
        // Every IndexCheck is offered 0 before the first measure.
        for (View child : feedbackViews) ((IndexCheck) child).accepts(0);
        // Measure once, then give each view the height its siblings leave free,
        // re-measuring whenever one of them changes.
        measureExactly(scroll, contentWidth, contentHeight);
        for (View child : feedbackViews) {
            // Spare is the content height minus everything else in the scroll: 890 available with
            // content at 1000 and this child at 400 gives 890 − 600 = 290. It never goes below 1,
            // and the scroll is measured again only when the view accepts.
            int spare = contentHeight - (measureContentHeight(content) - child.getMeasuredHeight());
            if (((IndexCheck) child).accepts(Math.max(1, spare))) {
                measureExactly(scroll, contentWidth, contentHeight);
            }
        }
        // The toolbar hear icon mirrors the workshop's hear button.
        TextView actualHear = (TextView) panel.findViewById(R.id.workshop_hear);
        ImageView hearIcon = (ImageView) navBar.findViewById(R.id.forest_game_hear);
        ForestActionIcon.ForestAction resolvedHear = ActionButtonStyler.resolveKind(actualHear,
                ForestActionIcon.ForestAction.HEAR);
        // Only STOP and PAUSE carry over from the workshop button; any other resolved kind shows
        // the plain hear icon.
        ForestActionIcon.ForestAction hearKind = resolvedHear == ForestActionIcon.ForestAction.STOP
                || resolvedHear == ForestActionIcon.ForestAction.PAUSE
                ? resolvedHear : ForestActionIcon.ForestAction.HEAR;
        // The icon is rebuilt only when the drawable is missing or shows a different action.
        if (!(hearIcon.getDrawable() instanceof ForestActionIcon)
                || ((ForestActionIcon) hearIcon.getDrawable()).getAction() != hearKind) {
            ActionButtonStyler.applyIcon(hearIcon, hearKind);
        }
        // The icon takes the hidden button's content description, or its text when there is none,
        // and copies its enabled state.
        hearIcon.setContentDescription(actualHear.getContentDescription() != null
                ? actualHear.getContentDescription() : actualHear.getText());
        hearIcon.setEnabled(actualHear.isEnabled());
    }

    /**
     * Looks up a mode-specific family title first, then a generic family title, then a title for
     * the mode alone, and throws for an unknown mode. Mode "scene" with family "flow" gives the
     * flow title; "scene" with first round kind "puzzle" matches no scene family and gets the
     * generic puzzle title.
     */
    public final int titleResFor(String mode, JSONObject descriptor) {
        String family = descriptor.optString("family");
        if (family.isEmpty() && descriptor.optJSONArray("rounds") != null
                && descriptor.optJSONArray("rounds").length() > 0) {
            // Without a family, the first round's kind decides the title.
            family = descriptor.optJSONArray("rounds").optJSONObject(0).optString("kind");
        }
        if (mode.equals("ensemble")) switch (family) {
            case "conduct": return R.string.zz_conduct_title;
            case "echo": return R.string.zz_echo_title;
            case "cargo": return R.string.zz_cargo_title;
            default: break;
        }
        if (mode.equals("musiclab")) switch (family) { case "compose": return R.string.zz_mw_compose_title; case "duet": return R.string.zz_mw_duet_title; case "timbre": return R.string.zz_mw_timbre_title; default: break; }
        if (mode.equals("scene")) switch (family) { case "place": return R.string.zz_scw_place_title; case "flow": return R.string.zz_scw_flow_title; case "listen": return R.string.zz_scw_listen_title; default: break; }
        if (mode.equals("naturelab")) switch (family) { case "life": return R.string.zz_nw_life_title; case "weather": return R.string.zz_nw_weather_title; case "water": return R.string.zz_nw_water_title; case "trial": return R.string.zz_nw_trial_title; default: break; }
        if (mode.equals("garden") && family.equals("chart")) return R.string.zz_observation_title;
        if (mode.equals("studio") && family.equals("tone")) return R.string.zz_tone_title;
        if (mode.equals("maker") && family.equals("plan")) return R.string.zz_mp_title;
        if (mode.equals("maker") && family.equals("survey")) return R.string.zz_survey_title;
        if (mode.equals("selflab")) switch (family) { case "needs": return R.string.zz_sl_title_needs; case "strength": return R.string.zz_sl_title_strength; case "interest": return R.string.zz_sl_title_interest; case "feeling": return R.string.zz_sl_title_feeling; case "regulate": return R.string.zz_sl_title_regulate; case "choice": return R.string.zz_sl_title_choice; case "reflect": return R.string.zz_sl_title_reflect; case "goal": return R.string.zz_sl_title_goal; default: break; }
        if (mode.equals("biolab")) switch (family) { case "habitat": return R.string.zz_bn_title_habitat; case "classify": return R.string.zz_bn_title_classify; case "web": return R.string.zz_bn_title_web; default: break; }
        if (mode.equals("bodylab")) switch (family) { case "body": return R.string.zz_bm_title_body; case "moves": return R.string.zz_bm_title_moves; case "both": return R.string.zz_bm_title_both; case "steady": return R.string.zz_bm_title_steady; case "act": return R.string.zz_bm_title_act; default: break; }
        if (mode.equals("sociallab")) switch (family) { case "care": return R.string.zz_sw_title_care; case "negotiate": return R.string.zz_sw_title_negotiate; case "help": return R.string.zz_sw_title_help; case "perspective": return R.string.zz_sw_title_perspective; case "dialogue": return R.string.zz_sw_title_dialogue; case "decision": return R.string.zz_sw_title_decision; case "listen": return R.string.zz_sw_title_listen; case "rules": return R.string.zz_sw_title_rules; case "attention": return R.string.zz_sw_title_attention; case "boundary": return R.string.zz_sw_title_boundary; case "cooperate": return R.string.zz_sw_title_cooperate; default: break; }
        // Booklab always returns here: "write" gets the write title and every other family the
        // print title, so its mode title below is never reached.
        if (mode.equals("booklab")) return family.equals("write") ? R.string.zz_bw_title_write : R.string.zz_bw_title_print;
        if (mode.equals("wordlab")) switch (family) { case "read": return R.string.zz_ww_notice; case "word": return R.string.zz_ww_post; case "argue": return R.string.zz_ww_discuss; case "infer": return R.string.zz_ww_detective; default: break; }
        switch (family) {
            case "split": return R.string.zz_learning_split_title;
            case "compare": return R.string.zz_learning_balance_title;
            case "weather": return R.string.zz_fs_weather;
            case "puzzle": return R.string.zz_fs_puzzle;
            case "bridge": return R.string.zz_fs_bridge;
            case "train": return R.string.zz_fs_train;
            case "pattern": return R.string.zz_fs_pattern;
            case "memory": return R.string.zz_fs_memory;
            case "trace": return R.string.zz_fs_trace;
            case "rotation": return R.string.zz_fs_rotation;
            case "measure": return R.string.zz_fs_measure;
            default: break;
        }
        // Reached only when no family matched; "sketch" shares the discovery title and "companion"
        // the storylab title.
        switch (mode) {
            case "sorting": return R.string.zz_fs_sorting;
            case "construction": return R.string.zz_fs_construction;
            case "companion": return R.string.zz_fs_storylab;
            case "biolab": return R.string.zz_fs_biolab;
            case "field": return R.string.zz_fs_field;
            case "garden": return R.string.zz_fs_garden;
            case "ensemble": return R.string.zz_fs_ensemble;
            case "discovery": return R.string.zz_fs_discovery;
            case "workshops": return R.string.zz_fs_workshops;
            case "mission": return R.string.zz_fm_title;
            case "routes": return R.string.zz_fs_routes;
            case "scene": return R.string.zz_fs_scene;
            case "musiclab": return R.string.zz_fs_musiclab;
            case "naturelab": return R.string.zz_fs_naturelab;
            case "maker": return R.string.zz_fs_maker;
            case "selflab": return R.string.zz_fs_selflab;
            case "bodylab": return R.string.zz_fs_bodylab;
            case "sociallab": return R.string.zz_fs_sociallab;
            case "booklab": return R.string.zz_fs_booklab;
            case "wordlab": return R.string.zz_fs_wordlab;
            case "sensorylab": return R.string.zz_fs_sensorylab;
            case "storylab": return R.string.zz_fs_storylab;
            case "playlab": case "manipulation": return R.string.zz_fs_playlab;
            case "sketch": return R.string.zz_fs_discovery;
            case "studio": return R.string.zz_fs_studio;
            default: throw new IllegalArgumentException("Unknown game scene: " + mode);
        }
    }

    public void showHelpMenu() {
        // Any open menu is closed first so only one is ever showing.
        dismissMenu();
        Context context = panel.getContext();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Bodylab gets no hint entry; hint and practice appear only when their hidden buttons
        // exist and are enabled.
        if (!"bodylab".equals(mode)) addMenuItem(labels, actions, R.string.zz_play_help, R.id.workshop_hint);
        addMenuItem(labels, actions, R.string.zz_practice_replay, R.id.xp_practice);
        // divider is the number of entries before sound, which always follows them; the parent
        // entry is added only when a parentAction was given.
        int divider = labels.size();
        labels.add(context.getString(R.string.zz_creation_sound));
        // The sound button is looked up when the entry is chosen, not when the menu is built.
        actions.add(() -> panel.findViewById(R.id.xp_sound).performClick());
        if (parentAction != null) {
            labels.add(context.getString(R.string.zz_play_parent));
            actions.add(parentAction);
        }
        menuDialog = new ToolsDialog(context, labels, actions, divider);
        menuDialog.show();
    }
}
