/*
 * Draws and drives a hand-washing panel whose whole appearance is derived from
 * session.getWashState(), a JSONArray. Slot 0 selects the start screen, slot 3 is a bitmask of
 * scrubbed areas, slot 7 is the selected plan position, slots 8 to 12 hold one tool code per plan
 * position, and slot 13 gates planning. refresh reads that array to set each child's visibility,
 * enabled state, text and tag, then requests layout and a redraw. onMeasure and onLayout place the
 * children at fixed dp sizes, onDraw paints rounded backgrounds beneath them, and the inner
 * animation view draws the hands. Clicks call session methods, and dispatchTouchEvent decides
 * alone which child is clicked.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

/*
 * 洗手面板：自行分派触摸，只接落点命中可见且可用子控件的单指手势，
 * 抬起时仍在该控件内且移动不超过 12dp 才触发点击。
 */
public final class WashPanelView extends ViewGroup {
    /**
     * Shared by every listener and draw pass: state is read from it and each button action is sent
     * to it.
     */
    public final TableModule session;
    public final TextView titleView;
    public final WashAnimationView animationView;
    public final TextView statusView;
    /**
     * The action and scrub buttons share the same four slots in the layout; refresh never shows
     * both sets at once, because one needs stage 2 and the other excludes it.
     */
    public final TextView[] actionButtons = new TextView[4];
    public final TextView[] scrubButtons = new TextView[4];
    public final TextView[] planButtons = new TextView[5];
    public final TextView mainButton;
    /**
     * Indexed 0 to 8. The scrub buttons use hand indices 3 to 6, the animation uses 0, 1, 2, 7 and
     * 8 by stage, and the action buttons use prop indices 6 to 8.
     */
    public final Drawable[] handDrawables = new Drawable[9];
    public final Drawable[] propDrawables = new Drawable[9];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The child under the current single-finger gesture, or null; the pressed overlay is drawn
     * from it and clearPress resets it.
     */
    public View pressedView;
    public float downX;
    public float downY;
    /**
     * The wash state string captured at ACTION_DOWN; refresh and dispatchTouchEvent drop the press
     * once the live state differs.
     */
    public String downState;

    public WashPanelView(Context context, TableModule session) {
        super(context);
        this.session = session;
        setTag("wash298-panel");
        setWillNotDraw(false);
        // Preloads resources from session.config before the eighteen ResourceDrawable instances
        // below are created.
        ResourceDrawable.preload(context, session.config);
        for (int index = 0; index < handDrawables.length; index += 1) {
            handDrawables[index] = new ResourceDrawable(context, "v222:hands:" + index);
            propDrawables[index] = new ResourceDrawable(context, "v222:props:" + index);
        }
        titleView = createLabel("", 16);
        statusView = createLabel("", 14);
        animationView = new WashAnimationView();
        animationView.setTag("ws-hands");
        addView(animationView);
        mainButton = createLabel("", 20);
        mainButton.setFocusable(true);
        // Chooses in the same priority refresh uses for the label: slot 0 equal to 0 starts, then
        // planning completes, then a running action is paused, then stage 5 confirms. In any other
        // case the click does nothing.
        mainButton.setOnClickListener(view -> {
            if (!session.washStore.isInteractive()) return;
            int stage = session.getWashState().optInt(0);
            if (stage == 0) {
                session.beginWash();
            } else if (isPlanning()) {
                session.completePlan();
            } else if (session.isRunning()) {
                session.cancelAction();
                session.refreshView();
            } else if (TableModule.currentStage(session.getWashState()) == 5) {
                session.confirmWash();
            }
        });
        // Action codes are matched by index to names; code 2 is left out here, and elsewhere
        // action type 2 is the one tied to scrub areas and progress.
        int[] actions = {0, 1, 3, 4};
        String[] names = {"打湿", "肥皂", "冲净", "擦干"};
        String[] areas = {"手心", "手背", "指缝", "指尖"};
        for (int index = 0; index < 4; index += 1) {
            int action = actions[index];
            // The nested conditional maps index 0 to prop 6, index 1 to prop 7, index 2 to prop 6
            // and index 3 to prop 8, so prop 6 is shared by two buttons.
            actionButtons[index] = createActionButton(names[index],
                    propDrawables[index != 0 && index != 2 ? index == 1 ? 7 : 8 : 6],
                    "ws-action:" + action,
                    () -> session.startAction(action));
            // The loop variable is not effectively final, so it is copied for the lambda;
            // otherwise the lambda could not capture it.
            int area = index;
            scrubButtons[index] = createActionButton(areas[index],
                    handDrawables[index + 3], "ws-scrub:" + index,
                    () -> session.scrubArea(area));
        }
        for (int index = 0; index < planButtons.length; index += 1) {
            int position = index;
            planButtons[index] = createPlanButton("", "ws-plan:" + index,
                    () -> session.assignTool(position));
        }
        refresh();
    }

