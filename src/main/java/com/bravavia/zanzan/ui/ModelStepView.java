/*
 * Builds a six-step guided panel for assembling a model of a scenario: a step header, a scrollable
 * content area and a back/next bar, all recreated by rebuild() from the controller's answer array
 * and a few local flags (step, reviewing, narrow, focus). The step is derived from which answer
 * slots are filled. Clicks call into the controller and then rebuild the panel. A build counter
 * and the answer array instance captured at build time make handlers from an older build do
 * nothing. Touch dispatch cancels multi-touch, unfocused and scrolling gestures so buttons don't
 * fire by accident, and measurement caps the scroll area to a height given through accepts().
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModelStepView extends LinearLayout implements IndexCheck {

    /**
     * Bare text view subclass used for every label and text button built here.
     */
    public static final class PlainTextView extends AppCompatTextView {
        public PlainTextView(Context context) { super(context); }
    }

    public final ModelQuestionView controller;
    public final JSONObject visualData;
    public ScrollView scrollView;
    /**
     * Used as a build counter, not a height: rebuild() and cancelPending() bump it, and click
     * handlers compare it with the value they captured to ignore clicks from an older build.
     */
    public int maxHeight;
    /**
     * Pixel cap on the whole view's height, set by accepts(); Integer.MAX_VALUE means uncapped and
     * skips the second measure pass.
     */
    public int maxHeightPx = Integer.MAX_VALUE;
    public float downX;
    public float downY;
    /**
     * Once set, every further event of the current gesture is swallowed; only the next ACTION_DOWN
     * clears it.
     */
    public boolean touchConsumed;
    /**
     * Set when a drag past the touch slop started inside a scroll view that can scroll.
     */
    public boolean scrollTouched;
    public boolean windowFocused = true;
    /**
     * Fingerprint of the last build; rebuild() returns early while it matches, and clearing it
     * forces the next rebuild.
     */
    public String lastKey = "";
    /**
     * Current step, 0 to 5, also used to index the six step names.
     */
    public int step;
    /**
     * When true, the content area shows originalText instead of the step body.
     */
    public boolean reviewing;
    public String originalText = "";
    /**
     * Set by step 1's next button from startVerify(); the next rebuild that sees answer slot 2
     * filled jumps to step 2 and clears it, otherwise the flag waits for a later rebuild.
     */
    public boolean jumpToAnswer;
    public boolean narrow;
    /**
     * Step and review mode of the previous build, used to decide whether the scroll position
     * carries over.
     */
    public int lastStep = -1;
    public boolean lastReviewing;
    /**
     * Scroll offset to restore at the next layout, or -1 for none.
     */
    public int pendingScroll = -1;
    /**
     * Answer array of the last build, compared by identity so a replaced array forces a rebuild
     * even when its text matches.
     */
    public JSONArray lastAnswers;

    /**
     * The initial step is derived from saved answers before the first build, so a resumed session
     * opens at the first unfinished step.
     */
    public ModelStepView(Context context, ModelQuestionView controller) {
        super(context);
        this.controller = controller;
        visualData = controller.scenario.optJSONObject("visualModel335Data");
        setTag("model335-board");
        setOrientation(VERTICAL);
        step = computeStep();
        rebuild();
    }

    /**
     * A font scale of 1.3 or more switches to smaller diagrams, a shorter content area and, on the
     * review step, a single answers button.
     */
    public boolean isLargeFont() {
        return getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * Picks the first unfinished step: slot 0 equal to 0 gives step 0, a negative slot 2 gives
     * step 1, otherwise the first negative slot among 3 to 5 gives its index minus one, and 5 when
     * all are set. Example: [1, 3, 0, 2, -1, -1] passes slot 3 and stops at slot 4, giving step 3.
     */
    public int computeStep() {
        JSONArray answers = getAnswers();
        if (answers.optInt(0) == 0) return 0;
        if (answers.optInt(2) < 0) return 1;
        for (int i = 3; i <= 5; i++) if (answers.optInt(i) < 0) return i - 1;
        return 5;
    }

    public void rebuild() {
        JSONArray answers = getAnswers();
        // Clamp the step back when earlier answers were cleared: no source forces step 0, and a
        // step past 1 without slot 2 falls back to 1.
        if (answers.optInt(0) == 0) {
            step = 0;
        } else if (step > 1 && answers.optInt(2) < 0) {
            step = 1;
        }
        if (jumpToAnswer && answers.optInt(2) >= 0) {
            step = 2;
            jumpToAnswer = false;
        }
        // The key covers everything that changes what is drawn, so a call with the same state and
        // the same array instance skips the rebuild and keeps the existing views and scroll.
        String key = answers + ":" + controller.canInteract() + ":" + step
                + ":" + reviewing + ":" + windowFocused;
        if (key.equals(lastKey) && lastAnswers == answers) return;
        // Scroll position carries over only within the same step and review mode; a value still
        // waiting for layout wins over the live offset, so two rebuilds before one layout don't
        // lose it.
        int keepScroll = scrollView != null && lastStep == step && lastReviewing == reviewing
                ? (pendingScroll >= 0 ? pendingScroll : scrollView.getScrollY()) : -1;
        pendingScroll = keepScroll;
        lastStep = step;
        lastReviewing = reviewing;
        lastKey = key;
        lastAnswers = answers;
        // Bumping the build counter disables every click handler created by the previous build.
        maxHeight++;
        removeAllViews();
        setPadding(dp(8), dp(4), dp(8), dp(4));
        setBackgroundColor(0xFFFFFAED);
        // 步骤指示：序号 + 当前步骤名。
        String[] stepNames = {"小伙伴想做一张图", "把需要的信息放进来", "这张图能告诉我", "还有什么不知道", "再找一条依据", "看看我的模型"};
        // The header shows the step counted from 1, e.g. step 2 reads "3 / 6" followed by its
        // name.
        TextView indicator = createTextView((step + 1) + " / 6  " + stepNames[step], 14);
        addView(indicator, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 内容区：可滚动，高度随字号和宽度而定。
        scrollView = new ScrollView(getContext());
        scrollView.setTag("md335-scroll");
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        scrollView.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Content height in dp is 360 normally, 230 with large fonts, or 185 with large fonts when
        // narrow; onMeasure repeats this formula and may shrink it further.
        addView(scrollView, new LinearLayout.LayoutParams(
                MATCH_PARENT, dp(isLargeFont() ? (narrow ? 185 : 230) : 360)));

        // Review mode replaces the step body; steps 2 to 4 share one question layout, mapped to
        // questions 0 to 2.
        if (reviewing) {
            TextView original = createTextView(originalText, 17);
            original.setTag("md335-original");
            content.addView(original);
        } else if (step == 0) {
            addIntroStep(content);
        } else if (step == 1) {
            addLayersStep(content);
        } else if (step < 5) {
            addQuestionStep(content, step - 2);
        } else {
            addReviewStep(content);
        }

        // 底栏：返回 + 主按钮（权重 1:2）。
        LinearLayout bottomBar = new LinearLayout(getContext());
        bottomBar.setBaselineAligned(false);
        String backLabel = reviewing ? "回到图画" : (step == 0 ? "听故事" : "上一步");
        // Back leaves review mode, speaks the scenario on step 0 without rebuilding, or moves one
        // step back; clearing lastKey forces the rebuild.
        TextView backButton = createButton(backLabel, "md335-back", () -> {
            controller.reset();
            if (reviewing) {
                reviewing = false;
            } else if (step == 0) {
                controller.session.speak(controller.scenario.optString("scenario"));
                return;
            } else {
                step--;
            }
            lastKey = "";
            rebuild();
        }, windowFocused && controller.session.isInteractive());
        bottomBar.addView(backButton, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        TextView nextButton = createButton(nextButtonLabel(), "md335-next",
                this::onNextClicked, canAdvance());
        bottomBar.addView(nextButton, new LinearLayout.LayoutParams(0, MATCH_PARENT, 2));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(MATCH_PARENT, scaledHeight(46));
        barParams.topMargin = dp(5);
        addView(bottomBar, barParams);
    }

    public String nextButtonLabel() {
        if (reviewing) return "回到图画";
        // While the controller is busy but the session is interactive, the label signals a running
        // check.
        if (!controller.canInteract() && controller.session.isInteractive()) return "检查中…";
        if (step == 0) return "开始搭图";
        if (step == 1) return "看看我的图";
        if (step < 4) return "想好了，继续";
        if (step == 4) return "看看我的模型";
        // On the last step, slot 6 equal to 1 marks the model as already saved.
        return getAnswers().optInt(6) == 1 ? "已经保存" : "保存我的模型";
    }

    /**
     * Steps 0 and 1 always allow advancing; steps 2 to 4 need the question shown on that step
     * answered (slot step + 1, e.g. step 3 checks slot 4); step 5 needs slot 6 still 0, so a saved
     * model can't be submitted again.
     */
    public boolean canAdvance() {
        if (!isInteractive()) return false;
        if (reviewing) return true;
        if (step < 2) return true;
        if (step < 5) return getAnswers().optInt(step + 1) >= 0;
        return getAnswers().optInt(6) == 0;
    }

    /**
     * Re-checks canAdvance() because the button state may be stale. Step 0 advances only if
     * selectSource() succeeds; step 1 stays put and records the verify result for rebuild() to act
     * on; the last step submits and skips the local rebuild, though bindClick() still rebuilds
     * after the action.
     */
    public void onNextClicked() {
        if (!canAdvance()) return;
        if (reviewing) {
            reviewing = false;
        } else if (step == 0) {
            if (controller.selectSource()) step = 1;
        } else if (step == 1) {
            jumpToAnswer = controller.startVerify();
        } else if (step < 5) {
            step++;
        } else {
            controller.submit();
            return;
        }
        rebuild();
    }

    // 第 1 步：情景图与介绍。
    public void addIntroStep(LinearLayout content) {
        content.addView(createSceneImage(), new LinearLayout.LayoutParams(
                MATCH_PARENT, dp(isLargeFont() ? 115 : 195)));
        content.addView(createTextView(visualData.optString("intro"), 17));
        addListenReadRow(content, controller.scenario.optString("scenario"), "");
    }

    // 第 2 步：图 + 选层。
    public void addLayersStep(LinearLayout content) {
        // The diagram reflects the layer bitmask in slot 1.
        View diagram = createModelView(getAnswers().optInt(1));
        // Only a ModelDiagramView gets tap handling; other diagram views are display only.
        if (diagram instanceof ModelDiagramView diagramView) {
            // 图上点选只在本次构建仍有效、且可交互时生效。
            int startTaskId = maxHeight;
            JSONArray startState = getAnswers();
            diagramView.setEnabled(isInteractive());
            // The listener uses the same captured counter and array check as bindClick(), but does
            // not rebuild by itself.
            diagramView.listener = tappedLayer -> {
                if (startTaskId == maxHeight && startState == getAnswers() && isInteractive()) {
                    controller.selectLayer(tappedLayer);
                }
            };
            diagramView.setContentDescription(diagramView.getContentDescription()
                    + "。点图中加号连线，再点箭头可拿掉；也可以用下面的联系按钮。");
        }
        content.addView(diagram, new LinearLayout.LayoutParams(
                MATCH_PARENT, dp(isLargeFont() ? 150 : 165)));
        int layerMask = getAnswers().optInt(1);
        JSONArray layerList = controller.scenario.optJSONArray("modelLayers");
        JSONArray descriptions = visualData.optJSONArray("layers");
        // Bit n of the mask marks layer n as added; e.g. mask 5 checks layers 0 and 2.
        for (int layer = 0; layer < 3; layer++) {
            boolean built = (layerMask & (1 << layer)) != 0;
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setBaselineAligned(false);
            int chosenLayer = layer;
            TextView layerButton = createButton((built ? "✓ " : "＋ ") + descriptions.optString(layer),
                    "md-layer:" + layer, () -> controller.selectLayer(chosenLayer), isInteractive());
            layerButton.setContentDescription(layerList.optString(layer)
                    + (built ? "，已加入" : "，尚未加入"));
            layerButton.setBackground(createBackground(built));
            rowLayout.addView(layerButton, new LinearLayout.LayoutParams(0, scaledHeight(42), 4));
            // The listen button speaks the layer's entry from modelDescriptions rather than the
            // label shown on the layer button.
            rowLayout.addView(createButton("听", "md335-layer-listen:" + layer, () ->
                    controller.session.speak(
                            controller.scenario.optJSONArray("modelDescriptions").optString(chosenLayer)),
                            isInteractive()), new LinearLayout.LayoutParams(0, scaledHeight(42), 1));
            content.addView(rowLayout);
        }
        // The controller keeps a reference to this label; each build of this step replaces it.
        controller.traceLabel = createTextView(controller.canInteract()
                ? "点选后，图也会改变" : "正在检查这张图…", 13);
        controller.traceLabel.setTag("md-trace");
        content.addView(controller.traceLabel);
        addListenReadRow(content, controller.scenario.optString("scenario"), "-source");
    }

    // 第 3–5 步：问题 + 三选一。
    public void addQuestionStep(LinearLayout content, int questionIndex) {
        content.addView(createModelView(getAnswers().optInt(1)), new LinearLayout.LayoutParams(
                MATCH_PARENT, dp(isLargeFont() ? 105 : 125)));
        content.addView(createTextView(controller.scenario.optJSONArray("modelQuestions")
                .optString(questionIndex), 16));
        JSONArray choices = controller.scenario.optJSONArray("modelChoices").optJSONArray(questionIndex);
        JSONArray choiceStages = visualData.optJSONArray("choices").optJSONArray(questionIndex);
        for (int choice = 0; choice < 3; choice++) {
            int chosenChoice = choice;
            TextView answerButton = createButton(choiceStages.optString(choice),
                    "md-answer:" + (questionIndex + 3) + ":" + choice,
                    () -> {
                        // The choice is spoken only when the controller accepts the answer.
                        if (controller.submitAnswer(questionIndex + 3, chosenChoice))
                            controller.session.speak(choices.optString(chosenChoice));
                    }, isInteractive());
            answerButton.setContentDescription(choices.optString(choice));
            // Only the chosen option is highlighted; an unanswered slot of -1 highlights none.
            answerButton.setBackground(createBackground(
                    getAnswers().optInt(questionIndex + 3) == choice));
            answerButton.setMinHeight(scaledHeight(44));
            content.addView(answerButton, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        int chosen = getAnswers().optInt(questionIndex + 3);
        // The listen row speaks the question until it is answered, then the chosen choice.
        String spoken = chosen < 0
                ? controller.scenario.optJSONArray("modelQuestions").optString(questionIndex)
                : choices.optString(chosen);
        addListenReadRow(content, spoken, "");
    }

    // 第 6 步：复盘。
    public void addReviewStep(LinearLayout content) {
        content.addView(createModelView(getAnswers().optInt(1)), new LinearLayout.LayoutParams(
                MATCH_PARENT, dp(isLargeFont() ? 100 : 175)));
        LinearLayout primaryRow = new LinearLayout(getContext());
        primaryRow.setBaselineAligned(false);
        primaryRow.addView(createButton("听资料", "md335-listen-model", () ->
                controller.session.speak(controller.scenario.optString("scenario")), isInteractive()),
                new LinearLayout.LayoutParams(0, scaledHeight(40), 1));
        primaryRow.addView(createButton("模型说明", "md335-read-model",
                () -> showOriginal(buildCaption()), isInteractive()),
                new LinearLayout.LayoutParams(0, scaledHeight(40), 1));
        if (isLargeFont()) {
            // 大字号时不列出逐题按钮，改由「我的选择」查看全部答案。
            primaryRow.addView(createButton("我的选择", "md335-review-answers",
                    () -> showOriginal(collectAnswers()), isInteractive()),
                    new LinearLayout.LayoutParams(0, scaledHeight(40), 1));
            // All three buttons drop to 12sp so they share one row at large font sizes.
            for (int child = 0; child < primaryRow.getChildCount(); child++) {
                ((TextView) primaryRow.getChildAt(child)).setTextSize(12);
            }
        }
        content.addView(primaryRow);
        // With large fonts the per-question buttons are left out.
        if (isLargeFont()) return;
        for (int question = 0; question < 3; question++) {
            int chosen = getAnswers().optInt(question + 3);
            String label = chosen >= 0
                    ? visualData.optJSONArray("choices").optJSONArray(question).optString(chosen)
                    : "还没有选择";
            int retryQuestion = question;
            // Each answer button jumps back to its question's step (question 0 goes to step 2) so
            // the answer can be changed.
            TextView addressButton = createButton(label, "md335-revisit:" + question, () -> {
                step = retryQuestion + 2;
                rebuild();
            }, isInteractive());
            if (chosen >= 0) addressButton.setContentDescription(
                    controller.scenario.optJSONArray("modelChoices").optJSONArray(retryQuestion)
                            .optString(chosen));
            addressButton.setMinHeight(scaledHeight(44));
            content.addView(addressButton);
        }
    }

    /**
     * Lists each question followed by its chosen choice, or an empty line when unanswered, with a
     * blank line between questions.
     */
    public String collectAnswers() {
        StringBuilder report = new StringBuilder();
        for (int question = 0; question < 3; question++) {
            int chosen = getAnswers().optInt(question + 3);
            report.append(controller.scenario.optJSONArray("modelQuestions").optString(question)).append("\n");
            if (chosen >= 0) report.append(controller.scenario.optJSONArray("modelChoices")
                    .optJSONArray(question).optString(chosen));
            report.append("\n\n");
        }
        return report.toString();
    }

    /**
     * Enters review mode; the rebuild shows this text in the content area until back or next
     * leaves it.
     */
    public void showOriginal(String text) {
        reviewing = true;
        originalText = text;
        rebuild();
    }

    /**
     * Delegates to rebuild(), which skips work when the build key is unchanged.
     */
    public void refresh() {
        rebuild();
    }

    /**
     * Joins the scenario's model caption with the description of each added layer, e.g. mask 3
     * appends the descriptions of layers 0 and 1.
     */
    public String buildCaption() {
        StringBuilder caption = new StringBuilder(controller.scenario.optString("modelCaption"));
        int layerMask = getAnswers().optInt(1);
        for (int layer = 0; layer < 3; layer++) {
            if ((layerMask & (1 << layer)) != 0) {
                caption.append("。 ").append(controller.scenario.optJSONArray("modelDescriptions")
                        .optString(layer));
            }
        }
        return caption.toString();
    }

    // 听/读完整说明：visualModel415 用图标行，否则用文字按钮行。
    public void addListenReadRow(LinearLayout parent, String spoken, String tagSuffix) {
        // The icon row and the text row both use tagSuffix, which sets the layer step's buttons
        // apart from the other steps'.
        if (controller.scenario.optBoolean("visualModel415")) {
            LinearLayout toolbar = new LinearLayout(getContext());
            toolbar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            // Icon buttons get their enabled state from isInteractive() inside createIconButton().
            toolbar.addView(createIconButton(ForestActionIcon.ForestAction.HEAR, "听完整说明",
                    "md335-listen" + tagSuffix, () -> controller.session.speak(spoken)),
                    new LinearLayout.LayoutParams(dp(48), dp(48)));
            toolbar.addView(createIconButton(ForestActionIcon.ForestAction.READ, "查看完整说明",
                    "md335-read" + tagSuffix, () -> showOriginal(spoken)),
                    new LinearLayout.LayoutParams(dp(48), dp(48)));
            parent.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        } else {
            LinearLayout row = new LinearLayout(getContext());
            row.setBaselineAligned(false);
            row.addView(createButton("听一听", "md335-listen" + tagSuffix, () -> controller.session.speak(spoken),
                    isInteractive()), new LinearLayout.LayoutParams(0, scaledHeight(40), 1));
            row.addView(createButton("完整说明", "md335-read" + tagSuffix,
                    () -> showOriginal(spoken), isInteractive()), new LinearLayout.LayoutParams(
                    0, scaledHeight(40), 1));
            parent.addView(row);
        }
    }

    /**
     * Each call fetches the controller's state; handlers compare the instance they captured with a
     * fresh call to detect a change.
     */
    public JSONArray getAnswers() {
        return controller.getState();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A new gesture resets both flags and records the start point used for the slop check.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchConsumed = false;
            scrollTouched = false;
            downX = event.getX();
            downY = event.getY();
        }
        // A second finger or an unfocused window cancels whatever children were tracking and
        // swallows the rest of the gesture.
        if (action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1 || !windowFocused) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            touchConsumed = true;
            return true;
        }
        if (touchConsumed) return true;
        // 移动越过 touch slop 即视为滚动，抬手时改发 CANCEL，免得误点按钮。
        boolean moved = Math.hypot(event.getX() - downX, event.getY() - downY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // A drag counts as scrolling only if the scroll view can move in some direction and the
        // gesture began inside it.
        if (moved && action == MotionEvent.ACTION_MOVE && scrollView != null
                && (scrollView.canScrollVertically(1) || scrollView.canScrollVertically(-1))) {
            Rect bounds = new Rect();
            scrollView.getHitRect(bounds);
            if (bounds.contains((int) downX, (int) downY)) scrollTouched = true;
        }
        if (action == MotionEvent.ACTION_UP && (scrollTouched || moved)) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            boolean handled = super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return handled;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean accepts(int maxContentBodyHeight) {
        int cap = maxContentBodyHeight > 0 ? maxContentBodyHeight : Integer.MAX_VALUE;
        if (cap == maxHeightPx) return false;
        maxHeightPx = cap;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Below 350dp width the view counts as narrow; a change forces a rebuild, replacing the
        // scroll view, because the content height depends on it.
        boolean isNarrow = MeasureSpec.getSize(widthMeasureSpec) < dp(350);
        if (isNarrow != narrow) {
            narrow = isNarrow;
            lastKey = "";
            rebuild();
        }
        int contentHeight = dp(isLargeFont() ? (narrow ? 185 : 230) : 360);
        // The height is reset to the full size before measuring so a cap from an earlier pass
        // doesn't stick once the limit grows.
        scrollView.getLayoutParams().height = contentHeight;
        scrollView.forceLayout();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxHeightPx == Integer.MAX_VALUE) return;
        // Chrome is everything but the scroll area. The scroll area gets what the cap leaves, at
        // most its normal height and at least 96dp. Example at density 2: normal 720px, chrome
        // 200px, cap 700px gives 500px; cap 300px gives 100px, raised to 192px.
        int chrome = getMeasuredHeight() - scrollView.getMeasuredHeight();
        int allowed = Math.max(dp(96), Math.min(contentHeight, maxHeightPx - chrome));
        // A second measure pass runs only when the height actually changes.
        if (allowed != scrollView.getMeasuredHeight()) {
            scrollView.getLayoutParams().height = allowed;
            scrollView.forceLayout();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 重建后恢复同一步骤的滚动位置。
        if (pendingScroll >= 0 && scrollView != null) {
            // Applied after layout since ScrollView clamps scrollTo to its laid-out content.
            scrollView.scrollTo(0, pendingScroll);
            pendingScroll = -1;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
        if (!hasFocus) {
            cancelPending();
            controller.reset();
        }
        lastKey = "";
        rebuild();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onDetachedFromWindow() {
        cancelPending();
        controller.reset();
        super.onDetachedFromWindow();
    }

    /**
     * Invalidates everything tied to the current build: the bumped counter stops old click
     * handlers and diagram taps, touchConsumed swallows the rest of the current gesture, a pending
     * jump is dropped, and the cleared key forces the next rebuild.
     */
    public void cancelPending() {
        maxHeight++;
        touchConsumed = true;
        jumpToAnswer = false;
        lastKey = "";
    }

    /**
     * Needs both window focus and controller readiness; most buttons and the diagram take their
     * enabled state from this.
     */
    public boolean isInteractive() {
        return windowFocused && controller.canInteract();
    }

    /**
     * "foodweb" models use ModelDiagramView, any other type uses the layered diagram.
     */
    public View createModelView(int layerBits) {
        return controller.scenario.optString("modelType").equals("foodweb")
                ? new ModelDiagramView(getContext(), controller.scenario, layerBits)
                : new LayeredModelDiagramView(getContext(), controller.scenario, layerBits);
    }

    /**
     * The scene image is hidden from screen readers; the intro text below it carries the content.
     */
    public ImageView createSceneImage() {
        ImageView sceneImage = new ImageView(getContext());
        sceneImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        sceneImage.setImageDrawable(new ResourceDrawable(getContext(),
                "v335:scene:" + visualData.optInt("scene")));
        sceneImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return sceneImage;
    }

    /**
     * Scales a dp height up with font size but never below its base, e.g. 46 at font scale 1.3
     * becomes about 59.8dp before conversion to pixels.
     */
    public int scaledHeight(int baseHeight) {
        return dp(baseHeight * Math.max(1f, getResources().getConfiguration().fontScale));
    }

    public TextView createButton(String label, String tag, Runnable action, boolean enabled) {
        TextView button = createTextView(label, 16);
        button.setTag(tag);
        button.setBackground(createBackground(false));
        bindClick(button, action, enabled);
        return button;
    }

    /**
     * The handler captures the build counter and answer array at bind time; a click is dropped if
     * either changed, the window lost focus or the session is not interactive. A successful action
     * is followed by rebuild(), which redraws only if the key changed.
     */
    public void bindClick(View button, Runnable action, boolean enabled) {
        int startTaskId = maxHeight;
        JSONArray startState = getAnswers();
        button.setEnabled(enabled);
        button.setFocusable(true);
        button.setAlpha(enabled ? 1.0f : 0.45f);
        button.setOnClickListener(view -> {
            if (startTaskId != maxHeight || startState != getAnswers()
                    || !windowFocused || !controller.session.isInteractive()) return;
            action.run();
            rebuild();
        });
    }

    /**
     * 图标按钮（声音或打开书图标）；contentDescription 供读屏使用。
     */
    public ImageButton createIconButton(ForestActionIcon.ForestAction action,
                                        String description, String tag, Runnable onClick) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setImageDrawable(new ForestActionIcon(getContext(), action));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        button.setPadding(dp(3), dp(3), dp(3), dp(3));
        button.setContentDescription(description);
        bindClick(button, onClick, isInteractive());
        return button;
    }

    public TextView createTextView(String text, int textSizeSp) {
        TextView textView = new PlainTextView(getContext());
        textView.setText(text);
        textView.setTextSize(textSizeSp);
        textView.setTextColor(0xFF423B2C);
        textView.setPadding(dp(5), dp(4), dp(5), dp(4));
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * Selected items get a different fill and a 2dp border instead of 1dp; a ripple over the
     * rounded shape gives touch feedback.
     */
    public Drawable createBackground(boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(selected ? 0xFFD9EBC8 : 0xFFF3ECD8);
        background.setCornerRadius(dp(14));
        background.setStroke(dp(selected ? 2 : 1), selected ? 0xFF527E51 : 0xFFDBCFAD);
        return new RippleDrawable(ColorStateList.valueOf(0x22527E51), background, null);
    }

    /**
     * Rounds to the nearest pixel, e.g. 14dp at density 2.75 is 38.5, which rounds to 39.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
