/*
 * Builds a card-making screen as one hand-laid-out ViewGroup. It creates its own labels, icon
 * buttons and an inner drawing view, measures and places them itself, and paints the read-mode
 * scene in its own onDraw. All state lives behind WritingStageListener. refresh() copies that
 * state into child visibility, selection, text and enabled flags, then requests layout. The
 * measure pass also reads the listener to choose visibility and sizes. dispatchTouchEvent replaces
 * normal child dispatch: touches that start on the paper go to the drawing view, which quantizes
 * strokes and stamp taps to 0..255 and sends them to the listener, while other presses become
 * performClick calls on release.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only IndexCheck member shown is accepts(), which stores the size limit the measure pass
 * reads.
 */
public final class WritingPanel extends ViewGroup implements IndexCheck {
    /**
     * Callbacks that supply all screen state and receive every user action. state() is read for
     * the keys page, draft, stamps and strokes. currentTool() is treated as 0 for the pen and 1
     * for the stamp.
     */
    public interface WritingStageListener {
        boolean isInteractive();
        boolean isReadMode();
        boolean canOpenPortfolio();
        boolean canStop();
        void setReadMode(boolean readMode);
        JSONObject state();
        int currentTool();
        void setTool(int tool);
        void clear();
        void setPage(int page);
        void stop();
        void hearPage();
        void hearExample(int index, boolean create);
        void writeWords();
        void openPortfolio();
        /**
         * Receives a stroke as interleaved x,y bytes, each quantized to 0..255 inside the paper
         * margin.
         */
        void submitStroke(byte[] points);
        /**
         * Coordinates are quantized to 0..255 the same way as stroke points.
         */
        void placeStamp(int x, int y);
    }

    public final JSONObject data;
    public final WritingStageListener listener;
    public final Drawable sceneDrawable;
    public final Drawable fallbackDrawable;
    public final Drawable stampDrawable;
    public final TextView titleView;
    public final TextView modeReadView;
    public final TextView modeCreateView;
    public final TextView pageText;
    public final TextView progressText;
    public final ImageButton prevButton;
    public final ImageButton nextButton;
    public final ImageButton hearPageButton;
    public final ImageButton stopButton;
    public final ImageButton penButton;
    public final ImageButton stampButton;
    public final ImageButton clearButton;
    public final ImageButton wordsButton;
    public final ImageButton examplesButton;
    public final ImageButton portfolioButton;
    public final TextView exampleText;
    public final ImageButton examplePrevButton;
    public final ImageButton exampleNextButton;
    public final ImageButton exampleHearButton;
    public final ImageButton exampleUseButton;
    /**
     * The drawing surface; it is the last child added and the only one that receives forwarded
     * touch events.
     */
    public final LoginUser paper;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Positions in the cards array whose role is message, in array order; exampleIndex indexes
     * this list, not the cards array.
     */
    public final ArrayList<Integer> messageIndices = new ArrayList<>();
    /**
     * Set only through accepts(); Integer.MAX_VALUE means no limit. Values under dp(500) switch to
     * the compact layout, which also uses this value as the total height to fill.
     */
    public int limit = Integer.MAX_VALUE;
    public int exampleIndex;
    /**
     * Number of tool buttons per row, recomputed on each measure from the width and kept between 1
     * and 6.
     */
    public int columns = 6;
    /**
     * Height of the button area: one 48dp row in read mode, or enough 52dp rows for the six tool
     * buttons less the last 4dp gap.
     */
    public int rowHeight;
    /**
     * paperTop, paperHeight, textTop, buttonTop and exampleTop are vertical offsets in pixels
     * computed while measuring and read by layout and both onDraw methods.
     */
    public int paperTop;
    public int paperHeight;
    public int textTop;
    public int buttonTop;
    public int exampleTop;
    /**
     * True when the last measure used the narrow layout; onLayout branches on it, so the two
     * passes must stay paired.
     */
    public boolean compact;
    public boolean examplesExpanded;
    /**
     * pressedView, pressCancelled, downX and downY track the single non-paper press that
     * dispatchTouchEvent handles between a down and an up.
     */
    public View pressedView;
    public boolean pressCancelled;
    public float downX;
    public float downY;
    /**
     * True from a down on the paper until up or cancel; while set, every event goes to the paper
     * first.
     */
    public boolean paperCapturing;

