/*
 * Builds a vertical control panel around a body view supplied by the caller. With a config of kind
 * "tools", a row of three tool buttons sits above the body; otherwise a two-lamp indicator sits
 * below it. An action row follows with a read button, a stop button and, when configured, a button
 * for putting the tool away. Every click is forwarded to ToolsPanelCallback, which also owns the
 * JSON state that refresh copies into enabled, selected, visibility and spoken text. A height
 * limit from the host arrives through accepts and makes onMeasure shrink the body so the panel
 * fits.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ToolsPanel extends LinearLayout
        implements IndexCheck {
    public interface ToolsPanelCallback {
        boolean isActive();

        JSONObject state();

        void selectTool(int tool);

        void read();

        void stopListening();

        void stop();

        void storeTool();

        boolean isStopShown();

        boolean isStopAllowed();
    }

    public final JSONObject config;
    public final ToolsPanelCallback callback;
    public final ObjectChoiceView[] toolButtons;
    public final TextView readButton;
    public final ImageButton stopButton;
    public final LightSwitchView switchView;
    public final ImageButton storeButton;
    public final View body;
    /**
     * Preferred body height; each measure pass starts from it and shrinks the body only under a
     * height limit.
     */
    public int bodyHeight;
    /**
     * Height limit in pixels set by accepts, where MAX_VALUE means unlimited.
     */
    public int maxHeight = Integer.MAX_VALUE;

    public ToolsPanel(Context context, JSONObject config, View body, int bodyHeight,
               ToolsPanelCallback callback) {
        super(context);
        this.config = config;
        this.callback = callback;
        this.body = body;
        this.bodyHeight = bodyHeight;
        setOrientation(VERTICAL);
        setTag("tools231-panel");
        // Any other kind gets an empty array, so loops over toolButtons do nothing and the lamp
        // view is created instead.
        boolean tools = "tools".equals(config.optString("kind"));
        toolButtons = new ObjectChoiceView[tools ? 3 : 0];
        if (tools) {
            LinearLayout buttonBar = new LinearLayout(context);
            buttonBar.setGravity(Gravity.CENTER);
            buttonBar.setBaselineAligned(false);
            LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            addView(buttonBar, barParams);
            for (int i = 0; i < toolButtons.length; i++) {
                // A tool listed in brokenTools still gets a button that responds to clicks, but it
                // is drawn as broken, gets extra spoken text and is faded in refresh.
                boolean broken = TranslationValidator.containsInt(config.optJSONArray(
                        "brokenTools"), i);
                // When kind is tools, the config must list at least three tool objects, and each
                // one's text becomes its button label.
                String label = config.optJSONArray("tools")
                        .optJSONObject(i).optString("text");
                Drawable glyph = ToolRenderer.createToolDrawable(
                        context, i, broken);
                toolButtons[i] = new ObjectChoiceView(context, label, glyph,
                        62);
                if (config.optBoolean("visualTools292")) {
                    toolButtons[i].setCompact(true);
                }
                toolButtons[i].setTag("sn-tool:" + i);
                toolButtons[i].setContentDescription(label +
                        (broken ? "暂时不能用，请换一个" : ""));
                int tool = i;
                toolButtons[i].setOnClickListener(v -> {
                    if (this.callback.isActive())
                        this.callback.selectTool(tool);
                });
                buttonBar.addView(toolButtons[i], new LayoutParams(0,
                        LayoutParams.WRAP_CONTENT, 1));
            }
        }
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, bodyHeight));

        switchView = tools ? null : new LightSwitchView(context);
        if (switchView != null)
            addView(switchView, new LayoutParams(LayoutParams.MATCH_PARENT, dp(62)));

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER);
        actions.setBaselineAligned(false);
        addView(actions, new LayoutParams(LayoutParams.MATCH_PARENT, dp(62)));
        LayoutParams actionParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);

        readButton = new TextView(context);
        readButton.setTag("sn-read");
        readButton.setText("我来试试");
        ActionButtonStyler.applyPrimaryStyle(readButton);
        readButton.setGravity(Gravity.CENTER);
        readButton.setTextColor(0xFF315C44);
        readButton.setTextSize(16);
        readButton.setFocusable(true);
        // Once the state marks the rules as heard, a tap stops listening instead of reading again.
        readButton.setOnClickListener(v -> {
            if (this.callback.isActive()) {
                if (this.callback.state().optBoolean("heard"))
                    this.callback.stopListening();
                else
                    this.callback.read();
            }
        });
        actions.addView(readButton, actionParams);

        stopButton = new ImageButton(context);
        stopButton.setTag("sn-stop");
        stopButton.setImageDrawable(new ForestActionIcon(context,
                ForestActionIcon.ForestAction.STOP));
        stopButton.setBackgroundColor(Color.TRANSPARENT);
        stopButton.setContentDescription("停止当前操作");
        // The listener rechecks isStopAllowed because the enabled flag is only updated when
        // refresh runs.
        stopButton.setOnClickListener(v -> {
            if (this.callback.isStopAllowed())
                this.callback.stop();
        });
        actions.addView(stopButton, new LayoutParams(dp(48), dp(48)));

        // The store button exists only when both visualTools292 and returnTool are set, and the
        // final field is assigned on both branches.
        ImageButton store = null;
        if (config.optBoolean("visualTools292") &&
                config.optBoolean("returnTool")) {
            store = new ImageButton(context);
            storeButton = store;
            store.setTag("sn-store");
            store.setBackgroundColor(0xFFFFF6DC);
            // The drawable gets suppliers that read the callback's state when called, rather than
            // values fixed at construction.
            store.setImageDrawable(new ToolRenderer.ToggleDrawable(context,
                    () -> this.callback.state().optInt("tool"),
                    () -> this.callback.state().optBoolean("toolStored")));
            store.setContentDescription("把软刷放回工具盒");
            store.setOnClickListener(v -> {
                if (this.callback.isActive())
                    this.callback.storeTool();
            });
            actions.addView(store, new LayoutParams(dp(72), dp(56)));
        } else {
            storeButton = null;
        }
        refresh();
    }

    /**
     * Non-positive heights mean no limit. An unchanged limit returns false without relayout; a new
     * one is stored, layout is forced up the tree and true is returned, so accepts(0) after a
     * limit of 800 returns true and a second accepts(0) returns false.
     */
    @Override
    public boolean accepts(int measuredHeight) {
        int limit = measuredHeight > 0 ? measuredHeight : Integer.MAX_VALUE;
        if (limit == maxHeight) return false;
        maxHeight = limit;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * The flags set here change only when this runs; it also invalidates the body and lamp view so
     * they redraw from the new state.
     */
    public void refresh() {
        boolean active = callback.isActive();
        JSONObject state = callback.state();
        for (int i = 0; i < toolButtons.length; i++) {
            toolButtons[i].setEnabled(active);
            toolButtons[i].setSelected(state.optInt("tool") == i);
            toolButtons[i].setAlpha(TranslationValidator.containsInt(config.optJSONArray(
                    "brokenTools"), i) ? 0.72f : 1f);
        }
        readButton.setText(state.optBoolean("heard") ? "听玩法" :
                "我来试试");
        readButton.setEnabled(active);
        if (config.optBoolean("visualTools292")) {
            // Once the rules were heard the reader keeps its space but is hidden.
            readButton.setVisibility(state.optBoolean("heard") ? INVISIBLE :
                    VISIBLE);
        }
        stopButton.setVisibility(callback.isStopShown() ? VISIBLE : INVISIBLE);
        stopButton.setEnabled(callback.isStopAllowed());
        if (storeButton != null) {
            JSONArray values = state.optJSONArray("values");
            // Missing or empty values count as cleared, since the loop then never runs.
            boolean cleared = true;
            for (int i = 0; values != null && i < values.length(); i++)
                cleared &= values.optInt(i) == 1;
            // Storing the tool is allowed only once every value is 1.
            storeButton.setEnabled(active && cleared &&
                    !state.optBoolean("toolStored"));
            // A disabled store button fades to 0.45 unless the tool is already stored, in which
            // case it stays fully opaque and is marked selected.
            storeButton.setAlpha(storeButton.isEnabled() ||
                    state.optBoolean("toolStored") ? 1f : 0.45f);
            storeButton.setSelected(state.optBoolean("toolStored"));
            storeButton.setContentDescription(state.optBoolean("toolStored") ?
                    "工具已收好" : "把软刷放回工具盒");
            storeButton.invalidate();
        }
        if (switchView != null) switchView.invalidate();
        body.invalidate();
    }

    /**
     * Under a 450 dp limit the panel goes compact: tool text drops from 18 to 13 and the action
     * and lamp rows from 62 to 48 dp.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean compact = maxHeight < dp(450);
        for (ObjectChoiceView button : toolButtons)
            button.setTextSize(compact ? 13 : 18);
        ((View) readButton.getParent()).getLayoutParams().height =
                dp(compact ? 48 : 62);
        if (switchView != null)
            switchView.getLayoutParams().height = dp(compact ? 48 : 62);
        // Resetting to the preferred height first keeps a shrink from an earlier pass from
        // limiting this measurement.
        body.getLayoutParams().height = bodyHeight;
        body.forceLayout();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxHeight == Integer.MAX_VALUE) return;

        // Shrink the body so the whole panel fits into the height limit.
        int chrome = getPaddingTop() + getPaddingBottom();
        // Adds the heights of all visible children except the body, plus every visible child's
        // vertical margins, the body's included.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (child != body) chrome += child.getMeasuredHeight();
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            chrome += params.topMargin + params.bottomMargin;
        }
        // The body gets what remains, capped at its preferred height and never below 96 dp, then
        // the panel is measured again. At density 1, a 500 px limit with 130 px of chrome and a
        // 420 px body gives 370; a 200 px limit gives 70, raised to 96, so the panel exceeds the
        // limit.
        body.getLayoutParams().height = Math.max(dp(96),
                Math.min(bodyHeight, maxHeight - chrome));
        body.forceLayout();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int dp(float value) {
        return Math.round(value * getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Shows two lamp icons side by side, each with a dot that switches to its highlight colour
     * when that lamp's bit is set in the state's seen value.
     */
    public final class LightSwitchView extends View {
        public final ResourceDrawable[] lampIcons;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG);

        public LightSwitchView(Context context) {
            super(context);
            lampIcons = new ResourceDrawable[]{
                    new ResourceDrawable(context, "v231:tools:7"),
                    new ResourceDrawable(context, "v231:tools:8")
            };
            setContentDescription("分别观察开灯和关灯");
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Icons are 76 percent of the view height, capped at 44 dp, and centred at 40 and 60
            // percent of the width.
            float icon = Math.min(getHeight() * 0.76f, dp(44));
            // Bit 0 marks the left lamp and bit 1 the right, so seen 2 lights only the right dot
            // and 3 lights both.
            int seen = callback.state().optInt("seen");
            for (int i = 0; i < 2; i++) {
                float cx = getWidth() * (i == 0 ? 0.4f : 0.6f);
                lampIcons[i].setBounds((int) (cx - icon / 2),
                        (int) (getHeight() / 2 - icon / 2),
                        (int) (cx + icon / 2),
                        (int) (getHeight() / 2 + icon / 2));
                lampIcons[i].draw(canvas);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor((seen & (1 << i)) != 0 ? 0xFF2B7655 :
                        0xFFD9CEB6);
                canvas.drawCircle(cx + icon * 0.6f, getHeight() * 0.6f,
                        dp(5), paint);
            }
        }
    }
}
