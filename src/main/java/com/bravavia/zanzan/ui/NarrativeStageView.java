/*
 * Shows one story node at a time from controller.config: a square illustration, a caption and up
 * to two choices. Each choice is either a card beside or below the picture or a hotspot placed on
 * the illustration by fractional coordinates. refresh binds the current node's texts, pictures and
 * click listeners, then onMeasure picks a stacked, wide or compact arrangement from the width and
 * the cap given to accepts, and onLayout places children at those sizes. Touches never reach the
 * children: dispatchTouchEvent tracks one press itself and clicks only if the
 * SceneLayout.endNodeIndex stamp is unchanged since touch down.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Illustrated narrative with at most two choices, shown either as cards below the scene or as
 * hotspots placed over the illustration.
 */
public final class NarrativeStageView extends ViewGroup implements IndexCheck {
    public final SceneLayout controller;
    public final ImageView sceneView;
    public final TextView captionView;
    /**
     * Each two-slot array holds one view per possible action; slot i is shown for action i of the
     * current node.
     */
    public final LinearLayout[] choiceLayouts = new LinearLayout[2];
    public final ImageView[] choicePictures = new ImageView[2];
    public final TextView[] choiceLabels = new TextView[2];
    public final TextView[] hotspots = new TextView[2];
    /**
     * Last picture key bound in each slot, so refresh loads a new drawable only when the key
     * changes.
     */
    public final String[] choicePictureKeys = new String[2];
    public final int touchSlop;
    public JSONObject currentNode;
    public String lastScene;
    /**
     * Number of actions in currentNode, 0 to 2 after refresh; hit tests and layout ignore slots at
     * or beyond it.
     */
    public int actionCount;
    /**
     * Height cap from accepts; Integer.MAX_VALUE means uncapped.
     */
    public int maxHeight = Integer.MAX_VALUE;
    /**
     * Set in onMeasure and read by onLayout and measureChoiceHeight, so layout always follows the
     * most recent measure.
     */
    public boolean wideLayout;
    public boolean compactLayout;
    /**
     * Computed once over every node: true if any action lacks hotspot198, or has choicePicture198,
     * so sizes stay stable across nodes.
     */
    public boolean hasTextChoices;
    public boolean hasChoicePictures;
    public float touchDownX;
    public float touchDownY;
    public boolean pressCancelled;
    /**
     * Choice slot under the current press, or -1 when no press is active.
     */
    public int pressedIndex = -1;
    // Path position at touch down; a release after the story moved on does not click.
    public int pressedStamp = -1;