    public WritingPanel(Context context, JSONObject content, WritingStageListener listener) {
        super(context);
        data = content;
        this.listener = listener;
        setTag("writing216-panel");
        setWillNotDraw(false);
        // The three drawables are created right after this call, from keys in the same content
        // object.
        ResourceDrawable.preload(context, content);
        sceneDrawable = new ResourceDrawable(context, content.optString("scene216"));
        fallbackDrawable = new ResourceDrawable(context, "v216:writing:11");
        stampDrawable = new ResourceDrawable(context, content.optString("stamp216"));
        // Collects each message card position; refresh() later reads
        // messageIndices.get(exampleIndex), so content is expected to hold at least one message
        // card.
        for (int index = 0; index < content.optJSONArray("cards").length(); index++) {
            if (content.optJSONArray("cards").optJSONObject(index).optString("role").equals("message")) {
                messageIndices.add(index);
            }
        }
        titleView = newLabel(content.optString("title"), 19);
        modeReadView = newLabel("听一听", 16);
        modeCreateView = newLabel("画卡片", 16);
        modeReadView.setTag("bk-mode-read");
        modeCreateView.setTag("bk-mode-create");
        // The mode labels become clickable through their click listeners, which lets
        // dispatchTouchEvent pick them as press targets.
        for (TextView mode : new TextView[] { modeReadView, modeCreateView }) {
            mode.setBackground(new ButtonBackground(mode, false));
            mode.setFocusable(true);
        }
        modeReadView.setOnClickListener(view -> {
            if (listener.isInteractive()) {
                listener.setReadMode(true);
            }
        });
        modeCreateView.setOnClickListener(view -> {
            if (listener.isInteractive()) {
                listener.setReadMode(false);
            }
        });
        pageText = newLabel("", 16);
        pageText.setTag("bk-page-text");
        pageText.setMaxLines(3);
        progressText = newLabel("", 14);
        progressText.setMaxLines(2);
        progressText.setEllipsize(TextUtils.TruncateAt.END);
        // Page arithmetic is left to the listener; refresh() keeps prev disabled on page 0 and
        // next disabled from page 2, so the page stays in 0..2.
        prevButton = makeButton("bk-prev", "上一条", ForestActionIcon.ForestAction.PREVIOUS, () -> listener.setPage(listener.state().optInt("page") - 1));
        nextButton = makeButton("bk-next", "下一条", ForestActionIcon.ForestAction.NEXT, () -> listener.setPage(listener.state().optInt("page") + 1));
        hearPageButton = makeButton("bk-hear-page", "听这一条", ForestActionIcon.ForestAction.HEAR, listener::hearPage);
        stopButton = makeButton("bk-stop", "停止", ForestActionIcon.ForestAction.STOP, listener::stop);
        penButton = makeButton("bk-pen", "画笔", ForestActionIcon.ForestAction.PEN, () -> listener.setTool(0));
        stampButton = makeButton("bk-stamp", "图章", ForestActionIcon.ForestAction.STAMP, () -> listener.setTool(1));
        clearButton = makeButton("bk-clear", "清空图画，可以撤销", ForestActionIcon.ForestAction.ERASE, listener::clear);
        wordsButton = makeButton("bk-words", "写下自己的话", ForestActionIcon.ForestAction.WORDS, listener::writeWords);
        // Toggles the example strip locally without calling the listener; the panel keeps this
        // state itself.
        examplesButton = makeButton("bk-examples", "听一个例子", ForestActionIcon.ForestAction.HINT, () -> {
            examplesExpanded = !examplesExpanded;
            refresh();
        });
        // Replaces the generic stamp icon set by makeButton with the stamp drawable from content.
        stampButton.setImageDrawable(new ResourceDrawable(context, content.optString("stamp216")));
        portfolioButton = makeButton("bk-portfolio", "我的作品", ForestActionIcon.ForestAction.PORTFOLIO, listener::openPortfolio);
        exampleText = newLabel("", 15);
        exampleText.setMaxLines(3);
        examplePrevButton = makeButton("bk-example-prev", "上一个例子", ForestActionIcon.ForestAction.PREVIOUS, () -> {
            // Clamps at 0, so pressing previous on the first example leaves exampleIndex
            // unchanged.
            exampleIndex = Math.max(0, exampleIndex - 1);
            refresh();
        });
        exampleNextButton = makeButton("bk-example-next", "下一个例子", ForestActionIcon.ForestAction.NEXT, () -> {
            // Clamps at the last message card. With three message cards and exampleIndex 2, min(2,
            // 3) keeps it at 2.
            exampleIndex = Math.min(messageIndices.size() - 1, exampleIndex + 1);
            refresh();
        });
        // Passes the card position, not the example number, and false to hear the example; the use
        // button below passes true.
        exampleHearButton = makeButton("bk-example-hear", "听例子", ForestActionIcon.ForestAction.HEAR, () -> listener.hearExample(messageIndices.get(exampleIndex), false));
        exampleUseButton = makeButton("bk-example-use", "借用这个句子，还可以画自己的图", ForestActionIcon.ForestAction.ADD_BLOCK, () -> listener.hearExample(messageIndices.get(exampleIndex), true));
        paper = new LoginUser();
        paper.setTag("bk-paper");
        paper.setContentDescription("你的卡片画布");
        // Added after every button and label, so the children list ends with the paper.
        addView(paper);
        // Runs once so that visibility and enabled flags match the listener before the first
        // measure.
        refresh();
    }