    public void refresh() {
        JSONArray wash = session.getWashState();
        int stage = TableModule.currentStage(wash);
        // True on the start screen, when slot 0 is 0; most branches below test this first.
        boolean source = wash.optInt(0) == 0;
        boolean running = session.isRunning();
        // Scrubbing is stage 2, but only after the start screen.
        boolean scrub = !source && stage == 2;
        // 已有按压时，若当前不可操作或状态已与按下时不同，就清掉按压
        if (pressedView != null && (!session.washStore.isInteractive()
                || !wash.toString().equals(downState))) {
            clearPress();
        }
        String title;
        if (source) {
            String[] casts = {"小猪", "小熊", "小兔", "小猫", "小鹿", "小鸟"};
            // washCast222 must be 0 to 5 to index the six names.
            title = "帮" + casts[session.config.optInt("washCast222")] + "洗洗手";
        } else if (isPlanning()) {
            // With visualWash420 set, slot 7 at 0 or above means one picture is already chosen, so
            // the second-tap prompt is shown; a missing slot reads as -1.
            title = session.config.optBoolean("visualWash420")
                    && wash.optInt(7, -1) >= 0
                    ? "再点一张图，交换位置" : "点两张图，交换位置";
        } else {
            title = session.config.optJSONArray("washDisplay222").optString(stage);
        }
        titleView.setText(title);
        animationView.setVisibility(isPlanning() ? View.INVISIBLE : View.VISIBLE);
        animationView.setContentDescription(source ? session.config.optString("washContext")
                : session.config.optJSONArray("washStates").optString(stage));
        for (int index = 0; index < 4; index += 1) {
            // Action buttons show only outside the start screen, planning and scrubbing, and
            // before stage 5.
            boolean actionShown = !source && !isPlanning() && !scrub
                    && stage < 5;
            actionButtons[index].setVisibility(actionShown ? View.VISIBLE : View.INVISIBLE);
            actionButtons[index].setEnabled(session.canInteract() && !source && stage < 5);
            scrubButtons[index].setVisibility(scrub && !isPlanning()
                    ? View.VISIBLE : View.INVISIBLE);
            // Each area's bit in slot 3 marks it done; for example, slot 3 = 5 (binary 0101)
            // disables and dims the buttons for areas 0 and 2.
            scrubButtons[index].setEnabled(session.canInteract()
                    && (wash.optInt(3) & 1 << index) == 0);
            scrubButtons[index].setAlpha((wash.optInt(3) & 1 << index) == 0
                    ? 1f : 0.55f);
        }
        for (int index = 0; index < planButtons.length; index += 1) {
            TextView button = planButtons[index];
            // The tool code for this position must be 0 to 4, since it indexes both names and
            // hands.
            int tool = wash.optInt(8 + index);
            button.setVisibility(isPlanning() ? View.VISIBLE : View.INVISIBLE);
            button.setEnabled(session.canInteract() && isPlanning());
            button.setSelected(wash.optInt(7) == index);
            String[] names = {"打湿", "肥皂", "搓洗", "冲净", "擦干"};
            button.setText((index + 1) + " " + names[tool]);
            int[] hands = {1, 2, 3, 7, 8};
            // A new icon is built for each plan button on every refresh, because the tool at a
            // position changes when positions are swapped.
            Drawable icon = new ResourceDrawable(getContext(), "v222:hands:" + hands[tool]);
            icon.setBounds(0, 0, dp(44), dp(44));
            button.setCompoundDrawables(null, icon, null, null);
            button.setContentDescription("第" + (index + 1) + "步，"
                    + session.config.optJSONArray("washTools").optString(tool));
        }
        // Visibility, text and tag use the same priority: start screen, planning, running, then
        // stage 5.
        mainButton.setVisibility(source || isPlanning() || running
                || stage == 5 ? View.VISIBLE : View.INVISIBLE);
        mainButton.setText(source ? "开始洗手" : isPlanning() ? "排好啦" : running ? "暂停" : "洗好啦");
        mainButton.setTag(source ? "ws-source" : isPlanning() ? "ws-plan-done"
                : running ? "ws-pause" : "ws-confirm");
        // At stage 5 the confirm button stays enabled only while TableModule.isCompleted reports
        // false.
        mainButton.setEnabled(session.washStore.isInteractive() && (source || isPlanning() || running
                || stage == 5 && !TableModule.isCompleted(session.config, wash)));
        refreshStatus();
        // A re-layout is needed because measured sizes and the main button's position depend on
        // isRunning and isPlanning.
        requestLayout();
        invalidate();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Only the width from the spec is used; heights are fixed dp values, made taller when
        // fontScale exceeds 1.2.
        int width = View.MeasureSpec.getSize(widthSpec);
        boolean large = getResources().getConfiguration().fontScale > 1.2f;
        measureExactly(titleView, width - dp(16), dp(large ? 48 : 42));
        int animationSize = Math.min(width - dp(16), dp(420));
        measureExactly(animationView, animationSize, dp(large ? 105 : 170));
        // 运行中主按钮排在状态行右侧，状态行让出宽度
        measureExactly(statusView,
                width - dp(session.isRunning() ? 120 : 16),
                dp(session.config.optBoolean("visualWash420")
                        ? (large ? 56 : 52) : 48));
        // Four columns across the width less 32dp; at 360dp wide each is 82dp, and onLayout's 10dp
        // start and 4dp gaps end the row at 350dp.
        int scrubWidth = (width - dp(32)) / 4;
        for (TextView button : actionButtons) {
            measureExactly(button, scrubWidth, dp(large ? 102 : 94));
        }
        for (TextView button : scrubButtons) {
            measureExactly(button, scrubWidth, dp(large ? 102 : 94));
        }
        // Three columns of 100dp rows hold the five plan buttons in two rows, which gives the
        // 200dp used for the planning height and main button placement.
        int planWidth = (width - dp(40)) / 3;
        for (TextView button : planButtons) {
            measureExactly(button, planWidth, dp(100));
        }
        // While running, the main button is 100dp wide, so it fits beside the status row, which
        // has given up 120dp.
        measureExactly(mainButton, session.isRunning() ? dp(100)
                : Math.min(width - dp(32), dp(230)), dp(large ? 56 : 52));
        // The height is the larger of two stacks: the normal title, animation, status and button
        // row, or the planning title, 200dp grid and main button.
        setMeasuredDimension(width, Math.max(
                titleView.getMeasuredHeight() + animationView.getMeasuredHeight()
                        + statusView.getMeasuredHeight() + actionButtons[0].getMeasuredHeight() + dp(12),
                titleView.getMeasuredHeight() + dp(200) + mainButton.getMeasuredHeight() + dp(12)));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeView(titleView, dp(8), 0);
        placeView(animationView, (getWidth() - animationView.getMeasuredWidth()) / 2, titleView.getBottom());
        placeView(statusView, dp(8), animationView.getBottom());
        for (int index = 0; index < actionButtons.length; index += 1) {
            // The scrub buttons take the same spots as the action buttons; for example, index 2
            // starts at 10dp plus twice the button width plus 8dp.
            int buttonLeft = dp(10) + index * (actionButtons[index].getMeasuredWidth() + dp(4));
            placeView(actionButtons[index], buttonLeft, statusView.getBottom() + dp(4));
            placeView(scrubButtons[index], buttonLeft, statusView.getBottom() + dp(4));
        }
        for (int index = 0; index < planButtons.length; index += 1) {
            // index % 3 gives the column and index / 3 the row; for example, index 4 sits in
            // column 1 of row 1, 100dp below the title.
            placeView(planButtons[index], dp(12) + (index % 3)
                    * (planButtons[index].getMeasuredWidth() + dp(8)),
                    titleView.getBottom() + index / 3 * dp(100));
        }
        if (isPlanning()) {
            placeView(mainButton, (getWidth() - mainButton.getMeasuredWidth()) / 2,
                    titleView.getBottom() + dp(200) + dp(4));
        } else if (session.isRunning()) {
            // 运行中：主按钮靠右，顶与动画区底对齐
            placeView(mainButton, getWidth() - mainButton.getMeasuredWidth() - dp(8),
                    animationView.getBottom());
        } else {
            placeView(mainButton, (getWidth() - mainButton.getMeasuredWidth()) / 2,
                    statusView.getBottom() + dp(4));
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // These fills sit beneath the children, because a ViewGroup draws its children after its
        // own onDraw.
        canvas.drawColor(0xFFFFFAEB);
        paint.setStyle(Paint.Style.FILL);
        JSONArray wash = session.getWashState();
        int stage = TableModule.currentStage(wash);
        if (isPlanning()) {
            for (View button : planButtons) {
                paint.setColor(button.isSelected() ? 0xFFC8E7BF : 0xFFEAF1DF);
                canvas.drawRoundRect(button.getLeft(), button.getTop() + dp(2),
                        button.getRight(), button.getBottom() - dp(2),
                        dp(14), dp(14), paint);
            }
        }
        // At stage 2 the scrub buttons are painted, otherwise the action buttons; hidden ones are
        // skipped.
        for (int index = 0; index < 4; index += 1) {
            View button = stage == 2 ? scrubButtons[index]
                    : actionButtons[index];
            if (button.getVisibility() != View.VISIBLE) continue;
            // Maps a button to the stage it serves, matching the action codes 0, 1, 3 and 4; the
            // button for the current stage gets the stronger tint.
            int neededStage = index == 0 ? 0
                    : index == 1 ? 1
                    : index == 2 ? 3 : 4;
            paint.setColor(stage == 2
                    ? ((wash.optInt(3) & 1 << index) != 0
                    ? 0xFFDCEBD0 : 0xFFEAF1DF)
                    : stage == neededStage ? 0xFFE1ECCD : 0xFFF0EADB);
            canvas.drawRoundRect(button.getLeft(), button.getTop(), button.getRight(),
                    button.getBottom(), dp(16), dp(16), paint);
            // A translucent layer over the normal fill marks the press until clearPress
            // invalidates.
            if (button == pressedView) {
                paint.setColor(0x4477AA55);
                canvas.drawRoundRect(button.getLeft(), button.getTop(), button.getRight(),
                        button.getBottom(), dp(16), dp(16), paint);
            }
            if (stage == 2
                    && (wash.optInt(3) & 1 << index) != 0) {
                paint.setColor(0xFF39713C);
                paint.setTextSize(dp(17));
                canvas.drawText("✓", button.getRight() - dp(20), button.getTop() + dp(21), paint);
            }
        }
        // The main button's fill is darker while it is enabled.
        if (mainButton.getVisibility() == View.VISIBLE) {
            paint.setColor(mainButton.isEnabled() ? 0xFFD4E8B9 : 0xFFE3E4D7);
            canvas.drawRoundRect(mainButton.getLeft(), mainButton.getTop(), mainButton.getRight(),
                    mainButton.getBottom(), dp(22), dp(22), paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // super is never called, so children receive no touch events; clicks reach them only
        // through performClick below.
        int action = event.getActionMasked();
        float touchX = event.getX();
        float touchY = event.getY();
        // 取消、多指或当前不可操作：清掉按压并吞掉整串事件
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1 || !session.washStore.isInteractive()) {
            clearPress();
            return true;
        }
        // A new gesture always starts clean. When several children overlap, a later loop's hit
        // wins over an earlier one.
        if (action == MotionEvent.ACTION_DOWN) {
            clearPress();
            if (hitTest(mainButton, touchX, touchY)) {
                pressedView = mainButton;
            }
            for (TextView button : actionButtons) {
                if (hitTest(button, touchX, touchY)) {
                    pressedView = button;
                }
            }
            for (TextView button : scrubButtons) {
                if (hitTest(button, touchX, touchY)) {
                    pressedView = button;
                }
            }
            for (TextView button : planButtons) {
                if (hitTest(button, touchX, touchY)) {
                    pressedView = button;
                }
            }
            if (pressedView == null) {
                // Returning false on ACTION_DOWN means the framework sends no more events from
                // this gesture to this view.
                return false;
            }
            downX = touchX;
            downY = touchY;
            downState = session.getWashState().toString();
            invalidate();
            return true;
        }
        // 按下后状态已变：清掉按压并吞掉事件
        if (pressedView != null && !session.getWashState().toString().equals(downState)) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE
                && Math.hypot(touchX - downX, touchY - downY) > dp(12)) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            final boolean inside = pressedView != null && hitTest(pressedView, touchX, touchY)
                    && Math.hypot(touchX - downX, touchY - downY) <= dp(12);
            // The target is kept before clearPress nulls pressedView, and the press is cleared
            // before the click, so the listener sees no pending press.
            final View target = pressedView;
            clearPress();
            if (inside) {
                target.performClick();
            }
            return true;
        }
        // Other events, such as a small move, are consumed only while a press is active.
        return pressedView != null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining focus refreshes at once, so the panel shows any state change made while focus
        // was elsewhere.
        if (hasWindowFocus) {
            session.refreshView();
            return;
        }
        clearPress();
        if (!session.isRunning()) {
            return;
        }
        // 失焦时停下正在进行的动作
        session.cancelAction();
        session.refreshView();
    }

