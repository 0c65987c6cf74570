/*
 * Builds a guided learning screen out of views borrowed from a host learning page. The constructor
 * inflates its own navigation, scrolling body and footer, then moves six host views into them
 * through findTrackedView, which records each one in a ViewSnapshot and detaches it. It restyles
 * those views as it places them. onMeasure sizes everything and stores the margins and heights in
 * fields, and onLayout reads those fields, so a measure pass must come before layout. release()
 * puts the borrowed views back in reverse order and removes the scene. Touches and drawing also
 * pass through three helper objects, and one dialog field is shared so each new dialog dismisses
 * the previous one.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// 把学习页中的视图移入引导场景的布局，释放时再放回原处。
public final class GuidedScene extends FrameLayout {
    /**
     * Records where a view sat and the visual properties the scene overrides, so they can be put
     * back later. Fields that only apply to text get 0, false or null for views that are not
     * TextViews.
     */
    public static final class ViewSnapshot {
        public final View view;
        public final ViewGroup parent;
        public final int index;
        public final ViewGroup.LayoutParams layoutParams;
        public final Drawable background;
        public final ColorStateList backgroundTint;
        public final PorterDuff.Mode backgroundTintMode;
        /**
         * Stored as left, top, right, bottom, the order restore passes to setPadding.
         */
        public final int[] padding;
        public final int minHeight;
        public final int visibility;
        public final Drawable[] compoundDrawables;
        public final int compoundDrawablePadding;
        public final int gravity;
        public final ColorStateList textColors;
        public final int textMinHeight;
        public final int maxLines;
        public final int minLines;
        public final boolean includeFontPadding;
        public final TextUtils.TruncateAt ellipsize;
        public final float textSize;
        public final Typeface typeface;
        public final TransformationMethod transformationMethod;

        /**
         * Precondition: target must have a ViewGroup parent, because indexOfChild is called on it.
         * All reads happen before the final removeView, so the index is the one the view had while
         * it was still attached. After construction the view has no parent and can be added
         * elsewhere.
         */
        public ViewSnapshot(View target) {
            view = target;
            parent = (ViewGroup) target.getParent();
            index = parent.indexOfChild(target);
            layoutParams = target.getLayoutParams();
            background = target.getBackground();
            backgroundTint = target.getBackgroundTintList();
            backgroundTintMode = target.getBackgroundTintMode();
            padding = new int[]{target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(), target.getPaddingBottom()};
            minHeight = target.getMinimumHeight();
            visibility = target.getVisibility();
            TextView text = target instanceof TextView ? (TextView) target : null;
            // Holds the start, top, end and bottom drawables in an array owned by the snapshot.
            compoundDrawables = text == null ? null : text.getCompoundDrawablesRelative().clone();
            compoundDrawablePadding = text == null ? 0 : text.getCompoundDrawablePadding();
            gravity = text == null ? 0 : text.getGravity();
            textColors = text == null ? null : text.getTextColors();
            textMinHeight = text == null ? 0 : text.getMinHeight();
            maxLines = text == null ? 0 : text.getMaxLines();
            minLines = text == null ? 0 : text.getMinLines();
            includeFontPadding = text != null && text.getIncludeFontPadding();
            ellipsize = text == null ? null : text.getEllipsize();
            textSize = text == null ? 0f : text.getTextSize();
            typeface = text == null ? null : text.getTypeface();
            transformationMethod = text == null ? null : text.getTransformationMethod();
            parent.removeView(target);
        }

        /**
         * The view must currently have a ViewGroup parent, because it is removed from that parent
         * first. The index is clamped to the old parent's child count. If the snapshot index is 5
         * but the parent now has 3 children, the view is appended at position 3.
         */
        public void restore() {
            // fitText routes actionView and secondaryView through LetteredActionArt.setArtBounds
            // while they are in this scene, so that binding is cleared before the view goes home.
            if (view instanceof TextView) LetteredActionArt.unbind((TextView) view);
            ((ViewGroup) view.getParent()).removeView(view);
            parent.addView(view, Math.min(index, parent.getChildCount()), layoutParams);
            view.setBackground(background);
            view.setBackgroundTintList(backgroundTint);
            view.setBackgroundTintMode(backgroundTintMode);
            view.setMinimumHeight(minHeight);
            view.setVisibility(visibility);
            view.setPadding(padding[0], padding[1], padding[2], padding[3]);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                text.setCompoundDrawablesRelative(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
                text.setCompoundDrawablePadding(compoundDrawablePadding);
                text.setGravity(gravity);
                text.setTextColor(textColors);
                text.setMinHeight(textMinHeight);
                // This undoes fitText's setSingleLine(true). It must run before maxLines and the
                // transformation method are restored, because setSingleLine(false) resets both of
                // them itself.
                text.setSingleLine(false);
                text.setMaxLines(maxLines);
                // TextView.getMinLines returns -1 when the minimum was set in pixels, so in that
                // case the pixel minimum height is reapplied instead.
                if (minLines >= 0) text.setMinLines(minLines);
                else text.setMinHeight(textMinHeight);
                text.setTransformationMethod(transformationMethod);
                text.setIncludeFontPadding(includeFontPadding);
                text.setEllipsize(ellipsize);
                // textSize came from getTextSize, which is in pixels. Restoring it as sp would
                // scale it a second time.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                text.setTypeface(typeface);
            }
        }
    }

    /**
     * dispatchTouchEvent consults this first, and it may consume the whole event.
     */
    public final DoubleTapTracker touchHandler = new DoubleTapTracker(this);
    /**
     * The supplier looks up learning_content lazily. After the constructor, that view is a
     * descendant of this scene, so the lookup searches here rather than in the host.
     */
    public final ViewCoachHint learningOverlay =
            new ViewCoachHint(this, () -> findViewById(R.id.learning_content));
    public final TouchGlowHelper decorator = new TouchGlowHelper(this);
    /**
     * Kept in capture order, and release walks it backwards.
     */
    public final ArrayList<ViewSnapshot> snapshots = new ArrayList<>();
    /**
     * choiceLabels and choiceActions are parallel lists. addChoice appends to both, so index i of
     * one matches index i of the other.
     */
    public final ArrayList<String> choiceLabels = new ArrayList<>();
    public final ArrayList<Runnable> choiceActions = new ArrayList<>();
    public final ScrollView bodyScroll;
    public final LinearLayout bodyLayout;
    public final LinearLayout footerLayout;
    public final TextView promptView;
    public final TextView stagesView;
    public final View contentView;
    public final TextView feedbackView;
    public final TextView actionView;
    public final TextView secondaryView;
    public final TextView boardView;
    public final View navigationView;
    public final TextView titleView;
    /**
     * Captured before feedbackView gets its click listener, because setOnClickListener makes a
     * view clickable. release puts these flags back.
     */
    public final boolean wasClickable;
    public final boolean wasFocusable;
    /**
     * Compared by identity, so each TextView is switched to single-line only the first time
     * fitText sees it.
     */
    public final Set<TextView> fittedViews =
            Collections.newSetFromMap(new IdentityHashMap<TextView, Boolean>());
    public final TextWatcher feedbackWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // INVISIBLE rather than GONE keeps the bar's fixed height in the layout, so the body
            // does not jump when feedback clears.
            feedbackView.setVisibility(text.length() == 0 ? INVISIBLE : VISIBLE);
            feedbackView.setContentDescription(
                    text.length() == 0 ? null
                            : getContext().getString(R.string.zz_game_feedback_expand, text));
            // Asks for a new layout so that onMeasure recomputes the feedback height and the
            // choices' minimum height.
            requestLayout();
        }

        @Override public void afterTextChanged(Editable text) {}
    };
    /**
     * Shared by the feedback tap and showChoices. Each new dialog dismisses the one held here, and
     * release and onDetachedFromWindow dismiss it too.
     */
    public CustomDialog dialog;

    /**
     * The host must contain every learning_* id used below. Each of those views is snapshotted,
     * detached from the host and then restyled, so the snapshots hold the original styling.
     */
    public GuidedScene(View host, String title, Runnable back, Runnable hear,
                Runnable guide, Runnable ideas) {
        super(host.getContext());
        Context context = getContext();
        setTag("guided-scene");
        setBackground(new ZzGamePanels.BackgroundDrawable(context, 0));
        LayoutInflater.from(context).inflate(R.layout.zz_guided_scene, this, true);
        navigationView = findViewById(R.id.guided_navigation);
        bodyScroll = findViewById(R.id.guided_scroll);
        bodyLayout = findViewById(R.id.guided_body);
        footerLayout = findViewById(R.id.guided_footer);
        titleView = findViewById(R.id.forest_game_title);
        titleView.setText(title);
        titleView.setBackground(null);
        titleView.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context, R.font.zz_story_display));
        titleView.setTextColor(context.getColor(R.color.zz_game_calm_heading));
        titleView.setShadowLayer(0f, 0f, 0f, 0);
        for (int id : new int[]{R.id.forest_game_back, R.id.forest_game_hear, R.id.forest_game_tools}) {
            // The back button's circle background is replaced a few lines later by its icon
            // drawable.
            findViewById(id).setBackground(new GridBackground(context, GridBackground.MODE_CIRCLE));
        }
        TextView backView = findViewById(R.id.forest_game_back);
        backView.setText("");
        backView.setBackground(new ForestActionIcon(
                context, ForestActionIcon.ForestAction.PREVIOUS));
        ActionButtonStyler.applyIcon(
                findViewById(R.id.forest_game_hear), ForestActionIcon.ForestAction.HEAR);
        ActionButtonStyler.applyIconButton(
                findViewById(R.id.forest_game_tools), ForestActionIcon.ForestAction.TOOLS);
        findViewById(R.id.forest_game_back).setOnClickListener(view -> back.run());
        findViewById(R.id.forest_game_hear).setOnClickListener(view -> hear.run());
        findViewById(R.id.forest_game_tools).setOnClickListener(view -> showChoices());

        // findTrackedView detaches each view from the host. Without that, the addView calls below
        // would fail, because a view can have only one parent.
        promptView = findTrackedView(host, R.id.learning_prompt);
        stagesView = findTrackedView(host, R.id.learning_stages);
        contentView = findTrackedView(host, R.id.learning_content);
        feedbackView = findTrackedView(host, R.id.learning_feedback);
        actionView = findTrackedView(host, R.id.learning_action);
        secondaryView = findTrackedView(host, R.id.learning_secondary);

        styleTextCard(promptView, R.dimen.zz_guided_prompt);
        promptView.setGravity(Gravity.CENTER);
        applyTextPadding(promptView);
        bodyLayout.addView(promptView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        stagesView.setBackground(new WoodGrainFrameDrawable(context));
        stagesView.setGravity(Gravity.CENTER);
        stagesView.setTextColor(context.getColor(R.color.zz_guided_ink));
        stagesView.setPadding(dpToPx(20), dpToPx(7), dpToPx(20), dpToPx(7));
        stagesView.setMinHeight(0);
        stagesView.setMinimumHeight(0);
        setTextSizeFromDimen(stagesView, R.dimen.zz_guided_caption);
        LinearLayout.LayoutParams stagesParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stagesParams.topMargin = dpToPx(4);
        bodyLayout.addView(stagesView, stagesParams);
        // The board button comes from the coach-hint helper and sits between stages and content in
        // the body.
        boardView = learningOverlay.createButton();
        bodyLayout.addView(boardView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bodyLayout.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // These reads must stay before setOnClickListener, or they would capture the
        // already-changed clickable state.
        wasClickable = feedbackView.isClickable();
        wasFocusable = feedbackView.isFocusable();
        feedbackView.setOnClickListener(view -> {
            // Tapping empty feedback does nothing. Otherwise the full text opens in a help dialog,
            // since the bar itself shows only a few ellipsized lines.
            if (feedbackView.length() == 0) return;
            if (dialog != null) dialog.dismiss();
            dialog = new GameHelpDialog(context, feedbackView.getText().toString(), null);
            dialog.show();
        });
        // styleTextCard allows unlimited lines, and the following lines then cap feedback at two
        // with an end ellipsis. onMeasure later adjusts that line count for font scale.
        styleTextCard(feedbackView, R.dimen.zz_guided_label);
        feedbackView.setGravity(Gravity.CENTER);
        feedbackView.setMinLines(2);
        feedbackView.setMaxLines(2);
        feedbackView.setEllipsize(TextUtils.TruncateAt.END);
        feedbackView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.zz_game_feedback_more, 0);
        applyTextPadding(feedbackView);
        bodyLayout.addView(feedbackView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        feedbackView.addTextChangedListener(feedbackWatcher);

        ActionButtonStyler.applyPrimaryStyle(actionView);
        actionView.setTextColor(context.getColor(R.color.zz_creation_cream));
        actionView.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context, R.font.zz_story_display));
        actionView.setGravity(Gravity.CENTER);
        // The host's resume label is swapped for the child-facing resume string. Any other label
        // is left as it is.
        if (actionView.getText().toString().equals(context.getString(R.string.zz_learning_resume))) {
            actionView.setText(R.string.zz_child_resume);
        }
        secondaryView.setBackground(new RoundedBackground(context, RoundedBackground.MODE_MEDIUM, secondaryView));
        secondaryView.setTextColor(context.getColor(R.color.zz_guided_ink));
        secondaryView.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context, R.font.zz_misans_demibold));
        secondaryView.setGravity(Gravity.CENTER);
        // The 70dp width is provisional, because onMeasure overwrites it with remoteWidth.
        footerLayout.addView(secondaryView, new LinearLayout.LayoutParams(
                dpToPx(70), ViewGroup.LayoutParams.MATCH_PARENT));
        // Weight 1 with zero width lets the main action take all the footer width the secondary
        // button leaves.
        footerLayout.addView(actionView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        ForestActionIcon.ForestAction leftAction = ActionButtonStyler.resolveKind(
                secondaryView, ForestActionIcon.ForestAction.REVIEW);
        ActionButtonStyler.applyIconButton(secondaryView, leftAction);

        // showChoices lists the choices in the order they were added here.
        addChoice(R.string.zz_learning_guide, guide);
        addChoice(R.string.zz_guided_goal, ideas);
    }

    // 预加载场景图片，以及演示和各任务中用到的图标。
    public static void preloadScene(Context context, JSONObject profile) {
        for (int id : new int[]{
                R.drawable.zz_creation_forest_v30, R.drawable.zz_creation_controls_v30,
                R.drawable.zz_game_materials_v31, R.drawable.zz_forest_learning_props_v32}) {
            TileDrawable.loadBitmap(context, id);
        }
        // With no profile, only the four shared bitmaps are loaded.
        if (profile == null) return;
        JSONArray tasks = profile.optJSONArray("tasks");
        // Index -1 stands for the demo object, and 0 to length-1 stand for the tasks. With two
        // tasks, the loop visits demo, then task 0, then task 1. With no tasks array, it visits
        // only the demo.
        for (int i = -1; i < (tasks == null ? 0 : tasks.length()); i++) {
            JSONObject task = i < 0 ? profile.optJSONObject("demo") : tasks.optJSONObject(i);
            if (task == null) continue;
            if (PictureChoiceDrawable.hasMatchingChoices(task)) {
                ResourceDrawable.preload(context, task);
            }
            JSONArray choices = task.optJSONArray("choices");
            for (int choice = 0; choices != null && choice < choices.length(); choice++) {
                ChoiceDrawables.createIcon(context, choices.optString(choice));
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        decorator.drawGlow(canvas);
        learningOverlay.draw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchHandler.onTouch(event)) return true;
        learningOverlay.onTouch(event);
        decorator.onTouchEvent(event);
        boolean handled = super.dispatchTouchEvent(event);
        touchHandler.onTouchUp(event, handled);
        decorator.onRelease(event, handled);
        learningOverlay.onRelease(event, handled);
        return handled;
    }

    public void addChoice(int labelResId, Runnable action) {
        choiceLabels.add(getContext().getString(labelResId));
        choiceActions.add(action);
    }

    /**
     * Rounds to the nearest pixel. For example, 24dp at density 2.75 gives 66px.
     */
    public final int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Negative sizes are clamped to 0 so a cramped screen never produces an invalid MeasureSpec.
     */
    public final void measureExactly(View view, int width, int height) {
        view.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }

    /**
     * Shrinks a label to one line that fits the box, never growing it past the dimension given.
     * Available width is width minus compound padding minus 4dp, divided by the text's width at
     * maximum size. Available height is height minus padding minus 2dp, divided by the font
     * spacing. The result is maximum × min(1, both ratios). With a 40px maximum, a 200px text
     * width and 150px of room, the size becomes 30px. Empty text divides by 1, so it stays at the
     * maximum.
     */
    public final void fitText(TextView textView, int width, int height, int maximumSpResId) {
        // When LetteredActionArt takes over the label, no text sizing is done.
        if (LetteredActionArt.setArtBounds(textView, width, height)) return;
        if (fittedViews.add(textView)) textView.setSingleLine(true);
        if (textView.getEllipsize() != null) textView.setEllipsize(null);
        if (textView.getIncludeFontPadding()) textView.setIncludeFontPadding(false);
        float maximum = getResources().getDimension(maximumSpResId);
        TextPaint paint = new TextPaint(textView.getPaint());
        paint.setTextSize(maximum);
        float horizontalScale = Math.max(1, width
                - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight()
                - dpToPx(4)) / Math.max(1f, paint.measureText(textView.getText().toString()));
        float verticalScale = Math.max(1, height
                - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom()
                - dpToPx(2)) / paint.getFontSpacing();
        float target = maximum * Math.min(1f, Math.min(horizontalScale, verticalScale));
        // This method runs inside onMeasure, and setTextSize requests a new layout. Skipping
        // changes of 0.1px or less stops repeated measure passes.
        if (Math.abs(textView.getTextSize() - target) > 0.1f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
        }
    }

    /**
     * Unlimited lines and no ellipsis, so card text wraps fully unless the caller caps it
     * afterwards.
     */
    public final void styleTextCard(TextView textView, int textSizeResId) {
        textView.setBackgroundResource(R.drawable.zz_game_calm_card);
        textView.setTextColor(getContext().getColor(R.color.zz_game_calm_ink));
        textView.setIncludeFontPadding(true);
        textView.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(getContext(), R.font.zz_misans_demibold));
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setEllipsize(null);
        setTextSizeFromDimen(textView, textSizeResId);
    }

    public void setStagesText(String text) {
        stagesView.setText(text);
    }

    /**
     * The listener is removed and the flags restored explicitly, because clearing the click
     * listener does not reset clickable. Snapshots are restored last-first because each index was
     * taken after earlier views had left. For example, if prompt (index 0) and stages (index 1)
     * share a parent, both record 0. Restoring stages then prompt at 0 rebuilds prompt, stages.
     */
    public void release() {
        learningOverlay.reset();
        if (dialog != null) dialog.dismiss();
        feedbackView.removeTextChangedListener(feedbackWatcher);
        feedbackView.setOnClickListener(null);
        feedbackView.setClickable(wasClickable);
        feedbackView.setFocusable(wasFocusable);
        feedbackView.setContentDescription(null);
        for (int i = snapshots.size() - 1; i >= 0; i--) snapshots.get(i).restore();
        snapshots.clear();
        // The scene removes itself only when it is attached to a ViewGroup.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public final void showChoices() {
        if (dialog != null) dialog.dismiss();
        dialog = new ToolsDialog(getContext(), choiceLabels, choiceActions, -1);
        dialog.show();
    }

    @Override
    public void onDetachedFromWindow() {
        touchHandler.reset();
        decorator.cancelPress();
        learningOverlay.reset();
        if (dialog != null) dialog.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Written by onMeasure and read by onLayout. They are 0 until the first measure.
     */
    public int navigationHeight;
    public int footerHeight;
    public int contentWidth;
    public int sideMargin;

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop();
        int contentBottom = getHeight() - getPaddingBottom();
        navigationView.layout(sideMargin, y, sideMargin + contentWidth, y + navigationHeight);
        bodyScroll.layout(sideMargin, y + navigationHeight,
                sideMargin + contentWidth, contentBottom - footerHeight - sideMargin);
        footerLayout.layout(sideMargin, contentBottom - footerHeight - sideMargin,
                sideMargin + contentWidth, contentBottom - sideMargin);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the spec mode, so the scene always fills what it is
        // offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec)
                - getPaddingTop() - getPaddingBottom();
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
        // width/30 is clamped to between 8dp and 24dp. At 1080px and density 2.75, 36px falls
        // inside 22–66px, so sideMargin is 36 and contentWidth is 1008.
        sideMargin = Math.max(dpToPx(8), Math.min(dpToPx(24), width / 30));
        contentWidth = width - sideMargin * 2;
        // The preferred height is width/6 clamped to 60–100dp, which resolveStackedHeight then
        // turns into the actual navigation height.
        navigationHeight = ZzForestNavigation.resolveStackedHeight(getContext(), contentWidth,
                Math.max(dpToPx(60), Math.min(dpToPx(100), width / 6)));
        boolean stackedNavigation =
                ZzForestNavigation.isNarrow(getContext(), contentWidth);
        int circleSize = stackedNavigation ? ZzForestNavigation.touchSize(getContext())
                : getResources().getDimensionPixelSize(R.dimen.zz_refined_icon_size);
        for (int id : new int[]{R.id.forest_game_back, R.id.forest_game_hear, R.id.forest_game_tools}) {
            View button = findViewById(id);
            button.getLayoutParams().width = circleSize;
            button.getLayoutParams().height = circleSize;
            button.setPadding(0, 0, 0, 0);
            if (button instanceof TextView) {
                fitText((TextView) button, circleSize, circleSize,
                        id == R.id.forest_game_tools
                                ? R.dimen.zz_action_label : R.dimen.zz_fs_back_label);
            }
        }
        // In a single row the title gets the content width minus three button circles. With a
        // 120px circle and a 1008px content width, that is 648px.
        int titleWidth = stackedNavigation ? contentWidth
                : contentWidth - circleSize * 2 - circleSize;
        int titleHeight = stackedNavigation
                ? ZzForestNavigation.titleRowHeight(getContext()) : navigationHeight;
        GridBackground.applyPadding(titleView, titleWidth, titleHeight);
        fitText(titleView, titleWidth, titleHeight, R.dimen.zz_guided_title);
        measureExactly(navigationView, contentWidth, navigationHeight);
        // The footer height is the padded-inner height divided by 9, clamped to 72–96dp.
        footerHeight = Math.max(dpToPx(72), Math.min(dpToPx(96), height / 9));
        // This width replaces the constructor's 70dp. contentWidth/4 is clamped to 80–96dp, so
        // 1008/4 = 252 falls inside 220–264 at density 2.75.
        int remoteWidth = Math.max(dpToPx(80), Math.min(dpToPx(96), contentWidth / 4));
        secondaryView.getLayoutParams().width = remoteWidth;
        ForestActionIcon.ForestAction leftAction = ActionButtonStyler.resolveKind(
                secondaryView, ForestActionIcon.ForestAction.REVIEW);
        ActionButtonStyler.applyAction(secondaryView, remoteWidth, footerHeight, leftAction, false);
        fitText(secondaryView, remoteWidth, footerHeight, R.dimen.zz_action_label);
        ActionButtonStyler.applyAction(actionView, contentWidth - remoteWidth,
                footerHeight, ForestActionIcon.ForestAction.DONE, true);
        fitText(actionView, contentWidth - remoteWidth,
                footerHeight, R.dimen.zz_guided_title);
        measureExactly(footerLayout, contentWidth, footerHeight);
        // Repeats the watcher's rule, which also covers feedback text that was set before the
        // watcher was attached.
        feedbackView.setVisibility(feedbackView.getText().length() == 0
                ? INVISIBLE : VISIBLE);
        FeedbackVisuals.applyReadingStyle(contentView);
        int textWidth = Math.max(1, contentWidth
                - feedbackView.getCompoundPaddingLeft()
                - feedbackView.getCompoundPaddingRight());
        // ceil(fontScale × 2) clamped to 2–4 lines. Font scale 1.0 gives 2, 1.3 gives 3, and 2.0
        // or more gives 4.
        int feedbackLines = Math.max(2,
                Math.min(4, (int) Math.ceil(
                        getResources().getConfiguration().fontScale * 2f)));
        // Changed only on a difference, because setting the line limits during measure would
        // otherwise request layout on every pass.
        if (feedbackView.getMaxLines() != feedbackLines) {
            feedbackView.setMinLines(feedbackLines);
            feedbackView.setMaxLines(feedbackLines);
        }
        // 用固定行数的示例文字测出反馈栏需要的高度。
        StringBuilder measuredText = new StringBuilder("你好");
        for (int i = 1; i < feedbackLines; i++) measuredText.append("\n你好");
        StaticLayout measuredFeedback = StaticLayout.Builder.obtain(
                        measuredText, 0, measuredText.length(),
                        feedbackView.getPaint(), textWidth)
                .setIncludePad(feedbackView.getIncludeFontPadding())
                .setLineSpacing(feedbackView.getLineSpacingExtra(),
                        feedbackView.getLineSpacingMultiplier())
                .build();
        // The bar gets a fixed height equal to the sample text's layout height plus compound
        // padding. That height does not depend on the current feedback text.
        feedbackView.getLayoutParams().height = measuredFeedback.getHeight()
                + feedbackView.getCompoundPaddingTop()
                + feedbackView.getCompoundPaddingBottom();

        // This is the scroll body's height, the same span onLayout gives bodyScroll.
        int contentLimit = Math.max(0, height - navigationHeight - footerHeight - sideMargin);
        // The first view tagged "guided-choices" is used, and failing that one tagged
        // "guided-picnic". Without either, no minimum height is set.
        View choices = contentView.findViewWithTag("guided-choices");
        if (choices == null) choices = contentView.findViewWithTag("guided-picnic");
        if (choices != null) {
            // 让选项区域占满滚动区中其余视图剩下的高度。
            int topSideHeight = dpToPx(4);
            for (View child : new View[]{promptView, stagesView, boardView, feedbackView}) {
                if (child.getVisibility() == GONE) continue;
                child.measure(
                        MeasureSpec.makeMeasureSpec(
                                contentWidth, MeasureSpec.AT_MOST),
                        child == feedbackView
                                ? MeasureSpec.makeMeasureSpec(
                                feedbackView.getLayoutParams().height,
                                MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(
                                0, MeasureSpec.UNSPECIFIED));
                topSideHeight += child.getMeasuredHeight();
            }
            // Siblings of the choices view are measured at exact content width and added to the
            // used height.
            ViewGroup parent = (ViewGroup) choices.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child == choices) continue;
                child.measure(
                        MeasureSpec.makeMeasureSpec(
                                contentWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                0, MeasureSpec.UNSPECIFIED));
                topSideHeight += child.getMeasuredHeight();
            }
            // For example, with 1686px available and 900px used, the choices get a 786px minimum.
            // If more space is used than available, the minimum is 0.
            int minimum = Math.max(0, contentLimit - topSideHeight);
            // ChoiceQuestionView receives the value through its own setMinHeight. Other views are
            // updated only when the value differs, which avoids extra layout requests.
            if (choices instanceof ChoiceQuestionView) {
                ((ChoiceQuestionView) choices).setMinHeight(minimum);
            } else if (choices.getMinimumHeight() != minimum) {
                choices.setMinimumHeight(minimum);
            }
        }
        measureExactly(bodyScroll, contentWidth, contentLimit);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Losing window focus cancels any tap in progress and the press glow, and pauses the coach
        // overlay.
        if (!focused && decorator != null) { touchHandler.reset(); decorator.cancelPress();
            learningOverlay.pause(); }
    }

    public final void setTextSizeFromDimen(TextView textView, int dimenResId) {
        // getDimension already returns pixels, so the size is applied in pixel units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(dimenResId));
    }

    @SuppressWarnings("unchecked")
    public final <T extends View> T findTrackedView(View host, int id) {
        View view = host.findViewById(id);
        snapshots.add(new ViewSnapshot(view));
        return (T) view;
    }

    /**
     * Gives the text cards the shared horizontal and vertical padding, and the gap to their
     * compound icon.
     */
    public final void applyTextPadding(TextView textView) {
        int horizontal = getResources().getDimensionPixelSize(R.dimen.zz_game_text_horizontal);
        int vertical = getResources().getDimensionPixelSize(R.dimen.zz_game_text_vertical);
        textView.setPadding(horizontal, vertical, horizontal, vertical);
        textView.setCompoundDrawablePadding(
                getResources().getDimensionPixelSize(R.dimen.zz_game_text_icon_gap));
    }

}
