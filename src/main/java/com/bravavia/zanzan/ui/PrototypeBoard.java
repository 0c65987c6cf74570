/*
 * Builds a four-step panel with a tab row on top and a body that is torn down and rebuilt from the
 * controller's JSON state array plus local view fields: step, sub-step, selected case, card
 * version, field choice and compare mode. refresh() checks those fields against the state and
 * skips work when its signature string is unchanged; otherwise it fills the body for the current
 * step. advance() and the tabs change the step and then call refresh(). Tappable views go through
 * setClickAction and bindTouch, which drop taps that began before the latest rebuild or state
 * change. Canvas subclasses draw the card and the per-case results in a 320 by 160 unit space
 * scaled to fit the view.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

/** Main interactive board for scene 330 prototype testing. */
public final class PrototypeBoard extends LinearLayout
{
    public final int ink;
    public final int accent;
    public final int paper;
    public final PrototypeView controller;
    public final LinearLayout content;
    /**
     * One tab per step label, kept across rebuilds and restyled by refresh().
     */
    public final TextView[] stageTabs = new TextView[4];
    /**
     * Scene drawables keyed by scene kind, filled lazily by drawScene.
     */
    public final java.util.HashMap<Integer, android.graphics.drawable.Drawable> sceneCache =
        new java.util.HashMap<>();
    public TextView traceText;
    /**
     * Rebuild generation; listeners capture it and ignore input once it moves on.
     */
    public int refreshCount;
    public int stage;
    /**
     * Only step 3 uses this: 0 is the comparison pick, 1 is the limits and save screen.
     */
    public int subStage;
    public int selectedCase;
    /**
     * 0 shows the original card in step 1, 1 shows the new card.
     */
    public int cardVersion = 1;
    /**
     * Ranges 1 to 3 and doubles as the state index of the field being edited.
     */
    public int fieldChoice = 1;
    public boolean showCompare;
    /**
     * Signature of the last rebuild; starts empty so the first refresh always builds.
     */
    public String lastState = "";