    @Override
    public void onDetachedFromWindow() {
        // No press survives a detach and reattach.
        clearPress();
        super.onDetachedFromWindow();
    }

    /**
     * Every label is added as a child at once, so creation order is also child order.
     */
    public TextView createLabel(String text, int size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xFF3D513E);
        // The transparent background lets the rounded fills from onDraw show through.
        view.setBackgroundColor(0);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setIncludeFontPadding(false);
        addView(view);
        return view;
    }

    public TextView createActionButton(String text, Drawable icon, String tag, Runnable runnable) {
        TextView button = createLabel(text, 15);
        button.setTag(tag);
        button.setFocusable(true);
        button.setContentDescription(text);
        int iconSize = dp(54);
        // setBounds changes the shared drawable itself, so prop 6, used by two buttons, gets the
        // same 54dp bounds twice; drawInRect restores these bounds after drawing.
        icon.setBounds(0, 0, iconSize, iconSize);
        button.setCompoundDrawables(null, icon, null, null);
        button.setCompoundDrawablePadding(dp(4));
        button.setPadding(dp(3), dp(7), dp(3), dp(4));
        button.setOnClickListener(view -> runnable.run());
        return button;
    }

    public TextView createPlanButton(String text, String tag, Runnable runnable) {
        // The text starts empty; refresh fills in the step number and tool name.
        TextView button = createLabel(text, 14);
        button.setTag(tag);
        button.setFocusable(true);
        button.setPadding(dp(4), dp(6), dp(4), dp(6));
        button.setOnClickListener(view -> runnable.run());
        return button;
    }

    public void refreshStatus() {
        JSONArray wash = session.getWashState();
        int stage = TableModule.currentStage(wash);
        int maximum = 20;
        // Each scrubbed area counts 5 seconds, and a running type 2 action adds up to 5 more. For
        // example, slot 3 = 3 with progress 0.5 gives 10 + 2 = 12, so the status reads "12 / 20
        // 秒".
        int elapsed = Integer.bitCount(wash.optInt(3)) * 5;
        if (session.isRunning() && session.getActionType() == 2) {
            elapsed += Math.min(5, (int) (session.getProgress() * 5));
        }
        // A single space is used when no status applies.
        String status = " ";
        if (wash.optInt(0) != 0 && !isPlanning()) {
            if (stage == 2) {
                status = (session.config.optBoolean("visualWash420")
                        && session.isRunning()
                        && session.getActionType() == 2
                        ? new String[]{"手心", "手背", "指缝", "指尖"}[session.getActionIndex()] + " · "
                        : "")
                        + elapsed + " / " + maximum + " 秒";
            } else if (stage == 5) {
                status = "✓ 小手洗干净了";
            }
        }
        statusView.setText(status);
        animationView.invalidate();
        invalidate();
    }

    public boolean isPlanning() {
        // Planning needs slot 0 equal to 1 and slot 13 equal to 0; missing slots read as 0.
        return session.getWashState().optInt(0) == 1
                && session.getWashState().optInt(13) == 0;
    }

    public boolean hitTest(View view, float touchX, float touchY) {
        // Hidden or disabled children never match. Left and top edges are inclusive, right and
        // bottom exclusive, in this view's coordinates.
        return view.getVisibility() == View.VISIBLE && view.isEnabled()
                && touchX >= view.getLeft() && touchX < view.getRight()
                && touchY >= view.getTop() && touchY < view.getBottom();
    }

    public void clearPress() {
        pressedView = null;
        downState = null;
        invalidate();
    }

    public void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    public void measureExactly(View view, int width, int height) {
        // Sizes are clamped to at least 1 pixel, so a very narrow parent, such as one under 16dp,
        // never gives a negative size.
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(1, height), View.MeasureSpec.EXACTLY));
    }

    public int dp(float value) {
        // Rounds to the nearest pixel; for example, 12dp at density 2.75 is 33px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void drawInRect(Canvas canvas, Drawable drawable, RectF rect) {
        // Bounds are saved and restored because the same drawables also serve as button icons with
        // their own bounds.
        Rect oldBounds = new Rect(drawable.getBounds());
        drawable.setBounds((int) rect.left, (int) rect.top, (int) rect.right,
                (int) rect.bottom);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
    }

    /**
     * Shares the outer paint, drawables and session, and draws the hands for the current state.
     */
    public final class WashAnimationView extends View {
        public WashAnimationView() {
            super(WashPanelView.this.getContext());
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE5F1E6);
            canvas.drawRoundRect(0, 0, width, height, dp(24), dp(24), paint);
            JSONArray wash = session.getWashState();
            if (wash.optInt(0) == 0) {
                // On the start screen it shows the prop picked by washCast222, inset 24dp at each
                // side.
                drawInRect(canvas, propDrawables[session.config.optInt("washCast222")],
                        new RectF(dp(24), dp(6), width - dp(24), height - dp(6)));
                return;
            }
            int stage = TableModule.currentStage(wash);
            // Stages map to hands: 0 to 0, 1 to 1, 2 and 3 to 2, 4 to 7, and anything else to 8.
            int stageDrawable = stage == 0 ? 0
                    : stage == 1 ? 1
                    : stage == 2 || stage == 3 ? 2
                    : stage == 4 ? 7 : 8;
            // During a running type 2 action it shows the hand for that area instead, 3 plus
            // getActionIndex.
            int drawable = session.isRunning()
                    && session.getActionType() == 2
                    ? 3 + session.getActionIndex() : stageDrawable;
            // The sideways shake is up to 3dp and follows sin(progress × 26); it is 0 when no type
            // 2 action runs.
            float wiggle = session.isRunning() && session.getActionType() == 2
                    ? (float) Math.sin(session.getProgress() * 26) * dp(3) : 0f;
            drawInRect(canvas, handDrawables[drawable],
                    new RectF(width * 0.08f + wiggle, dp(12), width * 0.92f + wiggle,
                            height - dp(16)));
            if (session.isRunning() && (session.getActionType() == 0
                    || session.getActionType() == 3)) {
                paint.setColor(0xFF7DCCE5);
                paint.setStrokeWidth(dp(3));
                for (int index = 0; index < 6; index += 1) {
                    // There are six streaks from 28% to 73% of the width. Each is offset by 0.14
                    // of a cycle, and % 1 wraps it back to the top.
                    float droplet = width * (0.28f + index * 0.09f);
                    float offset = (session.getProgress() + index * 0.14f) % 1f * height;
                    canvas.drawLine(droplet, offset, droplet, offset + dp(12), paint);
                }
            }
            if (session.isRunning() && session.getActionType() == 2) {
                paint.setColor(0xFFC4D7BB);
                canvas.drawRoundRect(dp(18), height - dp(9), width - dp(18), height - dp(4),
                        dp(3), dp(3), paint);
                paint.setColor(0xFF75A44D);
                // The bar's filled length is the inner width, less 36dp of margins, scaled by
                // getProgress.
                canvas.drawRoundRect(dp(18), height - dp(9), dp(18) + (width - dp(36))
                        * session.getProgress(), height - dp(4), dp(3), dp(3), paint);
            }
        }
    }
}