    /**
     * Pulls the listener state into every child and then asks for a new layout and redraw. Layout
     * is needed because read mode, examplesExpanded and the text lengths all change the measured
     * sizes.
     */
    public void refresh() {
        // A press in progress is dropped as soon as interaction is off, so a release cannot click
        // a now-disabled control.
        if (!listener.isInteractive()) {
            cancelPress();
        }
        boolean readMode = listener.isReadMode();
        JSONObject state = listener.state();
        int page = state.optInt("page");
        modeReadView.setSelected(readMode);
        modeCreateView.setSelected(!readMode);
        modeReadView.setEnabled(listener.isInteractive());
        modeCreateView.setEnabled(listener.isInteractive());
        setShown(paper, !readMode);
        paper.setEnabled(listener.isInteractive());
        // In read mode this shows the pages entry for the current page; in create mode it shows a
        // hint for the current tool.
        pageText.setText(readMode ? data.optJSONArray("pages").optString(page) : (listener.currentTool() == 0 ? "用画笔，画下你的想法" : "点一下，盖个图章"));
        // Read mode shows a 1-based counter over three pages, for example page 1 gives "2 / 3".
        // Create mode shows the draft text, or a default hint when draft is empty.
        progressText.setText(readMode ? (page + 1) + " / 3" : (state.optString("draft").isEmpty() ? "可以撤销，也可以换一种画法" : state.optString("draft")));
        for (ImageButton child : new ImageButton[] { prevButton, nextButton, hearPageButton }) {
            setShown(child, readMode);
        }
        prevButton.setEnabled(listener.isInteractive() && page > 0);
        nextButton.setEnabled(listener.isInteractive() && page < 2);
        hearPageButton.setEnabled(listener.isInteractive());
        // Hear and stop share one position in layout. Hiding hear while canStop() is true means at
        // most one of them is visible.
        setShown(hearPageButton, readMode && !listener.canStop());
        setShown(stopButton, listener.canStop());
        stopButton.setEnabled(listener.canStop());
        for (ImageButton child : new ImageButton[] { penButton, stampButton, clearButton, wordsButton, examplesButton, portfolioButton }) {
            setShown(child, !readMode);
            child.setEnabled(listener.isInteractive());
        }
        // Overrides the loop above, so the portfolio button follows canOpenPortfolio() rather than
        // isInteractive().
        portfolioButton.setEnabled(listener.canOpenPortfolio());
        penButton.setSelected(listener.currentTool() == 0);
        stampButton.setSelected(listener.currentTool() == 1);
        examplesButton.setSelected(examplesExpanded);
        boolean examplesVisible = !readMode && examplesExpanded;
        setShown(exampleText, examplesVisible);
        // Set even while the strip is hidden; it throws if messageIndices is empty.
        exampleText.setText(data.optJSONArray("cards").optJSONObject(messageIndices.get(exampleIndex)).optString("text"));
        for (ImageButton child : new ImageButton[] { examplePrevButton, exampleNextButton, exampleHearButton, exampleUseButton }) {
            setShown(child, examplesVisible);
            child.setEnabled(listener.isInteractive());
        }
        examplePrevButton.setEnabled(listener.isInteractive() && exampleIndex > 0);
        exampleNextButton.setEnabled(listener.isInteractive() && exampleIndex + 1 < messageIndices.size());
        // The paper redraws from listener.state(), so it is invalidated along with the panel.
        paper.invalidate();
        requestLayout();
        invalidate();
    }

    /**
     * Uses INVISIBLE rather than GONE so a hidden child keeps its measured size and position;
     * hitTest() then skips it because it is not VISIBLE.
     */
    public void setShown(View view, boolean shown) {
        view.setVisibility(shown ? VISIBLE : INVISIBLE);
    }