    public PrototypeBoard(Context context, PrototypeView controller)
    {
        super(context);
        ink = 0xFF395540;
        accent = 0xFF39735D;
        paper = 0xFFFFF8E6;
        this.controller = controller;
        setTag("prototype330-board");
        setOrientation(VERTICAL);
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(0xFFFFF8E6);
        sheet.setCornerRadius(dp(18));
        setBackground(sheet);
        JSONArray state = controller.currentState();
        // Resumes at the furthest step the state implies. state[0] of 0 gives step 0, a comparison
        // recorded in state[8] gives step 3, any tested case in mask 4 or 5 gives step 2,
        // otherwise step 1. For example, state[0]=1, state[8]=-1 and state[4]=1 give step 2.
        stage = state.optInt(0) == 0 ? 0 : state.optInt(8) >= 0 ? 3 :
            state.optInt(4) > 0 || state.optInt(5) > 0 ? 2 : 1;
        // The second half of step 3 opens only when a comparison is already recorded.
        subStage = state.optInt(8) >= 0 ? 1 : 0;

        LinearLayout tabs = addRow(this);
        String[] labels = {"需求", "改卡", "试用", "结果"};
        for (int index = 0; index < labels.length; index++)
        {
            stageTabs[index] = createText(labels[index], 13);
            stageTabs[index].setGravity(Gravity.CENTER);
            stageTabs[index].setMinHeight(dp(44));
            stageTabs[index].setTag("pt330-stage:" + index);
            tabs.addView(stageTabs[index], new LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            final int target = index;
            stageTabs[index].setOnClickListener(view -> {
                // Tabs only go backwards: a tab at or past the current step ignores the tap, and
                // going back always restarts at sub-step 0.
                if (this.controller.canInteract() && target < this.stage)
                {
                    this.stage = target;
                    this.subStage = 0;
                    refresh();
                    this.controller.markSource();
                }
            });
            // Tabs sit outside content, so they skip the inside-content check and use their own
            // listener rather than setClickAction.
            bindTouch(stageTabs[index], false);
        }

        // Holds everything refresh() rebuilds; the tab row above it survives rebuilds.
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        addView(content, new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // The first refresh raises refreshCount to 1, so bindTouch's initial -1 marker never
        // matches it.
        refresh();
    }

    public void refresh()
    {
        JSONArray state = controller.currentState();
        // A zero state[0] means the first step is not done, so all local choices return to their
        // defaults.
        if (state.optInt(0) == 0)
        {
            stage = 0;
            subStage = 0;
            showCompare = false;
            selectedCase = 0;
            cardVersion = 1;
            fieldChoice = 1;
        }
        else if (stage == 3 && !allCasesTried())
        {
            // Step 3 is valid only once both cards were tried on every case, otherwise the board
            // falls back to testing; likewise sub-step 1 drops to 0 when no comparison is
            // recorded.
            stage = 2;
            subStage = 0;
        }
        else if (subStage == 1 && state.optInt(8) < 0)
            subStage = 0;
        // Rebuild only when something visible has changed.
        String signature = state + ":" + controller.canInteract() + ":" + stage + ":" +
            subStage + ":" + selectedCase + ":" + cardVersion + ":" + fieldChoice + ":" +
            controller.focusChanges + ":" + showCompare;
        // The signature covers the state, interactivity, focus changes and every local view field,
        // so a change in any of them forces a rebuild; an identical one keeps the existing views
        // and listeners.
        if (signature.equals(lastState)) return;
        lastState = signature;
        // Raising the count makes every listener from earlier rebuilds ignore input, because each
        // one compares against the count it captured.
        refreshCount++;
        content.removeAllViews();
        for (int index = 0; index < stageTabs.length; index++)
        {
            // Past steps are enabled and underlined, the current one is bold in the accent colour,
            // and later ones stay plain and disabled.
            stageTabs[index].setEnabled(controller.canInteract() && index < stage);
            stageTabs[index].setTypeface(null,
                index == stage ? Typeface.BOLD : Typeface.NORMAL);
            stageTabs[index].setTextColor(index == stage ? accent : ink);
            stageTabs[index].setPaintFlags(index < stage
                ? stageTabs[index].getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG
                : stageTabs[index].getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        }
        // Recreated on each rebuild and added last, after any step 3 hint below has replaced its
        // text.
        traceText = createText("", 12);
        traceText.setTag("pt-trace");
        traceText.setGravity(Gravity.CENTER);
        traceText.setMinHeight(dp(26));
        traceText.setMaxLines(2);

        if (stage == 0)
        {
            SceneView source = new SceneView(0);
            source.setTag("pt-source");
            source.setContentDescription(controller.config.optString("scenario"));
            content.addView(source, new LayoutParams(MATCH_PARENT,
                dp(isLargeFont() ? 90 : 180)));
            setClickAction(source, controller::markSource);
            TextView prompt = createText(controller.config.optString("visualNeed330"),
                isLargeFont() ? 14 : 17);
            prompt.setGravity(Gravity.CENTER);
            content.addView(prompt);
            TextView need = createText("找到日期  ·  放下完整书名", 14);
            need.setGravity(Gravity.CENTER);
            content.addView(need);
            TextView limit = createText("最多改原卡 " +
                controller.config.optInt("maxChanges", 3) + " 处", 13);
            limit.setGravity(Gravity.CENTER);
            content.addView(limit);
            traceText.setText(state.optInt(0) == 0 ? "点小熊，听它的需要" :
                "听过啦，开始设计吧");
        }
        else if (stage == 1)
        {
            // Step 1 has two modes. Without compare it shows an original/new toggle and the case
            // list; with compare it shows which field to edit and that field's options.
            if (!showCompare)
            {
                LinearLayout versions = addRow(content);
                addChoice(versions, "原卡", "pt-view:0", () -> {
                    cardVersion = 0; refresh(); }, cardVersion == 0, true);
                addChoice(versions, "新卡", "pt-view:1", () -> {
                    cardVersion = 1; refresh(); }, cardVersion == 1, true);
            }
            else
            {
                LinearLayout part = addRow(content);
                String[] parts = {"标签", "位置", "格数"};
                for (int index = 0; index < parts.length; index++)
                {
                    // Fields count from 1 because they are also state indices 1 to 3 for label,
                    // placement and cell count.
                    int target = index + 1;
                    addChoice(part, parts[index], "pt-field:" + target, () -> {
                        fieldChoice = target; refresh(); },
                        fieldChoice == target, true);
                }
            }
            // The original card is drawn only outside compare mode with the toggle on it; compare
            // mode always shows the new card.
            PrototypeCardView card = new PrototypeCardView(!showCompare && cardVersion == 0);
            card.setTag("pt-card");
            card.setContentDescription(describeCard(!showCompare && cardVersion == 0) +
                (showCompare ? "，点按查看两版" : "，点按修改新卡"));
            content.addView(card, new LayoutParams(MATCH_PARENT,
                dp(isLargeFont() ? 102 : 150)));
            // Tapping the card flips compare mode and resets to the new card, so leaving compare
            // shows the new card first.
            setClickAction(card, () -> {
                showCompare = !showCompare;
                cardVersion = 1;
                refresh();
            });
            if (showCompare)
            {
                LinearLayout rules = addRow(content);
                String[][] options = {
                    {"格子二", "日期"}, {"在上面", "在下面"}, {"4格", "8格", "12格"}
                };
                // fieldChoice picks the option row: 1 gives two label options, 2 two placements, 3
                // three cell counts. The option equal to state[fieldChoice] is highlighted.
                for (int index = 0; index < options[fieldChoice - 1].length; index++)
                {
                    final int target = index;
                    addChoice(rules, options[fieldChoice - 1][index],
                        "pt-choice:" + index,
                        () -> controller.selectChoice(fieldChoice, target),
                        state.optInt(fieldChoice) == index, true);
                }
            }
            else
                addCaseList();
            traceText.setText((showCompare ? "已改 " : "点卡片修改 · ") +
                PrototypeView.countChanges(controller.config, state) + "/" +
                controller.config.optInt("maxChanges", 3));
        }
        else if (stage == 2)
        {
            addCaseList();
            ResultsView results = new ResultsView();
            results.setTag("pt-results");
            results.setContentDescription(describeCases());
            content.addView(results, new LayoutParams(MATCH_PARENT,
                dp(isLargeFont() ? 125 : 180)));
            boolean focused = controller.config.optBoolean("visualPrototype407");
            // Bit selectedCase of masks 4 and 5 records whether the original or the new card was
            // tried on that case; case 2 tests bit value 4.
            boolean original = (state.optInt(4) & (1 << selectedCase)) != 0;
            boolean revised = (state.optInt(5) & (1 << selectedCase)) != 0;
            LinearLayout buttons = addRow(content);
            // With the visualPrototype407 flag, a button already run on this case shows a retry
            // label and the selected state.
            addChoice(buttons, focused && original ? "再试原卡" : "试原卡", "pt-run:0",
                () -> controller.runTest(true, selectedCase),
                focused && original, true);
            addChoice(buttons, focused && revised ? "再试新卡" : "试新卡", "pt-run:1",
                () -> controller.runTest(false, selectedCase),
                focused && revised, true);
            // Two results per case, one per card, against the set bits of both tested masks; with
            // 3 cases and masks 0b011 and 0b001 it reads 3 / 6.
            int resultsTotal = controller.config.optJSONArray("prototypeCases").length() * 2;
            int resultsPassed = Integer.bitCount(state.optInt(4)) + Integer.bitCount(state.optInt(5));
            traceText.setText(controller.isTesting() ? "小熊正在试卡片" :
                "已试 " + resultsPassed + " / " + resultsTotal + " 项");
        }
        else if (subStage == 0)
        {
            ResultsView results = new ResultsView();
            results.setTag("pt-results");
            results.setContentDescription(describeCases());
            content.addView(results, new LayoutParams(MATCH_PARENT,
                dp(isLargeFont() ? 96 : 130)));
            String[] labels = {"有改进，没变差", "有项目变差了", "结果一样"};
            for (int index = 0; index < labels.length; index++)
            {
                final int target = index;
                // Each pick stores its index in state[8] and reads its description from a string
                // array resource, which needs at least three entries.
                addChoice(content, labels[index], "pt-compare:" + index,
                    () -> controller.selectOption(8, target),
                    state.optInt(8) == index, false).setContentDescription(
                    getResources().getStringArray(R.array.zz_pt74_comparisons)[index]);
            }
            traceText.setText("两版比较，选一选");
        }
        else
        {
            // The final sub-step shows scene 3 and two limit answers from visualLimits330, storing
            // the pick in state[9].
            SceneView record = new SceneView(3);
            content.addView(record, new LayoutParams(MATCH_PARENT,
                dp(isLargeFont() ? 96 : 150)));
            traceText.setText("记录能说明什么？");
            org.json.JSONArray limits = controller.config.optJSONArray("visualLimits330");
            for (int index = 0; index < 2; index++)
            {
                final int target = index;
                // The limit text is spoken only when selectOption returns true.
                addChoice(content, limits.optString(index), "pt-limit:" + index,
                    () -> { if (controller.selectOption(9, target))
                        controller.store.speak(controller.config.optJSONArray("prototypeLimits")
                            .optString(target)); },
                    state.optInt(9) == target, false).setContentDescription(
                    controller.config.optJSONArray("prototypeLimits").optString(index));
            }
        }

        // On the save screen, hints are checked in order and the first failing rule replaces the
        // trace prompt: too many edits, then any new-card result short of all passes, then a
        // comparison differing from outcomeOf, then state[9] still 0.
        if (stage == 3 && subStage == 1)
        {
            int changed = PrototypeView.countChanges(controller.config, state);
            // The pass check needs two bits per case in state[7]; with 3 cases it must equal (1 <<
            // 6) - 1 = 63.
            if (changed > controller.config.optInt("maxChanges", 3))
                traceText.setText("改动太多了，回去选最需要改的");
            else if (state.optInt(7) != (1 << controller.config.optJSONArray("prototypeCases").length() * 2) - 1)
                traceText.setText("还有项目没通过，回去再改改");
            else if (state.optInt(8) != PrototypeView.outcomeOf(controller.config, state))
                traceText.setText("回到结果，再对照两版");
            else if (state.optInt(9) == 0)
                traceText.setText("还有没试过的情况，再想一想");
        }
        content.addView(traceText, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Label for the outer action button; it matches what advance() will do from the current step.
     */
    public String getActionLabel()
    {
        if (stage == 0) return "开始";
        if (stage == 1) return "试一试";
        if (stage == 2) return "看结果";
        return subStage == 0 ? "继续" : "保存";
    }

    /**
     * Steps 0 and 1 need state[0] of 1, and step 2 needs both cards tried on every case. Step 3
     * needs a comparison pick before moving on, and isSolved before saving.
     */
    public boolean canAdvance()
    {
        JSONArray state = controller.currentState();
        if (!controller.canInteract()) return false;
        if (stage < 2) return state.optInt(0) == 1;
        if (stage == 2) return allCasesTried();
        return subStage == 0 ? state.optInt(8) >= 0 :
            PrototypeView.isSolved(controller.config, state);
    }

    /**
     * Returns true in every case except the final save, where it returns the negation of
     * controller.submit(). A blocked advance shows the repair hint and stays put.
     */
    public boolean advance()
    {
        if (!controller.canInteract()) return true;
        if (!canAdvance())
        {
            controller.showRepairHint();
            return true;
        }
        if (stage == 3 && subStage == 1) return !controller.submit();
        // Step 3 moves to its second sub-step instead of increasing the step.
        if (stage == 3) subStage = 1;
        else stage++;
        refresh();
        controller.markSource();
        return true;
    }

    /**
     * Adds a full-width horizontal row to the given parent and returns it for filling.
     */
    public LinearLayout addRow(LinearLayout parent)
    {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    /**
     * With grow true the choice takes an even share of a row (zero width, weight 1); with grow
     * false it spans a vertical parent. selected only sets the view's selected state, and the
     * returned view lets callers add a description.
     */
    public TextView addChoice(LinearLayout parent, String text, String tag,
        Runnable action, boolean selected, boolean grow)
    {
        TextView view = createText(text, isLargeFont() ? 13 : 15);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(44));
        view.setTag(tag);
        view.setSelected(selected);
        view.setBackground(new ButtonBackground(view, false));
        view.setPadding(dp(6), dp(5), dp(13), dp(5));
        LayoutParams params = grow ? new LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1) :
            new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        parent.addView(view, params);
        setClickAction(view, action);
        return view;
    }

    /**
     * Adds one chip per prototypeCases entry; a large font lays the 24dp cover beside the title.
     * Tapping a chip changes only selectedCase and rebuilds, which also changes the title drawn on
     * the card and the highlighted results row.
     */
    public void addCaseList()
    {
        LinearLayout row = addRow(content);
        org.json.JSONArray cases = controller.config.optJSONArray("prototypeCases");
        for (int index = 0; index < cases.length(); index++)
        {
            LinearLayout chip = new LinearLayout(getContext());
            chip.setOrientation(isLargeFont() ? HORIZONTAL : VERTICAL);
            chip.setGravity(Gravity.CENTER);
            chip.setTag("pt-case:" + index);
            chip.setSelected(selectedCase == index);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(selectedCase == index ? 0xFFE8F0D4 : 0xFFFFF8E6);
            shape.setCornerRadius(dp(14));
            shape.setStroke(dp(selectedCase == index ? 2 : 1),
                selectedCase == index ? 0xFF39735D : 0xFFBA985A);
            chip.setBackground(shape);
            chip.setContentDescription(getCaseTitle(index));
            LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            row.addView(chip, params);
            SceneView coverart = new SceneView(getVisualBook(index));
            chip.addView(coverart, new LayoutParams(
                isLargeFont() ? dp(24) : MATCH_PARENT, dp(isLargeFont() ? 24 : 40)));
            TextView caseTitle = createText(getCaseTitle(index), isLargeFont() ? 11 : 13);
            caseTitle.setGravity(Gravity.CENTER);
            caseTitle.setMaxLines(2);
            caseTitle.setTag("pt-book-title:" + index);
            chip.addView(caseTitle, isLargeFont() ?
                new LayoutParams(0, WRAP_CONTENT, 1) : new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            chip.setMinimumHeight(dp(isLargeFont() ? 52 : 60));
            final int target = index;
            setClickAction(chip, () -> {
                selectedCase = target;
                refresh();
            });
        }
    }

    /**
     * The listener acts only if no rebuild happened since it was made, the view is still inside
     * content, the controller allows interaction and the view is enabled. Views dropped by a
     * rebuild therefore never fire.
     */
    public void setClickAction(View view, Runnable action)
    {
        final int generation = refreshCount;
        view.setFocusable(true);
        view.setEnabled(controller.canInteract());
        view.setOnClickListener(ignored -> {
            if (generation == refreshCount && isInContent(ignored) &&
                controller.canInteract() && ignored.isEnabled()) action.run();
        });
        bindTouch(view, true);
    }

    /**
     * Every touch event is consumed. ACTION_DOWN records the rebuild count, the focus-change count
     * and the serialized state. A later event where any of these differ cancels the tap and clears
     * pressed, so a gesture spanning a rebuild never clicks. Otherwise performClick runs when the
     * tracker reports a tap.
     */
    public void bindTouch(View view, boolean requireInside)
    {
        TapGestureTracker gesture = new TapGestureTracker(view);
        // Arrays let the lambda keep per-view gesture markers; -1 never equals refreshCount after
        // construction.
        int[] start = {-1, -1};
        String[] fingerprint = {""};
        // Gestures that began before a rebuild or a state change are swallowed.
        view.setOnTouchListener((ignored, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                start[0] = refreshCount;
                start[1] = controller.focusChanges;
                fingerprint[0] = controller.currentState().toString();
            }
            if (!controller.canInteract() || start[0] != refreshCount ||
                start[1] != controller.focusChanges ||
                !fingerprint[0].equals(controller.currentState().toString()) ||
                (requireInside && !isInContent(ignored)))
            {
                gesture.cancelTap();
                ignored.setPressed(false);
                return true;
            }
            boolean tapped = gesture.handleTouch(event);
            // The view shows as pressed only while the latest event is the down event.
            ignored.setPressed(event.getActionMasked() == MotionEvent.ACTION_DOWN);
            if (tapped) ignored.performClick();
            return true;
        });
    }

    /**
     * Walks the parents up to the root; a view detached by removeAllViews has no parent and yields
     * false.
     */
    public boolean isInContent(View view)
    {
        android.view.ViewParent parent = view.getParent();
        while (parent != null)
        {
            if (parent == content) return true;
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Uses the same colour value as ink and turns font padding off, so height comes from the
     * explicit padding and minimum heights.
     */
    public TextView createText(String text, float sp)
    {
        TextView view = new PlainTextView();
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(0xFF395540);
        view.setIncludeFontPadding(false);
        view.setPadding(dp(6), dp(3), dp(6), dp(3));
        return view;
    }

    public final class PlainTextView extends AppCompatTextView
    {
        public PlainTextView()
        {
            super(PrototypeBoard.this.getContext());
        }
    }

    /**
     * Both tested masks must equal the full mask from allCasesMask; a missing or extra bit fails.
     */
    public boolean allCasesTried()
    {
        int all = PrototypeView.allCasesMask(controller.config);
        return controller.currentState().optInt(4) == all &&
            controller.currentState().optInt(5) == all;
    }

    /**
     * A font scale of 1.3 or more switches to shorter views and smaller text throughout.
     */
    public boolean isLargeFont()
    {
        return getResources().getConfiguration().fontScale >= 1.3f;
    }

    public int getVisualBook(int index)
    {
        // Falls back to scene 4 when visualBooks330 has no entry at that index.
        return controller.config.optJSONArray("visualBooks330").optInt(index, 4);
    }

    public String getCaseTitle(int index)
    {
        return controller.config.optJSONArray("prototypeCases").optString(index);
    }

    /**
     * Builds the card's spoken summary. The original reads prototypeBase; the new card builds the
     * same three values from state 1 to 3. Entry 0 picks the label, entry 1 the placement (0 is
     * top), entry 2 the cell count via cellsFor.
     */
    public String describeCard(boolean original)
    {
        JSONArray card = original ? controller.config.optJSONArray("prototypeBase") :
            new JSONArray().put(controller.currentState().optInt(1))
                .put(controller.currentState().optInt(2))
                .put(controller.currentState().optInt(3));
        int width = PrototypeView.cellsFor(card.optInt(2));
        return (original ? "原卡，" : "新卡，") +
            (card.optInt(0) == 1 ? "日期" : "格子二") +
            "在" + (card.optInt(1) == 0 ? "上面" : "下面") +
            "，书名" + width + "格，当前书名：" + getCaseTitle(selectedCase);
    }

    /**
     * Describes each card on each case. An untested case reads as not tried; otherwise the bits at
     * position index*2 of mask 6 or 7 give date found (bit 1) and title fits (bit 2). Case 2
     * shifts by 4.
     */
    public String describeCases()
    {
        StringBuilder result = new StringBuilder();
        for (int version = 0; version < 2; version++)
        {
            result.append(version == 0 ? "原卡：" : "新卡：");
            for (int index = 0; index < controller.config.optJSONArray("prototypeCases").length(); index++)
            {
                result.append(getCaseTitle(index)).append("，");
                if ((controller.currentState().optInt(version == 0 ? 4 : 5) &
                    (1 << index)) == 0)
                {
                    result.append("未试");
                }
                else
                {
                    int bits = controller.currentState().optInt(version == 0 ? 6 : 7) >> (index * 2);
                    result.append((bits & 1) != 0 ? "找到日期" : "日期没找到").append("，")
                        .append((bits & 2) != 0 ? "书名完整" : "书名放不下");
                }
                result.append("；");
            }
        }
        return result.toString();
    }

    public int dp(float value)
    {
        // Rounds dp times density; 44dp at density 2.75 becomes 121 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Drawing helpers over one shared anti-aliased paint; each helper resets colour and fill style
     * because the paint is reused between calls.
     */
    public abstract class BaseCanvasView extends View
    {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public BaseCanvasView()
        {
            super(PrototypeBoard.this.getContext());
            // Marks the canvas views as important for accessibility, so the content descriptions
            // the board sets on them are exposed.
            setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        public void fillRoundRect(Canvas canvas, float left, float top, float right,
            float bottom, int color)
        {
            setFillColor(color);
            // The radius of 7 is in canvas units, so it scales with the transform set in onDraw.
            canvas.drawRoundRect(left, top, right, bottom, 7, 7, paint);
        }

        public void setFillColor(int color)
        {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Draws centred bold text with its baseline at cy and shrinks it proportionally when wider
         * than max; size 20 measuring 40 with max 30 drops to 15.
         */
        public void drawFittedText(Canvas canvas, String text, float cx, float cy,
            float size, float max, int color)
        {
            setFillColor(color);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(size);
            float measured = paint.measureText(text);
            if (measured > max) paint.setTextSize(size * max / measured);
            canvas.drawText(text, cx, cy, paint);
        }
    }

    /**
     * Fills its whole bounds with the cached drawable for sceneId.
     */
    public final class SceneView extends BaseCanvasView
    {
        public final int sceneId;

        public SceneView(int sceneId)
        {
            this.sceneId = sceneId;
        }

        @Override public void onDraw(Canvas canvas)
        {
            drawScene(canvas, sceneId, 0, 0, getWidth(), getHeight());
        }
    }

    /**
     * One drawable per kind is created on first use and kept. Every view drawing that kind shares
     * it, so its bounds are set right before each draw.
     */
    public void drawScene(Canvas canvas, int kind, int left, int top,
        int right, int bottom)
    {
        Drawable drawable = sceneCache.get(kind);
        if (drawable == null)
        {
            drawable = new ResourceDrawable(getContext(), "v330:scene:" + kind);
            sceneCache.put(kind, drawable);
        }
        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
    }

    public final class PrototypeCardView extends BaseCanvasView
    {
        public final boolean original;

        public PrototypeCardView(boolean original)
        {
            this.original = original;
        }

        @Override public void onDraw(Canvas canvas)
        {
            // Maps the 320 by 160 design space into the view at the largest uniform scale,
            // centred; a 640 by 200 view gives scale 1.25 and a 120 pixel horizontal offset.
            float scale = Math.min(getWidth() / 320f, getHeight() / 160f);
            canvas.save();
            canvas.translate((getWidth() - 320 * scale) / 2, (getHeight() - 160 * scale) / 2);
            canvas.scale(scale, scale);
            JSONArray state = controller.currentState();
            JSONArray base = controller.config.optJSONArray("prototypeBase");
            // The original card reads prototypeBase; the new card reads state 1 to 3, in the same
            // order as describeCard.
            int bookChoice = original ? base.optInt(0) : state.optInt(1);
            int placement = original ? base.optInt(1) : state.optInt(2);
            int cells = PrototypeView.cellsFor(original ? base.optInt(2) : state.optInt(3));
            fillRoundRect(canvas, 4, 3, 316, 157, 0xFFE2C494);
            fillRoundRect(canvas, 8, 7, 312, 153, paper);
            // Placement 0 puts the label row at the top with cells below it. Otherwise the cells
            // start near the top and the label row sits at the bottom.
            float rowY = placement == 0 ? 31 : 129;
            float cellY = placement == 0 ? 46 : 17;
            fillRoundRect(canvas, 22, rowY - 17, 298, rowY + 7, 0xFFE5EED8);
            drawFittedText(canvas, (bookChoice == 1 ? "日期" : "格子二") + "：10 / 08", 160, rowY,
                18, 255, ink);
            drawFittedText(canvas, "书名", 41, cellY + 15, 13, 44, ink);
            String title = getCaseTitle(selectedCase);
            // The title is split by code points, so a supplementary character fills one cell
            // rather than two.
            int[] codes = new int[title.codePointCount(0, title.length())];
            for (int offset = 0, index = 0; index < codes.length; index++)
            {
                codes[index] = title.codePointAt(offset);
                offset += Character.charCount(codes[index]);
            }
            for (int index = 0; index < cells; index++)
            {
                // Cells wrap every six columns, 37 units apart across and 32 down; cell 7 lands in
                // column 1 of row 1.
                int column = index % 6, row = index / 6;
                float startX = 62 + column * 37, startY = cellY + row * 32;
                fillRoundRect(canvas, startX, startY, startX + 33, startY + 28, 0xFFF3DFAB);
                String visible = index < codes.length ? new String(Character.toChars(codes[index])) : "";
                drawFittedText(canvas, visible, startX + 16.5f, startY + 21, 20, 30, ink);
            }
            // Code points beyond the cell count are listed under the cells as the part that did
            // not fit.
            if (codes.length > cells)
                drawFittedText(canvas, "还没放下：" + new String(codes, cells, codes.length - cells),
                    160, placement == 0 ? 144 : 99, 13, 285, 0xFF925A35);
            canvas.restore();
        }
    }

    /**
     * Draws two 160-unit halves, original on the left and new on the right. Each half has a scene
     * for the selected case and one row per case.
     */
    public final class ResultsView extends BaseCanvasView
    {
        @Override public void onDraw(Canvas canvas)
        {
            float scale = Math.min(getWidth() / 320f, getHeight() / 160f);
            canvas.save();
            canvas.translate((getWidth() - 320 * scale) / 2, (getHeight() - 160 * scale) / 2);
            canvas.scale(scale, scale);
            int count = controller.config.optJSONArray("prototypeCases").length();
            for (int version = 0; version < 2; version++)
            {
                float group = version == 0 ? 0 : 160;
                fillRoundRect(canvas, group + 3, 2, group + 157, 158, paper);
                drawFittedText(canvas, version == 0 ? "原卡" : "新卡", group + 80, 19, 15, 135, ink);
                int tested = controller.currentState().optInt(version == 0 ? 4 : 5);
                int bits = controller.currentState().optInt(version == 0 ? 6 : 7);
                int selectedBits = (bits >> (selectedCase * 2)) & 3;
                // Scene for the selected case: untested gives 0, both bits give 3, date only gives
                // 1, neither gives 2, title only gives 0.
                int book = (tested & (1 << selectedCase)) != 0 ? (selectedBits == 3 ? 3 :
                    selectedBits == 1 ? 1 : selectedBits == 0 ? 2 : 0) : 0;
                drawScene(canvas, book, (int) group + 34, 23, (int) group + 126, 86);
                for (int index = 0; index < count; index++)
                {
                    float y = 98 + index * 27;
                    boolean done = (tested & (1 << index)) != 0;
                    bits = controller.currentState().optInt(version == 0 ? 6 : 7);
                    selectedBits = (bits >> (index * 2)) & 3;
                    // With visualPrototype407 set, the selected case's row is highlighted only
                    // while testing in step 2.
                    if (controller.config.optBoolean("visualPrototype407") &&
                        stage == 2 && index == selectedCase)
                        fillRoundRect(canvas, group + 7, y - 8, group + 153, y + 15,
                            getResources().getColor(R.color.zz_sl_selected, null));
                    String label = "书" + (index + 1);
                    drawFittedText(canvas, label, group + 23, y + 9, 12, 40, ink);
                    // Each mark is a dash when untested, a tick when its bit is set and a question
                    // mark otherwise; failures use a different colour from passes.
                    String date = !done ? "日期—" : (selectedBits & 1) != 0 ? "日期✓" : "日期?";
                    drawFittedText(canvas, date, group + 75, y + 9, 12, 60,
                        done && (selectedBits & 1) == 0 ? 0xFF985B35 : accent);
                    String name = !done ? "书名—" : (selectedBits & 2) != 0 ? "书名✓" : "书名?";
                    drawFittedText(canvas, name, group + 127, y + 9, 12, 58,
                        done && (selectedBits & 2) == 0 ? 0xFF985B35 : accent);
                }
            }
            canvas.restore();
        }
    }
}