    public NarrativeStageView(Context context, SceneLayout controller) {
        super(context);
        this.controller = controller;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setTag("narrative198-panel");
        sceneView = new ImageView(context);
        sceneView.setTag("narrative198-scene");
        sceneView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The caption carries the node text, so the picture is skipped by accessibility services.
        sceneView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(sceneView);
        captionView = createCaption(18);
        captionView.setTag("narrative198-caption");
        addView(captionView);
        for (int index = 0; index < 2; index++) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
            layout.setBackground(new ButtonBackground(layout, false));
            layout.setClickable(true);
            layout.setFocusable(true);
            ImageView picture = new ImageView(context);
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picture.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Zero height with weight 1 lets the picture take whatever card height the
            // fixed-height label leaves.
            layout.addView(picture, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            TextView label = createCaption(16);
            // The card's content description, set in refresh, already carries the label.
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Starting label height; onMeasure replaces it with the height from
            // measureChoiceHeight.
            layout.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(54 * getFontScale())));
            choiceLayouts[index] = layout;
            choicePictures[index] = picture;
            choiceLabels[index] = label;
            addView(layout);
            TextView hotspot = createCaption(14);
            hotspot.setClickable(true);
            hotspot.setFocusable(true);
            hotspot.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            GradientDrawable frame = new GradientDrawable();
            // A low-alpha fill and gold stroke outline the hotspot while the illustration shows
            // through.
            frame.setColor(0x18FFF6CB);
            frame.setCornerRadius(dpToPx(14));
            frame.setStroke(dpToPx(2), context.getColor(R.color.zz_guided_gold));
            hotspot.setBackground(frame);
            hotspots[index] = hotspot;
            addView(hotspot);
        }
        // Scans every node, not just the current one, so the card area is reserved even on nodes
        // that only use hotspots.
        JSONArray nodes = controller.config.optJSONArray("nodes");
        for (int nodeIndex = 0; nodeIndex < nodes.length(); nodeIndex++) {
            JSONArray actions = nodes.optJSONObject(nodeIndex).optJSONArray("actions");
            if (actions != null) {
                for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
                    JSONObject action = actions.optJSONObject(actionIndex);
                    hasTextChoices |= !action.has("hotspot198");
                    hasChoicePictures |= action.has("choicePicture198");
                }
            }
        }
        // refresh needs every child and flag above, since it binds the first node and requests
        // layout.
        refresh();
    }

    private View getChoiceView(int index) {
        // Looks at the current node's action, so it is only valid for index below actionCount.
        return currentNode.optJSONArray("actions").optJSONObject(index).has("hotspot198")
            ? hotspots[index] : choiceLayouts[index];
    }

    private int dpToPx(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private float getFontScale() {
        // Font scales below 1 are treated as 1, so dp sizes multiplied by it never shrink.
        return Math.max(1f, getResources().getConfiguration().fontScale);
    }

    private TextView createCaption(int size) {
        TextView view = new TextView(getContext());
        view.setTextSize(size);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(4);
        view.setIncludeFontPadding(false);
        view.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        return view;
    }

    /**
     * Returns the tallest caption over every node, so the caption box does not resize as the story
     * advances. Each text is measured at most 4 lines wide of width less 10dp padding, plus 10dp,
     * with the dimension times font scale as the floor.
     */
    public final int measureCaptionHeight(int width) {
        int result = Math.round(getResources().getDimension(R.dimen.zz_opening_narrative_caption)
            * getFontScale());
        JSONArray nodes = controller.config.optJSONArray("nodes");
        TextPaint paint = new TextPaint(captionView.getPaint());
        for (int index = 0; nodes != null && index < nodes.length(); index++) {
            JSONObject node = nodes.optJSONObject(index);
            String text = controller.fillNames(node.optString("shortPrompt198", node.optString("prompt")));
            result = Math.max(result, StaticLayout.Builder.obtain(text, 0, text.length(), paint,
                Math.max(1, width - dpToPx(10))).setIncludePad(false).setMaxLines(4).build()
                .getHeight() + dpToPx(10));
        }
        return result;
    }

    /**
     * Measures every action label of every node with the first label's paint, so the caller must
     * set label text size first. The floor is 40dp in compact or visual-help mode, else 54dp,
     * times font scale; at scale 1.3 that is about 70dp.
     */
    public final int measureChoiceHeight(int width) {
        TextView measured = choiceLabels[0];
        int result = dpToPx((compactLayout || controller.config.optBoolean("visualHelp305")
            ? 40 : 54) * getFontScale());
        JSONArray nodes = controller.config.optJSONArray("nodes");
        for (int nodeIndex = 0; nodes != null && nodeIndex < nodes.length(); nodeIndex++) {
            JSONArray actions = nodes.optJSONObject(nodeIndex).optJSONArray("actions");
            for (int actionIndex = 0; actions != null && actionIndex < actions.length();
                 actionIndex++) {
                JSONObject action = actions.optJSONObject(actionIndex);
                String text = controller.fillNames(action.optString("label"));
                if (controller.config.optBoolean("visualHelp305")) {
                    // In visual-help mode label305 replaces the label when present, matching what
                    // refresh displays.
                    text = action.optString("label305", text);
                }
                StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(),
                    measured.getPaint(), Math.max(1, width - measured.getPaddingLeft() -
                    measured.getPaddingRight())).setIncludePad(false)
                    .setMaxLines(measured.getMaxLines()).build();
                result = Math.max(result, layout.getHeight() + measured.getPaddingTop()
                    + measured.getPaddingBottom() + dpToPx(2));
            }
        }
        return result;
    }

    @Override public boolean accepts(int heightCap) {
        // A cap of zero or less means uncapped; an unchanged cap returns false without forcing
        // layout.
        int nextMaxHeight = heightCap > 0 ? heightCap : Integer.MAX_VALUE;
        if (nextMaxHeight == maxHeight) return false;
        maxHeight = nextMaxHeight;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Setting pressCancelled makes dispatchTouchEvent swallow the rest of the gesture until the
     * next ACTION_DOWN.
     */
    public void resetPressedState() {
        pressCancelled = true;
        pressedIndex = -1;
        for (LinearLayout layout : choiceLayouts) layout.setPressed(false);
        for (TextView hotspot : hotspots) hotspot.setPressed(false);
    }

    @Override public void onDetachedFromWindow() {
        // Only visual-help mode notifies the controller when the view leaves the window.
        if (controller.config.optBoolean("visualHelp305")) controller.cancelAndRefresh();
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus is tracked only in visual-help mode; refresh reads controller.windowFocused to
        // enable choices, and losing focus drops any press.
        if (!controller.config.optBoolean("visualHelp305")) return;
        controller.windowFocused = hasWindowFocus;
        resetPressedState();
        if (!hasWindowFocus) controller.cancelAndRefresh();
        refresh();
    }

    /**
     * super is never called, so child views get no touch events; presses and clicks are handled
     * here and sent through performClick.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressCancelled = false;
            pressedIndex = hitTestChoice(event.getX(), event.getY());
            // Remembers the story position so a release after the node changed does not commit.
            pressedStamp = SceneLayout.endNodeIndex(controller.config, controller.session.values());
            touchDownX = event.getX();
            touchDownY = event.getY();
            if (pressedIndex >= 0) getChoiceView(pressedIndex).setPressed(true);
            // Returning false for a miss means the rest of that gesture is not delivered to this
            // view.
            return pressedIndex >= 0;
        }
        // && binds tighter than ||, so a move cancels only past touch slop, while a cancel or a
        // second finger always cancels.
        if (action == MotionEvent.ACTION_CANCEL
            || action == MotionEvent.ACTION_POINTER_DOWN
            || action == MotionEvent.ACTION_MOVE
            && Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY) > touchSlop) {
            resetPressedState();
            return true;
        }
        if (pressCancelled) return true;
        // Non-release events report whether a press is still being tracked.
        if (action != MotionEvent.ACTION_UP || pressedIndex < 0) return pressedIndex >= 0;
        // Commits only when the finger lifts over the same enabled choice, the node is unchanged,
        // the session is interactive and nothing is playing.
        boolean commit = hitTestChoice(event.getX(), event.getY()) == pressedIndex
            && pressedStamp == SceneLayout.endNodeIndex(controller.config, controller.session.values())
            && controller.session.isInteractive() && !controller.isPlaying();
        // The view is looked up before resetPressedState, which clears pressedIndex to -1.
        View view = getChoiceView(pressedIndex);
        resetPressedState();
        if (commit) view.performClick();
        return true;
    }

    private int hitTestChoice(float rawX, float rawY) {
        // Child bounds are in this view's coordinates, matching the event's; disabled views never
        // match, and right and bottom edges are exclusive.
        for (int index = 0; index < actionCount; index++) {
            View view = getChoiceView(index);
            if (view.isEnabled() && rawX >= view.getLeft() && rawX < view.getRight()
                && rawY >= view.getTop() && rawY < view.getBottom()) return index;
        }
        return -1;
    }

    private static void measureExactly(View view, int width, int height) {
        // Sizes are raised to at least 1 px, so a hidden or unused child still gets a valid exact
        // spec.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int gap = dpToPx(10);
        TextView rule = getRootView().findViewById(R.id.workshop_rule);
        // The caption is hidden when a view with id workshop_rule elsewhere in the window already
        // shows the same text.
        boolean duplicateRule = rule != null
            && TextUtils.equals(rule.getText(), captionView.getText());
        captionView.setVisibility(controller.config.optBoolean("visualHelp305")
            || duplicateRule ? GONE : VISIBLE);
        // Wide needs card choices and at least 700dp; compact needs card choices, not wide, and a
        // cap under 380dp.
        wideLayout = hasTextChoices && width >= dpToPx(700);
        compactLayout = hasTextChoices && !wideLayout && maxHeight < dpToPx(380);
        // Wide example at density 1 and width 800: space 430, cap 800/2-10=390, so the scene is
        // 390 and the caption column is 800-390-30=380.
        int sceneSpace = wideLayout ? dpToPx(430) : width - 2 * gap;
        int cap = wideLayout ? width / 2 - gap : hasTextChoices ? dpToPx(400) : dpToPx(480);
        int scene = Math.min(sceneSpace, cap);
        if (controller.config.optBoolean("visualHelp305")) {
            // Visual-help mode limits the scene to 320dp wide, or 205dp at font scales above 1.2
            // and 250dp otherwise.
            scene = Math.min(scene, dpToPx(wideLayout ? 320
                : (getFontScale() > 1.2f ? 205 : 250)));
        }
        if (hasTextChoices && !wideLayout) scene = Math.min(scene,
            getResources().getDimensionPixelSize(R.dimen.zz_opening_narrative_scene));
        if (compactLayout) scene = Math.min(scene, dpToPx(112));
        measureExactly(sceneView, scene, scene);
        int captionWidth = wideLayout ? width - scene - 3 * gap : width - 2 * gap;
        measureExactly(captionView, captionWidth, captionView.getVisibility() == GONE
            ? 1 : measureCaptionHeight(captionWidth));
        // Compact places the caption beside the scene with the scene's height; it is measured
        // again once the scene shrinks below.
        if (compactLayout && !controller.config.optBoolean("visualHelp305")) {
            measureExactly(captionView, width - scene - 3 * gap, scene);
        }
        // Two cards share the caption column with one gap; in the wide example that is
        // (380-10)/2=185.
        int choiceWidth = (captionWidth - gap) / 2;
        // Visual-help cards are 76 or 100dp plus 40dp times font scale, 140dp at scale 1; picture
        // cards use the picture side plus 60dp per scale, text-only cards 64dp per scale, and
        // hotspot-only stories no card height.
        int choiceHeight = controller.config.optBoolean("visualHelp305")
            ? dpToPx((getFontScale() > 1.2f ? 76 : 100) + getFontScale() * 40)
            : hasTextChoices ? (hasChoicePictures ? Math.min(choiceWidth, wideLayout ? dpToPx(145)
            : getResources().getDimensionPixelSize(R.dimen.zz_opening_narrative_choice_art))
            + dpToPx(getFontScale() * 60) : dpToPx(64 * getFontScale()))
            : 0;
        // Text size must be set before measureChoiceHeight, which measures with the first label's
        // paint.
        float labelSize = compactLayout || controller.config.optBoolean("visualHelp305")
            ? 14 : 16;
        for (TextView label : choiceLabels) label.setTextSize(labelSize);
        int labelHeight = measureChoiceHeight(choiceWidth - dpToPx(10));
        // Labels get a fixed height from the longest label in the story, so cards keep one shape
        // on every node.
        for (TextView label : choiceLabels) label.getLayoutParams().height = labelHeight;
        // Compact ignores choiceHeight and keeps only 48dp, or label plus padding plus 48dp for
        // pictures.
        int targetHeight = !hasTextChoices ? 0 : !compactLayout ? Math.max(choiceHeight,
            labelHeight + dpToPx(10) + (hasChoicePictures ? dpToPx(48) : 0))
            : Math.max(dpToPx(48), labelHeight + dpToPx(10)
            + (hasChoicePictures ? dpToPx(48) : 0));
        if (compactLayout) {
            // Compact shrinks the scene so scene, cards and three gaps fit the cap, never below
            // 80dp; a 200dp cap with 110dp cards gives 60, raised to 80.
            scene = Math.min(scene, Math.max(dpToPx(80), maxHeight - targetHeight - 3 * gap));
            measureExactly(sceneView, scene, scene);
            if (captionView.getVisibility() != GONE) measureExactly(captionView,
                width - scene - 3 * gap, scene);
        }
        if (!hasTextChoices && maxHeight != Integer.MAX_VALUE) {
            // Hotspot-only stories under a cap shrink the scene to fit above the caption, but not
            // below 128dp.
            scene = Math.min(scene, Math.max(dpToPx(128),
                maxHeight - captionView.getMeasuredHeight() - 4 * gap));
            measureExactly(sceneView, scene, scene);
        }
        for (int index = 0; index < 2; index++) {
            measureExactly(choiceLayouts[index], choiceWidth, targetHeight);
            // hotspot198 is read as x, y, width and height, each a fraction of the scene side.
            JSONArray point = index < actionCount ? currentNode.optJSONArray("actions")
                .optJSONObject(index).optJSONArray("hotspot198") : null;
            TextView hotspot = hotspots[index];
            // Hotspots are at least 48dp per side; 0.3 of a 250 px scene gives 75 px, and unused
            // slots are 1 px.
            measureExactly(hotspot, point == null ? 1 : Math.max(dpToPx(48),
                (int) (point.optDouble(2) * scene)), point == null ? 1 : Math.max(dpToPx(48),
                (int) (point.optDouble(3) * scene)));
        }
        // Compact stacks scene and cards with the caption beside the scene; wide takes the taller
        // of scene and text column; stacked sums all parts with four gaps.
        int height = compactLayout ? scene + targetHeight + 3 * gap
            : wideLayout ? Math.max(scene, captionView.getMeasuredHeight() + targetHeight + gap) + 2 * gap
            : scene + captionView.getMeasuredHeight() + targetHeight + 4 * gap;
        setMeasuredDimension(width, height);
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int gap = dpToPx(10);
        int scene = sceneView.getMeasuredWidth();
        if (compactLayout) {
            boolean hiddenCaption = captionView.getVisibility() == GONE;
            // The scene sits at the left beside the caption, or centered when the caption is
            // hidden.
            placeView(sceneView, hiddenCaption ? (getWidth() - scene) / 2 : gap, gap);
            placeView(captionView, hiddenCaption ? gap : sceneView.getRight() + gap, gap);
            for (int index = 0; index < 2; index++) {
                // A single action is centered; two actions sit side by side from the left gap.
                placeView(choiceLayouts[index], actionCount == 1
                    ? (getWidth() - choiceLayouts[index].getMeasuredWidth()) / 2
                    : index * (choiceLayouts[index].getMeasuredWidth() + gap) + gap,
                    sceneView.getBottom() + gap);
                JSONArray point = index < actionCount ? currentNode
                    .optJSONArray("actions").optJSONObject(index).optJSONArray("hotspot198")
                    : null;
                // Hotspot corners are clamped inside the scene square: x 0.9 on a 200 px scene
                // with a 48 px hotspot gives 180, clamped to 152.
                int x = point == null ? 0 : Math.max(0, Math.min(
                    scene - hotspots[index].getMeasuredWidth(),
                    (int) (point.optDouble(0) * scene)));
                int y = point == null ? 0 : Math.max(0, Math.min(
                    scene - hotspots[index].getMeasuredHeight(),
                    (int) (point.optDouble(1) * scene)));
                placeView(hotspots[index], sceneView.getLeft() + x, sceneView.getTop() + y);
            }
            return;
        }
        // Wide puts the scene at the left with caption and cards in a column to its right;
        // otherwise everything is centered and stacked.
        placeView(sceneView, wideLayout ? gap : (getWidth() - scene) / 2, gap);
        int captionLeft = wideLayout ? gap + scene + gap : gap;
        placeView(captionView, captionLeft, wideLayout ? gap : sceneView.getBottom() + gap);
        int availableWidth = wideLayout ? getWidth() - scene - 3 * gap : getWidth() - 2 * gap;
        for (int index = 0; index < 2; index++) {
            // Offsets are relative to captionLeft, so cards line up with the caption in both
            // arrangements.
            int x = actionCount == 1 ? (availableWidth - choiceLayouts[index].getMeasuredWidth()) / 2
                : index * (choiceLayouts[index].getMeasuredWidth() + gap);
            placeView(choiceLayouts[index], captionLeft + x, captionView.getBottom() + gap);
            JSONArray point = index < actionCount ? currentNode.optJSONArray("actions")
                .optJSONObject(index).optJSONArray("hotspot198") : null;
            // Same clamping as the compact branch, keeping each hotspot inside the scene square.
            int x2 = point == null ? 0 : Math.max(0, Math.min(scene
                - hotspots[index].getMeasuredWidth(), (int) (point.optDouble(0) * scene)));
            int y2 = point == null ? 0 : Math.max(0, Math.min(scene
                - hotspots[index].getMeasuredHeight(), (int) (point.optDouble(1) * scene)));
            placeView(hotspots[index], sceneView.getLeft() + x2, sceneView.getTop() + y2);
        }
    }

    private static void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    public void refresh() {
        resetPressedState();
        currentNode = controller.currentNode();
        // Visibility here is provisional; onMeasure hides the caption again when it repeats the
        // workshop rule.
        captionView.setVisibility(controller.config.optBoolean("visualHelp305")
            ? GONE : VISIBLE);
        String scene = currentNode.optString("scene198");
        // The drawable is rebuilt only when the scene key changes, so repeated refreshes on one
        // scene keep the same image.
        if (!scene.equals(lastScene)) {
            sceneView.setImageDrawable(new ResourceDrawable(getContext(), scene));
            lastScene = scene;
        }
        captionView.setText(controller.fillNames(currentNode.optString("shortPrompt198",
            currentNode.optString("prompt"))));
        JSONArray actions = currentNode.optJSONArray("actions");
        actionCount = actions == null ? 0 : actions.length();
        // Only two view slots exist, so a node with more actions fails here rather than dropping
        // choices.
        if (actionCount > 2) throw new IllegalArgumentException(
            "Illustrated narrative supports at most two authored actions");
        // Captured once per refresh; each listener compares it with the current stamp, so a click
        // raised after the story moved on does nothing.
        int stamp = SceneLayout.endNodeIndex(controller.config, controller.session.values());
        for (int index = 0; index < 2; index++) {
            // INVISIBLE keeps measured space, and clearing tags leaves tags only on the views of
            // active actions.
            choiceLayouts[index].setVisibility(INVISIBLE);
            hotspots[index].setVisibility(INVISIBLE);
            choiceLayouts[index].setTag(null);
            hotspots[index].setTag(null);
            if (index >= actionCount) continue;
            JSONObject action = actions.optJSONObject(index);
            boolean hotspot = action.has("hotspot198");
            View view = hotspot ? hotspots[index] : choiceLayouts[index];
            view.setTag("sc178-action:" + index);
            view.setVisibility(VISIBLE);
            // Choices are enabled only while the session is interactive, nothing is playing and,
            // in visual-help mode, the window has focus.
            view.setEnabled(controller.session.isInteractive() && (!controller.config
                .optBoolean("visualHelp305") || controller.windowFocused) && !controller.isPlaying());
            String label = controller.fillNames(action.optString("label"));
            view.setContentDescription(label);
            // A final copy of the loop index for the lambda.
            int actionIndex = index;
            view.setOnClickListener(clicked -> {
                if (clicked.isEnabled() && stamp == SceneLayout.endNodeIndex(controller.config,
                    controller.session.values())) controller.performAction(actionIndex);
            });
            if (hotspot) {
                // Hotspots show no text; the content description set above carries the label for
                // accessibility.
                hotspots[index].setText("");
            } else {
                choiceLabels[index].setText(controller.config.optBoolean("visualHelp305")
                    ? action.optString("label305", label) : label);
                String picture = action.optString("choicePicture198");
                // Without a picture the image is GONE, so the card shows only its fixed-height
                // label.
                choicePictures[index].setVisibility(picture.isEmpty() ? GONE : VISIBLE);
                if (!picture.equals(choicePictureKeys[index])) {
                    choicePictures[index].setImageDrawable(picture.isEmpty() ? null
                        : new ResourceDrawable(getContext(), picture));
                    choicePictureKeys[index] = picture;
                }
            }
        }
        // Action count, visibility and hotspot fractions change sizes and positions, so a new
        // measure and layout pass is needed.
        requestLayout();
        invalidate();
    }
}