    /**
     * Creates a 48dp-measured icon button and adds it as a child. The click guard applies on every
     * path that reaches performClick: the action runs when the screen is interactive, and stop and
     * portfolio also run under their own listener conditions.
     */
    public ImageButton makeButton(String id, String description, ForestActionIcon.ForestAction kind, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(id);
        button.setContentDescription(description);
        button.setImageDrawable(new ForestActionIcon(getContext(), kind));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(3), dp(3), dp(3), dp(3));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setFocusable(true);
        button.setOnClickListener(view -> {
            if (listener.isInteractive() || button == stopButton && listener.canStop() || button == portfolioButton && listener.canOpenPortfolio()) {
                action.run();
            }
        });
        addView(button);
        return button;
    }

    /**
     * Creates a centred, two-line label and adds it as a child; the measure passes later change
     * its size limits.
     */
    public TextView newLabel(String value, int size) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFF3D482F);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setMaxLines(2);
        addView(view);
        return view;
    }

    /**
     * Wide layout, stacked top to bottom: title, mode row, a fixed 260dp paper, page text, button
     * rows, progress text, then the optional example strip. Each text block is first measured for
     * its natural height at an exact width, then fixed to at least a minimum height scaled by
     * fontScale.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Compact is chosen from limit, not from the measured width, so accepts() controls the
        // switch.
        compact = limit < dp(500);
        titleView.setVisibility(compact ? GONE : VISIBLE);
        if (compact) {
            measureNarrow(width);
            return;
        }
        pageText.setVisibility(VISIBLE);
        paper.setVisibility(listener.isReadMode() ? INVISIBLE : VISIBLE);
        // The font scale is floored at 1, so minimum heights grow with large system fonts but
        // never shrink. At scale 1.3, the title minimum is dp(46.8).
        float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        titleView.setTextSize(19);
        modeReadView.setTextSize(16);
        modeCreateView.setTextSize(16);
        pageText.setTextSize(16);
        progressText.setTextSize(14);
        exampleText.setTextSize(15);
        // Resets the ellipsizing and line caps used by the constructor and measureNarrow, so the
        // wide layout lets every label wrap fully.
        for (TextView label : new TextView[] { titleView, modeReadView, modeCreateView, pageText, progressText, exampleText }) {
            label.setMaxLines(Integer.MAX_VALUE);
            label.setEllipsize(null);
        }
        measureWidth(titleView, width - dp(16));
        int titleHeight = Math.max(dp(36 * fontScale), titleView.getMeasuredHeight());
        measureExact(titleView, width - dp(16), titleHeight);
        int modeHeight = dp(48);
        for (TextView label : new TextView[] { modeReadView, modeCreateView }) {
            measureWidth(label, (width - dp(40)) / 2);
            modeHeight = Math.max(modeHeight, label.getMeasuredHeight());
        }
        for (TextView label : new TextView[] { modeReadView, modeCreateView }) {
            measureExact(label, (width - dp(40)) / 2, modeHeight);
        }
        // The mode row is placed at titleHeight + dp(4) in onLayout, so this leaves a 4dp gap
        // below it before the paper.
        paperTop = titleHeight + modeHeight + dp(8);
        paperHeight = dp(260);
        measureExact(paper, width - dp(24), paperHeight);
        textTop = paperTop + paperHeight + dp(8);
        measureWidth(pageText, width - dp(24));
        measureExact(pageText, width - dp(24), Math.max(dp(62 * fontScale), pageText.getMeasuredHeight()));
        buttonTop = textTop + pageText.getMeasuredHeight();
        for (ImageButton button : new ImageButton[] { prevButton, nextButton, hearPageButton, stopButton, penButton, stampButton, clearButton, wordsButton, examplesButton, portfolioButton, examplePrevButton, exampleNextButton, exampleHearButton, exampleUseButton }) {
            measureExact(button, dp(48), dp(48));
        }
        // One column per 52dp, minus 16dp of margin. Width 360px at density 1 gives 344/52 = 6
        // columns; width 300 gives 5.
        columns = Math.max(1, Math.min(6, (width - dp(16)) / dp(52)));
        // Rounds the six tool buttons up to whole rows. With 5 columns, (6+4)/5 = 2 rows, so
        // 2*52-4 = 100 at density 1.
        rowHeight = listener.isReadMode() ? dp(48) : ((6 + columns - 1) / columns) * dp(52) - dp(4);
        measureWidth(progressText, width - dp(24));
        measureExact(progressText, width - dp(24), Math.max(dp(44 * fontScale), progressText.getMeasuredHeight()));
        // Matches onLayout, where progress text sits at buttonTop + rowHeight + dp(6) and the
        // example strip follows it.
        exampleTop = buttonTop + rowHeight + dp(6) + progressText.getMeasuredHeight();
        measureWidth(exampleText, width - dp(110));
        measureExact(exampleText, width - dp(110), Math.max(dp(80 * fontScale), exampleText.getMeasuredHeight()));
        // An open strip adds the example text plus dp(54): the 48dp hear and use buttons placed
        // under it and a 6dp gap.
        setMeasuredDimension(width, exampleTop + (listener.isReadMode() || !examplesExpanded ? dp(8) : exampleText.getMeasuredHeight() + dp(54)));
    }

    /**
     * Narrow layout: mode row, paper, page text, then a toolbar made of the button rows and
     * progress text. The paper takes whatever height limit leaves, so the total equals limit
     * unless the paper's 80dp floor applies. At density 1, limit 480, mode 48, text 24, one 48dp
     * button row and 24 of progress: paperTop 52, toolbar 80, paper 480-52-24-80-4 = 320, total
     * 480.
     */
    public void measureNarrow(int width) {
        for (TextView label : new TextView[] { pageText, progressText, exampleText }) {
            label.setBackgroundColor(Color.TRANSPARENT);
            label.setPadding(dp(2), 0, dp(2), 0);
            label.setTextSize(label == progressText ? 12 : 14);
        }
        pageText.setMaxLines(Integer.MAX_VALUE);
        exampleText.setMaxLines(Integer.MAX_VALUE);
        progressText.setMaxLines(Integer.MAX_VALUE);
        progressText.setEllipsize(null);
        int modeHeight = dp(48);
        for (TextView label : new TextView[] { modeReadView, modeCreateView }) {
            label.setTextSize(13);
            measureWidth(label, (width - dp(24)) / 2);
            modeHeight = Math.max(modeHeight, label.getMeasuredHeight());
        }
        for (TextView label : new TextView[] { modeReadView, modeCreateView }) {
            measureExact(label, (width - dp(24)) / 2, modeHeight);
        }
        for (ImageButton button : new ImageButton[] { prevButton, nextButton, hearPageButton, stopButton, penButton, stampButton, clearButton, wordsButton, examplesButton, portfolioButton, examplePrevButton, exampleNextButton, exampleHearButton, exampleUseButton }) {
            measureExact(button, dp(48), dp(48));
        }
        measureWidth(progressText, width - dp(16));
        measureExact(progressText, width - dp(16), Math.max(dp(24), progressText.getMeasuredHeight()));
        columns = Math.max(1, Math.min(6, (width - dp(16)) / dp(52)));
        rowHeight = listener.isReadMode() ? dp(48) : ((6 + columns - 1) / columns) * dp(52) - dp(4);
        // The 8dp covers the dp(4) gap placed before the progress text plus a margin below it.
        int toolbarHeight = rowHeight + progressText.getMeasuredHeight() + dp(8);
        boolean showingExamples = !listener.isReadMode() && examplesExpanded;
        paperTop = modeHeight + dp(4);
        if (showingExamples) {
            // The examples replace the paper and page text on narrow screens.
            paper.setVisibility(INVISIBLE);
            pageText.setVisibility(INVISIBLE);
            paperHeight = 0;
            int contentTop = paperTop;
            exampleTop = contentTop;
            measureWidth(exampleText, width - dp(16));
            int exampleHeight = Math.max(dp(72), exampleText.getMeasuredHeight());
            measureExact(exampleText, width - dp(16), exampleHeight);
            buttonTop = exampleTop + exampleHeight + dp(56);
            textTop = contentTop;
            // The hidden views are still measured at 1dp, so their earlier sizes are not kept.
            measureExact(paper, width - dp(16), dp(1));
            measureExact(pageText, width - dp(16), dp(1));
            // The tool rows are placed below the example controls: text, a 56dp control row with
            // gaps, then the toolbar.
            setMeasuredDimension(width, buttonTop + toolbarHeight);
            return;
        }
        pageText.setVisibility(View.VISIBLE);
        paper.setVisibility(listener.isReadMode() ? INVISIBLE : View.VISIBLE);
        measureWidth(pageText, width - dp(16));
        int textHeight = Math.max(dp(24), pageText.getMeasuredHeight());
        // Floored at dp(80), so when limit is too small the measured height exceeds limit.
        paperHeight = Math.max(dp(80), limit - paperTop - textHeight - toolbarHeight - dp(4));
        measureExact(paper, width - dp(16), paperHeight);
        textTop = paperTop + paperHeight + dp(4);
        measureExact(pageText, width - dp(16), textHeight);
        buttonTop = textTop + textHeight;
        exampleTop = buttonTop + toolbarHeight;
        setMeasuredDimension(width, exampleTop);
    }

    /**
     * Places children from the offsets computed while measuring; it depends on onMeasure having
     * run with the same compact value.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        if (compact) {
            layoutCompact(width);
            return;
        }
        placeView(titleView, dp(8), 0);
        placeView(modeReadView, dp(12), titleView.getMeasuredHeight() + dp(4));
        placeView(modeCreateView, width - dp(12) - modeCreateView.getMeasuredWidth(), titleView.getMeasuredHeight() + dp(4));
        placeView(paper, dp(12), paperTop);
        placeView(pageText, dp(12), textTop);
        // Prev, hear or stop, and next sit in a centred row: 48dp buttons at centre-100, centre-24
        // and centre+52. Hear and stop overlap, and refresh() shows at most one of them.
        placeView(prevButton, width / 2 - dp(100), buttonTop);
        placeView(nextButton, width / 2 + dp(52), buttonTop);
        placeView(hearPageButton, width / 2 - dp(24), buttonTop);
        placeView(stopButton, width / 2 - dp(24), buttonTop);
        layoutButtonGrid(width);
        placeView(progressText, dp(12), buttonTop + rowHeight + dp(6));
        placeView(exampleText, dp(55), exampleTop);
        placeView(examplePrevButton, dp(4), exampleTop + dp(12));
        placeView(exampleNextButton, width - dp(52), exampleTop + dp(12));
        placeView(exampleHearButton, width / 2 - dp(60), exampleTop + exampleText.getMeasuredHeight());
        placeView(exampleUseButton, width / 2 + dp(12), exampleTop + exampleText.getMeasuredHeight());
    }

    /**
     * Narrow placement has no title. The example controls are positioned only while the strip is
     * shown; otherwise they keep their last bounds but stay invisible and so cannot be hit.
     */
    public void layoutCompact(int width) {
        placeView(modeReadView, dp(8), 0);
        placeView(modeCreateView, width - dp(8) - modeCreateView.getMeasuredWidth(), 0);
        placeView(paper, dp(8), paperTop);
        placeView(pageText, dp(8), textTop);
        placeView(prevButton, width / 2 - dp(100), buttonTop);
        placeView(nextButton, width / 2 + dp(52), buttonTop);
        placeView(hearPageButton, width / 2 - dp(24), buttonTop);
        placeView(stopButton, width / 2 - dp(24), buttonTop);
        layoutButtonGrid(width);
        placeView(progressText, dp(8), buttonTop + rowHeight + dp(4));
        if (!listener.isReadMode() && examplesExpanded) {
            placeView(exampleText, dp(8), exampleTop);
            int controlTop = exampleTop + exampleText.getMeasuredHeight() + dp(4);
            // The four 48dp controls span 208dp (the last starts at 160), so this centres the row.
            int controlLeft = (width - dp(208)) / 2;
            placeView(examplePrevButton, controlLeft, controlTop);
            placeView(exampleHearButton, controlLeft + dp(54), controlTop);
            placeView(exampleUseButton, controlLeft + dp(108), controlTop);
            placeView(exampleNextButton, controlLeft + dp(160), controlTop);
        }
    }

    /**
     * Centres each button in its column, where the column count is the number of buttons in that
     * row. Width 300 with 5 columns: row 0 uses fifths, so the first centre is 30. The sixth
     * button is alone in row 1, so its centre is 300*0.5/1 = 150.
     */
    public final void layoutButtonGrid(int width) {
        ImageButton[] buttons = { penButton, stampButton, clearButton, wordsButton, examplesButton, portfolioButton };
        for (int index = 0; index < buttons.length; index++) {
            int row = index / columns;
            int rowCount = Math.min(columns, buttons.length - row * columns);
            // The column slot is index % columns, while the divisor is the row's own count, so a
            // shorter last row is spread across the full width.
            int centerX = Math.round(width * ((index % columns) + 0.5f) / rowCount);
            placeView(buttons[index], centerX - dp(24), buttonTop + row * dp(52));
        }
    }

    @Override
    public void onDetachedFromWindow() {
        cancelPress();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            cancelPress();
        }
    }

    @Override
    public boolean accepts(int maximumWidth) {
        int value = maximumWidth > 0 ? maximumWidth : Integer.MAX_VALUE;
        if (value == limit) {
            return false;
        }
        limit = value;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Tests in this panel's coordinates against the child's laid-out bounds; right and bottom
     * edges are exclusive, and non-visible children never match.
     */
    public boolean hitTest(View child, float x, float y) {
        return child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom();
    }

    /**
     * Handles every touch itself and always consumes it, except that forwarded paper events return
     * the paper's result. Other children are never dispatched to, so clicks happen only through
     * performClick on release.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Capture starts only on a down inside the visible paper outside read mode; after that the
        // whole gesture goes to the paper, even outside its bounds.
        if (action == MotionEvent.ACTION_DOWN && hitTest(paper, event.getX(), event.getY()) && !listener.isReadMode()) {
            paperCapturing = true;
        }
        if (paperCapturing) {
            // The forwarded event is a copy shifted into paper coordinates, so the original event
            // is left untouched; the copy is recycled after use.
            MotionEvent child = MotionEvent.obtain(event);
            child.offsetLocation(-paper.getLeft(), -paper.getTop());
            boolean consumed = paper.dispatchTouchEvent(child);
            child.recycle();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                paperCapturing = false;
            }
            return consumed;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Ends any earlier press first. That sets pressCancelled, so it is cleared right after
            // so the new press can proceed.
            cancelPress();
            pressCancelled = false;
            downX = event.getX();
            downY = event.getY();
            // Searches children last-added first, so a later child wins where bounds overlap.
            for (int index = getChildCount() - 1; index >= 0; index--) {
                View child = getChildAt(index);
                if (child.isEnabled() && child.isClickable() && hitTest(child, downX, downY)) {
                    pressedView = child;
                    break;
                }
            }
            if (pressedView != null) {
                pressedView.setPressed(true);
            }
            invalidate();
            // The down is consumed even when no child was hit, so later events of the gesture keep
            // arriving here.
            return true;
        }
        // After a cancel, the rest of the gesture is swallowed until the next down.
        if (pressCancelled) {
            return true;
        }
        // A cancel, a second finger, or interaction turning off ends the press; only the stop
        // and portfolio buttons stay pressable while not interactive, the portfolio under its own
        // condition.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1
                || (!listener.isInteractive() && pressedView != stopButton && !(pressedView == portfolioButton && listener.canOpenPortfolio()))) {
            cancelPress();
            return true;
        }
        // Moving further than the platform touch slop from the down point turns the press into a
        // non-click.
        if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            cancelPress();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A click needs the release to land inside the same child that was pressed.
            boolean allowedClick = pressedView != null && hitTest(pressedView, event.getX(), event.getY());
            View target = pressedView;
            cancelPress();
            // Rechecks enabled state because a refresh() during the press may have disabled the
            // target.
            if (allowedClick && target.isEnabled()) {
                target.performClick();
            }
        }
        return true;
    }

    /**
     * Clears the pressed state and any stroke in progress and ends paper capture. It marks the
     * gesture as cancelled, which only the next down resets.
     */
    public void cancelPress() {
        if (pressedView != null) {
            pressedView.setPressed(false);
        }
        pressedView = null;
        pressCancelled = true;
        if (paper != null) {
            paper.clearStroke();
        }
        paperCapturing = false;
        invalidate();
    }

    /**
     * Paints the panel background under the children. In read mode the paper view is invisible, so
     * this draws the card and scene in its place. In create mode it draws highlight cards behind
     * the selected pen, stamp and examples buttons, whose backgrounds are transparent.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFFFFAEC);
        if (listener.isReadMode()) {
            RectF bounds = new RectF(dp(12), paperTop, getWidth() - dp(12), paperTop + paperHeight);
            drawCard(canvas, bounds, false);
            int count = canvas.save();
            Path clip = new Path();
            clip.addRoundRect(bounds, dp(12), dp(12), Path.Direction.CW);
            canvas.clipPath(clip);
            // Page 2, the last of the three pages, shows the fallback drawable instead of the
            // scene.
            drawInto(listener.state().optInt("page") == 2 ? fallbackDrawable : sceneDrawable, canvas, bounds);
            canvas.restoreToCount(count);
            return;
        }
        for (View child : new View[] { penButton, stampButton, examplesButton }) {
            if (child.isSelected()) {
                drawCard(canvas, new RectF(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()), true);
            }
        }
    }

    /**
     * Fills and then outlines a rounded card. It leaves paint in FILL style, which the paper's
     * onDraw also relies on before changing it.
     */
    public void drawCard(Canvas canvas, RectF bounds, boolean selected) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? 0xFFE7F0D5 : 0xFFFFF7E2);
        canvas.drawRoundRect(bounds, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(selected ? 3 : 1));
        paint.setColor(selected ? 0xFF458952 : 0xFFC8B789);
        canvas.drawRoundRect(bounds, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Saves and restores the drawable's bounds because the same drawable, such as the stamp, is
     * drawn many times at different places.
     */
    public void drawInto(Drawable drawable, Canvas canvas, RectF bounds) {
        Rect old = new Rect(drawable.getBounds());
        drawable.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
        drawable.draw(canvas);
        drawable.setBounds(old);
    }

    /**
     * Converts density-independent units to pixels, rounded to the nearest pixel.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Uses an exact width with an unspecified height, so the TextView reports the height its
     * wrapped text needs. The width is floored at 1 pixel.
     */
    private void measureWidth(TextView child, int width) {
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    public void measureExact(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    public void placeView(View child, int left, int top) {
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    /**
     * Drawing surface nested in the panel. It paints saved stamps and strokes from
     * listener.state() plus the stroke in progress, and turns a finished gesture into a quantized
     * stroke or a stamp position.
     */
    public final class LoginUser extends View {
        /**
         * Stroke points in view pixels for the gesture in progress, kept under about 32 entries by
         * thinning.
         */
        public final ArrayList<PointF> points = new ArrayList<>();
        public final Path path = new Path();
        public boolean drawing;

        public LoginUser() {
            super(WritingPanel.this.getContext());
            ViewCoachHint.setGesture(this, "self");
            setFocusable(true);
            setClickable(true);
        }

        // Maps a coordinate inside the paper margin to the range 0..255.
        public int quantize(float value, boolean horizontal) {
            float padding = dp(18);
            float extent = Math.max(1, (horizontal ? getWidth() : getHeight()) - padding * 2);
            return Math.max(0, Math.min(255, Math.round((value - padding) * 255f / extent)));
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float margin = dp(18);
            drawCard(canvas, new RectF(dp(1), dp(1), width - dp(1), height - dp(1)), false);
            JSONObject state = listener.state();
            JSONArray stamps = state.optJSONArray("stamps");
            float stampSize = dp(56);
            // Stamp centres stay far enough from the edges that a 56dp stamp fits, and never
            // closer than the stroke margin.
            float minimum = Math.max(margin, dp(3) + stampSize / 2);
            for (int index = 0; stamps != null && index < stamps.length(); index++) {
                JSONArray point = stamps.optJSONArray(index);
                // Maps 0..255 back into the inset box. This inset, minimum, differs from the
                // dp(18) padding that quantize() uses when the stamp is placed.
                float centerX = minimum + (width - minimum * 2) * point.optInt(0) / 255f;
                float centerY = minimum + (height - minimum * 2) * point.optInt(1) / 255f;
                drawInto(stampDrawable, canvas, new RectF(centerX - stampSize / 2, centerY - stampSize / 2, centerX + stampSize / 2, centerY + stampSize / 2));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(dp(4));
            paint.setColor(0xFF377E60);
            JSONArray strokes = state.optJSONArray("strokes");
            for (int strokeIndex = 0; strokes != null && strokeIndex < strokes.length(); strokeIndex++) {
                // Strokes are stored as strings; any the decoder returns null for are skipped.
                byte[] stroke = BookLabView.decodeStroke(strokes.optString(strokeIndex));
                if (stroke == null) {
                    continue;
                }
                // The single Path is rewound and reused for each stroke, so nothing is allocated
                // per stroke.
                path.rewind();
                for (int index = 0; index < stroke.length; index += 2) {
                    // Bytes are masked with 0xFF so that values 128..255 are read as unsigned, not
                    // negative.
                    float x = margin + (width - margin * 2) * (stroke[index] & 0xFF) / 255f;
                    float y = margin + (height - margin * 2) * (stroke[index + 1] & 0xFF) / 255f;
                    if (index == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                canvas.drawPath(path, paint);
            }
            // The stroke in progress is drawn in raw view pixels, so it shows exactly under the
            // finger before it is quantized.
            if (!points.isEmpty()) {
                path.rewind();
                for (int index = 0; index < points.size(); index++) {
                    PointF point = points.get(index);
                    if (index == 0) {
                        path.moveTo(point.x, point.y);
                    } else {
                        path.lineTo(point.x, point.y);
                    }
                }
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // The placeholder appears only when there are no saved strokes, no stamps and no
            // stroke in progress.
            if ((strokes == null || strokes.length() == 0) && (stamps == null || stamps.length() == 0) && points.isEmpty()) {
                paint.setColor(0xFF9B957A);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(18));
                canvas.drawText("在这里画一画", width / 2f, height / 2f, paint);
            }
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * Drops the stroke in progress and releases the earlier request that stopped ancestors
         * from intercepting touches.
         */
        public void clearStroke() {
            drawing = false;
            points.clear();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches are refused while not interactive or in read mode. Returning false lets the
            // panel report the event as not consumed.
            if (!listener.isInteractive() || listener.isReadMode()) {
                clearStroke();
                return false;
            }
            int action = event.getActionMasked();
            // Any second finger or a cancel discards the stroke, so only single-pointer gestures
            // produce strokes or stamps.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1) {
                clearStroke();
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                drawing = true;
                points.clear();
                points.add(new PointF(event.getX(), event.getY()));
                // Stops ancestors such as scroll containers from taking the gesture while drawing.
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (!drawing) {
                return false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Keep the stroke short by dropping every other point.
                if (points.size() >= 32) {
                    // Removes every other point from the second-last down to index 1, keeping the
                    // first and last. With 32 points, indices 30, 28 … 2 go, leaving 17, and the
                    // new point makes 18.
                    for (int index = points.size() - 2; index > 0; index -= 2) {
                        points.remove(index);
                    }
                }
                points.add(new PointF(event.getX(), event.getY()));
            } else if (action == MotionEvent.ACTION_UP) {
                // A release outside the view discards the gesture without submitting anything.
                if (event.getX() < 0 || event.getY() < 0 || event.getX() > getWidth() || event.getY() > getHeight()) {
                    clearStroke();
                    return true;
                }
                drawing = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                // With the stamp tool, only the release point counts and the drawn points are
                // discarded.
                if (listener.currentTool() == 1) {
                    listener.placeStamp(quantize(event.getX(), true), quantize(event.getY(), false));
                    points.clear();
                    performClick();
                    invalidate();
                    return true;
                }
                // Drops the last point at the cap so the release point replaces it, keeping a
                // submitted stroke to at most 32 points, or 64 bytes.
                if (points.size() >= 32) {
                    points.remove(points.size() - 1);
                }
                points.add(new PointF(event.getX(), event.getY()));
                byte[] stroke = new byte[points.size() * 2];
                for (int index = 0; index < points.size(); index++) {
                    int offset = index * 2;
                    // Each point becomes two bytes; values above 127 wrap to negative Java bytes
                    // and are read back with & 0xFF.
                    stroke[offset] = (byte) quantize(points.get(index).x, true);
                    stroke[offset + 1] = (byte) quantize(points.get(index).y, false);
                }
                listener.submitStroke(stroke);
                points.clear();
                performClick();
                invalidate();
                return true;
            } else {
                // Other actions are consumed without a redraw.
                return true;
            }
            invalidate();
            return true;
        }
    }
}
