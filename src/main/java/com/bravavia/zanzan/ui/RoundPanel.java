/*
 * Builds one round of a music exercise as a single ViewGroup. The constructor turns a JSON config
 * into image buttons and labels, and their actions call a RoundHost, which owns the answers,
 * playback and step flags. refreshState copies host state back into enabled, selected and
 * activated flags, sprites, accessibility text and the status line, then redraws. Measure, layout
 * and draw each pick a variant from config flags and widthLimit; measure fills shared geometry
 * fields that the matching layout and draw read. dispatchTouchEvent hit-tests the buttons itself
 * and clicks only on a short one-finger tap during which host state stayed the same.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;

import androidx.core.content.res.ResourcesCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RoundPanel extends ViewGroup implements IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Callbacks into whatever owns the round state. values() and getAnswers() are read here with
     * optInt by cell index, so a missing entry reads as 0. getSelectedIndex picks the cell that a
     * note button writes into through changeValue.
     */
    public interface RoundHost {
        JSONArray values();
        JSONArray getAnswers();
        int getSelectedIndex();
        boolean canPlay();
        boolean isPlaying();
        boolean isDone();
        boolean isFirstStep();
        boolean isListened();
        boolean isKept();
        int source();
        float getProgress();
        /**
         * Numbers passed by this panel: hearButton and the non-duet play button pass 0, and the
         * non-duet reference button and the duet-visual compare button pass 1. In duet mode the
         * reference and play buttons pass 2 and 3, the same numbers onDraw compares source()
         * against.
         */
        void playVersion(int version);
        void compare();
        void stop();
        void playSlot(int index);
        void changeValue(int index, int value);
    }

    public final JSONObject config;
    public final RoundHost host;
    public final String kind;
    /**
     * Null for the timbre, duet and compose scene and visual variants. It is read only in the last
     * branch of onDraw, which none of those variants reach.
     */
    public final Drawable background;
    public final ImageButton[] cellButtons;
    /**
     * Holds one button per beat in duet mode and is empty otherwise. Several methods use
     * foxButtons.length > 0 as their test for the two-row duet board.
     */
    public final ImageButton[] foxButtons;
    /**
     * Parallel to noteLabels. Index i holds the choice whose value is i, except that the last
     * button of a non-timbre round stands for -1.
     */
    public final ImageButton[] noteButtons;
    public final TextView[] noteLabels;
    public final ImageButton referenceButton;
    public final ImageButton playButton;
    public final ImageButton hearButton;
    public final ImageButton compareButton;
    public final TextView leftLabel;
    public final TextView rightLabel;
    public final TextView hearLabel;
    public final TextView compareLabel;
    public final TextView statusText;

    /**
     * Shared by onDraw, its helpers and the measure code, which set the color, style, size and
     * alignment again before each use.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Every image button in creation order, with text labels left out. dispatchTouchEvent walks it
     * from the end, so a later-created button wins where bounds overlap.
     */
    public final ArrayList<View> buttons = new ArrayList<>();
    /**
     * Lazily created sprites for the two voice portraits, with index 0 and 1 matching the sprite
     * suffix. They are reused across frames by the duet and width-limited draw paths.
     */
    public final Drawable[] sceneDrawables = new Drawable[2];

    /**
     * Geometry written by whichever measure variant ran last and read back by the layout and draw
     * code of the same variant. Not every variant writes every field, so a field can hold a value
     * left over from an earlier pass.
     */
    public int columns;
    public int rowCount;
    public int slotSize;
    public int gridTop;
    public int noteTop;
    public int actionTop;
    public int panelHeight;
    public int portraitSize;
    public int labelRowHeight;
    public int noteRowCount;
    public int noteColumns;
    public int noteGridColumns;
    public int noteCellHeight;
    public int noteButtonHeight;
    public int labelHeight;
    public int headerHeight;
    public int numberHeight;
    public int numberRowHeight;
    public int rowPitch;
    public int duetLabelRowHeight;
    public int duetNumberRowHeight;
    public int duetOffset;
    public int duetCellPitch;
    /**
     * Integer.MAX_VALUE means no cap. accepts(int) changes it, and isWidthLimited switches
     * measure, layout and draw to the compact variant whenever it holds any other value.
     */
    public int widthLimit = Integer.MAX_VALUE;
    public int cellSize;
    public int noteRows;
    public int sideInset;
    public int captionHeight;
    public int labelLineHeight;
    public int textLineHeight;
    /**
     * Set by measureWidthLimited only when both the measured width and widthLimit reach 600dp. It
     * picks 12dp spacing, the larger cell dimension and larger text, where the compact sizes are
     * 4dp spacing, 48dp cells and 11sp captions.
     */
    public boolean roomy;
    /**
     * Together with detached, this gates canInteract. It starts true so that a newly built panel
     * accepts taps before any focus callback arrives.
     */
    public boolean windowFocused = true;
    public boolean detached;

    /**
     * State of the current gesture: the button under the finger, the host state key captured at
     * ACTION_DOWN, the down point used for the slop check, and whether the rest of the gesture is
     * ignored.
     */
    public View pressedView;
    public String stateKey;
    public float downX;
    public float downY;
    public boolean touchDone;

    /**
     * Children are added in creation order, which fixes both the drawing order and the order of
     * the buttons list. The config must hold an "initial" array, whose length gives the number of
     * beat cells. The variant blocks after the creation code only change visibility, tags and
     * text; refreshState at the end sets the first enabled states and images.
     */
    public RoundPanel(final Context context, JSONObject config, RoundHost host) {
        super(context);
        this.config = config;
        this.host = host;
        kind = config.optString("kind");
        setWillNotDraw(false);
        setTag("music204-panel");
        // The default and flag-only music layouts paint this stage sprite behind the board; the
        // other variants paint a plain rounded card in onDraw instead.
        background = isTimbreVisual() || isDuetVisual() || isDuetScene(config) || isComposeScene(config) ? null : new ResourceDrawable(context, "v203:stage:0");

        // On top of the canInteract gate in createCellButton's listener, each action checks
        // host.canPlay again at click time.
        referenceButton = createCellButton("ml-reference", "听狐狸示范", "v204:cast:0", new Runnable() {
            public void run() {
                if (RoundPanel.this.host.canPlay()) {
                    RoundPanel.this.host.playVersion(RoundPanel.this.kind.equals("duet") ? 2 : 1);
                }
            }
        });
        playButton = createCellButton("ml-rabbit-play", kind.equals("duet") ? "听小兔声部" : "听自己的小曲", "v204:cast:1", new Runnable() {
            public void run() {
                if (RoundPanel.this.host.canPlay()) {
                    RoundPanel.this.host.playVersion(RoundPanel.this.kind.equals("duet") ? 3 : 0);
                }
            }
        });
        leftLabel = createLabel(kind.equals("duet") ? "听狐狸" : "听示范");
        rightLabel = createLabel(kind.equals("duet") ? "听小兔" : "听我的");
        // optJSONArray returns null when the key is absent, so a config without "initial" fails
        // here.
        int length = config.optJSONArray("initial").length();
        cellButtons = new ImageButton[length];
        foxButtons = kind.equals("duet") ? new ImageButton[length] : new ImageButton[0];
        for (int index = 0; index < length; index++) {
            // A copy of the loop counter so that each click action keeps its own cell index.
            final int cellIndex = index;
            cellButtons[index] = createCellButton("ml-cell:" + index, "第" + (index + 1) + (kind.equals("timbre") ? "段" : "拍"), null, new Runnable() {
                public void run() {
                    if (!RoundPanel.this.host.canPlay()) {
                        return;
                    }
                    // Duet cells flip between 0 and 1 through 1 - value. A stored 1 becomes 0, and
                    // a missing entry, read as 0, becomes 1.
                    if (kind.equals("duet")) {
                        RoundPanel.this.host.changeValue(cellIndex, 1 - RoundPanel.this.host.values().optInt(cellIndex));
                    } else {
                        // Cells in the other kinds do not change their value when tapped; they
                        // hand the index to the host, which note buttons then use through
                        // getSelectedIndex.
                        RoundPanel.this.host.playSlot(cellIndex);
                    }
                }
            });
        }
        // Fox cells only display the fixed part. Their action is empty, they are hidden from
        // accessibility, and refreshState disables them, so the enabled check in
        // dispatchTouchEvent never picks them.
        for (int index = 0; index < foxButtons.length; index++) {
            foxButtons[index] = createCellButton("ml-fox:" + index, "狐狸第" + (index + 1) + "拍", null, new Runnable() {
                public void run() { }
            });
            foxButtons[index].setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // Number of choice buttons. Duet has none, timbre has max + 1, rhythm-only compose has 2
        // (one value and rest), and other rounds have max + 2. For example, max 4 gives six
        // buttons with values 0 to 4 plus a rest button.
        int noteCount = 0;
        if (!kind.equals("duet")) {
            if (kind.equals("timbre")) {
                noteCount = config.optInt("max") + 1;
            } else {
                noteCount = config.optBoolean("rhythmOnly") ? 2 : config.optInt("max") + 2;
            }
        }
        noteButtons = new ImageButton[noteCount];
        noteLabels = new TextView[noteCount];
        for (int index = 0; index < noteCount; index++) {
            // The last button of a non-timbre round becomes the rest choice with value -1; every
            // other button's value equals its index.
            final int value = !kind.equals("timbre") && index == noteCount - 1 ? -1 : index;
            String[] labels = {"低", "稍低", "中", "稍高", "高"};
            String[] timbreLabels = {"圆润", "明亮", "短促"};
            // The labels arrays are indexed by value, so the config's max has to stay within them:
            // up to 2 for timbre and up to 4 for pitched rounds.
            String label = kind.equals("timbre") ? timbreLabels[index] : value < 0 ? "休息" : config.optBoolean("rhythmOnly") ? "敲鼓" : labels[value];
            // The tag carries the value, so the rest button's tag ends in -1. Timbre buttons use a
            // box sprite per index, and the others use the same two cast sprites that refreshState
            // uses for rest versus sound.
            noteButtons[index] = createCellButton("ml-note:" + value, label, kind.equals("timbre") ? "v204:boxes:" + index : "v204:cast:" + (value < 0 ? 3 : 2), new Runnable() {
                public void run() {
                    if (RoundPanel.this.host.canPlay()) {
                        // A note writes into whichever cell the host reports as selected, so the
                        // selection has to be set first by tapping a cell.
                        RoundPanel.this.host.changeValue(RoundPanel.this.host.getSelectedIndex(), value);
                    }
                }
            });
            // Pitched compose rounds draw their own icon with a height bar, which replaces the
            // sprite set by createCellButton.
            if (kind.equals("compose") && !config.optBoolean("rhythmOnly")) {
                noteButtons[index].setImageDrawable(new NoteIconDrawable(value));
            }
            noteLabels[index] = createLabel(label);
        }

        // While something is playing this stops it, even when canPlay is false; otherwise it plays
        // version 0.
        hearButton = createCellButton("ml-play", "听完整小曲", null, new Runnable() {
            public void run() {
                if (RoundPanel.this.host.isPlaying()) {
                    RoundPanel.this.host.stop();
                } else if (RoundPanel.this.host.canPlay()) {
                    RoundPanel.this.host.playVersion(0);
                }
            }
        });
        // Same stop-first toggle. The duet visual turns this into a second reference button that
        // plays version 1, while other rounds ask the host to compare.
        compareButton = createCellButton("ml-compare", "对比示范和自己的小曲", null, new Runnable() {
            public void run() {
                if (RoundPanel.this.host.isPlaying()) {
                    RoundPanel.this.host.stop();
                } else if (RoundPanel.this.host.canPlay()) {
                    if (RoundPanel.this.isDuetVisual()) {
                        RoundPanel.this.host.playVersion(1);
                    } else {
                        RoundPanel.this.host.compare();
                    }
                }
            }
        });
        compareButton.setImageDrawable(new CompareIconDrawable());
        // Visible only for compose at first. The duet visual block below makes it visible again
        // and the timbre and duet scene blocks hide it, and the label follows the button's
        // visibility.
        compareButton.setVisibility(kind.equals("compose") ? VISIBLE : GONE);
        hearLabel = createLabel("");
        compareLabel = createLabel("对比听");
        compareLabel.setVisibility(compareButton.getVisibility());
        statusText = createLabel("");
        statusText.setTag("music204-status");
        statusText.setMaxLines(2);

        // The variant blocks below run in this order. A config that matches more than one gets the
        // settings of both, with later blocks overwriting text and visibility.
        if (isMusicVisual()) {
            playButton.setVisibility(GONE);
            rightLabel.setVisibility(GONE);
            leftLabel.setText("听示范");
            for (TextView label : noteLabels) {
                label.setTextSize(13f);
                label.setPadding(0, 0, 0, 0);
                label.setBackgroundColor(Color.TRANSPARENT);
            }
            for (TextView label : new TextView[]{leftLabel, hearLabel, compareLabel, statusText}) {
                label.setTextSize(14f);
                label.setPadding(0, 0, 0, 0);
                label.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Duet visual retags the buttons so the reference button becomes the fox-only player and
        // the compare button takes over the reference tag.
        if (isDuetVisual()) {
            referenceButton.setTag("ml-fox-play");
            referenceButton.setContentDescription("单独听狐狸声部");
            compareButton.setTag("ml-reference");
            compareButton.setVisibility(VISIBLE);
            compareLabel.setVisibility(VISIBLE);
            compareButton.setContentDescription("听完整合奏示范");
            leftLabel.setText("狐狸");
            rightLabel.setText("小兔");
            compareLabel.setText("示范");
            for (TextView label : new TextView[]{leftLabel, rightLabel, hearLabel, compareLabel, statusText}) {
                label.setTextSize(12f);
                label.setPadding(0, 0, 0, 0);
                label.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        if (isTimbreVisual()) {
            playButton.setVisibility(GONE);
            rightLabel.setVisibility(GONE);
            compareButton.setVisibility(GONE);
            compareLabel.setVisibility(GONE);
            leftLabel.setText("听参考");
            // Open timbre rounds have nothing to match, so the reference button and its label are
            // hidden; layoutTimbreVisual then centres the hear button.
            if (config.optBoolean("openTimbre")) {
                referenceButton.setVisibility(GONE);
                leftLabel.setVisibility(GONE);
            }
            for (TextView label : noteLabels) {
                label.setTextSize(12f);
                label.setPadding(0, 0, 0, 0);
                label.setBackgroundColor(Color.TRANSPARENT);
            }
            for (TextView label : new TextView[]{leftLabel, hearLabel, statusText}) {
                label.setTextSize(12f);
                label.setPadding(0, 0, 0, 0);
                label.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        if (isDuetScene(config)) {
            referenceButton.setTag("ml-fox-play");
            leftLabel.setText(R.string.zz_duet_scene_fox);
            rightLabel.setText(R.string.zz_duet_scene_rabbit);
            compareButton.setVisibility(GONE);
            compareLabel.setVisibility(GONE);
            for (TextView label : new TextView[]{leftLabel, rightLabel, hearLabel, statusText}) {
                label.setTextSize(12f);
                label.setPadding(0, 0, 0, 0);
                label.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Sets the first enabled states, sprites and texts, which depend on host state that the
        // constructor does not read.
        refreshState();
    }

    /**
     * Labels become children of the panel but stay out of the buttons list, so touch handling
     * never targets them.
     */
    private TextView createLabel(String text) {
        TextView view = new TextView(getContext());
        view.setTypeface(ResourcesCompat.getFont(getContext(), R.font.zz_misans_medium));
        view.setText(text);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setIncludeFontPadding(false);
        addView(view);
        return view;
    }

    /**
     * Clamps each size to at least 1px, so a computed size of zero or below, such as slotSize -
     * dp(10) on a very narrow width, still gives a valid exact spec.
     */
    private void measureExactly(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    /**
     * Uses the measured size, so the view must have been measured in the same pass before it is
     * placed.
     */
    private void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    /**
     * Rounds to the nearest pixel; for example, dp(58) at density 2.75 is 159.5 and becomes 160.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final boolean isWidthLimited() {
        return widthLimit < Integer.MAX_VALUE;
    }

    /**
     * Out-of-range indices are ignored. The rectangle is in the cell's own coordinates, and
     * passing true asks the parents to scroll immediately rather than animate.
     */
    public void scrollToCell(int index) {
        if (index >= 0 && index < cellButtons.length) {
            cellButtons[index].requestRectangleOnScreen(new Rect(0, 0, cellButtons[index].getWidth(), cellButtons[index].getHeight()), true);
        }
    }

    /**
     * Always true here, so every checksState() guard passes and canInteract reduces to
     * windowFocused && !detached.
     */
    public final boolean checksState() {
        return true;
    }

    public final boolean canInteract() {
        return !checksState() || windowFocused && !detached;
    }

    /**
     * Adds the button both as a child and to the buttons list. The click listener checks
     * canInteract before running the action. A null sprite leaves the button without an image
     * until refreshState or the caller sets one.
     */
    public final ImageButton createCellButton(String tag, String description, String sprite, final Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setContentDescription(description);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setFocusable(true);
        FocusHelper.applyPressFeedback(button);
        if (sprite != null) {
            button.setImageDrawable(new ResourceDrawable(getContext(), sprite));
        }
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (canInteract()) {
                    action.run();
                }
            }
        });
        addView(button);
        buttons.add(button);
        return button;
    }

    /**
     * Re-syncs everything that depends on host state and must run after any host change. The
     * status-line blocks that follow each overwrite statusText, so the last block that applies
     * wins. For example, an unfinished compose round that is solved and already listened to ends
     * on the compose-specific text at the end, not on the generic text.
     */
    public void refreshState() {
        // Drops any pressed button when taps are not allowed, or when the host state moved since
        // the finger went down. This is the same rule dispatchTouchEvent applies on later events.
        if (!host.canPlay() || !canInteract()) {
            releasePress();
        } else if (checksState() && stateKey != null && !stateKey.equals(currentStateKey())) {
            releasePress();
        }
        boolean canPlay = host.canPlay() && canInteract();
        referenceButton.setEnabled(canPlay);
        playButton.setEnabled(canPlay);
        // The hear and compare buttons stay enabled while playback runs so they can stop it, even
        // when canPlay is false.
        hearButton.setEnabled(canInteract() && (canPlay || host.isPlaying()));
        compareButton.setEnabled(canInteract() && (canPlay || host.isPlaying()));
        hearButton.setImageDrawable(new ForestActionIcon(getContext(), host.isPlaying() ? ForestActionIcon.ForestAction.PAUSE : ForestActionIcon.ForestAction.HEAR));
        // Music and timbre visuals show a cast sprite instead of the hear icon while idle; during
        // playback they keep the pause icon set just above.
        if ((isMusicVisual() || isTimbreVisual()) && !host.isPlaying()) {
            hearButton.setImageDrawable(new ResourceDrawable(getContext(), "v204:cast:1"));
        }

        JSONArray answers = host.getAnswers();
        for (int index = 0; index < cellButtons.length; index++) {
            // optInt gives 0 for a missing answer, so an absent entry shows as the lowest note or
            // first box rather than as a rest.
            int value = answers.optInt(index);
            cellButtons[index].setEnabled(canPlay);
            cellButtons[index].setSelected(index == host.getSelectedIndex());
            String sprite;
            if (kind.equals("timbre")) {
                // Timbre cells with a negative value show no image. Duet cells map 0 to the rest
                // sprite and anything else to the sound sprite, and the other kinds map negative
                // values to the rest sprite.
                sprite = value < 0 ? null : "v204:boxes:" + value;
            } else {
                sprite = "v204:cast:" + (kind.equals("duet") ? value == 0 ? 3 : 2 : value < 0 ? 3 : 2);
            }
            cellButtons[index].setImageDrawable(sprite == null ? null : new ResourceDrawable(getContext(), sprite));
            String[] notes = {"低音", "稍低音", "中音", "稍高音", "高音"};
            // Accessibility text gives the beat or segment number and its current choice. It
            // indexes the name arrays by value, so values must stay within the same ranges as the
            // constructor's labels.
            cellButtons[index].setContentDescription(
                    "第" + (index + 1) + (kind.equals("timbre") ? "段，" : "拍，")
                            + (kind.equals("timbre")
                            ? value < 0 ? "还没选声音" : new String[]{"圆润音", "明亮音", "短促音"}[value]
                            : kind.equals("duet") ? value == 0 ? "休息" : "发声" : value < 0 ? "休息" : notes[value]));
        }
        // Fox cells mirror the config's fixed "fox" array, with 0 as the rest sprite, and are
        // always disabled.
        for (int index = 0; index < foxButtons.length; index++) {
            foxButtons[index].setEnabled(false);
            foxButtons[index].setImageDrawable(new ResourceDrawable(getContext(), "v204:cast:" + (config.optJSONArray("fox").optInt(index) == 0 ? 3 : 2)));
        }
        // Pitched compose cells use the same drawn icon as the note buttons, showing the cell's
        // answer.
        if (kind.equals("compose") && !config.optBoolean("rhythmOnly")) {
            for (int index = 0; index < cellButtons.length; index++) {
                cellButtons[index].setImageDrawable(new NoteIconDrawable(answers.optInt(index)));
            }
        }
        for (int index = 0; index < noteButtons.length; index++) {
            ImageButton button = noteButtons[index];
            button.setEnabled(canPlay);
            // Marks the note button whose value equals the selected cell's answer, using the same
            // index-to-value mapping as the constructor. Nothing is marked during playback. onDraw
            // outlines activated buttons only for these same configs.
            if (config.optBoolean("visualMusic421") || isTimbreScene(config) || isComposeScene(config)) {
                int value = kind.equals("timbre") || index != noteButtons.length - 1 ? index : -1;
                button.setActivated(!host.isPlaying() && value == answers.optInt(host.getSelectedIndex()));
            }
        }
        // Generic texts first; the variant blocks below may replace them.
        hearLabel.setText(host.isPlaying() ? "暂停" : kind.equals("duet") ? "一起听" : "听小曲");
        statusText.setText(host.isPlaying()
                ? kind.equals("timbre") ? "跟着亮光，听这一段。" : "跟着亮光，听这一拍。"
                : isMusicVisual() && host.isKept() ? "已保留，可以完成。"
                : isMusicVisual() && host.isListened() ? "听好了，可以保留。"
                : kind.equals("duet") ? "点小兔的格子：唱，或休息。"
                : kind.equals("timbre") ? "点一格，再选下面的声盒。"
                : isMusicVisual() ? "点拍格，再选声音。"
                : "点一拍，再选声音或休息。");
        if (isTimbreVisual()) {
            hearLabel.setText(host.isPlaying() ? "暂停" : "听我的");
            statusText.setText(host.isPlaying() ? "听听声音的变化"
                    : host.isListened() ? "听好了，可以完成"
                    : cellButtons.length == 1 ? "点声盒，选喜欢的声音" : "点段落，再点下面的声盒");
            // Before listening, a matching timbre round points the player to the reference first;
            // open rounds skip this because they have no reference.
            if (!config.optBoolean("openTimbre") && !host.isPlaying() && !host.isListened()) {
                statusText.setText(cellButtons.length == 1 ? "听参考，再选同样的声盒" : "听参考，为每段选声盒");
            }
        }
        // A finished timbre or compose scene shows the matched message, but the compose scene
        // block further down replaces it again.
        if ((isTimbreScene(config) || isComposeScene(config)) && host.isDone()) {
            statusText.setText(R.string.zz_timbre_scene_matched);
        }
        // Duet visual walks through the steps: listen first, arrange, then play and confirm.
        // isConfirmStep already requires a solved, listened state, so it is checked before the
        // plain solved test.
        if (isDuetVisual()) {
            hearLabel.setText(!host.isPlaying() ? "合奏" : "暂停");
            statusText.setText(host.isPlaying() ? "跟着亮光，一起听"
                    : host.isFirstStep() ? "先点示范，听谁先唱。"
                    : isConfirmStep() ? "听好啦，点完成。"
                    : MusicLabGameView.isSolved(config, host.values()) ? "排好啦，点合奏听一听。"
                    : "点小兔的格子，安排唱歌和休息。");
        }
        if (isComposeScene(config)) {
            leftLabel.setText(R.string.zz_compose_scene_starter);
            statusText.setText(host.isDone() ? R.string.zz_compose_scene_done
                    : host.isPlaying() ? R.string.zz_duet_scene_listening
                    : host.isKept() ? R.string.zz_compose_scene_confirm
                    : host.isListened() ? R.string.zz_compose_scene_keep
                    : R.string.zz_compose_scene_tap);
        }
        if (isDuetScene(config)) {
            hearLabel.setText(host.isPlaying() ? R.string.zz_ml_stop : R.string.zz_duet_scene_mix);
            statusText.setText(host.isDone()
                    ? R.string.zz_duet_scene_done
                    : host.isPlaying()
                    ? R.string.zz_duet_scene_listening
                    : host.isListened() ? R.string.zz_duet_scene_confirm : R.string.zz_duet_scene_tap);
        }
        // These compose and timbre overrides run last and do not apply once the round is done, so
        // while unfinished they win over every scene-specific text above.
        if (kind.equals("compose") && !host.isPlaying() && !host.isDone()) {
            if (host.isFirstStep()) {
                statusText.setText("先点狐狸，听一遍");
            } else if (MusicLabGameView.isSolved(config, host.values())) {
                statusText.setText(!host.isListened() ? "改好了，点小兔听一听" : !host.isKept() ? "听好了，点下方保留" : "保留好了，点做好了");
            }
        }
        if (kind.equals("timbre") && !host.isDone()) {
            if (host.isPlaying()) {
                statusText.setText("听听这一段");
            } else if (host.isFirstStep()) {
                statusText.setText("先点狐狸，听声音");
            } else if (MusicLabGameView.isSolved(config, host.values())) {
                statusText.setText(host.isListened() ? "听好了，点检查"
                        : isTimbreVisual() ? "点听我的，听听你的声音" : "点听小曲，听听你的声音");
            } else {
                statusText.setText(cellButtons.length == 1
                        ? config.optBoolean("openTimbre") ? "点声盒，选喜欢的声音" : "点声盒，找一样的声音"
                        : "点一格，再选声盒");
            }
        }
        // Needed because onDraw reads host state directly (progress, answers, selection) and none
        // of the setters above cover those fills.
        invalidate();
    }

    /**
     * A snapshot of the values JSON text, selection and play flag, such as [1,0,-1]:2:false; if
     * any of them changes between ACTION_DOWN and a later event, the tap is dropped.
     */
    public final String currentStateKey() {
        return host.values() + ":" + host.getSelectedIndex() + ":" + host.isPlaying();
    }

    @Override
    public TextView getLabel() {
        return statusText;
    }

    /**
     * Returns an empty rect for an index out of range; otherwise the cell's bounds in panel
     * coordinates, valid only after layout.
     */
    public RectF getCellRect(int index) {
        return index < 0 || index >= cellButtons.length ? new RectF()
                : new RectF(cellButtons[index].getLeft(), cellButtons[index].getTop(), cellButtons[index].getRight(), cellButtons[index].getBottom());
    }

    @Override
    public boolean isReady() {
        // Delegates entirely to BoardUtils.hasFlag with this panel.
        return BoardUtils.hasFlag(this);
    }

    /**
     * Consumes every event and never passes touches on to children through normal dispatch;
     * buttons are pressed and clicked only from here. An ACTION_DOWN that finds no enabled,
     * visible button leaves pressedView null, so the rest of that gesture is ignored.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Clears any press left over from an unfinished gesture; releasePress sets touchDone,
            // so it has to be reset after the call.
            releasePress();
            touchDone = false;
            // When taps are blocked, touchDone stays false but pressedView is null, so the later
            // events of this gesture return at the pressedView check.
            if (!canInteract()) {
                return true;
            }
            stateKey = currentStateKey();
            downX = event.getX();
            downY = event.getY();
            // Searches newest-first so that where buttons overlap, the one added later is chosen.
            // Disabled and hidden buttons are skipped, which includes the fox cells.
            for (int index = buttons.size() - 1; index >= 0; index--) {
                View view = buttons.get(index);
                if (view.getVisibility() == VISIBLE && view.isEnabled() && isInside(view, downX, downY)) {
                    pressedView = view;
                    break;
                }
            }
            if (pressedView != null) {
                pressedView.setPressed(true);
                // Keeps scrolling parents from taking the gesture while a button is pressed;
                // releasePress gives this back.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            return true;
        }
        if (pressedView == null || touchDone) {
            return true;
        }
        // Cancels the press if the window lost focus, the view was detached, or host state changed
        // since the finger went down, so a tap cannot act on a board that changed under it.
        if (checksState()) {
            if (!canInteract()) {
                releasePress();
                return true;
            }
            if (stateKey != null && !stateKey.equals(currentStateKey())) {
                releasePress();
                return true;
            }
        }
        // A second finger or a system cancel abandons the tap entirely, and touchDone then blocks
        // the remaining events.
        if (action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL) {
            releasePress();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Movement farther than the platform touch slop counts as a scroll or drag. For
            // example, with a slop of 24px, a move of 15px right and 20px down has distance 25 and
            // cancels the press.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                releasePress();
                return true;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View view = pressedView;
            // The click requires the finger to lift inside the same button while it is still
            // enabled; refreshState can disable it mid-gesture.
            boolean clicked = view.isEnabled() && isInside(view, event.getX(), event.getY());
            // Clears the pressed state and the parent intercept lock before the click action runs,
            // so actions that refresh state start from a clean gesture.
            releasePress();
            if (clicked) {
                view.performClick();
            }
            return true;
        }
        return true;
    }

    /**
     * Half-open bounds in the panel's coordinates, which match MotionEvent coordinates because
     * children are placed relative to this view.
     */
    private boolean isInside(View view, float x, float y) {
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * Safe to call at any time. Besides clearing the press it sets touchDone, so the rest of the
     * current gesture is ignored until the next ACTION_DOWN.
     */
    public void releasePress() {
        if (pressedView != null) {
            pressedView.setPressed(false);
        }
        pressedView = null;
        stateKey = null;
        touchDone = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * A width of zero or below removes the cap. It returns false when the cap is unchanged;
     * otherwise it stores the cap, forces layout up the view tree so the compact variant is
     * measured, and returns true.
     */
    @Override
    public boolean accepts(int width) {
        if (width <= 0) {
            width = Integer.MAX_VALUE;
        }
        if (width == widthLimit) {
            return false;
        }
        widthLimit = width;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    public void invalidateView() {
        invalidate();
    }

    /**
     * True only for the three guided kinds, when not playing, past the first step, with the host's
     * values solved and already listened to.
     */
    @Override
    public boolean isConfirmStep() {
        return (kind.equals("compose") || kind.equals("timbre") || kind.equals("duet")) && !host.isPlaying() && !host.isFirstStep()
                && MusicLabGameView.isSolved(config, host.values()) && host.isListened();
    }

    /**
     * Other kinds accept any target. The guided kinds accept nothing while taps are blocked,
     * playback runs, or the host cannot play. On the first step only the duet compare button or
     * the reference button is accepted; once solved, only hearButton until it has been listened
     * to; otherwise any beat cell or note button.
     */
    @Override
    public boolean accepts(View target) {
        if (!kind.equals("compose") && !kind.equals("timbre") && !kind.equals("duet")) {
            return true;
        }
        if (canInteract() && !host.isPlaying() && host.canPlay()) {
            if (host.isFirstStep()) {
                return target == (kind.equals("duet") ? compareButton : referenceButton);
            }
            if (MusicLabGameView.isSolved(config, host.values())) {
                return !host.isListened() && target == hearButton;
            }
            for (ImageButton button : cellButtons) {
                if (target == button) {
                    return true;
                }
            }
            for (ImageButton button : noteButtons) {
                if (target == button) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getMessage() {
        return statusText.getText().toString();
    }

    /**
     * Clears the detached flag so a reattached panel can take taps again.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    /**
     * Marks the panel detached and drops any press before the base class detaches it.
     */
    @Override
    public void onDetachedFromWindow() {
        if (checksState()) {
            detached = true;
        }
        releasePress();
        super.onDetachedFromWindow();
    }

    /**
     * Losing focus blocks taps and drops any press. Either way refreshState runs, so the enabled
     * flags follow the new focus state.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (checksState()) {
            windowFocused = hasFocus;
            if (!hasFocus) {
                releasePress();
            }
            refreshState();
        }
    }

    /**
     * The order of checks decides the variant when several flags hold: the width cap wins, then
     * the duet scene, duet visual, timbre visual, compose scene and music visual, and the branch
     * below handles everything else. onLayout checks in the same order, so each layout reads
     * fields from its own measure.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        if (isWidthLimited()) {
            measureWidthLimited(widthSpec);
        } else if (isDuetScene(config)) {
            measureDuetScene(widthSpec);
        } else if (isDuetVisual()) {
            measureDuetVisual(widthSpec);
        } else if (isTimbreVisual()) {
            measureTimbreVisual(widthSpec);
        } else if (isComposeScene(config)) {
            measureComposeVisual(widthSpec);
        } else if (isMusicVisual()) {
            measureMusicVisual(widthSpec);
        } else {
        int full = MeasureSpec.getSize(widthSpec);
        // Font scale is floored at 1, so small system text never shrinks these rows below their dp
        // base, for example 34dp for labels.
        float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        int labelHeight = dp(34f * fontScale);
        // Portrait height is 34% of the width, clamped to 135–180dp. At 1080px and density 3, 34%
        // is 367px, which is below dp(135) = 405, so 405 is used.
        portraitSize = Math.max(dp(135), Math.min(dp(180), Math.round(full * 0.34f)));
        measureExactly(referenceButton, Math.round(full * 0.27f), portraitSize);
        measureExactly(playButton, Math.round(full * 0.27f), portraitSize);
        measureExactly(leftLabel, Math.round(full * 0.4f), labelHeight);
        measureExactly(rightLabel, Math.round(full * 0.4f), labelHeight);

        // Duet reserves 80dp of width in place of 24dp, leaving room on the left for the side
        // portraits that onDraw paints with drawSideIcon.
        int gameWidth = full - dp(kind.equals("duet") ? 80f : 24f);
        // Uses one column per 58dp, at most 4 and at most the cell count. At 1080px and density 3
        // the game width is 1008, 1008 / 174 = 5, so 8 cells use 4 columns and rowCount = (8 + 3)
        // / 4 = 2.
        columns = Math.max(1, Math.min(4, Math.min(cellButtons.length, gameWidth / dp(58f))));
        rowCount = (cellButtons.length + columns - 1) / columns;
        slotSize = Math.min(dp(100), gameWidth / columns);
        gridTop = portraitSize + labelHeight + dp(18);
        for (ImageButton button : cellButtons) {
            measureExactly(button, slotSize - dp(10), slotSize - dp(10));
        }
        for (ImageButton button : foxButtons) {
            measureExactly(button, slotSize - dp(10), slotSize - dp(10));
        }
        // In duet mode each beat has a fox row and a rabbit row, so the grid is twice as tall.
        noteTop = gridTop + rowCount * slotSize * (kind.equals("duet") ? 2 : 1) + dp(20);
        // Up to three choices sit in one row. Four form two columns, larger counts use three
        // columns, and noteRows counts two rows for any count above three.
        int noteRows = noteButtons.length == 0 ? 0 : noteButtons.length <= 3 ? 1 : 2;
        int noteColumns = noteButtons.length <= 3 ? Math.max(1, noteButtons.length) : noteButtons.length == 4 ? 2 : 3;
        int noteSize = Math.min(dp(110), (full - dp(24)) / noteColumns);
        for (int index = 0; index < noteButtons.length; index++) {
            measureExactly(noteButtons[index], noteSize, Math.max(dp(52), noteSize - dp(12)));
            measureExactly(noteLabels[index], (full - dp(24)) / noteColumns, labelHeight);
        }
        actionTop = noteTop + noteRows * (noteSize + labelHeight + dp(10));
        measureExactly(hearButton, dp(58), dp(58));
        measureExactly(compareButton, dp(58), dp(58));
        measureExactly(hearLabel, dp(100), labelHeight);
        measureExactly(compareLabel, dp(100), labelHeight);
        // Leaves 58dp for the action buttons, 10dp of space and a label row; the status text sits
        // below panelHeight.
        panelHeight = actionTop + dp(68) + labelHeight;
        measureExactly(statusText, full - dp(20), dp(fontScale * 60f));
        setMeasuredDimension(full, panelHeight + statusText.getMeasuredHeight());
        }
    }

    /**
     * A timbre scene has 1 to 4 segments, matching "notes" and "solution" lengths, min -1, max 1
     * or 2, and is not flagged visualMusic204. For example, initial of length 3 with max 2
     * qualifies, but max 3 does not.
     */
    public static boolean isTimbreScene(JSONObject config) {
        JSONArray initial = config.optJSONArray("initial");
        JSONArray notes = config.optJSONArray("notes");
        JSONArray solution = config.optJSONArray("solution");
        return "timbre".equals(config.optString("kind"))
                && !config.optBoolean("visualMusic204")
                && initial != null && initial.length() > 0 && initial.length() <= 4
                && notes != null && notes.length() == initial.length()
                && solution != null && solution.length() == initial.length()
                && config.optInt("min") == -1 && config.optInt("max") >= 1 && config.optInt("max") <= 2;
    }

    /**
     * A pitched compose scene has an even cell count from 2 to 8, a starter of the same length,
     * min -1, max 1 to 4 and one of the four listed rules.
     */
    public static boolean isComposeScene(JSONObject config) {
        JSONArray initial = config.optJSONArray("initial");
        JSONArray starter = config.optJSONArray("starter");
        String rule = config.optString("rule");
        return "compose".equals(config.optString("kind"))
                && !config.optBoolean("visualMusic204")
                && !config.optBoolean("rhythmOnly")
                && initial != null && initial.length() >= 2 && initial.length() <= 8 && initial.length() % 2 == 0
                && starter != null && starter.length() == initial.length()
                && config.optInt("min") == -1 && config.optInt("max") >= 1 && config.optInt("max") <= 4
                && (rule.equals("free") || rule.equals("rest") || rule.equals("repeat") || rule.equals("ending"));
    }

    /**
     * A duet scene has 4, 6 or 8 beats, fox and solution arrays of the same length, values limited
     * to 0 and 1 and one of the three listed rules.
     */
    public static boolean isDuetScene(JSONObject config) {
        JSONArray initial = config.optJSONArray("initial");
        JSONArray fox = config.optJSONArray("fox");
        JSONArray solution = config.optJSONArray("solution");
        String rule = config.optString("rule");
        return "duet".equals(config.optString("kind"))
                && !config.optBoolean("visualMusic204")
                && initial != null && (initial.length() == 4 || initial.length() == 6 || initial.length() == 8)
                && fox != null && fox.length() == initial.length()
                && solution != null && solution.length() == initial.length()
                && config.optInt("min") == 0 && config.optInt("max") == 1
                && (rule.equals("alternate") || rule.equals("together") || rule.equals("response"));
    }

    /**
     * A compose scene always counts as a music visual, so the music-visual settings in the
     * constructor and refreshState apply to it as well.
     */
    public final boolean isMusicVisual() {
        return config.optBoolean("visualMusic253") || isComposeScene(config);
    }

    /**
     * Timbre scenes count as timbre visuals in the same way.
     */
    public final boolean isTimbreVisual() {
        return config.optBoolean("visualTimbre357") || isTimbreScene(config);
    }

    public final boolean isDuetVisual() {
        return config.optBoolean("visualDuet358");
    }

    public final int dimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Lays out a top row of reference, compare and hear buttons, a grid of up to 66dp cells with
     * one column per 48dp, and a note grid below. For example, 8 cells across 360dp give 360 / 48
     * = 7 columns and 2 rows.
     */
    public final void measureMusicVisual(int widthSpec) {
        int full = MeasureSpec.getSize(widthSpec);
        labelLineHeight = (int) Math.ceil(leftLabel.getPaint().getFontSpacing()) + dp(8);
        portraitSize = dp(60);
        measureExactly(referenceButton, dp(70), portraitSize);
        measureExactly(hearButton, dp(70), portraitSize);
        measureExactly(compareButton, dp(48), dp(48));
        measureExactly(leftLabel, full / 3, labelLineHeight);
        measureExactly(hearLabel, full / 3, labelLineHeight);
        measureExactly(compareLabel, full / 3, labelLineHeight);

        // Columns are at least 1, so an empty width still gives a grid one column wide.
        columns = Math.max(1, Math.min(cellButtons.length, full / dp(48)));
        rowCount = (cellButtons.length + columns - 1) / columns;
        slotSize = Math.min(dp(66), full / columns);
        gridTop = portraitSize + labelLineHeight + dp(6);
        for (ImageButton button : cellButtons) {
            measureExactly(button, slotSize, slotSize);
        }

        noteTop = gridTop + rowCount * slotSize + dp(12);
        noteGridColumns = Math.max(1, Math.min(noteButtons.length, full / dp(48)));
        int noteRows = (noteButtons.length + noteGridColumns - 1) / noteGridColumns;
        noteCellHeight = dp(48);
        for (int index = 0; index < noteButtons.length; index++) {
            measureExactly(noteButtons[index], Math.min(dp(64), full / noteGridColumns), noteCellHeight);
            measureExactly(noteLabels[index], full / noteGridColumns, labelLineHeight);
        }
        // Each note row takes the 48dp button, a label line and 4dp, with a final 4dp before the
        // status line.
        panelHeight = noteTop + noteRows * (noteCellHeight + labelLineHeight + dp(4)) + dp(4);
        measureExactly(statusText, full - dp(20), labelLineHeight);
        setMeasuredDimension(full, panelHeight + statusText.getMeasuredHeight());
    }

    /**
     * The sizes come from the shared scene dimensions. Each segment row reserves numberHeight
     * above the cell for the caption onDraw paints there.
     */
    public final void measureTimbreVisual(int widthSpec) {
        int full = MeasureSpec.getSize(widthSpec);
        int gap = dimenPx(R.dimen.zz_timbre_scene_gap);
        portraitSize = dimenPx(R.dimen.zz_timbre_scene_actor);
        measureExactly(referenceButton, portraitSize, portraitSize);
        measureExactly(hearButton, portraitSize, portraitSize);
        labelHeight = Math.max((int) Math.ceil(leftLabel.getPaint().getFontSpacing()),
                (int) Math.ceil(hearLabel.getPaint().getFontSpacing())) + gap / 2;
        // 1.3 times the number text size leaves room for the caption's ascent and descent.
        numberHeight = (int) Math.ceil(getResources().getDimension(R.dimen.zz_timbre_scene_number) * 1.3f);
        measureExactly(leftLabel, full / 2, labelHeight);
        measureExactly(hearLabel, full / 2, labelHeight);
        // Columns are limited by the touch-size dimension after one gap, so narrow screens wrap
        // the segments into more rows.
        columns = Math.max(1, Math.min(cellButtons.length, (full - gap) / dimenPx(R.dimen.zz_timbre_scene_touch)));
        rowCount = (cellButtons.length + columns - 1) / columns;
        slotSize = Math.min(dimenPx(R.dimen.zz_timbre_scene_slot), (full - gap) / columns);
        gridTop = portraitSize + labelHeight + gap;
        for (ImageButton button : cellButtons) {
            measureExactly(button, slotSize - gap / 2, slotSize - gap / 2);
        }
        noteTop = gridTop + rowCount * (slotSize + numberHeight) + gap;
        int keyHeight = dimenPx(R.dimen.zz_timbre_scene_key);
        for (int index = 0; index < noteButtons.length; index++) {
            // Choice keys share the full width equally, each no wider than it is tall.
            measureExactly(noteButtons[index], Math.min(keyHeight, full / noteButtons.length), keyHeight);
            // Note labels can only grow labelHeight, and that grown value is what panelHeight uses
            // for the key label row.
            labelHeight = Math.max(labelHeight, (int) Math.ceil(noteLabels[index].getPaint().getFontSpacing()) + gap / 2);
            measureExactly(noteLabels[index], full / noteButtons.length, labelHeight);
        }
        panelHeight = noteTop + keyHeight + labelHeight + gap;
        // Gives the status line room for two lines of text plus its padding.
        measureExactly(statusText, full - gap * 2, (int) Math.ceil(statusText.getPaint().getFontSpacing() * 2) + statusText.getPaddingTop() + statusText.getPaddingBottom());
        setMeasuredDimension(full, panelHeight + statusText.getMeasuredHeight() + gap);
    }

    /**
     * Follows the timbre visual layout with three top actions and a centred note grid. With more
     * than four cells, columns are capped at half the count, so 8 cells fit at most 4 columns and
     * wrap into two rows.
     */
    public final void measureComposeVisual(int widthSpec) {
        int full = MeasureSpec.getSize(widthSpec);
        int gap = dimenPx(R.dimen.zz_timbre_scene_gap);
        portraitSize = dimenPx(R.dimen.zz_timbre_scene_actor);
        headerHeight = (int) Math.ceil(leftLabel.getPaint().getFontSpacing()) + gap / 2;
        numberRowHeight = (int) Math.ceil(getResources().getDimension(R.dimen.zz_timbre_scene_number) * 1.3f);
        measureExactly(referenceButton, portraitSize, portraitSize);
        measureExactly(hearButton, portraitSize, portraitSize);
        measureExactly(compareButton, portraitSize, portraitSize);
        measureExactly(leftLabel, full / 3, headerHeight);
        measureExactly(hearLabel, full / 3, headerHeight);
        measureExactly(compareLabel, full / 3, headerHeight);

        int startCount = cellButtons.length > 4 ? cellButtons.length / 2 : cellButtons.length;
        columns = Math.max(1, Math.min(startCount, (full - gap) / dimenPx(R.dimen.zz_timbre_scene_touch)));
        rowCount = (cellButtons.length + columns - 1) / columns;
        slotSize = Math.min(dimenPx(R.dimen.zz_timbre_scene_slot), (full - gap) / columns);
        gridTop = portraitSize + headerHeight + gap;
        for (ImageButton button : cellButtons) {
            measureExactly(button, slotSize - gap / 2, slotSize - gap / 2);
        }

        noteTop = gridTop + rowCount * (slotSize + numberRowHeight) + gap;
        noteGridColumns = Math.max(1, Math.min(noteButtons.length, (full - gap) / dimenPx(R.dimen.zz_timbre_scene_touch)));
        noteRowCount = (noteButtons.length + noteGridColumns - 1) / noteGridColumns;
        noteButtonHeight = dimenPx(R.dimen.zz_timbre_scene_actor);
        for (int index = 0; index < noteButtons.length; index++) {
            measureExactly(noteButtons[index], Math.min(dimenPx(R.dimen.zz_timbre_scene_slot), full / noteGridColumns), noteButtonHeight);
            measureExactly(noteLabels[index], full / noteGridColumns, headerHeight);
        }
        // Each note row takes a button the height of an actor, a header-height label and a gap.
        panelHeight = noteTop + noteRowCount * (noteButtonHeight + headerHeight + gap);
        measureExactly(statusText, full - gap * 2, (int) Math.ceil(statusText.getPaint().getFontSpacing() * 2));
        setMeasuredDimension(full, panelHeight + statusText.getMeasuredHeight() + gap);
    }

    /**
     * Uses a fixed 48dp board with a 54dp column on the left that holds the reference and play
     * buttons. If the cells cannot each get 48dp, the board wraps to at most 3 columns; for
     * example, 8 cells in 360dp give (360 - 54) / 8 = 38, so 3 columns and 3 rows.
     */
    public final void measureDuetVisual(int widthSpec) {
        int full = MeasureSpec.getSize(widthSpec);
        textLineHeight = (int) Math.ceil(leftLabel.getPaint().getFontSpacing()) + dp(6);
        portraitSize = 0;
        measureExactly(referenceButton, dp(48), dp(48));
        measureExactly(playButton, dp(48), dp(48));
        measureExactly(hearButton, dp(48), dp(48));
        measureExactly(compareButton, dp(48), dp(48));
        // Hiding these during measure keeps them from showing in this variant even though the
        // constructor gave them text.
        leftLabel.setVisibility(GONE);
        rightLabel.setVisibility(GONE);
        measureExactly(hearLabel, Math.max(dp(48), full / 2 - dp(54)), dp(48));
        measureExactly(compareLabel, Math.max(dp(48), full / 2 - dp(54)), dp(48));
        columns = (full - dp(54)) / cellButtons.length < dp(48) ? Math.min(3, cellButtons.length) : cellButtons.length;
        rowCount = (cellButtons.length + columns - 1) / columns;
        slotSize = dp(48);
        gridTop = 0;
        // Each beat row holds a 24dp number band, a fox cell, a rabbit cell and 8dp of space.
        duetCellPitch = dp(24) + slotSize * 2 + dp(8);
        for (ImageButton button : cellButtons) {
            measureExactly(button, slotSize, slotSize);
        }
        for (ImageButton button : foxButtons) {
            measureExactly(button, slotSize, slotSize);
        }
        actionTop = rowCount * duetCellPitch;
        panelHeight = actionTop + dp(54);
        measureExactly(statusText, full - dp(12), Math.max(dp(30), textLineHeight));
        setMeasuredDimension(full, panelHeight + statusText.getMeasuredHeight());
    }

    /**
     * Reserves duetOffset on the left for the per-row portraits that drawDuetScene paints, centres
     * the grid in the rest, and puts the listen button and its label under the grid.
     */
    public final void measureDuetScene(int widthSpec) {
        int full = MeasureSpec.getSize(widthSpec);
        int gap = dimenPx(R.dimen.zz_timbre_scene_gap);
        portraitSize = dimenPx(R.dimen.zz_timbre_scene_actor);
        duetLabelRowHeight = (int) Math.ceil(leftLabel.getPaint().getFontSpacing()) + gap / 2;
        duetNumberRowHeight = (int) Math.ceil(getResources().getDimension(R.dimen.zz_timbre_scene_number) * 1.3f);
        duetOffset = dimenPx(R.dimen.zz_duet_scene_portrait) + gap;
        measureExactly(referenceButton, portraitSize, portraitSize);
        measureExactly(playButton, portraitSize, portraitSize);
        measureExactly(hearButton, portraitSize, portraitSize);
        measureExactly(leftLabel, full / 2, duetLabelRowHeight);
        measureExactly(rightLabel, full / 2, duetLabelRowHeight);
        measureExactly(hearLabel, full, duetLabelRowHeight);
        int startCount = cellButtons.length > 4 ? cellButtons.length / 2 : cellButtons.length;
        columns = Math.max(1, Math.min(startCount, (full - duetOffset - gap) / dimenPx(R.dimen.zz_timbre_scene_touch)));
        rowCount = (cellButtons.length + columns - 1) / columns;
        slotSize = Math.min(dimenPx(R.dimen.zz_timbre_scene_slot), (full - duetOffset - gap) / columns);
        for (ImageButton button : cellButtons) {
            measureExactly(button, slotSize - gap / 2, slotSize - gap / 2);
        }
        for (ImageButton button : foxButtons) {
            measureExactly(button, slotSize - gap / 2, slotSize - gap / 2);
        }
        gridTop = portraitSize + duetLabelRowHeight + gap;
        // One row pitch holds a number band, the fox cell, the rabbit cell and a gap.
        rowPitch = duetNumberRowHeight + slotSize * 2 + gap;
        actionTop = gridTop + rowCount * rowPitch;
        panelHeight = actionTop + portraitSize + duetLabelRowHeight + gap;
        measureExactly(statusText, full - gap * 2, (int) Math.ceil(statusText.getPaint().getFontSpacing() * 2));
        setMeasuredDimension(full, panelHeight + statusText.getMeasuredHeight() + gap);
    }

    /**
     * Must pick the same variant as onMeasure, since each layout reads the geometry fields that
     * its own measure filled.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (isWidthLimited()) {
            layoutWidthLimited();
        } else if (isDuetScene(config)) {
            layoutDuetScene();
        } else if (isDuetVisual()) {
            layoutDuetVisual();
        } else if (isTimbreVisual()) {
            layoutTimbreVisual();
        } else if (isComposeScene(config)) {
            layoutComposeVisual();
        } else if (isMusicVisual()) {
            layoutMusicVisualCells();
        } else {
        int full = getWidth();
        int labelHeight = leftLabel.getMeasuredHeight();
        placeView(referenceButton, Math.round(full * 0.12f), 0);
        placeView(playButton, Math.round(full * 0.61f), 0);
        placeView(leftLabel, Math.round(full * 0.05f), portraitSize);
        placeView(rightLabel, Math.round(full * 0.55f), portraitSize);
        // Duet boards move 32dp right to clear the side portraits, and their rabbit cells start
        // below every fox row through bottomY.
        int boardLeft = (full - columns * slotSize) / 2 + (kind.equals("duet") ? dp(32) : 0);
        int bottomY = kind.equals("duet") ? rowCount * slotSize : 0;
        for (int index = 0; index < cellButtons.length; index++) {
            // Cells were measured 10dp smaller than the slot, so the 5dp offset centres them in
            // it.
            placeView(cellButtons[index], boardLeft + (index % columns) * slotSize + dp(5), gridTop + bottomY + (index / columns) * slotSize + dp(5));
            if (index < foxButtons.length) {
                placeView(foxButtons[index], boardLeft + (index % columns) * slotSize + dp(5), gridTop + (index / columns) * slotSize + dp(5));
            }
        }
        // Recomputes the note grid the same way onMeasure did, because those values were kept in
        // locals there.
        int noteColumns = noteButtons.length <= 3 ? Math.max(1, noteButtons.length) : noteButtons.length == 4 ? 2 : 3;
        int columnWidth = (full - dp(24)) / noteColumns;
        int noteSize = noteButtons.length == 0 ? 0 : Math.min(dp(110), columnWidth);
        for (int index = 0; index < noteButtons.length; index++) {
            int row = index / noteColumns;
            int left2 = dp(12) + (index % noteColumns) * columnWidth;
            int top2 = noteTop + row * (noteSize + labelHeight + dp(10));
            placeView(noteButtons[index], left2 + (columnWidth - noteButtons[index].getMeasuredWidth()) / 2, top2);
            placeView(noteLabels[index], left2, top2 + noteSize);
        }
        // Compose shifts the hear button 55dp left of centre so that it and the compare button,
        // 26dp right of centre, sit side by side.
        int actionLeft = (full - hearButton.getMeasuredWidth()) / 2 - (kind.equals("compose") ? dp(55) : 0);
        placeView(hearButton, actionLeft, actionTop);
        placeView(compareButton, full / 2 + dp(26), actionTop);
        placeView(hearLabel, hearButton.getLeft() + (hearButton.getWidth() - hearLabel.getMeasuredWidth()) / 2, hearButton.getBottom());
        placeView(compareLabel, compareButton.getLeft() + (compareButton.getWidth() - compareLabel.getMeasuredWidth()) / 2, compareButton.getBottom());
        placeView(statusText, dp(10), panelHeight);
        }
    }

    /**
     * Portraits sit at the quarter and three-quarter points. Each beat puts its fox cell above its
     * rabbit cell below a number band, and the grid is centred in the width right of duetOffset.
     */
    public final void layoutDuetScene() {
        int full = getWidth();
        int gap = dimenPx(R.dimen.zz_timbre_scene_gap);
        placeView(referenceButton, full / 4 - portraitSize / 2, 0);
        placeView(playButton, full * 3 / 4 - portraitSize / 2, 0);
        placeView(leftLabel, 0, portraitSize);
        placeView(rightLabel, full / 2, portraitSize);
        // Centres the grid in the width after the portrait column and then shifts it past that
        // column.
        int left = duetOffset + (full - duetOffset - columns * slotSize) / 2;
        for (int index = 0; index < cellButtons.length; index++) {
            int cellLeft = left + (index % columns) * slotSize + gap / 4;
            int cellTop = gridTop + (index / columns) * rowPitch + duetNumberRowHeight;
            placeView(foxButtons[index], cellLeft, cellTop);
            placeView(cellButtons[index], cellLeft, cellTop + slotSize);
        }
        placeView(hearButton, (full - portraitSize) / 2, actionTop);
        placeView(hearLabel, 0, actionTop + portraitSize);
        placeView(statusText, gap, panelHeight);
    }

    /**
     * The reference and play buttons at the left of the first beat row act as the portraits for
     * that row; drawDuetVisual paints copies for the later rows.
     */
    public final void layoutDuetVisual() {
        int full = getWidth();
        int left = dp(52) + (full - dp(54) - columns * slotSize) / 2;
        for (int index = 0; index < cellButtons.length; index++) {
            int cellLeft = left + (index % columns) * slotSize;
            int cellTop = (index / columns) * duetCellPitch + dp(24);
            placeView(foxButtons[index], cellLeft, cellTop);
            placeView(cellButtons[index], cellLeft, cellTop + slotSize);
        }
        placeView(referenceButton, 0, dp(24));
        placeView(playButton, 0, dp(24) + slotSize);
        placeView(compareButton, dp(2), actionTop);
        placeView(compareLabel, dp(52), actionTop);
        int half = full / 2;
        placeView(hearButton, dp(2) + half, actionTop);
        placeView(hearLabel, half + dp(52), actionTop);
        placeView(statusText, dp(6), panelHeight);
    }

    /**
     * Top actions sit at the centres of three equal thirds, with the compare button aligned to the
     * bottom of the portrait row, and labels fill each third below them.
     */
    public final void layoutMusicVisualCells() {
        int full = getWidth();
        placeView(referenceButton, full / 6 - referenceButton.getMeasuredWidth() / 2, 0);
        placeView(hearButton, full * 5 / 6 - hearButton.getMeasuredWidth() / 2, 0);
        placeView(compareButton, full / 2 - compareButton.getMeasuredWidth() / 2, portraitSize - compareButton.getMeasuredHeight());
        placeView(leftLabel, 0, portraitSize);
        placeView(compareLabel, full / 3, portraitSize);
        placeView(hearLabel, full * 2 / 3, portraitSize);

        int gridLeft = (full - columns * slotSize) / 2;
        for (int index = 0; index < cellButtons.length; index++) {
            placeView(cellButtons[index],
                    gridLeft + (index % columns) * slotSize,
                    gridTop + (index / columns) * slotSize);
        }

        // Each note button is centred in its column, with its label full column width underneath.
        int columnWidth = full / noteGridColumns;
        int labelGap = dp(4);
        for (int index = 0; index < noteButtons.length; index++) {
            int row = index / noteGridColumns;
            int left = (index % noteGridColumns) * columnWidth;
            int top = noteTop + row * (noteCellHeight + labelLineHeight + labelGap);
            placeView(noteButtons[index], left + (columnWidth - noteButtons[index].getMeasuredWidth()) / 2, top);
            placeView(noteLabels[index], left, top + noteCellHeight);
        }
        placeView(statusText, dp(10), panelHeight);
    }

    /**
     * Cell tops skip one number band so that the number drawComposeVisual paints 4dp above each
     * cell has room.
     */
    public final void layoutComposeVisual() {
        int full = getWidth();
        int gap = dimenPx(R.dimen.zz_timbre_scene_gap);
        placeView(referenceButton, full / 6 - portraitSize / 2, 0);
        placeView(compareButton, full / 2 - portraitSize / 2, 0);
        placeView(hearButton, full * 5 / 6 - portraitSize / 2, 0);
        placeView(leftLabel, 0, portraitSize);
        placeView(compareLabel, full / 3, portraitSize);
        placeView(hearLabel, full * 2 / 3, portraitSize);
        int left = (full - columns * slotSize) / 2;
        for (int index = 0; index < cellButtons.length; index++) {
            int row = index / columns;
            int cellLeft = left + (index % columns) * slotSize + gap / 4;
            int cellTop = gridTop + row * (slotSize + numberRowHeight) + numberRowHeight;
            placeView(cellButtons[index], cellLeft, cellTop);
        }
        for (int index = 0; index < noteButtons.length; index++) {
            int row = index / noteGridColumns;
            // A partly filled last row is centred; for example, 5 notes in 3 columns put 2 buttons
            // in row 1, offset by (full - 2 * columnWidth) / 2.
            int inRow = Math.min(noteGridColumns, noteButtons.length - row * noteGridColumns);
            int columnWidth = full / noteGridColumns;
            int rowLeft = (full - inRow * columnWidth) / 2;
            int noteLeft = rowLeft + (index % noteGridColumns) * columnWidth;
            int noteTopCell = noteTop + row * (noteButtonHeight + headerHeight + gap);
            placeView(noteButtons[index], noteLeft + (columnWidth - noteButtons[index].getMeasuredWidth()) / 2, noteTopCell);
            placeView(noteLabels[index], noteLeft, noteTopCell + noteButtonHeight);
        }
        placeView(statusText, gap, panelHeight);
    }

    /**
     * With openTimbre the reference button is hidden, so the hear button moves from three quarters
     * of the width to the centre and its label is shifted to match.
     */
    public final void layoutTimbreVisual() {
        int full = getWidth();
        int gap = dimenPx(R.dimen.zz_timbre_scene_gap);
        placeView(referenceButton, full / 4 - referenceButton.getMeasuredWidth() / 2, 0);
        placeView(leftLabel, 0, portraitSize);
        placeView(hearButton, (config.optBoolean("openTimbre") ? full / 2 : full * 3 / 4) - hearButton.getMeasuredWidth() / 2, 0);
        placeView(hearLabel, config.optBoolean("openTimbre") ? full / 4 : full / 2, portraitSize);
        int left = (full - columns * slotSize) / 2;
        for (int index = 0; index < cellButtons.length; index++) {
            int cellLeft = left + (index % columns) * slotSize + gap / 4;
            int cellTop = gridTop + (index / columns) * (slotSize + numberHeight) + numberHeight;
            placeView(cellButtons[index], cellLeft, cellTop);
        }
        for (int index = 0; index < noteButtons.length; index++) {
            int columnWidth = full / noteButtons.length;
            // Computing the left edge as index * full / count spreads rounding across columns
            // rather than adding it up.
            int noteLeft = index * full / noteButtons.length;
            placeView(noteButtons[index], noteLeft + (columnWidth - noteButtons[index].getMeasuredWidth()) / 2, noteTop);
            placeView(noteLabels[index], noteLeft, noteTop + noteButtons[index].getMeasuredHeight());
        }
        placeView(statusText, gap, panelHeight);
    }

    /**
     * Draws the card, the beat numbers 6dp above each fox cell, and the two portrait sprites for
     * every row after the first; in row 0 the real reference and play buttons are there instead.
     */
    public final void drawDuetVisual(Canvas canvas) {
        paint.setColor(0xEEFFF9E8);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(18), dp(18), paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(11) * getResources().getConfiguration().fontScale);
        for (int index = 0; index < cellButtons.length; index++) {
            paint.setColor(0xFF456758);
            canvas.drawText(String.valueOf(index + 1), foxButtons[index].getLeft() + slotSize / 2f, foxButtons[index].getTop() - dp(6), paint);
        }
        for (int row = 1; row < rowCount; row++) {
            for (int index = 0; index < 2; index++) {
                if (sceneDrawables[index] == null) {
                    sceneDrawables[index] = new ResourceDrawable(getContext(), "v204:cast:" + index);
                }
                // A 36dp sprite starts 6dp into its 48dp slot, which centres it vertically.
                int top = duetCellPitch * row + dp(24) + slotSize * index + dp(6);
                sceneDrawables[index].setBounds(dp(6), top, dp(42), dp(36) + top);
                sceneDrawables[index].draw(canvas);
            }
        }
    }

    /**
     * Numbers are drawn 4dp above each cell, in the band left by layoutComposeVisual.
     */
    public final void drawComposeVisual(Canvas canvas) {
        paint.setColor(0xEEFFF9E8);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(18), dp(18), paint);
        paint.setColor(0xFF456758);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDimension(R.dimen.zz_timbre_scene_number));
        for (int index = 0; index < cellButtons.length; index++) {
            canvas.drawText(String.valueOf(index + 1), cellButtons[index].getLeft() + cellButtons[index].getWidth() / 2f, cellButtons[index].getTop() - dp(4), paint);
        }
    }

    /**
     * Unlike the duet visual, this paints portraits for every row, inside the duetOffset column,
     * centred on the fox and rabbit cells.
     */
    public final void drawDuetScene(Canvas canvas) {
        paint.setColor(0xEEFFF9E8);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(18), dp(18), paint);
        paint.setColor(0xFF456758);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDimension(R.dimen.zz_timbre_scene_number));
        for (int index = 0; index < cellButtons.length; index++) {
            canvas.drawText(String.valueOf(index + 1), foxButtons[index].getLeft() + foxButtons[index].getWidth() / 2f, foxButtons[index].getTop() - dp(4), paint);
        }
        int portraitPx = dimenPx(R.dimen.zz_duet_scene_portrait);
        for (int row = 0; row < rowCount; row++) {
            for (int index = 0; index < 2; index++) {
                if (sceneDrawables[index] == null) {
                    sceneDrawables[index] = new ResourceDrawable(getContext(), "v204:cast:" + index);
                }
                int portraitLeft = dp(4);
                int portraitTop = gridTop + rowPitch * row + duetNumberRowHeight + index * slotSize + (slotSize - portraitPx) / 2;
                sceneDrawables[index].setBounds(portraitLeft, portraitTop, portraitLeft + portraitPx, portraitTop + portraitPx);
                sceneDrawables[index].draw(canvas);
            }
        }
    }

    // Compact layout used once the host has capped the available width
    public final void measureWidthLimited(int widthSpec) {
        // Only here is the measured width compared with widthLimit; both must reach 600dp for the
        // roomy sizes.
        int full = MeasureSpec.getSize(widthSpec);
        roomy = full >= dp(600) && widthLimit >= dp(600);
        int spacing = dp(roomy ? 12f : 4f);
        cellSize = roomy ? getResources().getDimensionPixelSize(R.dimen.zz_forest_roomy_music_unit) : dp(48);
        paint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.zz_misans_medium));
        paint.setTextSize((roomy ? 15 : 11) * getResources().getDisplayMetrics().scaledDensity);
        // The caption row fits the paint's full text height plus 6dp, and is at least 16dp (28dp
        // when roomy).
        captionHeight = Math.max(dp(roomy ? 28f : 16f), (int) Math.ceil(paint.descent() - paint.ascent()) + dp(6));
        labelRowHeight = 0;
        // Compact mode allows labels to wrap freely and resets the sizes and padding the
        // constructor's variant blocks set.
        for (TextView label : new TextView[]{leftLabel, rightLabel, hearLabel, compareLabel, statusText}) {
            label.setMaxLines(Integer.MAX_VALUE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    roomy ? getResources().getDimension(R.dimen.zz_forest_roomy_music_text)
                    : getResources().getDisplayMetrics().scaledDensity * 12f);
            label.setPadding(0, 0, 0, 0);
            label.setBackgroundColor(Color.TRANSPARENT);
        }
        View[] actions = {referenceButton, playButton, compareButton, hearButton};
        int visible = 0;
        for (View view : actions) {
            if (view.getVisibility() == VISIBLE) {
                visible++;
            }
        }
        // Visible action buttons split the width equally, and every action label is measured at
        // that slot width.
        int actionWidth = full / Math.max(1, visible);
        for (View view : actions) {
            measureExactly(view, cellSize, cellSize);
        }
        TextView[] actionLabels = {leftLabel, rightLabel, hearLabel, compareLabel};
        for (TextView label : actionLabels) {
            // Measuring with an unspecified height finds the tallest wrapped label; only visible
            // labels count toward the shared row height, which is at least 20dp.
            label.measure(MeasureSpec.makeMeasureSpec(actionWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (label.getVisibility() == VISIBLE) {
                labelRowHeight = Math.max(labelRowHeight, label.getMeasuredHeight());
            }
        }
        labelRowHeight = Math.max(dp(20), labelRowHeight);
        for (TextView label : actionLabels) {
            measureExactly(label, actionWidth, labelRowHeight);
        }
        sideInset = foxButtons.length > 0 ? dp(roomy ? 60f : 36f) : 0;
        int innerWidth = full - spacing * 2;
        // fit is how many cells fit across the width after the duet side inset. Duet rounds then
        // snap to even rows: 8 beats use 4 columns and 6 beats use 3 when fewer than 6 fit.
        int fit = Math.max(1, Math.min(cellButtons.length, (innerWidth - sideInset) / cellSize));
        columns = fit;
        if (foxButtons.length > 0 && cellButtons.length == 8 && fit >= 4) {
            columns = 4;
        } else if (foxButtons.length > 0 && cellButtons.length == 6 && fit >= 3 && fit < 6) {
            columns = 3;
        }
        rowCount = (cellButtons.length + columns - 1) / columns;
        // Rebalances the rows. For example, 7 non-duet cells with fit 5 give rowCount 2 and then
        // columns (7 + 1) / 2 = 4, so the rows hold 4 and 3 where fit alone gives 5 and 2.
        columns = (cellButtons.length + rowCount - 1) / rowCount;
        slotSize = cellSize;
        portraitSize = cellSize;
        gridTop = cellSize + labelRowHeight + spacing;
        for (ImageButton button : cellButtons) {
            measureExactly(button, cellSize, cellSize);
        }
        for (ImageButton button : foxButtons) {
            measureExactly(button, cellSize, cellSize);
        }
        int rowsPerCell = foxButtons.length > 0 ? 2 : 1;
        // Each grid row holds a caption band, one or two cell rows and spacing; layoutWidthLimited
        // uses the same pitch.
        noteTop = gridTop + rowCount * (captionHeight + rowsPerCell * cellSize + spacing);
        noteColumns = Math.max(1, Math.min(noteButtons.length, innerWidth / cellSize));
        noteRows = (noteButtons.length + noteColumns - 1) / noteColumns;
        // Keeps the action-label height so that growth from note labels can be added to gridTop
        // and noteTop.
        int firstLabelHeight = labelRowHeight;
        for (int index = 0; index < noteButtons.length; index++) {
            measureExactly(noteButtons[index], cellSize, cellSize);
            noteLabels[index].setMaxLines(Integer.MAX_VALUE);
            noteLabels[index].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    roomy ? getResources().getDimension(R.dimen.zz_forest_roomy_music_text)
                    : getResources().getDisplayMetrics().scaledDensity * 12f);
            noteLabels[index].setPadding(0, 0, 0, 0);
            noteLabels[index].setBackgroundColor(Color.TRANSPARENT);
            noteLabels[index].measure(MeasureSpec.makeMeasureSpec(full / noteColumns, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            labelRowHeight = Math.max(labelRowHeight, noteLabels[index].getMeasuredHeight());
        }
        // taller note labels push the whole board down
        gridTop += labelRowHeight - firstLabelHeight;
        noteTop += labelRowHeight - firstLabelHeight;
        // Measures the action and note labels again at the final shared height so that all rows
        // line up.
        for (TextView label : actionLabels) {
            measureExactly(label, actionWidth, labelRowHeight);
        }
        for (TextView label : noteLabels) {
            measureExactly(label, full / noteColumns, labelRowHeight);
        }
        panelHeight = noteTop + noteRows * (cellSize + labelRowHeight + spacing);
        // The status text wraps freely within the inner width and sets the total height.
        statusText.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(full, panelHeight + statusText.getMeasuredHeight() + spacing);
    }

    /**
     * Places each visible action in its own equal slot with its label below. Cells follow in rows
     * offset by sideInset, then the note rows, with any partly filled last row centred.
     */
    public final void layoutWidthLimited() {
        int full = getWidth();
        int spacing = dp(roomy ? 12f : 4f);
        View[] actions = {referenceButton, playButton, compareButton, hearButton};
        // This list pairs each label with the action at the same index; measureWidthLimited gives
        // every label the same size, so its list order does not matter.
        View[] actionLabels = {leftLabel, rightLabel, compareLabel, hearLabel};
        int visible = 0;
        for (View view : actions) {
            if (view.getVisibility() == VISIBLE) {
                visible++;
            }
        }
        int actionWidth = full / Math.max(1, visible);
        int slot = 0;
        for (int index = 0; index < 4; index++) {
            if (actions[index].getVisibility() == VISIBLE) {
                int left = slot * actionWidth;
                placeView(actions[index], (actionWidth - cellSize) / 2 + left, 0);
                placeView(actionLabels[index], left, portraitSize);
                slot++;
            }
        }
        int boardLeft = sideInset + (full - sideInset - columns * cellSize) / 2;
        int rowsPerCell = foxButtons.length > 0 ? 2 : 1;
        for (int index = 0; index < cellButtons.length; index++) {
            int cellLeft = (index % columns) * cellSize + boardLeft;
            // A caption band comes before each cell row, so the number drawn by drawWidthLimited
            // sits above the top cell.
            int cellTop = gridTop + (index / columns) * (cellSize * rowsPerCell + captionHeight + spacing) + captionHeight;
            if (index < foxButtons.length) {
                placeView(foxButtons[index], cellLeft, cellTop);
            }
            placeView(cellButtons[index], cellLeft, cellTop + (foxButtons.length > 0 ? cellSize : 0));
        }
        for (int index = 0; index < noteButtons.length; index++) {
            int columnWidth = full / noteColumns;
            int row = index / noteColumns;
            int left = (full - Math.min(noteColumns, noteButtons.length - row * noteColumns) * columnWidth) / 2 + (index % noteColumns) * columnWidth;
            int top = noteTop + row * (labelRowHeight + cellSize + spacing);
            placeView(noteButtons[index], (columnWidth - cellSize) / 2 + left, top);
            placeView(noteLabels[index], left, top + cellSize);
        }
        placeView(statusText, spacing, panelHeight);
    }

    /**
     * Numbers go 3dp above the top cell of each beat, fox cell when present. In duet mode the two
     * portraits for each row sit left of the row's first button, inside sideInset.
     */
    public final void drawWidthLimited(Canvas canvas) {
        paint.setColor(0xEEFFF9E8);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(18), dp(18), paint);
        paint.setColor(0xFF456758);
        paint.setTextSize((roomy ? 15 : 11) * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int index = 0; index < cellButtons.length; index++) {
            View reference = foxButtons.length > 0 ? foxButtons[index] : cellButtons[index];
            canvas.drawText(Integer.toString(index + 1), reference.getLeft() + reference.getWidth() / 2f, reference.getTop() - dp(3), paint);
        }
        if (foxButtons.length > 0) {
            for (int row = 0; row < rowCount; row++) {
                for (int index = 0; index < 2; index++) {
                    if (sceneDrawables[index] == null) {
                        sceneDrawables[index] = new ResourceDrawable(getContext(), "v204:cast:" + index);
                    }
                    View button = index == 0 ? foxButtons[row * columns] : cellButtons[row * columns];
                    int size = dp(roomy ? 48f : 30f);
                    // The offset is larger than the sprite size (56dp against 48dp, or 34dp
                    // against 30dp), so the portrait ends a few dp before the first cell.
                    int left = button.getLeft() - dp(roomy ? 56f : 34f);
                    int top = button.getTop() + (cellSize - size) / 2;
                    sceneDrawables[index].setBounds(left, top, left + size, top + size);
                    sceneDrawables[index].draw(canvas);
                }
            }
        }
    }

    /**
     * Paints the background for the variant first, then the cell fills shared by all variants,
     * then the outlines of activated notes, and for the default duet layout the side portraits.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (isWidthLimited()) {
            drawWidthLimited(canvas);
        } else if (isComposeScene(config)) {
            drawComposeVisual(canvas);
        } else if (isDuetScene(config)) {
            drawDuetScene(canvas);
        } else if (isDuetVisual()) {
            drawDuetVisual(canvas);
        } else if (isTimbreVisual()) {
            paint.setColor(0xEEFFF9E8);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(18), dp(18), paint);
            paint.setColor(0xFF456758);
            paint.setTextSize(dp(11) * getResources().getConfiguration().fontScale);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int index = 0; index < cellButtons.length; index++) {
                canvas.drawText("第" + (index + 1) + "段", cellButtons[index].getLeft() + cellButtons[index].getWidth() / 2f, cellButtons[index].getTop() - dp(4), paint);
            }
        } else {
        // The stage sprite is clipped to panelHeight, a translucent card is drawn over it from
        // just above the portrait bottom, and the status area below is filled with a solid color.
        background.setBounds(0, 0, getWidth(), panelHeight);
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), panelHeight);
        background.draw(canvas);

        paint.setColor(0xD9FFF9E8);
        int outlineTop = portraitSize - dp(2);
        canvas.drawRoundRect(dp(5), outlineTop, getWidth() - dp(5), panelHeight, dp(18), dp(18), paint);
        canvas.restore();
        paint.setColor(0xFFFFFAE9);
        canvas.drawRect(0, panelHeight, getWidth(), getHeight(), paint);
        }

        // Maps playback progress to a beat; for example, progress 0.5 with 6 cells gives cell 3,
        // and progress 1.0 is clamped to 5. A negative progress or no playback gives -1, so no
        // cell lights up.
        int activeCell = host.isPlaying() && host.getProgress() >= 0 ? Math.min(cellButtons.length - 1, (int) (host.getProgress() * cellButtons.length)) : -1;
        // Row 0 is the player's cells and row 1 the fox cells, drawn only when there are any.
        for (int row = 0; row < (foxButtons.length > 0 ? 2 : 1); row++) {
            ImageButton[] buttons = row == 0 ? cellButtons : foxButtons;
            for (int index = 0; index < buttons.length; index++) {
                View button = buttons[index];
                paint.setStyle(Paint.Style.FILL);
                // the playing cell lights up unless only the other voice is being played
                int color = index == activeCell && (foxButtons.length == 0 || (row == 0 ? host.source() != 2 : host.source() != 3)) ? 0xFFFFD77C
                        : row == 0 && ((isTimbreScene(config) || isComposeScene(config)) && host.isDone()
                        || isDuetScene(config) && (host.isDone() || host.getAnswers().optInt(index) == 1)
                        || index == host.getSelectedIndex() && !kind.equals("duet")) ? 0xFFD1ECD9 : 0xFFF3E0B8;
                // Green marks the player's cells when a scene is done, duet scene cells holding 1,
                // and the selected cell outside duet; every other cell gets the plain fill.
                paint.setColor(color);
                // Music and duet visuals draw the cell card 3dp inside the button; the other
                // variants let it extend 2dp outside.
                int insetLeft = isMusicVisual() || isDuetVisual() ? dp(3) : -dp(2);
                int insetTop = isMusicVisual() || isDuetVisual() ? dp(3) : -dp(2);
                int insetRight = isMusicVisual() || isDuetVisual() ? dp(3) : -dp(2);
                int insetBottom = isMusicVisual() || isDuetVisual() ? dp(3) : -dp(2);
                canvas.drawRoundRect(button.getLeft() + insetLeft, button.getTop() + insetTop, button.getRight() - insetRight, button.getBottom() - insetBottom, dp(12), dp(12), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(0xFFB89C66);
                canvas.drawRoundRect(button.getLeft() + insetLeft, button.getTop() + insetTop, button.getRight() - insetRight, button.getBottom() - insetBottom, dp(12), dp(12), paint);
                paint.setStyle(Paint.Style.FILL);

                // Compose cells with a note get value + 1 dots along the bottom edge. For example,
                // value 2 gives 3 dots, spaced by one fifth of the width less 12dp.
                if (row == 0 && kind.equals("compose")) {
                    int value = host.getAnswers().optInt(index);
                    if (value >= 0) {
                        paint.setColor(0xFF40846B);
                        float xStep = (button.getWidth() - dp(12)) / 5;
                        for (int step = 0; step <= value; step++) {
                            canvas.drawCircle(button.getLeft() + dp(6) + (step + 0.5f) * xStep, button.getBottom() - dp(5), dp(2.5f), paint);
                        }
                    }
                }
            }
        }
        // The same config test as in refreshState, so outlines appear only where activation was
        // set.
        if (config.optBoolean("visualMusic421") || isTimbreScene(config) || isComposeScene(config)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xFF4E9875);
            for (ImageButton button : noteButtons) {
                if (button.isActivated()) {
                    canvas.drawRoundRect(button.getLeft() + dp(2), button.getTop() + dp(2), button.getRight() - dp(2), button.getBottom() - dp(2), dp(10), dp(10), paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
        }
        // Only the default duet layout relies on these side portraits; the other duet layouts draw
        // their own.
        if (foxButtons.length > 0 && !isWidthLimited() && !isDuetVisual() && !isDuetScene(config)) {
            drawSideIcon(canvas, "v204:cast:0", gridTop);
            drawSideIcon(canvas, "v204:cast:1", gridTop + rowCount * slotSize);
        }
    }

    /**
     * Creates a new drawable on each call and centres a 60dp square on a block rowCount slots
     * tall, matching the fox and rabbit blocks of the default duet layout.
     */
    public final void drawSideIcon(Canvas canvas, String sprite, int top) {
        Drawable drawable = new ResourceDrawable(getContext(), sprite);
        int size = dp(60);
        int drawTop = top + (rowCount * slotSize - size) / 2;
        drawable.setBounds(dp(2), drawTop, dp(2) + size, drawTop + size);
        drawable.draw(canvas);
    }

    /**
     * Draws a note choice as a cast sprite sitting on a colored bar; higher note indices raise the
     * sprite and lengthen the bar, and rests show only the sprite.
     */
    public final class NoteIconDrawable extends Drawable {
        public final Drawable icon;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int noteIndex;

        public NoteIconDrawable(int index) {
            noteIndex = index;
            icon = new ResourceDrawable(getContext(), "v204:cast:" + (index >= 0 ? 2 : 3));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float drawWidth = bounds.width();
            float drawHeight = bounds.height();
            // The sprite is a square 58% of the smaller side of the bounds.
            float iconSize = Math.min(drawWidth * 0.58f, drawHeight * 0.58f);
            float barBottom = bounds.bottom - drawHeight * 0.06f;
            // The top goes up by 9% of the height per note. For example, in 100px bounds, note 0
            // starts at 40px and note 4 at 4px, and a rest sits at 28px.
            float barTop = bounds.top + drawHeight * (noteIndex < 0 ? 0.28f : 0.40f - noteIndex * 0.09f);
            if (noteIndex >= 0) {
                // One color per note value from 0 to 4, so noteIndex must stay within that range.
                int[] colors = {0xFF79B9BE, 0xFF73B98D, 0xFFD4B45A, 0xFFDF996A, 0xFFC188A9};
                paint.setColor(colors[noteIndex]);
                // The bar spans 32% of the width and begins partway down the sprite, so the sprite
                // appears to sit on it.
                canvas.drawRoundRect(bounds.centerX() - drawWidth * 0.16f, barTop + iconSize * 0.45f, bounds.centerX() + drawWidth * 0.16f, barBottom, drawWidth * 0.06f, drawWidth * 0.06f, paint);
            }
            icon.setBounds((int) (bounds.centerX() - iconSize / 2f), (int) barTop, (int) (bounds.centerX() + iconSize / 2f), (int) (barTop + iconSize));
            icon.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            icon.setAlpha(alpha);
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            icon.setColorFilter(colorFilter);
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Draws a filled circle with a rim, two cast sprites side by side and a short arrow
     * underneath.
     */
    public final class CompareIconDrawable extends Drawable {
        public final Drawable leftIcon = new ResourceDrawable(getContext(), "v204:cast:0");
        public final Drawable rightIcon = new ResourceDrawable(getContext(), "v204:cast:1");
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float drawWidth = bounds.width();
            float drawHeight = bounds.height();
            paint.setColor(0xFFFFD66E);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(drawWidth, drawHeight) * 0.47f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(drawWidth * 0.03f);
            paint.setColor(0xFFB77A32);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(drawWidth, drawHeight) * 0.47f, paint);
            paint.setStyle(Paint.Style.FILL);

            leftIcon.setBounds(bounds.left + (int) (drawWidth * 0.10f), bounds.top + (int) (drawHeight * 0.14f), bounds.left + (int) (drawWidth * 0.48f), bounds.top + (int) (drawHeight * 0.73f));
            rightIcon.setBounds(bounds.left + (int) (drawWidth * 0.52f), bounds.top + (int) (drawHeight * 0.14f), bounds.left + (int) (drawWidth * 0.90f), bounds.top + (int) (drawHeight * 0.73f));
            leftIcon.draw(canvas);
            rightIcon.draw(canvas);
            // drawLine ignores the fill style, so the arrow is stroked in the rim color with a
            // width tied to the bounds.
            paint.setStrokeWidth(drawWidth * 0.035f);
            canvas.drawLine(bounds.left + drawWidth * 0.30f, bounds.top + drawHeight * 0.82f, bounds.left + drawWidth * 0.73f, bounds.top + drawHeight * 0.82f, paint);
            canvas.drawLine(bounds.left + drawWidth * 0.73f, bounds.top + drawHeight * 0.82f, bounds.left + drawWidth * 0.62f, bounds.top + drawHeight * 0.74f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            leftIcon.setAlpha(alpha);
            rightIcon.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            leftIcon.setColorFilter(colorFilter);
            rightIcon.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
