/*
 * Hosts one puzzle round, chosen from a JSON config, as a variable experiment ("lab"), a
 * drag-to-target exercise ("drag") or a sticker arrangement ("collage"). When the config passes
 * CreationStudioView.isCollageRoundValid, the whole UI is handed to a CreationStudioView through
 * callbacks; otherwise a layout is inflated and refreshUi builds the matching stage. Every edit
 * follows the same sequence: take a snapshot with copySession, change the session through
 * putField, then call commitSession, which saves through the host and restores the snapshot if the
 * save fails. refreshUi rebuilds the stage when the round index changes and then syncs button
 * states and redraws the BoardView. The focus, attach and detach callbacks feed into canEdit and
 * stop any running animation.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.graphics.ColorUtils;

/**
 * 发现类游戏视图：变量实验（lab）、拖拽放置（drag）和拼搭创作（collage）三种关卡。
 */
public final class DiscoveryView extends LinearLayout {

    /**
     * Control tray created only for visual-discovery lab rounds in buildLabStage; refreshUi calls
     * refreshState on it for those rounds instead of updating the classic setting cards.
     */
    public DiscoveryControls labTray;

    /**
     * Cache of 16 sprite drawables, created on first use by drawSprite and indexed by sprite
     * number; an index of 16 or more would overflow it.
     */
    public ResourceDrawable[] symbolDrawables;

    public int spareIndex;

    /** 页面是否已 detach */
    public boolean detached;

    /**
     * Set true on attach and false on detach; the hear button uses it to choose between speaking
     * the prompt and showing the missing-voice message.
     */
    public boolean voiceReady;

    /**
     * True while a trial or a replay animation runs; canEdit returns false during that time, so
     * every editing path is blocked until the animation ends or haltPlay clears it.
     */
    public boolean trialRunning;

    /** 拼搭面板是否展开微调按钮 */
    public boolean nudgesOpen;

    /**
     * Animator for the running trial or replay. It is set to null when the animation ends normally
     * or after haltPlay cancels it.
     */
    public ValueAnimator trialAnimator;

    /** 每次启动或停止实验都递增，旧动画据此失效 */
    public int animationId;

    /**
     * Car position in ruler units during an animation. It moves from the third setting of the code
     * to getTrialExtent(code); onDraw uses it to place the car and to hide arcs the car has not
     * yet passed.
     */
    public float animatedValue;

    /** 画布视图 */
    public BoardView boardView;

    /** 语音朗读 */
    public SortVoicePresenter speaker;

    /** 拖拽失败计数 */
    public int dragFailures;

    /** 是否处于拼搭对比模式 */
    public boolean compareMode;

    /**
     * Toggled by the goals button in the collage stage to show or hide the goal text; refreshUi
     * sets it back to false whenever a new round is rendered.
     */
    public boolean goalsOpen;

    /** 当前窗口焦点 */
    public boolean windowFocused = true;

    /**
     * Draws the tiled backdrop behind the lab and drag boards.
     */
    public final SpriteRenderer backdrop;

    /** 选中项 */
    public int selectedIndex = -1;

    public int pendingIndex = -1;

    /**
     * Code of the record being replayed, or -1 during a fresh trial. onDraw draws this code while
     * trialRunning is true, and the run button uses it to pick the matching stop message.
     */
    public int trialIndex = -1;

    /** 高亮的实验记录 */
    public int highlightRecord = -1;

    /** 上次渲染的关卡索引 */
    public int renderedRound = -1;

    /**
     * Paints the meadow scene and the workbench strip, for both the collage board and the
     * composition previews.
     */
    public final ZanIconViews.SceneBackgroundPainter sceneRenderer;

    /**
     * Set false by haltPlay and on focus loss, and true again on attach or focus gain; the demo
     * animation and the practice binding both check it before acting.
     */
    public boolean interactive = true;

    /**
     * Board width at the last full collage height calculation in the outer onMeasure; together
     * with the next two fields it lets a repeated measure pass skip the work.
     */
    public int cachedWidth = -1;

    /**
     * Measured height of the panel when the board height was last calculated.
     */
    public int cachedHeight = -1;

    /**
     * Value of renderedRound when the board height was last calculated, so a new round forces a
     * new calculation.
     */
    public int cachedOffset = -1;

    /** 符号色板 */
    public final int[] accentColors = {R.color.zz_game_accent, R.color.zz_workshop_orange, R.color.zz_sort_blue,
            R.color.zz_sort_yellow, R.color.zz_sort_red, R.color.zz_workshop_teal};

    /** 关卡配置 */
    public final JSONObject config;

    /** 游戏会话状态 */
    public JSONObject session;

    /**
     * Host that reports whether the game is active and saves session snapshots; isActive is part
     * of canEdit, and saveState decides whether commitSession keeps a change.
     */
    public final GameSaver.SortGameHost gameListener;

    /**
     * Practice and coaching controller. It is null in studio mode, so only the non-studio paths
     * may use it; applyTutorStyle and refreshUi use it without a null check.
     */
    public final DragController tutor;

    /** 拼搭工作室 */
    public CreationStudioView workshop;

    /**
     * Convenience constructor that passes modular as false.
     */
    public DiscoveryView(Context context, JSONObject config, JSONObject session,
                         GameSaver.SortGameHost gameListener) {
        this(context, config, session, gameListener, false);
    }

    /**
     * Builds the view in one of two modes, depending on whether the config is a valid studio
     * collage round.
     */
    public DiscoveryView(Context context, JSONObject config, JSONObject session,
                         GameSaver.SortGameHost gameListener, boolean modular) {
        super(context);
        this.backdrop = new SpriteRenderer(context);
        this.sceneRenderer = new ZanIconViews.SceneBackgroundPainter(context);
        this.config = config;
        // Drawables referenced by the config are preloaded before any stage is built or drawn.
        ResourceDrawable.preload(context, config);
        // Works on the result of copyObject, not on the caller's object, so later putField calls
        // change this view's own session.
        this.session = PlayLabWorkshopView.copyObject(session);
        this.gameListener = gameListener;
        setOrientation(LinearLayout.VERTICAL);
        // Studio mode: no DragController is created, and the CreationStudioView reads and changes
        // state only through the callbacks below.
        if (CreationStudioView.isCollageRoundValid(config)) {
            this.tutor = null;
            // normalizeSession runs before the studio is built because its callbacks call
            // getRound, which needs a valid round index in the session.
            normalizeSession();
            workshop = new CreationStudioView(context, new CreationStudioView.StudioCallback() {
                @Override
                public JSONObject getRoundConfig() {
                    return DiscoveryView.this.getRound();
                }

                @Override
                public JSONObject state() {
                    return DiscoveryView.this.session;
                }

                @Override
                public boolean canInteract() {
                    return DiscoveryView.this.canEdit();
                }

                // Round count comes straight from the config's "rounds" array.
                @Override
                public int getRoundCount() {
                    return config.optJSONArray("rounds").length();
                }

                @Override
                public void hearPrompt() {
                    if (DiscoveryView.this.speaker != null && DiscoveryView.this.canEdit()) {
                        DiscoveryView.this.speaker.startListening(getRoundConfig().optString("prompt"));
                    }
                }

                // Marks that help was used, committing only when editing is allowed, then returns
                // the text from describeRegions; the text is returned even if the save fails and
                // the flag is rolled back.
                @Override
                public String getSummary() {
                    if (DiscoveryView.this.canEdit()) {
                        JSONObject previous = DiscoveryView.this.copySession();
                        DiscoveryView.this.putField("help", Boolean.TRUE);
                        DiscoveryView.this.commitSession(previous, false);
                    }
                    return DiscoveryView.this.describeRegions();
                }

                @Override
                public void placePiece(int index, int centerX, int centerY) {
                    DiscoveryView.this.setPlacement(index, centerX, centerY);
                }

                // Each piece uses three value slots: x, y and a quarter-turn rotation. Piece 1 at
                // rotation 3 uses field 5, and (3+1)%4 turns it back to 0.
                @Override
                public void rotatePiece(int index) {
                    int field = index * 3 + 2;
                    DiscoveryView.this.setValueAt(field, (DiscoveryView.this.getValues().optInt(field) + 1) % 4);
                }

                @Override
                public void undo() {
                    DiscoveryView.this.undo();
                }

                @Override
                public void reset() {
                    DiscoveryView.this.resetRound();
                }

                @Override
                public void snapshot() {
                    DiscoveryView.this.saveComposition();
                }

                @Override
                public JSONArray getSnapshotValues() {
                    return DiscoveryView.this.getCompositionMemory();
                }

                @Override
                public void restoreValues() {
                    DiscoveryView.this.restoreComposition();
                }

                @Override
                public void submit() {
                    DiscoveryView.this.submitRoundResult();
                }
            });
            addView(workshop, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        // Classic mode: the layout is inflated into this view before the DragController is created
        // and before findViewById is called, because both need the inflated children.
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        this.tutor = new DragController(this, "discovery");
        normalizeSession();
        // The five fixed toolbar buttons get the tutor styling.
        int[] buttons = {R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo,
                R.id.workshop_reset, R.id.workshop_check};
        for (int buttonId : buttons) {
            applyTutorStyle((TextView) findViewById(buttonId));
        }
        findViewById(R.id.workshop_hear).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (!canEdit()) {
                    return;
                }
                // Voice is treated as ready from attach until detach; otherwise the user sees a
                // message instead of speech.
                if (voiceReady) {
                    speaker.startListening(getRound().optString("prompt"));
                } else {
                    showMessageRes(R.string.zz_sort_voice_missing);
                }
            }
        });
        findViewById(R.id.workshop_hint).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (!canEdit()) {
                    return;
                }
                // Taking a snapshot first means a failed save rolls the help flag back, and the
                // tip is shown only when the commit succeeds.
                JSONObject previous = copySession();
                putField("help", Boolean.TRUE);
                if (commitSession(previous, false)) {
                    tutor.showTip(getRound().optString("prompt") + "\n\n" + getRound().optString("explanation"));
                }
            }
        });
        findViewById(R.id.workshop_undo).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                undo();
            }
        });
        findViewById(R.id.workshop_reset).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                resetRound();
            }
        });
        findViewById(R.id.workshop_check).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                submitRoundResult();
            }
        });
        // Practice gestures are bound only for classic drag and collage rounds; the lambda checks
        // interactive and canEdit again on each use.
        if (!getKind().equals("lab") && !isVisualDiscovery()) {
            this.tutor.bindPractice(getKind().equals("collage") ? "collage" : "drag",
                    () -> interactive && canEdit());
        }
        // renderedRound starts at -1, so this first refresh always builds the stage.
        refreshUi();
    }

    /**
     * Loads a named discovery config through the shared asset loader; loader errors are passed on
     * to the caller.
     */
    public static JSONObject loadConfig(Context context, String name) throws Exception {
        return AssetLoader.loadForestGame(context, "discovery", name);
    }

    /**
     * Appends a full-width horizontal row. Baseline alignment is off so that buttons of different
     * heights in the row are not shifted to line up their text.
     */
    public final LinearLayout addRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    /**
     * 开始一次变量实验，动画结束后写入第一或第二条记录。
     */
    public final void runTrial() {
        // Editing guard; it also fails while another trial is running, so only one trial animation
        // runs at a time.
        if (!canEdit()) {
            return;
        }
        // Slot 4 holds the second record; once it is filled both records are taken, and the user
        // has to clear them or use retrySecondEvidence first.
        if (getValues().optInt(4) >= 0) {
            showMessageRes(R.string.zz_ds_full);
            return;
        }
        // The result goes into the first empty record slot. For values [1,2,0,-1,-1] this is slot
        // 3, and once slot 3 is filled it is slot 4.
        final int slot = getValues().optInt(3) < 0 ? 3 : 4;
        // The three current settings are packed into one code; settings [1,2,0] give 1+2*3+0*9 =
        // 7.
        final int code = encodeValues(getValues());
        // The token captures this run. Any later start or haltPlay increments animationId, so the
        // end callback of a stale animator returns without changing anything.
        final int token = ++animationId;
        highlightRecord = -1;
        trialIndex = -1;
        trialRunning = true;
        // The car starts at the third setting. For code 7 ([1,2,0]) it starts at 0 and ends at
        // getTrialExtent(7) = 0 + 2*3 = 6.
        animatedValue = toCoordinates(code)[2];
        // Refreshing before the animator starts shows the disabled state, since trialRunning now
        // makes canEdit false.
        refreshUi();
        trialAnimator = ValueAnimator.ofFloat(animatedValue, getTrialExtent(code));
        trialAnimator.setDuration(850L);
        trialAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedValue = (Float) animation.getAnimatedValue();
                View board = boardView;
                if (board != null) {
                    board.invalidate();
                }
            }
        });
        trialAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (token != animationId) {
                    return;
                }
                trialRunning = false;
                trialAnimator = null;
                // If editing became impossible during the run (the host went inactive or the game
                // completed), nothing is recorded and only the UI is refreshed.
                if (!canEdit()) {
                    refreshUi();
                    return;
                }
                // trialRunning is already false here, so canEdit allows the write; setValueAt goes
                // through submitValues, which validates the code, adds a history entry and saves
                // it.
                setValueAt(slot, code);
            }
        });
        trialAnimator.start();
    }

    /**
     * 重放一条已有的实验记录。
     */
    public final void replayRecord(int record) {
        // Replays only a code that is currently stored in slot 3 or slot 4. It skips the focus and
        // completed checks in canEdit, so old records can still be replayed after the game is
        // finished.
        if (detached || trialRunning || !gameListener.isActive() || record < 0
                || (record != getValues().optInt(3) && record != getValues().optInt(4))) {
            return;
        }
        // Shares the token scheme with runTrial, so a replay and a trial cannot both finish and
        // write state.
        final int token = ++animationId;
        highlightRecord = record;
        trialIndex = record;
        trialRunning = true;
        // trialIndex now equals the record, so onDraw draws this record's arcs instead of the
        // current settings while the replay runs.
        animatedValue = toCoordinates(record)[2];
        refreshUi();
        // Clears any earlier feedback while the replay plays.
        showMessage("");
        trialAnimator = ValueAnimator.ofFloat(animatedValue, getTrialExtent(record));
        trialAnimator.setDuration(850L);
        trialAnimator.addUpdateListener(animation -> {
            animatedValue = (Float) animation.getAnimatedValue();
            View board = boardView;
            if (board != null) {
                board.invalidate();
            }
        });
        trialAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (token != animationId) {
                    return;
                }
                // A replay writes nothing to the session; it only clears the running state and
                // redraws.
                trialRunning = false;
                trialIndex = -1;
                trialAnimator = null;
                refreshUi();
            }
        });
        trialAnimator.start();
    }

    /**
     * 清除第二条记录，把设置恢复为第一条记录的取值。
     */
    public final void retrySecondEvidence() {
        // Does nothing unless a second record exists, because the purpose is to discard that
        // record and try again.
        if (!canEdit() || getValues().optInt(4) < 0) {
            return;
        }
        // The settings are reset to the first record's decoded values and slot 4 is cleared. For
        // slot 3 = 7 the values become [1,2,0,7,-1].
        int[] first = toCoordinates(getValues().optInt(3));
        JSONArray next = PlayLabWorkshopView.copyArray(getValues());
        try {
            for (int i = 0; i < 3; i++) {
                next.put(i, first[i]);
            }
            next.put(4, -1);
        } catch (JSONException ignored) {
            return;
        }
        // submitValues may reject the change or fail to save; the check that follows confirms slot
        // 4 was actually cleared before the UI reacts.
        submitValues(next);
        if (getValues().optInt(4) >= 0) {
            return;
        }
        // The remaining first record is highlighted so the user can see which trial stays.
        highlightRecord = getValues().optInt(3);
        boardView.invalidate();
        showMessage(formatString(R.string.zz_dx_retry_second_done, getFactorName()));
        ((ScrollView) findViewById(R.id.xp_scroll)).scrollTo(0, 0);
    }

    /**
     * 滚动到证据区域。
     */
    public final void scrollToEvidence() {
        // The evidence section is GONE until a second record exists, so there is nothing to scroll
        // to before that.
        if (detached || trialRunning || !gameListener.isActive() || getValues().optInt(4) < 0) {
            return;
        }
        final ScrollView scroller = findViewById(R.id.xp_scroll);
        View target = findViewWithTag("ds-evidence");
        Rect visible = new Rect();
        // The target's drawing rect is converted into the scroll view's coordinates to find its
        // offset within the scrolled content.
        target.getDrawingRect(visible);
        scroller.offsetDescendantRectToMyCoords(target, visible);
        if (PanelHelper.areAnimationsEnabled()) {
            scroller.smoothScrollTo(0, visible.top);
        } else {
            scroller.scrollTo(0, visible.top);
        }
    }

    /**
     * 撤销到上一条历史记录。
     */
    public final void undo() {
        // Nothing happens when the history is empty; undo does not push a history entry of its
        // own, so repeated undos step further back.
        if (!canEdit() || session.optJSONArray("history").length() == 0) {
            return;
        }
        if (boardView != null) {
            boardView.stopDemo();
        }
        JSONObject previous = copySession();
        JSONArray history = session.optJSONArray("history");
        // The last history entry becomes the current values, and is then removed from the history
        // array in place; the earlier copySession keeps the old history in case the save fails.
        putField("values", PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1)));
        history.remove(history.length() - 1);
        // Any change to the values clears a previous pass, so the check has to be done again.
        putField("roundPassed", Boolean.FALSE);
        boolean saved = commitSession(previous, false);
        pendingIndex = -1;
        refreshUi();
        if (saved) {
            showMessage("");
        }
    }

    /**
     * 检查当前答案；已通过时进入下一关。
     */
    public final void submitRoundResult() {
        if (!canEdit()) {
            return;
        }
        if (boardView != null) {
            boardView.stopDemo();
        }
        JSONObject previous = copySession();
        // A round that has already passed is advanced on the second press: the round index goes
        // up, the saved composition is dropped, the values reset to the new round's "initial"
        // array and the history is cleared.
        if (session.optBoolean("roundPassed")) {
            putField("round", session.optInt("round") + 1);
            session.remove("compositionMemory");
            putField("values", PlayLabWorkshopView.copyArray(getRound().optJSONArray("initial")));
            putField("history", new JSONArray());
            putField("roundPassed", Boolean.FALSE);
            pendingIndex = -1;
            selectedIndex = -1;
            boolean saved = commitSession(previous, false);
            refreshUi();
            if (saved) {
                showMessage("");
            }
            return;
        }
        // A wrong answer only shows the reason and the retry feedback; the session is not changed.
        if (!isSolved(getRound(), getValues())) {
            showMessage(explainFailure());
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            return;
        }
        // Completion means the last round was just solved; with 4 rounds, passing round 3 sets
        // completed. From then on canEdit returns false, so the branch above can no longer move
        // past the last round.
        boolean completed = session.optInt("round") == config.optJSONArray("rounds").length() - 1;
        putField("completed", completed);
        putField("roundPassed", Boolean.TRUE);
        // The completed flag is passed to the host so it can save the final state as a finished
        // game.
        boolean saved = commitSession(previous, completed);
        refreshUi();
        if (saved) {
            if (speaker != null) {
                speaker.stopListening();
            }
            showMessageRes(completed ? R.string.zz_xp_done : R.string.zz_xp_pass);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            // The success pulse needs the view attached and a tutor, which does not exist in
            // studio mode.
            if (isAttachedToWindow() && tutor != null) {
                tutor.startPulse(boardView);
            }
        }
    }

    /**
     * 把当前拼搭方案保存为本关的记忆。
     */
    public final void saveComposition() {
        // Only collage rounds keep a composition memory.
        if (!canEdit() || !getKind().equals("collage")) {
            return;
        }
        // Only a solved arrangement can be kept; getCompositionMemory drops anything unsolved
        // anyway.
        if (!isSolved(getRound(), getValues())) {
            showMessage(explainFailure());
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            return;
        }
        JSONArray memory = getCompositionMemory();
        // Saving an arrangement identical to the memory (compared by JSON text) is skipped, so no
        // save is made for nothing.
        if (memory != null && memory.toString().equals(getValues().toString())) {
            return;
        }
        JSONObject previous = copySession();
        // The memory records the round together with the values so that getCompositionMemory can
        // ignore memory from another round.
        JSONObject next = new JSONObject();
        PlayLabWorkshopView.putJson(next, "round", session.optInt("round"));
        PlayLabWorkshopView.putJson(next, "values", PlayLabWorkshopView.copyArray(getValues()));
        putField("compositionMemory", next);
        boolean saved = commitSession(previous, false);
        refreshUi();
        if (saved) {
            showMessageRes(R.string.zz_cp_kept);
        }
    }

    /**
     * Selection lives only in the view and is not saved; there is no bounds check, because callers
     * pass a valid piece index.
     */
    public final void selectIndex(int index) {
        if (!canEdit()) {
            return;
        }
        selectedIndex = index;
        refreshUi();
    }

    /**
     * 设置某个对象的位置，(-1, -1) 表示放回托盘。
     */
    public final void setPlacement(int index, int x, int y) {
        if (!canEdit()) {
            return;
        }
        JSONArray next = PlayLabWorkshopView.copyArray(getValues());
        try {
            // x goes to field index*3 and y to index*3+1, so piece 2 writes fields 6 and 7 and its
            // rotation in field 8 is unchanged. Validation happens in submitValues, so (-1,-1) is
            // accepted as "in tray" while (-1,40) is rejected.
            next.put(index * 3, x);
            next.put(index * 3 + 1, y);
        } catch (Exception ignored) {
            return;
        }
        submitValues(next);
    }

    /**
     * Changes one value slot through submitValues; an index outside the current array is ignored
     * instead of growing the array.
     */
    public final void setValueAt(int index, int value) {
        if (!canEdit() || index < 0 || index >= getValues().length()) {
            return;
        }
        JSONArray next = PlayLabWorkshopView.copyArray(getValues());
        try {
            next.put(index, value);
        } catch (JSONException ignored) {
            return;
        }
        submitValues(next);
    }

    /**
     * 切换编辑和对比模式。
     */
    public final void setCompareMode(boolean composition) {
        // Compare mode cannot be entered without a valid saved composition, because the comparison
        // panel needs both snapshots.
        if (!canEdit() || (composition && getCompositionMemory() == null)) {
            return;
        }
        compareMode = composition;
        refreshUi();
        if (workshop == null) {
            // In classic mode the scroll to the top is posted so it runs after the layout changes
            // that refreshUi causes.
            final ScrollView scrollView = findViewById(R.id.xp_scroll);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (isAttachedToWindow()) {
                        scrollView.scrollTo(0, 0);
                    }
                }
            });
        }
    }

    /**
     * 校验并提交新的取值，同时记录历史。
     */
    public final void submitValues(JSONArray next) {
        // Identical values (compared by JSON text) do nothing, so taps that change nothing add no
        // history and no save.
        if (!canEdit() || next.toString().equals(getValues().toString())) {
            return;
        }
        // Invalid values are rejected before anything changes, with the retry message; this is how
        // out-of-range steps and wrong drag targets are refused.
        if (!isValidAnswer(getRound(), next)) {
            showMessageRes(R.string.zz_pl_retry);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            return;
        }
        if (boardView != null) {
            boardView.stopDemo();
        }
        JSONObject previous = copySession();
        // pushHistory runs before the values are replaced, so the entry it stores is the state
        // that undo goes back to.
        pushHistory();
        putField("values", next);
        putField("roundPassed", Boolean.FALSE);
        boolean saved = commitSession(previous, false);
        refreshUi();
        if (saved) {
            showMessage("");
        }
    }

    /**
     * Draws sprite number index into the given rectangle, creating its drawable the first time;
     * index must be below 16.
     */
    public final void drawSprite(Canvas c, int index, float left, float top, float right, float bottom) {
        if (symbolDrawables == null) {
            symbolDrawables = new ResourceDrawable[16];
        }
        if (symbolDrawables[index] == null) {
            symbolDrawables[index] = new ResourceDrawable(getContext(), "v233:discovery:" + index);
        }
        symbolDrawables[index].setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        symbolDrawables[index].draw(c);
    }

    /**
     * 把三个设置值编码为一个实验编号。
     */
    public static int encodeValues(JSONArray values) {
        return values.optInt(0) + values.optInt(1) * 3 + values.optInt(2) * 9;
    }

    /**
     * 实验编号对应的终点位置。
     */
    public static int getTrialExtent(int index) {
        return toCoordinates(index)[2] + cellArea(index);
    }

    /**
     * 把实验编号解码为三个设置值。
     */
    public static int[] toCoordinates(int index) {
        return new int[]{index % 3, index / 3 % 3, index / 9};
    }

    /**
     * Number of ruler units a trial covers: one lane per first-setting step, each lane as long as
     * the second setting plus one. Code 23 ([2,1,2]) gives 3*2 = 6.
     */
    public static int cellArea(int index) {
        int[] coordinate = toCoordinates(index);
        return (coordinate[0] + 1) * (coordinate[1] + 1);
    }

    /**
     * Creates a styled, focusable label button with a tag so refreshUi can find it. Weighted
     * buttons get zero width and weight 1 to share a row equally; others fill the width. The click
     * runs the action without an editing check, so each action checks for itself.
     */
    public final TextView addButton(String text, String tag, LinearLayout parent, Runnable action, boolean weighted) {
        TextView button = newLabel(text);
        applyTutorStyle(button);
        button.setTag(tag);
        button.setFocusable(true);
        button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                action.run();
            }
        });
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                weighted ? 0 : MATCH_PARENT, WRAP_CONTENT, weighted ? 1.0F : 0.0F);
        // Half the game gap on every side gives a full gap between neighbouring buttons.
        int gap = getDimenPixels(R.dimen.zz_game_gap) / 2;
        params.setMargins(gap, gap, gap, gap);
        parent.addView(button, params);
        return button;
    }

    /**
     * Needs the tutor, which is only present in classic mode.
     */
    public final void applyTutorStyle(TextView view) {
        tutor.styleButtonView(view);
    }

    /**
     * mutate() gives this button its own drawable copy, so the tint and bounds set here do not
     * affect other users of the same resource; the text is cleared and the icon sits above it.
     */
    public final void setStepIcon(TextView view, boolean plus) {
        Drawable drawable = getContext().getDrawable(plus ? R.drawable.zz_lab_step_plus : R.drawable.zz_lab_step_minus)
                .mutate();
        drawable.setTintList(getContext().getColorStateList(R.color.zz_fg_button_ink));
        int size = getDimenPixels(R.dimen.zz_dx_step_icon);
        drawable.setBounds(0, 0, size, size);
        view.setText("");
        view.setCompoundDrawables(null, drawable, null, null);
        view.setCompoundDrawablePadding(0);
        view.setIncludeFontPadding(false);
    }

    /**
     * Returns the live values array stored in the session, not a copy; callers copy it before
     * changing it and read it again after a commit, because a rollback replaces the session.
     */
    public final JSONArray getValues() {
        return session.optJSONArray("values");
    }

    /**
     * 将会话状态写入单一持久化入口，失败时回滚。
     */
    public final boolean commitSession(JSONObject previous, boolean completedGame) {
        // The host receives a copy of the session. On success, PanelHelper compares the previous
        // snapshot with the new session; if the host is inactive or the save fails, the whole
        // session is replaced by the snapshot, undoing every putField made since copySession.
        if (gameListener.isActive() && gameListener.saveState(copySession(), completedGame)) {
            PanelHelper.updateIfChanged(this, previous, session, completedGame);
            return true;
        }
        // After a rollback, any array taken earlier from getValues belongs to the discarded
        // session, which is why callers re-read values after committing.
        session = previous;
        showMessageRes(R.string.zz_sort_unsaved);
        ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
        return false;
    }

    /**
     * 清理无效会话。
     */
    public final void normalizeSession() {
        // An out-of-range round index wipes the session; getRound then reads the missing index as
        // 0, so the game restarts at round 0.
        if (session.optInt("round") < 0 || session.optInt("round") >= config.optJSONArray("rounds").length()) {
            session = new JSONObject();
        }
        // Missing or invalid values are replaced by the round's "initial" array.
        if (!isValidAnswer(getRound(), getValues())) {
            putField("values", PlayLabWorkshopView.copyArray(getRound().optJSONArray("initial")));
        }
        JSONArray history = session.optJSONArray("history");
        JSONArray kept = new JSONArray();
        if (history != null) {
            // Keeps at most the last 50 history entries and only the valid ones; with 60 stored
            // entries, indices 10 to 59 are checked.
            for (int i = Math.max(0, history.length() - 50); i < history.length(); i++) {
                if (isValidAnswer(getRound(), history.optJSONArray(i))) {
                    kept.put(history.optJSONArray(i));
                }
            }
        }
        putField("history", kept);
        // A stored pass or completion counts only if the current values really solve the round.
        if (!isSolved(getRound(), getValues())) {
            putField("completed", Boolean.FALSE);
            putField("roundPassed", Boolean.FALSE);
        }
        // Completion is possible only on the last round index.
        if (session.optInt("round") != config.optJSONArray("rounds").length() - 1) {
            putField("completed", Boolean.FALSE);
        }
        // Stale or invalid composition memory is removed from the session entirely.
        if (getCompositionMemory() == null) {
            session.remove("compositionMemory");
        }
    }

    /**
     * 本关保存的拼搭方案，无效时返回 null。
     */
    public final JSONArray getCompositionMemory() {
        // Returns null when the round is not a collage, when there is no memory, when the memory
        // belongs to another round, or when the stored values do not solve this round.
        JSONObject root = session.optJSONObject("compositionMemory");
        if (!getKind().equals("collage") || root == null
                || root.optInt("round", -1) != session.optInt("round")) {
            return null;
        }
        JSONArray saved = root.optJSONArray("values");
        // Returns the array held inside the session; restoreComposition copies it before
        // submitting.
        return isSolved(getRound(), saved) ? saved : null;
    }

    /**
     * Syncs the collage editor and comparison panels with the composition memory and compareMode.
     */
    public final void updateCompositionUi() {
        JSONArray saved = getCompositionMemory();
        boolean compare = saved != null;
        // The comparison panel appears only when memory exists and compare mode is on; the editor
        // is shown in every other case.
        findViewWithTag("ds-composition-comparison").setVisibility(compare && compareMode ? VISIBLE : GONE);
        findViewWithTag("ds-studio-editor").setVisibility(compare && compareMode ? GONE : VISIBLE);
        findViewWithTag("ds-edit-composition").setSelected(!compareMode);
        findViewWithTag("ds-review-composition").setSelected(compareMode);
        findViewWithTag("ds-review-composition").setEnabled(canEdit() && compare);
        TextView save = (TextView) findViewWithTag("ds-keep-composition");
        save.setText(compare ? R.string.zz_studio_update : R.string.zz_studio_save);
        // Save is enabled when there is nothing saved yet or when the current arrangement differs
        // from the saved one.
        save.setEnabled(canEdit() && (!compare || !saved.toString().equals(getValues().toString())));
        findViewWithTag("ds-continue-composition").setEnabled(canEdit() && compare);
        findViewWithTag("ds-restore-composition").setEnabled(canEdit() && compare
                && !saved.toString().equals(getValues().toString()));
        if (!compare) {
            return;
        }
        StringBuilder changed = new StringBuilder();
        JSONArray labels = getRound().optJSONArray("labels");
        // A piece counts as changed when any of its three fields (x, y, rotation) differs from the
        // saved copy; the labels of changed pieces are joined with the join string.
        for (int i = 0; i < labels.length(); i++) {
            if (saved.optInt(i * 3) != getValues().optInt(i * 3)
                    || saved.optInt(i * 3 + 1) != getValues().optInt(i * 3 + 1)
                    || saved.optInt(i * 3 + 2) != getValues().optInt(i * 3 + 2)) {
                if (changed.length() > 0) {
                    changed.append(formatString(R.string.zz_cp_join));
                }
                changed.append(labels.optString(i));
            }
        }
        // Because of how the ternary groups, the validity line is added only when something
        // changed; an unchanged arrangement shows just the "same" text.
        setTextByTag("ds-composition-summary", changed.length() == 0
                ? formatString(R.string.zz_cp_same) : formatString(R.string.zz_cp_changed, changed)
                + "\n" + (isSolved(getRound(), getValues())
                ? formatString(R.string.zz_cp_both_valid) : explainFailure()));
        findViewWithTag("ds-composition-before").invalidate();
        findViewWithTag("ds-composition-after").invalidate();
        findViewWithTag("ds-composition-before").setContentDescription(describeSnapshot(saved, R.string.zz_cp_previous));
        findViewWithTag("ds-composition-after").setContentDescription(describeSnapshot(getValues(), R.string.zz_cp_current));
    }

    /**
     * 恢复保存的拼搭方案。
     */
    public final void restoreComposition() {
        // Editing guard; restoring changes the session.
        if (!canEdit()) {
            return;
        }
        JSONArray saved = getCompositionMemory();
        if (saved == null || saved.toString().equals(getValues().toString())) {
            return;
        }
        String expected = saved.toString();
        submitValues(PlayLabWorkshopView.copyArray(saved));
        // submitValues may reject the values or fail to save, so restoring counts as done only if
        // the values now match the saved text exactly.
        if (!getValues().toString().equals(expected)) {
            return;
        }
        // Leaves compare mode only after a successful restore, so a failed restore keeps the
        // comparison on screen.
        setCompareMode(false);
        showMessageRes(R.string.zz_cp_restored);
        if (tutor != null) {
            tutor.scrollIntoView(boardView);
        }
    }

    /**
     * Round config chosen by the session's round index, which counts as 0 when missing.
     */
    public final JSONObject getRound() {
        return config.optJSONArray("rounds").optJSONObject(session.optInt("round"));
    }

    /**
     * Round kind; refreshUi and the stage builders treat any kind other than "lab" or "drag" as
     * collage.
     */
    public final String getKind() {
        return getRound().optString("kind");
    }

    /**
     * True for rounds flagged to use sprite art and the DiscoveryControls tray instead of the
     * classic setting cards.
     */
    public final boolean isVisualDiscovery() {
        return getRound().optBoolean("visualDiscovery233");
    }

    /**
     * Editing requires window focus, attachment, no running trial, an active host and an
     * unfinished game; every mutating method checks it.
     */
    public final boolean canEdit() {
        return windowFocused && !detached && !trialRunning && gameListener.isActive()
                && !session.optBoolean("completed");
    }

    /** 说明当前答案为何不成立。 */
    public final String explainFailure() {
        // For lab rounds the explanation is the evidence description; for drag rounds it is a
        // fixed remaining-items message.
        if (getKind().equals("lab")) {
            return describeEvidence();
        }
        if (getKind().equals("drag")) {
            return formatString(R.string.zz_dx_drag_remaining);
        }
        // Collage: the first piece outside its region box (inclusive bounds left, top, right,
        // bottom) is reported first, then the first broken relation.
        JSONArray labels = getRound().optJSONArray("labels");
        for (int i = 0; i < getRound().optInt("count"); i++) {
            JSONArray r = getRound().optJSONArray("regions").optJSONArray(i);
            if (getValues().optInt(i * 3) < r.optInt(0) || getValues().optInt(i * 3) > r.optInt(2)
                    || getValues().optInt(i * 3 + 1) < r.optInt(1)
                    || getValues().optInt(i * 3 + 1) > r.optInt(3)) {
                return formatString(R.string.zz_dx_region_retry, labels.optString(i));
            }
        }
        JSONArray relations = getRound().optJSONArray("relations");
        for (int i = 0; i < relations.length(); i++) {
            JSONArray r = relations.optJSONArray(i);
            // A relation [a,b] needs piece a's x plus 10 to be no more than piece b's x; x values
            // 40 and 45 fail, since 50 > 45.
            if (getValues().optInt(r.optInt(0) * 3) + 10
                    > getValues().optInt(r.optInt(1) * 3)) {
                return formatString(R.string.zz_dx_relation_retry,
                        labels.optString(r.optInt(0)), labels.optString(r.optInt(1)));
            }
        }
        return formatString(R.string.zz_pl_retry);
    }

    /** 描述区域和关系，不给出具体坐标。 */
    public final String describeRegions() {
        // Splits pieces into an upper band and a lower band and lists the label names of each,
        // then adds one line per relation. No coordinates are given.
        JSONArray labels = getRound().optJSONArray("labels");
        StringBuilder regions = new StringBuilder();
        for (int band = 0; band < 2; band++) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < labels.length(); i++) {
                // A region is in the upper band when its bottom edge is above the split; with
                // split 50, region [10,5,40,45] is upper.
                boolean upper = getRound().optJSONArray("regions").optJSONArray(i)
                        .optInt(3) < getRound().optInt("split");
                if (upper != (band == 0)) {
                    continue;
                }
                if (names.length() > 0) {
                    names.append("、");
                }
                names.append(labels.optString(i));
            }
            if (names.length() > 0) {
                if (regions.length() > 0) {
                    regions.append("\n");
                }
                regions.append(formatString(band == 0
                        ? R.string.zz_dx_upper : R.string.zz_dx_lower, names));
            }
        }
        JSONArray relations = getRound().optJSONArray("relations");
        for (int i = 0; i < relations.length(); i++) {
            JSONArray relation = relations.optJSONArray(i);
            regions.append("\n").append(formatString(R.string.zz_dx_relation,
                    labels.optString(relation.optInt(0)),
                    labels.optString(relation.optInt(1))));
        }
        return regions.toString();
    }

    /** 拼搭快照的无障碍描述。 */
    public final String describeSnapshot(JSONArray values, int titleId) {
        // Builds an accessibility text for one arrangement, one entry per piece: either in the
        // tray, or at a vertical band, a horizontal third and a rotation in degrees.
        StringBuilder summary = new StringBuilder(formatString(titleId));
        JSONArray labels = getRound().optJSONArray("labels");
        String[] vertical = getResources().getStringArray(R.array.zz_cp_vertical);
        String[] horizontal = getResources().getStringArray(R.array.zz_cp_horizontal);
        for (int i = 0; i < labels.length(); i++) {
            if (values.optInt(i * 3) < 0) {
                summary.append(formatString(R.string.zz_cp_in_tray, labels.optString(i)));
            } else {
                // Vertical band compares y with split; the horizontal third is x/34 capped at 2,
                // so x 6–33 → 0, 34–67 → 1, 68 and above → 2; rotation 3 is reported as 270.
                summary.append(formatString(R.string.zz_cp_position, labels.optString(i),
                        vertical[values.optInt(i * 3 + 1)
                        < getRound().optInt("split") ? 0 : 1],
                        horizontal[Math.min(2, values.optInt(i * 3) / 34)],
                        values.optInt(i * 3 + 2) * 90));
            }
        }
        return summary.toString();
    }

    /**
     * Describes the lab evidence: asks for the first or the second trial while one is missing,
     * otherwise lists what is wrong with the pair.
     */
    public final String describeEvidence() {
        if (getValues().optInt(3) < 0) {
            return formatString(R.string.zz_dx_evidence_first);
        }
        if (getValues().optInt(4) < 0) {
            return formatString(R.string.zz_dx_evidence_second, getFactorName());
        }
        int[] first = toCoordinates(getValues().optInt(3));
        int[] second = toCoordinates(getValues().optInt(4));
        StringBuilder problems = new StringBuilder();
        String[] factors = getResources().getStringArray(R.array.zz_ds_factors);
        for (int i = 0; i < 3; i++) {
            // A setting is wrong when whether it changed does not match whether it is the factor
            // under test: the factor must change and the other two must stay the same.
            if ((first[i] != second[i]) != (i == getRound().optInt("factor"))) {
                if (problems.length() > 0) {
                    problems.append(formatString(R.string.zz_dx_evidence_join));
                }
                problems.append(formatString(i == getRound().optInt("factor") ? R.string.zz_dx_evidence_missing
                        : R.string.zz_dx_evidence_extra, factors[i]));
            }
        }
        return formatString(R.string.zz_dx_evidence_retry, problems.toString());
    }

    /**
     * Display name of the factor under test, looked up by the round's "factor" index.
     */
    public final String getFactorName() {
        return getResources().getStringArray(R.array.zz_ds_factors)[getRound().optInt("factor")];
    }

    /** 重置当前关到初始方案。 */
    public final void resetRound() {
        // Editing guard; resetting changes the session.
        if (!canEdit()) {
            return;
        }
        if (boardView != null) {
            boardView.stopDemo();
        }
        JSONObject previous = copySession();
        // The pre-reset values go into history, so a reset can be undone.
        pushHistory();
        putField("values", PlayLabWorkshopView.copyArray(getRound().optJSONArray("initial")));
        putField("roundPassed", Boolean.FALSE);
        boolean saved = commitSession(previous, false);
        pendingIndex = -1;
        selectedIndex = -1;
        refreshUi();
        if (saved) {
            showMessage("");
        }
    }

    /** 检查取值数组是否符合本关的格式和范围。 */
    public static boolean isValidAnswer(JSONObject round, JSONArray values) {
        // The array must exist and have exactly as many entries as the round's "initial" array.
        if (values == null || values.length() != round.optJSONArray("initial").length()) {
            return false;
        }
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i);
            // Each entry must be a whole number stored as a Number; 3.0 passes and 2.5 or a string
            // fails.
            if (!(value instanceof Number) || ((Number) value).doubleValue()
                    != ((Number) value).intValue()) {
                return false;
            }
        }
        String kind = round.optString("kind");
        // Lab layout: three settings from 0 up to each limit, then two record slots holding -1 or
        // a code from 0 to 26 whose decoded settings are also within limits.
        if (kind.equals("lab")) {
            for (int i = 0; i < 3; i++) {
                if (values.optInt(i) < 0 || values.optInt(i)
                        > round.optJSONArray("limits").optInt(i)) {
                    return false;
                }
            }
            for (int i = 3; i < 5; i++) {
                if (values.optInt(i) < -1 || values.optInt(i) > 26) {
                    return false;
                }
                if (values.optInt(i) < 0) {
                    continue;
                }
                int[] trial = toCoordinates(values.optInt(i));
                for (int j = 0; j < 3; j++) {
                    if (trial[j] > round.optJSONArray("limits").optInt(j)) {
                        return false;
                    }
                }
            }
            // A second record without a first is invalid.
            return values.optInt(4) < 0 || values.optInt(3) >= 0;
        }
        // Drag layout: each slot is -1 or its own index, so a piece can never be stored on the
        // wrong target.
        if (kind.equals("drag")) {
            for (int i = 0; i < values.length(); i++) {
                // 未放置 (-1) 或放到自己的目标上。
                if (values.optInt(i) != -1 && values.optInt(i) != i) {
                    return false;
                }
            }
            return true;
        }
        // Collage layout: per piece, a rotation from 0 to 3, and either the tray marker (-1,-1) or
        // x from 6 to 94 and y from 6 to 80.
        for (int i = 0; i < round.optInt("count"); i++) {
            int x = values.optInt(i * 3);
            int y = values.optInt(i * 3 + 1);
            int rotation = values.optInt(i * 3 + 2);
            if (rotation < 0 || rotation > 3
                    || (x != -1 || y != -1) && (x < 6 || x > 94 || y < 6 || y > 80)) {
                return false;
            }
        }
        return true;
    }

    /** 检查取值数组是否解出本关。 */
    public static boolean isSolved(JSONObject round, JSONArray values) {
        // Anything invalid is also unsolved.
        if (!isValidAnswer(round, values)) {
            return false;
        }
        String kind = round.optString("kind");
        // Lab is solved when both records exist and differ only in the factor. With factor 1,
        // codes 7 ([1,2,0]) and 4 ([1,1,0]) solve it.
        if (kind.equals("lab")) {
            if (values.optInt(3) < 0 || values.optInt(4) < 0) {
                return false;
            }
            int[] first = toCoordinates(values.optInt(3));
            int[] second = toCoordinates(values.optInt(4));
            for (int i = 0; i < 3; i++) {
                if (i == round.optInt("factor") ? first[i] == second[i] : first[i] != second[i]) {
                    return false;
                }
            }
            return true;
        }
        // Drag is solved only when every slot holds its own index.
        if (kind.equals("drag")) {
            for (int i = 0; i < values.length(); i++) {
                if (values.optInt(i) != i) {
                    return false;
                }
            }
            return true;
        }
        // Collage is solved when every piece lies inside its region box, bounds included, and
        // every relation keeps the 10-unit gap used by explainFailure.
        for (int i = 0; i < round.optInt("count"); i++) {
            JSONArray r = round.optJSONArray("regions").optJSONArray(i);
            if (values.optInt(i * 3) < r.optInt(0) || values.optInt(i * 3) > r.optInt(2)
                    || values.optInt(i * 3 + 1) < r.optInt(1)
                    || values.optInt(i * 3 + 1) > r.optInt(3)) {
                return false;
            }
        }
        JSONArray relations = round.optJSONArray("relations");
        for (int i = 0; i < relations.length(); i++) {
            JSONArray relation = relations.optJSONArray(i);
            if (values.optInt(relation.optInt(0) * 3) + 10
                    > values.optInt(relation.optInt(1) * 3)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes one key into the live session; callers take copySession beforehand so commitSession
     * can roll back.
     */
    public final void putField(String name, Object value) {
        PlayLabWorkshopView.putJson(session, name, value);
    }

    /**
     * Snapshot used both as the rollback copy and as the copy handed to the host.
     */
    public final JSONObject copySession() {
        return PlayLabWorkshopView.copyObject(session);
    }

    /** 写入一条有界尝试历史（最多 50 条）。 */
    public final void pushHistory() {
        // Keeps the newest 49 entries and adds a copy of the current values, so the history never
        // exceeds 50; with 50 entries, indices 1 to 49 are kept and the new one becomes the 50th.
        JSONArray history = session.optJSONArray("history");
        JSONArray next = new JSONArray();
        for (int i = Math.max(0, history.length() - 49); i < history.length(); i++) {
            next.put(history.opt(i));
        }
        next.put(PlayLabWorkshopView.copyArray(getValues()));
        putField("history", next);
    }

    public final String formatString(int id, Object... args) {
        return getContext().getString(id, args);
    }

    public final int resolveColor(int id) {
        return getContext().getColor(id);
    }

    public final int getDimenPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Missing tags are ignored, so refresh code can run on stages that lack a given label.
     */
    public final void setTextByTag(String tag, String text) {
        TextView view = (TextView) findViewWithTag(tag);
        if (view != null) {
            view.setText(text);
        }
    }

    public final TextView newLabel(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(resolveColor(R.color.zz_game_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text));
        return view;
    }

    /**
     * Shows a string resource as feedback.
     */
    public final void showMessageRes(int id) {
        showMessage(formatString(id));
    }

    /**
     * Feedback goes to the studio in studio mode, and otherwise to the inflated feedback label.
     */
    public final void showMessage(String text) {
        CreationStudioView studio = this.workshop;
        if (studio != null) {
            studio.setFeedback(text);
            return;
        }
        ((TextView) findViewById(R.id.workshop_feedback)).setText(text);
    }

    /**
     * Returns whether the studio handled the feedback; in classic mode it returns false and does
     * nothing.
     */
    public boolean showFeedback(ZzGameFeedback.FeedbackState state) {
        CreationStudioView studio = this.workshop;
        if (studio == null) {
            return false;
        }
        studio.showFeedback(state);
        return true;
    }

    /**
     * Only the studio has a back action; in classic mode this does nothing.
     */
    public void setExitAction(Runnable action) {
        CreationStudioView studio = this.workshop;
        if (studio != null) {
            studio.setBackAction(action);
        }
    }

    /**
     * Full stop that also releases the practice controller; used by the stop button and on detach.
     */
    public void stopTrial() {
        haltPlay(true);
    }

    /**
     * 停止演示、实验动画和语音。
     */
    public void haltPlay(boolean cancel) {
        // Clearing interactive right away stops the demo update listener and blocks practice
        // gestures.
        interactive = false;
        CreationStudioView studio = this.workshop;
        if (studio != null) {
            studio.resetState();
        }
        DragController practice = this.tutor;
        if (practice != null) {
            // cancel releases the practice controller, while a focus loss only resets its panel.
            if (cancel) {
                practice.release();
            } else {
                practice.resetPanel();
            }
        }
        BoardView board = this.boardView;
        if (board != null) {
            board.reset2();
        }
        // Remembers whether a trial was running so the UI is refreshed only when something visible
        // changes.
        boolean wasRunning = this.trialRunning;
        // Incrementing the id makes the end callback fired by cancel() return early, so a
        // cancelled trial is never recorded.
        animationId++;
        this.trialRunning = false;
        trialIndex = -1;
        ValueAnimator animator = this.trialAnimator;
        if (animator != null) {
            animator.cancel();
            this.trialAnimator = null;
        }
        SortVoicePresenter voice = this.speaker;
        if (voice != null) {
            voice.stopListening();
        }
        // No refresh after detach, since the view is leaving the window.
        if (wasRunning && !detached) {
            refreshUi();
        }
    }

    /**
     * Creates the board; collage boards get a small grid overlay and lab boards a dedicated
     * content description.
     */
    public final void addBoard(LinearLayout layout) {
        boardView = new BoardView();
        if (getKind().equals("collage")) {
            boardView.setForeground(new GridBackground(getContext(), GridBackground.MODE_GRID_SMALL));
        }
        if (getKind().equals("lab")) {
            boardView.setContentDescription(formatString(R.string.zz_dx_lab_canvas));
        }
        layout.addView(boardView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Syncs the evidence panel shown below the lab records.
     */
    public final void updateEvidenceUi() {
        boolean hasSecond = getValues().optInt(4) >= 0;
        findViewWithTag("ds-evidence").setVisibility(hasSecond ? VISIBLE : GONE);
        View retry = findViewWithTag("ds-retry-second");
        retry.setVisibility(hasSecond ? VISIBLE : GONE);
        retry.setEnabled(hasSecond && canEdit());
        // The summary moves from "do the first trial" to "do the second trial" to a valid or
        // invalid verdict on the pair.
        setTextByTag("ds-evidence-summary",
                getValues().optInt(3) < 0 ? formatString(R.string.zz_dx_evidence_first)
                : !hasSecond ? formatString(R.string.zz_dx_evidence_second, getFactorName())
                : isSolved(getRound(), getValues()) ? formatString(R.string.zz_dx_evidence_valid, getFactorName())
                : formatString(R.string.zz_dx_evidence_invalid));
        if (!hasSecond) {
            return;
        }
        int[] first = toCoordinates(getValues().optInt(3));
        int[] second = toCoordinates(getValues().optInt(4));
        // For each setting the first and second values are shown, the first two shifted up by one
        // (stored 0 shown as 1) and the third as stored; a row is marked correct when its change
        // matches its factor role.
        for (int i = 0; i < 3; i++) {
            View row = findViewWithTag("ds-evidence-row:" + i);
            boolean changed = first[i] != second[i];
            boolean isFactor = i == getRound().optInt("factor");
            boolean correct = changed == isFactor;
            ((TextView) row.findViewById(R.id.ds_evidence_values))
                    .setText(formatString(R.string.zz_dx_evidence_values, first[i] + (i < 2 ? 1 : 0),
                            second[i] + (i < 2 ? 1 : 0)));
            TextView status = (TextView) row.findViewById(R.id.ds_evidence_status);
            status.setText(isFactor ? changed ? R.string.zz_dx_evidence_changed : R.string.zz_dx_evidence_need_change
                    : changed ? R.string.zz_dx_evidence_extra_change : R.string.zz_dx_evidence_unchanged);
            status.setTextColor(resolveColor(correct ? R.color.zz_game_accent : R.color.zz_game_ink));
            row.setSelected(correct);
        }
    }

    /**
     * 构建拼搭关卡的编辑器和对比面板。
     */
    public final void buildCollageStage(LinearLayout layout) {
        // The task paper is turned into a horizontal strip with a circle-grid background; its
        // padding is set twice, and the second setting wins.
        LinearLayout taskPaper = (LinearLayout) findViewById(R.id.xp_task_paper);
        taskPaper.setBackground(null);
        taskPaper.setOrientation(HORIZONTAL);
        taskPaper.setGravity(Gravity.CENTER_VERTICAL);
        taskPaper.setPadding(0, getDimenPixels(R.dimen.zz_studio_gap) / 2, 0, getDimenPixels(R.dimen.zz_studio_gap) / 2);
        ((TextView) findViewById(R.id.workshop_rule)).setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
        taskPaper.setBackground(new GridBackground(getContext(), GridBackground.MODE_CIRCLE));
        int paperInset = getDimenPixels(R.dimen.zz_theme_paper_inset);
        int halfInset = paperInset / 2;
        taskPaper.setPadding(paperInset, halfInset, paperInset, halfInset);
        View practice = findViewById(R.id.xp_practice);
        // The practice view is moved into the task paper only when the panel has no controller and
        // the view is not already there.
        if (!((ZzGamePanel) findViewById(R.id.xp_panel)).hasController() && practice.getParent() != taskPaper) {
            ((ViewGroup) practice.getParent()).removeView(practice);
            taskPaper.addView(practice, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        LinearLayout tabs = ZanIconViews.wrapInHorizontalScroll(layout);
        tabs.setTag("ds-studio-tabs");
        addButton(formatString(R.string.zz_studio_create), "ds-edit-composition", tabs, () -> setCompareMode(false), true);
        addButton(formatString(R.string.zz_studio_compare), "ds-review-composition", tabs, () -> setCompareMode(true), true);
        addButton(formatString(R.string.zz_studio_save), "ds-keep-composition", tabs, () -> saveComposition(), true);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setBackground(new GridBackground(getContext(), GridBackground.MODE_CIRCLE));
        }
        LinearLayout editor = new LinearLayout(getContext());
        editor.setOrientation(VERTICAL);
        editor.setTag("ds-studio-editor");
        // The editor is inserted at index 0 so it comes before the children already added to the
        // stage.
        layout.addView(editor, 0, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AutoHeightLabelView selected = new AutoHeightLabelView();
        selected.setTag("ds-selected");
        selected.setBackground(new GridBackground(getContext(), GridBackground.MODE_CIRCLE));
        int gap = getDimenPixels(R.dimen.zz_studio_gap);
        int halfGap = gap / 2;
        selected.setPadding(gap, halfGap, gap, halfGap);
        editor.addView(selected);
        addBoard(editor);
        int cardInset = getDimenPixels(R.dimen.zz_dx_card_inset);
        LinearLayout actions = ZanIconViews.wrapInHorizontalScroll(editor);
        // Rotate cycles the selected piece through four quarter turns; without a selection it asks
        // the user to pick one.
        addButton(formatString(R.string.zz_dx_rotate), "ds-rotate", actions, () -> {
            if (selectedIndex >= 0) {
                setValueAt(selectedIndex * 3 + 2, (getValues().optInt(selectedIndex * 3 + 2) + 1) % 4);
                return;
            }
            showMessageRes(R.string.zz_ds_pick);
        }, true);
        // Return sends the selected piece back to the tray using the (-1,-1) marker.
        addButton(formatString(R.string.zz_dx_return), "ds-return", actions, () -> {
            if (selectedIndex >= 0) {
                setPlacement(selectedIndex, -1, -1);
                return;
            }
            showMessageRes(R.string.zz_ds_pick);
        }, true);
        addButton(formatString(nudgesOpen ? R.string.zz_dx_nudge_close : R.string.zz_dx_nudge), "ds-nudges", actions, () -> {
            nudgesOpen ^= true;
            refreshUi();
        }, true);
        addButton(formatString(R.string.zz_studio_goals), "ds-goals", actions, () -> {
            goalsOpen ^= true;
            refreshUi();
        }, true);
        TextView goalText = newLabel(describeRegions());
        goalText.setTag("ds-goal-text");
        goalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
        goalText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        goalText.setPadding(cardInset, cardInset, cardInset, cardInset);
        goalText.setBackground(new GridBackground(getContext(), GridBackground.MODE_CIRCLE));
        editor.addView(goalText);
        LinearLayout controls = new LinearLayout(getContext());
        controls.setOrientation(VERTICAL);
        controls.setTag("ds-controls");
        editor.addView(controls);
        LinearLayout nudgeRow = addRow(controls);
        int[] directions = {R.string.zz_ds_left, R.string.zz_ds_right, R.string.zz_ds_up, R.string.zz_ds_down};
        // Each nudge moves the selected piece 4 units; a piece still in the tray is first placed
        // at (50,40) instead.
        for (int d = 0; d < 4; d++) {
            final int direction = d;
            addButton(formatString(directions[d]), "ds-nudge:" + d, nudgeRow, () -> {
                if (selectedIndex < 0) {
                    showMessageRes(R.string.zz_ds_pick);
                    return;
                }
                int x = getValues().optInt(selectedIndex * 3);
                int y = getValues().optInt(selectedIndex * 3 + 1);
                if (x < 0) {
                    // 托盘中的对象先放到画面中央。
                    x = 50;
                    y = 40;
                } else {
                    if (direction == 0) {
                        x -= 4;
                    }
                    if (direction == 1) {
                        x += 4;
                    }
                    if (direction == 2) {
                        y -= 4;
                    }
                    if (direction == 3) {
                        y += 4;
                    }
                }
                // Clamping keeps the result inside the range isValidAnswer accepts; x 92 nudged
                // right becomes 96 and is clamped to 94.
                setPlacement(selectedIndex, Math.max(6, Math.min(94, x)), Math.max(6, Math.min(80, y)));
            }, true);
        }
        // Selection buttons go three per row; with 5 pieces there is a row of 3 and a row of 2.
        for (int start = 0; start < getRound().optInt("count"); start += 3) {
            LinearLayout row = addRow(controls);
            for (int i = start; i < Math.min(start + 3, getRound().optInt("count")); i++) {
                final int index = i;
                addButton(getRound().optJSONArray("labels").optString(i), "ds-select:" + i, row,
                        () -> selectIndex(index), true);
            }
        }
        LinearLayout comparison = new LinearLayout(getContext());
        comparison.setOrientation(VERTICAL);
        comparison.setTag("ds-composition-comparison");
        layout.addView(comparison, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Previous and current snapshot cards share an adaptive row that stacks on narrow screens.
        ViewGroup snapshots = new AdaptiveGridLayout(true);
        comparison.addView(snapshots, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (int i = 0; i < 2; i++) {
            View card = LayoutInflater.from(getContext()).inflate(R.layout.zz_composition_snapshot, snapshots, false);
            card.setBackground(new GridBackground(getContext(), GridBackground.MODE_CIRCLE));
            ((TextView) card.findViewById(R.id.cp_snapshot_title))
                    .setText(i == 0 ? R.string.zz_cp_previous : R.string.zz_cp_current);
            View preview = new CompositionPreviewView(i == 0);
            preview.setTag(i == 0 ? "ds-composition-before" : "ds-composition-after");
            ((FrameLayout) card.findViewById(R.id.cp_snapshot_frame))
                    .addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            snapshots.addView(card);
        }
        TextView summary = newLabel("");
        summary.setTag("ds-composition-summary");
        summary.setBackground(new GridBackground(getContext(), GridBackground.MODE_CIRCLE));
        summary.setGravity(Gravity.START);
        summary.setPadding(cardInset, cardInset, cardInset, cardInset);
        comparison.addView(summary);
        LinearLayout footer = addRow(comparison);
        addButton(formatString(R.string.zz_studio_continue), "ds-continue-composition", footer, () -> setCompareMode(false), true);
        addButton(formatString(R.string.zz_studio_restore), "ds-restore-composition", footer, () -> restoreComposition(), true);
        // The four action buttons get top icons; the last one gets icon 4 and each gets the
        // matching studio string instead of its first label.
        String[] iconTags = {"ds-rotate", "ds-return", "ds-nudges", "ds-goals"};
        for (int i = 0; i < 4; i++) {
            String tag = iconTags[i];
            TextView button = (TextView) findViewWithTag(tag);
            int icon;
            if (tag.equals("ds-rotate")) {
                icon = 0;
            } else if (tag.equals("ds-return")) {
                icon = 1;
            } else if (tag.equals("ds-nudges")) {
                icon = 2;
            } else {
                icon = 4;
            }
            ZanIconViews.setTopIcon(button, icon);
            button.setText(icon == 0 ? R.string.zz_studio_rotate
                    : icon == 1 ? R.string.zz_studio_return
                    : icon == 2 ? R.string.zz_studio_adjust : R.string.zz_studio_goals);
        }
    }

    /**
     * 构建拖拽关卡的进度、演示和帮放按钮。
     */
    public final void buildDragStage(LinearLayout layout) {
        for (int i = 0; i < getValues().length(); i++) {
            getValues().optInt(i);
        }
        // Progress label showing placed count over total; refreshUi fills it in.
        TextView progress = newLabel("");
        progress.setTag("ds-progress");
        progress.setBackgroundColor(-570427425);
        progress.setTextSize(13.0F);
        progress.setMinHeight(0);
        progress.setMinimumHeight(0);
        progress.setPadding(0, 0, 0, 0);
        layout.addView(progress);
        // The demo button toggles: with no demo running it picks the selected unplaced piece, or
        // the first unplaced one, saves the help flag and starts the demo; while a demo runs it
        // stops it.
        addButton(formatString(R.string.zz_dx_demo), "ds-demo", layout, () -> {
            int message;
            if (boardView.demoIndex < 0) {
                if (!canEdit() || !interactive || !isAttachedToWindow()) {
                    return;
                }
                int index = selectedIndex;
                if (index < 0 || getValues().optInt(index) >= 0) {
                    for (index = 0; index < getValues().length() && getValues().optInt(index) >= 0; index++) {
                    }
                }
                if (index >= getValues().length()) {
                    return;
                }
                JSONObject previous = copySession();
                putField("help", Boolean.TRUE);
                // The demo starts only after the help flag is saved, so a failed save leaves no
                // demo running.
                if (!commitSession(previous, false)) {
                    return;
                }
                boardView.startDemo(index);
                message = R.string.zz_dx_demo_watch;
            } else {
                boardView.stopDemo();
                message = R.string.zz_dx_demo_your_turn;
            }
            showMessageRes(message);
        }, false);
        addBoard(layout);
        // Assist places one piece directly by writing its own index into its slot; it skips
        // submitValues but still pushes history and saves the help flag in the same commit.
        addButton(formatString(R.string.zz_ds_assist), "ds-assist", layout, () -> {
            if (!canEdit()) {
                return;
            }
            boardView.stopDemo();
            int index = selectedIndex;
            if (index < 0 || getValues().optInt(index) >= 0) {
                for (index = 0; index < getValues().length() && getValues().optInt(index) >= 0; index++) {
                }
            }
            if (index >= getValues().length()) {
                return;
            }
            JSONObject previous = copySession();
            pushHistory();
            JSONArray next = PlayLabWorkshopView.copyArray(getValues());
            try {
                next.put(index, index);
            } catch (Exception ignored) {
                return;
            }
            putField("help", Boolean.TRUE);
            putField("values", next);
            putField("roundPassed", Boolean.FALSE);
            boolean saved = commitSession(previous, false);
            refreshUi();
            if (saved) {
                showMessage("");
            }
        }, false);
        // The progress label, demo button and assist button are taken out of the stage and put
        // into one row appended after the board, with fixed labels on the two buttons.
        TextView demo = (TextView) findViewWithTag("ds-demo");
        TextView assist = (TextView) findViewWithTag("ds-assist");
        layout.removeView(demo);
        layout.removeView(assist);
        LinearLayout row = addRow(layout);
        layout.removeView(progress);
        row.setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        progress.setMinHeight(Math.round(density * 48.0F));
        progress.setMinWidth(Math.round(density * 48.0F));
        progress.setSingleLine(true);
        row.addView(progress, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        demo.setText("\u770b\u793a\u8303");
        assist.setText("\u5e2e\u6211\u653e");
        row.addView(demo, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
        row.addView(assist, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
        TextView[] buttons = {demo, assist};
        for (int i = 0; i < 2; i++) {
            TextView button = buttons[i];
            // Buttons get a minimum height of 48 dp for touch.
            button.setMinHeight(Math.round(getResources().getDisplayMetrics().density * 48.0F));
            button.setMinimumHeight(Math.round(getResources().getDisplayMetrics().density * 48.0F));
            button.setPadding(4, 4, 4, 4);
            button.setTextSize(15.0F);
        }
    }

    /**
     * 构建变量实验关卡的设置、记录和证据区域。
     */
    public final void buildLabStage(LinearLayout layout) {
        // Visual rounds use DiscoveryControls, whose callbacks map onto the same trial, replay,
        // clear and stop methods as the classic controls.
        if (isVisualDiscovery()) {
            addBoard(layout);
            layout.addView(labTray = new DiscoveryControls(getContext(), getRound(), new DiscoveryControls.DiscoveryActions() {
                @Override
                public boolean canRun() {
                    return DiscoveryView.this.canEdit();
                }

                @Override
                public boolean canStop() {
                    return !DiscoveryView.this.detached && DiscoveryView.this.gameListener.isActive();
                }

                @Override
                public void clear() {
                    JSONArray next = PlayLabWorkshopView.copyArray(DiscoveryView.this.getValues());
                    try {
                        next.put(3, -1);
                        next.put(4, -1);
                    } catch (Exception ignored) {
                        return;
                    }
                    DiscoveryView.this.submitValues(next);
                }

                @Override
                public void recordAt(int index) {
                    // Tray record index 0 or 1 maps to slot 3 or 4.
                    DiscoveryView.this.replayRecord(DiscoveryView.this.getValues().optInt(index + 3));
                }

                @Override
                public boolean isRunning() {
                    return DiscoveryView.this.trialRunning;
                }

                @Override
                public void selectCount(int value) {
                    DiscoveryView.this.setValueAt(0, value);
                }

                @Override
                public void retry() {
                    DiscoveryView.this.retrySecondEvidence();
                }

                @Override
                public void run() {
                    DiscoveryView.this.runTrial();
                }

                @Override
                public JSONObject state() {
                    return DiscoveryView.this.session;
                }

                @Override
                public void stop() {
                    DiscoveryView.this.stopTrial();
                }
            }), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        // Classic lab: the board, then three setting cards, each with minus and plus steppers.
        addBoard(layout);
        String[] factors = getResources().getStringArray(R.array.zz_ds_factors);
        AdaptiveGridLayout parameters = new AdaptiveGridLayout(false);
        parameters.setTag("ds-parameters");
        layout.addView(parameters, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (int i = 0; i < 3; i++) {
            View setting = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.zz_discovery_setting, parameters, false);
            setting.setBackground(new GridBackground(getContext(), GridBackground.MODE_CIRCLE));
            parameters.addView(setting);
            ((TextView) setting.findViewById(R.id.ds_setting_label)).setTag("ds-value:" + i);
            TextView minus = (TextView) setting.findViewById(R.id.ds_setting_minus);
            applyTutorStyle(minus);
            setStepIcon(minus, false);
            minus.setTag("ds-minus:" + i);
            final int index = i;
            // Steps go through setValueAt, so a value outside 0..limit is rejected by validation;
            // refreshUi also disables the stepper at each end.
            minus.setOnClickListener(v -> setValueAt(index, getValues().optInt(index) - 1));
            minus.setContentDescription(formatString(R.string.zz_dx_decrease, factors[i]));
            TextView plus = (TextView) setting.findViewById(R.id.ds_setting_plus);
            applyTutorStyle(plus);
            setStepIcon(plus, true);
            plus.setTag("ds-setting:" + i);
            plus.setOnClickListener(v -> setValueAt(index, getValues().optInt(index) + 1));
            plus.setContentDescription(formatString(R.string.zz_dx_increase, factors[i]));
        }
        LinearLayout actions = addRow(layout);
        // The run button has three roles: stop a running trial or replay, open the evidence when
        // both records exist, or start a new trial.
        addButton(formatString(R.string.zz_ds_run), "ds-run", actions, () -> {
            if (trialRunning) {
                boolean replaying = trialIndex >= 0;
                stopTrial();
                showMessageRes(replaying ? R.string.zz_dx_replay_stopped : R.string.zz_dx_cancel_trial);
                return;
            }
            if (getValues().optInt(4) >= 0) {
                scrollToEvidence();
                return;
            }
            runTrial();
        }, true);
        // Clear empties both record slots through submitValues, so it can be undone.
        addButton(formatString(R.string.zz_dx_clear), "ds-clear", actions, () -> {
            if (canEdit()) {
                JSONArray next = PlayLabWorkshopView.copyArray(getValues());
                try {
                    next.put(3, -1);
                    next.put(4, -1);
                } catch (Exception ignored) {
                    return;
                }
                submitValues(next);
            }
        }, true);
        TextView recordsTitle = newLabel(formatString(R.string.zz_dx_records_title));
        recordsTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int inset = getDimenPixels(R.dimen.zz_dx_card_inset);
        recordsTitle.setPadding(inset, inset, inset, 0);
        layout.addView(recordsTitle);
        AdaptiveGridLayout records = new AdaptiveGridLayout(true);
        records.setTag("ds-records");
        layout.addView(records, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Record cards for slots 3 and 4; tapping one replays the code currently stored in that
        // slot.
        for (int slot = 3; slot < 5; slot++) {
            TextView record = newLabel("");
            record.setTag("ds-record:" + slot);
            record.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
            record.setMinHeight(getDimenPixels(R.dimen.zz_dx_record_card_height));
            record.setPadding(inset, inset, inset, inset);
            record.setBackground(new GridBackground(getContext(), GridBackground.MODE_CIRCLE));
            record.setFocusable(true);
            final int recordSlot = slot;
            record.setOnClickListener(v -> replayRecord(getValues().optInt(recordSlot)));
            records.addView(record, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        // Evidence panel, shown only when a second record exists, with one row per setting.
        LinearLayout evidence = new LinearLayout(getContext());
        evidence.setOrientation(VERTICAL);
        evidence.setTag("ds-evidence");
        layout.addView(evidence, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView evidenceTitle = newLabel(formatString(R.string.zz_dx_evidence_title));
        evidenceTitle.setGravity(Gravity.START);
        evidenceTitle.setPadding(inset, inset, inset, 0);
        evidence.addView(evidenceTitle);
        TextView evidenceOrder = newLabel(formatString(R.string.zz_dx_evidence_order));
        evidenceOrder.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
        evidenceOrder.setGravity(Gravity.END);
        evidenceOrder.setPadding(inset, 0, inset, 0);
        evidence.addView(evidenceOrder);
        for (int i = 0; i < 3; i++) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.zz_discovery_evidence_row, evidence, false);
            row.setTag("ds-evidence-row:" + i);
            row.setBackground(new GridBackground(getContext(), GridBackground.MODE_CIRCLE));
            ((TextView) row.findViewById(R.id.ds_evidence_factor)).setText(factors[i]);
            evidence.addView(row);
        }
        TextView evidenceSummary = newLabel("");
        evidenceSummary.setTag("ds-evidence-summary");
        evidenceSummary.setGravity(Gravity.START);
        evidenceSummary.setPadding(inset, inset, inset, inset);
        layout.addView(evidenceSummary);
        addButton(formatString(R.string.zz_dx_retry_second), "ds-retry-second", layout, () -> retrySecondEvidence(), false);
    }

    /**
     * 按当前会话刷新题面、按钮状态和画布。
     */
    public final void refreshUi() {
        // In studio mode the studio refreshes itself.
        CreationStudioView studio = this.workshop;
        if (studio != null) {
            studio.refresh();
            return;
        }
        String prompt;
        // The lab prompt names the factor under test; the other kinds pick a goal string from the
        // round's "startMode".
        if (getKind().equals("lab")) {
            prompt = formatString(R.string.zz_ds_question,
                    getResources().getStringArray(R.array.zz_ds_factors)[getRound().optInt("factor")]);
        } else {
            prompt = formatString(getKind().equals("drag") ? R.string.zz_ds_drag_short
                    : getRound().optString("startMode").equals("continue") ? R.string.zz_dx_continue_goal
                    : getRound().optString("startMode").equals("repair") ? R.string.zz_dx_repair_goal
                    : R.string.zz_dx_collage_goal);
        }
        // Drag rounds with a "dragMode" take their goal from an array indexed by stage minus one,
        // clamped to 0–5: stage 9 gives index 5, and a missing stage (default 1) gives index 0.
        if (getKind().equals("drag") && getRound().has("dragMode")) {
            prompt = getResources().getStringArray(R.array.zz_dx_drag_goals)[Math.max(0,
                    Math.min(5, config.optInt("stage", 1) - 1))];
        }
        // Collage rounds at stage 3 or 6 use the explore goal.
        if (getKind().equals("collage") && (config.optInt("stage") == 3 || config.optInt("stage") == 6)) {
            prompt = formatString(R.string.zz_cp_explore_goal);
        }
        // Lab prompts get a second line for the next step: first trial, second trial or compare.
        if (getKind().equals("lab")) {
            prompt = prompt + "\n" + formatString(getValues().optInt(3) < 0 ? R.string.zz_dx_first
                    : getValues().optInt(4) < 0 ? R.string.zz_dx_second : R.string.zz_dx_compare);
        }
        // Visual rounds show their own "displayPrompt" text in place of all of the above.
        if (isVisualDiscovery()) {
            prompt = getRound().optString("displayPrompt");
            TextView rule = (TextView) findViewById(R.id.workshop_rule);
            rule.setBackground(null);
            int padding = Math.round(getResources().getDisplayMetrics().density * 12.0F);
            rule.setPadding(padding, padding, padding, padding);
        }
        ((TextView) findViewById(R.id.workshop_rule))
                .setText(getKind().equals("collage") ? formatString(R.string.zz_studio_title) : prompt);
        // The stage is rebuilt only when the round changes, and the per-round UI flags are reset
        // with it.
        if (renderedRound != session.optInt("round")) {
            renderedRound = session.optInt("round");
            dragFailures = 0;
            nudgesOpen = false;
            compareMode = false;
            goalsOpen = false;
            LinearLayout stage = (LinearLayout) findViewById(R.id.workshop_stage);
            stage.removeAllViews();
            if (getKind().equals("lab")) {
                buildLabStage(stage);
            } else if (getKind().equals("drag")) {
                buildDragStage(stage);
            } else {
                buildCollageStage(stage);
            }
        }
        boolean editable = canEdit();
        if (getKind().equals("lab")) {
            if (isVisualDiscovery()) {
                labTray.refreshState();
            } else {
                // A highlight that no longer matches either record is cleared.
                if (highlightRecord != getValues().optInt(3) && highlightRecord != getValues().optInt(4)) {
                    highlightRecord = -1;
                }
                String[] factors = getResources().getStringArray(R.array.zz_ds_factors);
                for (int i = 0; i < 3; i++) {
                    setTextByTag("ds-value:" + i, formatString(R.string.zz_dx_setting, factors[i],
                            getValues().optInt(i) + (i < 2 ? 1 : 0)));
                    TextView value = (TextView) findViewWithTag("ds-value:" + i);
                    boolean isFactor = i == getRound().optInt("factor");
                    value.setTextColor(resolveColor(R.color.zz_reading_ink));
                    ((View) value.getParent()).setSelected(isFactor);
                    // Plus is enabled only before the second record exists and below the limit;
                    // minus only above 0.
                    findViewWithTag("ds-setting:" + i)
                            .setEnabled(editable && getValues().optInt(4) < 0
                            && getValues().optInt(i) < getRound().optJSONArray("limits").optInt(i));
                    findViewWithTag("ds-minus:" + i)
                            .setEnabled(editable && getValues().optInt(4) < 0 && getValues().optInt(i) > 0);
                }
                TextView run = (TextView) findViewWithTag("ds-run");
                run.setText(trialRunning ? R.string.zz_dx_stop_trial
                        : getValues().optInt(4) >= 0 ? R.string.zz_dx_evidence_open : R.string.zz_ds_run);
                // Run stays enabled while a trial runs so it can stop it, and after both records
                // exist so it can open the evidence even when editing is off.
                run.setEnabled(trialRunning || !detached && gameListener.isActive()
                        && (editable || getValues().optInt(4) >= 0));
                findViewWithTag("ds-clear").setEnabled(editable && getValues().optInt(3) >= 0);
                for (int slot = 3; slot < 5; slot++) {
                    int code = getValues().optInt(slot);
                    int number = slot - 2;
                    String text = formatString(R.string.zz_dx_record_empty, number);
                    // A filled record shows its settings (first two shifted by one), start,
                    // distance and end position.
                    if (code >= 0) {
                        int[] coordinate = toCoordinates(code);
                        text = formatString(R.string.zz_dx_replay_record,
                                formatString(R.string.zz_dx_record, number, coordinate[0] + 1, coordinate[1] + 1,
                                        coordinate[2], cellArea(code), getTrialExtent(code)));
                    }
                    setTextByTag("ds-record:" + slot, text);
                    View record = findViewWithTag("ds-record:" + slot);
                    record.setSelected(code >= 0 && code == highlightRecord);
                    record.setEnabled(code >= 0 && !trialRunning && !detached && gameListener.isActive());
                }
                updateEvidenceUi();
            }
        } else if (getKind().equals("drag")) {
            // Drag progress counts slots already filled.
            int placed = 0;
            for (int i = 0; i < getValues().length(); i++) {
                if (getValues().optInt(i) >= 0) {
                    placed++;
                }
            }
            setTextByTag("ds-progress", placed + " / " + getValues().length());
            findViewWithTag("ds-progress").setContentDescription(
                    formatString(R.string.zz_ds_progress, placed, getValues().length()));
            findViewWithTag("ds-assist").setEnabled(editable && placed < getValues().length());
            findViewWithTag("ds-demo").setEnabled(editable && placed < getValues().length());
        } else {
            // Collage: selection text, the enabled state of the selection-dependent buttons,
            // visibility of the nudge controls and goal text, then the composition panels.
            setTextByTag("ds-selected",
                    selectedIndex < 0 ? formatString(R.string.zz_dx_pick)
                    : formatString(R.string.zz_dx_selected, getRound().optJSONArray("labels").optString(selectedIndex)));
            findViewWithTag("ds-rotate").setEnabled(editable && selectedIndex >= 0);
            findViewWithTag("ds-return").setEnabled(editable && selectedIndex >= 0
                    && getValues().optInt(selectedIndex * 3) >= 0);
            setTextByTag("ds-nudges", formatString(nudgesOpen ? R.string.zz_dx_nudge_close : R.string.zz_studio_adjust));
            findViewWithTag("ds-controls").setVisibility(nudgesOpen ? VISIBLE : GONE);
            for (int i = 0; i < getRound().optInt("count"); i++) {
                TextView select = (TextView) findViewWithTag("ds-select:" + i);
                select.setSelected(selectedIndex == i);
                select.setEnabled(editable);
            }
            for (int i = 0; i < 4; i++) {
                findViewWithTag("ds-nudge:" + i).setEnabled(editable && selectedIndex >= 0);
            }
            findViewWithTag("ds-goal-text").setVisibility(goalsOpen ? VISIBLE : GONE);
            findViewWithTag("ds-goals").setSelected(goalsOpen);
            updateCompositionUi();
        }
        // The shared toolbar follows canEdit; undo also needs history.
        findViewById(R.id.workshop_undo).setEnabled(editable && session.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(editable);
        findViewById(R.id.workshop_hint).setEnabled(editable);
        findViewById(R.id.workshop_hear).setEnabled(editable);
        tutor.updateRound(session.optInt("round"), config.optJSONArray("rounds").length(),
                session.optBoolean("roundPassed"), session.optBoolean("completed"), trialRunning);
        // An unpassed collage round shows the arranged label on the check button.
        if (getKind().equals("collage") && !session.optBoolean("roundPassed") && !session.optBoolean("completed")) {
            ((TextView) findViewById(R.id.workshop_check)).setText(R.string.zz_theme_arranged);
        }
        // Every stage builder calls addBoard, so the board exists by this point.
        boardView.invalidate();
    }

    // ==================== 生命周期 ====================

    /**
     * 失去焦点时终止显示中的动作；重新获得焦点时只刷新可用性。
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Focus state feeds canEdit and interactive.
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        interactive = hasWindowFocus;
        if (!hasWindowFocus) {
            // On focus loss animations and the demo stop, but the practice controller is only
            // reset, not released.
            haltPlay(false);
        } else if (!detached) {
            refreshUi();
        }
    }

    @Override
    public void onAttachedToWindow() {
        // A fresh voice presenter is created on each attach, and released again on detach.
        super.onAttachedToWindow();
        detached = false;
        interactive = true;
        speaker = new SortVoicePresenter(getContext());
        voiceReady = true;
        refreshUi();
    }

    @Override
    public void onDetachedFromWindow() {
        // detached is set before stopTrial so haltPlay skips its refresh.
        detached = true;
        stopTrial();
        voiceReady = false;
        SortVoicePresenter voice = this.speaker;
        if (voice != null) {
            voice.cancel();
            this.speaker = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * 拼搭画布高度扣除固定的底栏和说明文字后再决定。
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Only classic collage rounds continue past the check below; their board height is fitted
        // to the space left in the scroll view.
        super.onMeasure(widthSpec, heightSpec);
        if (workshop != null || boardView == null
                || getKind().equals("lab") || getKind().equals("drag")) {
            return;
        }
        View parent = findViewById(R.id.xp_panel);
        int width = boardView.getMeasuredWidth();
        int available = parent.getMeasuredHeight();
        // Skipped when width, available height and round are all unchanged since the last
        // calculation.
        if (width == cachedWidth && available == cachedHeight && renderedRound == cachedOffset) {
            return;
        }
        cachedWidth = width;
        cachedHeight = available;
        cachedOffset = renderedRound;
        ScrollView scroller = (ScrollView) findViewById(R.id.xp_scroll);
        LinearLayout column = (LinearLayout) scroller.getChildAt(0);
        LinearLayout task = (LinearLayout) findViewById(R.id.workshop_stage);
        // Reserved height is the height of everything around the board: column children except the
        // stage, then stage children except the editor, then editor children except the board.
        int reserved = heightExcluding(column, task) + heightExcluding(task, boardView);
        if (getKind().equals("collage")) {
            ViewGroup editor = (ViewGroup) findViewWithTag("ds-studio-editor");
            reserved = heightExcluding(column, task) + heightExcluding(task, editor)
                    + heightExcluding(editor, boardView);
        }
        View feedback = findViewById(R.id.workshop_feedback);
        int feedbackHeight = feedback.getVisibility() == VISIBLE ? feedback.getMeasuredHeight() : 0;
        // Slack is the scroll height plus any visible feedback height, minus the reserved height
        // and a fixed feedback reserve.
        int slack = scroller.getMeasuredHeight() + feedbackHeight - reserved
                - getDimenPixels(R.dimen.zz_dx_feedback_reserve);
        int minimum = getDimenPixels(R.dimen.zz_dx_craft_min_height);
        int maximum = getDimenPixels(R.dimen.zz_dx_craft_max_height);
        int base = Math.max(minimum, Math.min(maximum, Math.round(width * 0.9F)));
        int expanded = Math.max(base, Math.min(getDimenPixels(R.dimen.zz_dx_craft_expanded_max), Math.round(width * 1.35F)));
        int target;
        if (getKind().equals("collage")) {
            // The collage target prefers the larger of 0.88 × width and the slack, clamped between
            // the minimum and the canvas maximum; width 400 and slack 300 give 352 before
            // clamping.
            target = Math.max(getDimenPixels(R.dimen.zz_dx_craft_min_height),
                    Math.min(getDimenPixels(R.dimen.zz_theme_canvas_max), Math.max(Math.round(width * 0.88F), slack)));
        } else {
            target = Math.max(base, Math.min(expanded, slack));
        }
        if (getKind().equals("drag")) {
            target = Math.max(Math.round(getResources().getDisplayMetrics().density * 180.0F),
                    Math.min(base, slack));
        }
        // Returning when the height is unchanged stops the second measure from looping.
        if (boardView.getLayoutParams().height == target) {
            return;
        }
        boardView.getLayoutParams().height = target;
        // A second measure pass applies the new board height.
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Total height of a parent's padding plus every visible child's measured height and vertical
     * margins, leaving out one child.
     */
    public final int heightExcluding(ViewGroup parent, View excluded) {
        int height = parent.getPaddingTop() + parent.getPaddingBottom();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == excluded || child.getVisibility() == GONE) {
                continue;
            }
            height += child.getMeasuredHeight();
            if (child.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams margin = (MarginLayoutParams) child.getLayoutParams();
                height += margin.topMargin + margin.bottomMargin;
            }
        }
        return height;
    }

    // ==================== 内部类 ====================

    /**
     * 关卡画布：实验跑道、拖拽目标或拼搭场景。
     */
    public final class BoardView extends View implements IndexCheck {
        /**
         * Becomes true once the finger moves past the drag threshold; on release it separates a
         * drag from a tap.
         */
        public boolean dragged;
        public ValueAnimator returnAnimator;
        /**
         * Pickup time in uptime milliseconds; drawTile uses it to grow the lifted tile.
         */
        public long pickupTime;
        /**
         * Start time of the drop pulse; 0 means no pulse.
         */
        public long dropTime;
        /**
         * Pixel centre of the drop pulse.
         */
        public float pulseX;
        public float pulseY;
        /**
         * Demo progress from 0 to 1, set by the demo animator.
         */
        public float demoProgress;
        public ValueAnimator demoAnimator;
        /**
         * Current pixel centre of the picked tile: finger position plus grab offset.
         */
        public float dragX;
        public float dragY;
        public float touchDownX;
        public float touchDownY;
        /**
         * Offset from finger to tile centre at touch-down, so the tile does not jump under the
         * finger.
         */
        public float grabOffsetX;
        public float grabOffsetY;
        /**
         * Pixel position of the tile sliding back after release.
         */
        public float returnFromX;
        public float returnFromY;
        /**
         * Height cap in pixels requested through accepts; Integer.MAX_VALUE means no cap.
         */
        public int hoverCode = Integer.MAX_VALUE;
        /**
         * Created only for collage rounds; drawSticker checks it for null.
         */
        public final StickerRenderer symbolRenderer = getKind().equals("collage") ? new StickerRenderer(getContext()) : null;
        public final Path arcPath = new Path();
        public final Path checkPath = new Path();
        public final Path clipPath = new Path();
        /**
         * One gradient per accent colour, used by drawSymbol.
         */
        public final Shader[] tileShaders = new Shader[6];
        public final Matrix shaderMatrix = new Matrix();
        public final DashPathEffect dashEffect = new DashPathEffect(new float[]{9, 6}, 0);
        /**
         * Index of the piece being demonstrated, or -1.
         */
        public int demoIndex = -1;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Index of the tile under the finger, or -1.
         */
        public int pickedIndex = -1;
        /**
         * Index of the tile animating back, or -1; onDraw draws it at the return position.
         */
        public int returningIndex = -1;

        /**
         * 创建画布并预先生成符号共用的渐变。
         */
        public BoardView() {
            // The board is findable by the "ds-board" tag; non-lab rounds also get a drag gesture
            // hint.
            super(DiscoveryView.this.getContext());
            setTag("ds-board");
            if (!getKind().equals("lab")) {
                ViewCoachHint.setGesture(this, "drag");
            }
            setContentDescription(formatString(R.string.zz_ds_canvas));
            for (int i = 0; i < tileShaders.length; i++) {
                int color = resolveColor(accentColors[i]);
                // Gradients run from -0.5 to 0.5 in unit space: lighter (28% paper) at the top,
                // the colour itself in the middle, darker (18% ink) at the bottom. drawSymbol
                // scales and translates them over each symbol.
                tileShaders[i] = new LinearGradient(0, -0.5F, 0, .5F,
                        new int[]{ColorUtils.blendARGB(color, resolveColor(R.color.zz_game_paper), .28F),
                                color, ColorUtils.blendARGB(color, resolveColor(R.color.zz_game_ink), .18F)},
                        null, Shader.TileMode.CLAMP);
            }
        }

        /**
         * Touch radius is the larger of half the touch-target size and the round's "radius"
         * percent of the shorter side; on a 600×400 board with radius 10 that is 40 px.
         */
        public final float touchRadius() {
            return Math.max(getDimenPixels(R.dimen.zz_xp_touch) / 2F, (float) Math.min(getWidth(), getHeight())
                    * (float) getRound().optDouble("radius") / 100F);
        }

        /**
         * Only visual lab and drag rounds accept height caps; a positive opcode becomes the cap,
         * and anything else clears it.
         */
        @Override
        public boolean accepts(int opcode) {
            if (isVisualDiscovery() && getKind().equals("lab") || getKind().equals("drag")) {
                int code = opcode > 0 ? opcode : Integer.MAX_VALUE;
                // An unchanged request returns false without requesting a new layout.
                if (code == hoverCode) {
                    return false;
                }
                hoverCode = code;
                LayoutRequester.forceLayoutUpTree(this);
                return true;
            }
            return false;
        }

        /**
         * 中断拖拽、演示和回位动画。
         */
        public void reset2() {
            // Stops the demo, clears pickup, drop and return state, and lets the parent intercept
            // touches again.
            stopDemo();
            pickedIndex = -1;
            dragged = false;
            dropTime = 0L;
            pickupTime = 0L;
            releaseParent();
            ValueAnimator animator = returnAnimator;
            if (animator != null) {
                animator.cancel();
                returnAnimator = null;
            }
            returningIndex = -1;
            invalidate();
        }

        /**
         * The top 83% of the board is the scene (sea for scene 1, meadow otherwise) and the rest
         * is the workbench with one tray slot per piece.
         */
        public final void drawBackground(Canvas c, float w, float h) {
            int scene = getRound().optInt("scene");
            float split = getRound().optInt("split") * h / 100.0F;
            if (scene == 1) {
                symbolRenderer.drawSea(c, w, h * 0.83F);
            } else {
                sceneRenderer.drawMeadow(c, w, h * 0.83F, split);
            }
            sceneRenderer.drawWorkbench(c, w, h * 0.83F, h);
            int count = getRound().optInt("count");
            float slots = count + 1;
            // Slot half-size is min(w/(count+1)·0.43, 0.07·h); for w 500, count 4, h 400 that is
            // min(43, 28) = 28.
            float size = Math.min(w / slots * 0.43F, 0.07F * h);
            for (int i = 1; i <= count; i++) {
                paint.setColor(resolveColor(R.color.zz_theme_tray));
                paint.setAlpha(235);
                float x = i * w / slots;
                float left = x - size;
                float centerY = 0.915F * h;
                float top = centerY - size;
                float corner = 0.3F * size;
                float bottom = centerY + size;
                float right = x + size;
                c.drawRoundRect(left, top, right, bottom, corner, corner, paint);
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(getDimenPixels(R.dimen.zz_dx_craft_line));
                paint.setColor(resolveColor(R.color.zz_fg_gold));
                c.drawRoundRect(left, top, right, bottom, corner, corner, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * 演示时从来源到目标画一条虚线箭头和移动中的符号。
         */
        public final void drawDemoArrow(Canvas c, float radius) {
            // The demo arrow goes from a piece's source point to its target point; it stops itself
            // once editing is no longer allowed.
            if (demoIndex < 0) {
                return;
            }
            if (!canEdit() || !interactive) {
                stopDemo();
                return;
            }
            JSONArray source = getRound().optJSONArray("sources").optJSONArray(demoIndex);
            JSONArray target = getRound().optJSONArray("targets").optJSONArray(demoIndex);
            float startX = (float) source.optDouble(0) * getWidth() / 100.0F;
            float startY = (float) source.optDouble(1) * getHeight() / 100.0F;
            float endX = (float) target.optDouble(0) * getWidth() / 100.0F;
            float endY = (float) target.optDouble(1) * getHeight() / 100.0F;
            float line = getDimenPixels(R.dimen.zz_dx_craft_line);
            float travel = 0.0F;
            if (PanelHelper.areAnimationsEnabled()) {
                // The moving symbol waits for the first 18% of the demo and arrives at 82%;
                // progress 0.5 gives travel (0.5-0.18)/0.64 = 0.5.
                travel = Math.max(0.0F, Math.min(1.0F, (demoProgress - 0.18F) / 0.64F));
            }
            paint.setStyle(Paint.Style.STROKE);
            float stroke = 2.0F * line;
            paint.setStrokeWidth(stroke);
            paint.setColor(resolveColor(R.color.zz_sort_yellow));
            paint.setPathEffect(dashEffect);
            c.drawLine(startX, startY, endX, endY, paint);
            paint.setPathEffect(null);
            float ring = 1.05F * radius;
            c.drawCircle(startX, startY, ring, paint);
            c.drawCircle(endX, endY, ring, paint);
            float dx = endX - startX;
            float dy = endY - startY;
            // The arrowhead is built from the unit direction scaled to 0.35 radius, with side
            // points perpendicular to it at 0.7 of that length.
            float length = (float) Math.hypot(dx, dy);
            float head = 0.35F * radius;
            float headX = dx / length * head;
            float baseX = endX - headX;
            float headY = dy / length * head;
            float sideX = headY * 0.7F;
            float baseY = endY - headY;
            float sideY = headX * 0.7F;
            c.drawLine(endX, endY, baseX - sideX, baseY + sideY, paint);
            c.drawLine(endX, endY, baseX + sideX, baseY - sideY, paint);
            paint.setStyle(Paint.Style.FILL);
            // Without animations only the static dashed arrow is drawn.
            if (PanelHelper.areAnimationsEnabled()) {
                float x = startX + dx * travel;
                float y = startY + dy * travel;
                paint.setColor(resolveColor(R.color.zz_game_paper));
                c.drawCircle(x, y, 0.85F * radius, paint);
                drawSymbol(c, getRound().optJSONArray("symbols").optInt(demoIndex), x, y, 1.45F * radius);
                paint.setColor(resolveColor(R.color.zz_sort_yellow));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                c.drawCircle(x, y, 0.9F * radius, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * 成功放下后的扩散光圈。
         */
        public final void drawDropPulse(Canvas c, float radius) {
            // The pulse is drawn from dropTime and keeps requesting frames until its duration has
            // passed.
            if (dropTime == 0L) {
                return;
            }
            float progress = (float) (SystemClock.uptimeMillis() - dropTime)
                    / getResources().getInteger(R.integer.zz_dx_drop_pulse_ms);
            if (!(progress >= 1.0F) && PanelHelper.areAnimationsEnabled()) {
                paint.setColor(resolveColor(R.color.zz_sort_yellow));
                float fade = 1.0F - progress;
                paint.setAlpha((int) (180.0F * fade));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(getDimenPixels(R.dimen.zz_dx_craft_line));
                // The ring grows from 0.7 to 1.4 times the radius while six dots 60° apart spread
                // from 0.6 to 1.4 times the radius and shrink.
                c.drawCircle(pulseX, pulseY, (progress * 0.7F + 0.7F) * radius, paint);
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 6; i++) {
                    double angle = i * Math.PI / 3.0;
                    float distance = (0.8F * progress + 0.6F) * radius;
                    c.drawCircle(pulseX + (float) Math.cos(angle) * distance,
                            pulseY + (float) Math.sin(angle) * distance, 0.06F * radius * fade, paint);
                }
                paint.setAlpha(255);
                postInvalidateOnAnimation();
                return;
            }
            // Once the pulse ends dropTime is set back to 0, so the next draw skips the pulse
            // entirely.
            dropTime = 0L;
        }

        /**
         * Draws one tile centred at a pixel point; a picked tile lifts by up to 12% over the
         * pickup duration, so halfway through it is 1.06×.
         */
        public void drawTile(Canvas c, int index, float x, float y, float radius) {
            c.save();
            if (pickedIndex == index) {
                float lift;
                if (PanelHelper.areAnimationsEnabled()) {
                    lift = Math.min(1.0F, (float) (SystemClock.uptimeMillis() - pickupTime)
                            / getResources().getInteger(R.integer.zz_dx_pickup_ms));
                } else {
                    lift = 0.0F;
                }
                float scale = lift * 0.12F + 1.0F;
                c.scale(scale, scale, x, y);
                if (lift < 1.0F && PanelHelper.areAnimationsEnabled()) {
                    postInvalidateOnAnimation();
                }
            }
            float line = getDimenPixels(R.dimen.zz_dx_craft_line);
            // The selection halo shows on collage pieces, and on drag pieces only while they are
            // unplaced.
            if (selectedIndex == index && (!getKind().equals("drag") || getValues().optInt(index) < 0)) {
                paint.setColor(resolveColor(R.color.zz_sort_yellow));
                paint.setAlpha(85);
                c.drawCircle(x, y, 1.04F * radius, paint);
                paint.setAlpha(255);
                paint.setColor(resolveColor(R.color.zz_game_accent));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(line);
                c.drawCircle(x, y, radius, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // Drag tiles are a paper disc with a soil shadow offset downward; placed tiles get a
            // check badge.
            if (getKind().equals("drag")) {
                paint.setColor(resolveColor(R.color.zz_game_soil));
                float inner = 0.78F * radius;
                c.drawCircle(x, 2.0F * line + y, inner, paint);
                paint.setColor(resolveColor(R.color.zz_game_paper));
                c.drawCircle(x, y, inner, paint);
                paint.setColor(resolveColor(R.color.zz_game_soil));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(line);
                c.drawCircle(x, y, inner, paint);
                paint.setStyle(Paint.Style.FILL);
                drawSymbol(c, getRound().optJSONArray("symbols").optInt(index), x, y, radius * 1.45F);
                if (getValues().optInt(index) >= 0) {
                    // 已放好的符号带一个对勾徽章。
                    float badgeX = x + 0.7F * radius;
                    float badgeY = y + 0.65F * radius;
                    paint.setColor(resolveColor(R.color.zz_game_accent));
                    c.drawCircle(badgeX, badgeY, 0.25F * radius, paint);
                    paint.setColor(resolveColor(R.color.zz_game_paper));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(line);
                    checkPath.reset();
                    checkPath.moveTo(badgeX - radius * 0.12F, badgeY);
                    checkPath.lineTo(badgeX - 0.025F * radius, 0.09F * radius + badgeY);
                    checkPath.lineTo(badgeX + 0.13F * radius, badgeY - 0.1F * radius);
                    c.drawPath(checkPath, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            } else {
                // Collage tiles are stickers 2.1 radii wide, rotated by the piece's stored quarter
                // turns.
                drawSticker(c, getRound().optJSONArray("symbols").optInt(index), x, y, radius * 2.1F,
                        getValues().optInt(index * 3 + 2));
            }
            c.restore();
        }

        /**
         * Starts the drop pulse at the tile's current position, only when animations are on and
         * the view is attached.
         */
        public final void startPulse(int index) {
            if (PanelHelper.areAnimationsEnabled() && isAttachedToWindow()) {
                float[] position = getTilePosition(index);
                pulseX = position[0] * getWidth() / 100.0F;
                pulseY = position[1] * getHeight() / 100.0F;
                dropTime = SystemClock.uptimeMillis();
                postInvalidateOnAnimation();
            }
        }

        /**
         * 对象当前的位置，按画布宽高的百分比。
         */
        public float[] getTilePosition(int index) {
            // Returns a tile position in percent of the board: a drag piece sits at its source
            // until placed and at its target after; a collage piece in the tray sits at
            // ((i+1)·100/(count+1), 91), so with 3 pieces the first is at 25.
            if (getKind().equals("drag")) {
                JSONArray point = getRound().optJSONArray(getValues().optInt(index) < 0 ? "sources" : "targets")
                        .optJSONArray(index);
                return new float[]{(float) point.optDouble(0), (float) point.optDouble(1)};
            }
            if (getValues().optInt(index * 3) < 0) {
                return new float[]{(index + 1) * 100.0F / (getRound().optInt("count") + 1), 91.0F};
            }
            return new float[]{getValues().optInt(index * 3), getValues().optInt(index * 3 + 1)};
        }

        /**
         * Lets the parent intercept touches again after a drag ends.
         */
        public final void releaseParent() {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        /**
         * The ruler draws 12 ticks (4 for visual rounds) one unit apart, starting at 6% of the
         * width; when rows > 1 the labels alternate between rows, with faint leader lines down to
         * them.
         */
        public final void drawRuler(Canvas c, float w, float h, float controlTop, float unit) {
            float gap = getDimenPixels(R.dimen.zz_dx_ruler_gap);
            float top = controlTop - gap * 2.0F;
            float corner = getDimenPixels(R.dimen.zz_dx_craft_corner);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(resolveColor(R.color.zz_reading_edge));
            float bottom = h - gap;
            c.drawRoundRect(0.0F, top, w, bottom, corner, corner, paint);
            paint.setColor(resolveColor(R.color.zz_reading_paper));
            c.drawRoundRect(1.0F, top + 1.0F, w - 1.0F, bottom - 2.0F, corner, corner, paint);
            applyRulerPaint();
            int rows = rulerRows(w);
            float rowHeight = paint.getFontSpacing() + gap;
            float textY = controlTop + rulerTopGap() - paint.ascent();
            for (int i = 0; i < (isVisualDiscovery() ? 4 : 12); i++) {
                float x = 0.06F * w + i * unit;
                // With 2 rows, even labels go on the first row and odd labels on the second.
                float labelY = i % rows * rowHeight + textY;
                paint.setStrokeWidth(getResources().getDisplayMetrics().density);
                float tickBottom = controlTop + gap;
                c.drawLine(x, controlTop - gap, x, tickBottom, paint);
                if (rows > 1) {
                    paint.setAlpha(75);
                    c.drawLine(x, tickBottom, x, paint.ascent() + labelY - gap / 2.0F, paint);
                    paint.setAlpha(255);
                }
                c.drawText(Integer.toString(i), x, labelY, paint);
            }
        }

        /**
         * 刻度尺所需高度。
         */
        public final float rulerHeight(float width) {
            // Must follow the same layout as drawRuler; the ruler paint is applied first so the
            // font spacing matches.
            applyRulerPaint();
            return rulerTopGap() + rulerRows(width)
                    * (paint.getFontSpacing() + getDimenPixels(R.dimen.zz_dx_ruler_gap))
                    + getDimenPixels(R.dimen.zz_dx_ruler_gap);
        }

        /**
         * Detaching clears any drag, demo or return animation.
         */
        @Override
        public void onDetachedFromWindow() {
            reset2();
            super.onDetachedFromWindow();
        }

        /**
         * Lab boards draw the ruler, record markers, trial arcs and car; the other kinds draw
         * inside a rounded clip.
         */
        @Override
        public void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            paint.setColor(resolveColor(R.color.zz_game_paper));
            paint.setStyle(Paint.Style.FILL);
            if (getKind().equals("lab")) {
                c.drawRect(0, 0, w, h, paint);
                backdrop.drawTile(c, w, h, 3, 175);
                float density = getResources().getDisplayMetrics().density;
                float controlTop = h - rulerHeight(w) - getDimenPixels(R.dimen.zz_dx_ruler_gap);
                // One ruler unit is 7.5% of the width, or 28% for visual rounds.
                float unit = w * (isVisualDiscovery() ? .28F : .075F);
                drawRuler(c, w, h, controlTop, unit);
                // Record markers sit at each record's end position: slot 3 in accent 2 higher up,
                // slot 4 in accent 1 lower down.
                for (int i = 3; i < 5; i++) {
                    if (getValues().optInt(i) >= 0) {
                        float x = w * .06F + getTrialExtent(getValues().optInt(i)) * unit;
                        paint.setColor(resolveColor(accentColors[i == 3 ? 2 : 1]));
                        c.drawCircle(x, controlTop + (i == 3 ? 8 : 20) * density, 4 * density, paint);
                    }
                }
                // The shown trial is the highlighted record, else the second record, else the
                // first; while running it is the replayed code or the code of the current
                // settings.
                int current = highlightRecord >= 0 ? highlightRecord : getValues().optInt(4) >= 0
                        ? getValues().optInt(4) : getValues().optInt(3);
                current = trialRunning ? trialIndex >= 0 ? trialIndex : encodeValues(getValues())
                        : current;
                if (current >= 0) {
                    int[] coordinate = toCoordinates(current);
                    // Each lane is one arc of length second-setting+1, starting at the third
                    // setting; code 7 ([1,2,0]) draws arcs 0→3 and 3→6.
                    for (int lane = 0; lane < coordinate[0] + 1; lane++) {
                        float startUnit = coordinate[2] + lane * (coordinate[1] + 1);
                        float endUnit = startUnit + coordinate[1] + 1;
                        // 实验动画进行中只画已经跑过的弧段。
                        if (trialRunning && animatedValue < endUnit) {
                            continue;
                        }
                        float startX = w * .06F + startUnit * unit;
                        float endX = w * .06F + endUnit * unit;
                        float laneY = controlTop - controlTop * .28F;
                        arcPath.reset();
                        arcPath.moveTo(startX, laneY);
                        arcPath.quadTo((startX + endX) / 2, laneY - controlTop * .42F, endX, laneY);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(density * 2);
                        paint.setColor(resolveColor(R.color.zz_workshop_teal));
                        c.drawPath(arcPath, paint);
                        paint.setStyle(Paint.Style.FILL);
                        c.drawCircle(startX, laneY, 3 * density, paint);
                        c.drawCircle(endX, laneY, 3 * density, paint);
                    }
                }
                // The car sits at the animated value, else at the shown trial's end, else at the
                // third setting.
                float controlOffset = (trialRunning ? animatedValue : current >= 0
                        ? getTrialExtent(current) : getValues().optInt(2)) * unit;
                float carX = w * .06F + controlOffset;
                // Car colour comes from the round's "palette" array at the "car" index.
                int paletteIndex = getRound().optJSONArray("palette").optInt(getRound().optInt("car"));
                drawCar(c, carX, controlTop, Math.min(controlTop * 1.1F,
                        getDimenPixels(R.dimen.zz_dx_car_max_scale)), paletteIndex, controlOffset);
                tutor.drawSparkle(c, w, h);
                return;
            }
            c.save();
            c.clipPath(clipPath);
            int n = getRound().optInt("count");
            // Drag tiles use the touch radius; collage tiles use 7% of the shorter side.
            float radius = getKind().equals("drag") ? touchRadius() : Math.min(w, h) * .07F;
            if (getKind().equals("drag")) {
                backdrop.drawTile(c, w, h, 1, 150);
                float corner = getDimenPixels(R.dimen.zz_dx_craft_corner), line = getDimenPixels(R.dimen.zz_dx_craft_line);
                for (int i = 0; i < n; i++) {
                    JSONArray source = getRound().optJSONArray("sources").optJSONArray(i);
                    JSONArray target = getRound().optJSONArray("targets").optJSONArray(i);
                    float sourceX = (float) source.optDouble(0) * w / 100, sourceY = (float) source.optDouble(1) * h / 100;
                    float targetX = (float) target.optDouble(0) * w / 100, targetY = (float) target.optDouble(1) * h / 100;
                    paint.setColor(resolveColor(R.color.zz_game_paper));
                    paint.setAlpha(190);
                    c.drawCircle(sourceX, sourceY, radius, paint);
                    paint.setAlpha(255);
                    paint.setColor(resolveColor(R.color.zz_game_soil));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(line);
                    paint.setPathEffect(dashEffect);
                    c.drawCircle(sourceX, sourceY, radius * .85F, paint);
                    paint.setPathEffect(null);
                    paint.setStyle(Paint.Style.FILL);
                    // A target is in hover state when a picked tile is within one radius of it:
                    // the meadow colour if it is the tile's own target, red if it belongs to
                    // another tile.
                    boolean hover = pickedIndex >= 0 && Math.hypot(dragX - targetX,
                            dragY - targetY) <= radius;
                    boolean filled = getValues().optInt(i) >= 0;
                    paint.setColor(resolveColor(R.color.zz_game_soil));
                    c.drawRoundRect(targetX - radius, targetY - radius + 2 * line,
                            targetX + radius, targetY + radius + 2 * line, corner, corner, paint);
                    paint.setColor(resolveColor(hover ? pickedIndex == i
                            ? R.color.zz_dx_meadow : R.color.zz_sort_red : R.color.zz_game_paper));
                    c.drawRoundRect(targetX - radius, targetY - radius, targetX + radius,
                            targetY + radius, corner, corner, paint);
                    paint.setColor(resolveColor(filled || hover
                            ? R.color.zz_game_accent : R.color.zz_game_soil));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(line * (hover ? 2 : 1));
                    c.drawRoundRect(targetX - radius, targetY - radius, targetX + radius,
                            targetY + radius, corner, corner, paint);
                    paint.setStyle(Paint.Style.FILL);
                    // Empty targets show their symbol as a hint.
                    if (!filled)
                        drawSymbol(c, getRound().optJSONArray("symbols").optInt(i),
                                targetX, targetY, radius * .95F);
                }
            } else {
                drawBackground(c, w, h);
                // The selected collage piece's region box is outlined with a dashed line.
                if (selectedIndex >= 0) {
                    JSONArray r = getRound().optJSONArray("regions").optJSONArray(selectedIndex);
                    float left = r.optInt(0) * w / 100, top = r.optInt(1) * h / 100,
                            right = r.optInt(2) * w / 100, bottom = r.optInt(3) * h / 100;
                    paint.setColor(resolveColor(R.color.zz_game_paper));
                    paint.setAlpha(75);
                    c.drawRoundRect(left, top, right, bottom, 12, 12, paint);
                    paint.setAlpha(255);
                    paint.setColor(resolveColor(R.color.zz_game_accent));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(getDimenPixels(R.dimen.zz_dx_craft_line));
                    paint.setPathEffect(dashEffect);
                    c.drawRoundRect(left, top, right, bottom, 12, 12, paint);
                    paint.setPathEffect(null);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            // Resting tiles are drawn first, then the returning tile, then the picked tile on top,
            // then the demo, pulse and sparkle.
            for (int i = 0; i < n; i++) {
                if (i == pickedIndex || i == returningIndex) {
                    continue;
                }
                float[] position = getTilePosition(i);
                drawTile(c, i, position[0] * w / 100, position[1] * h / 100, radius);
            }
            if (returningIndex >= 0) {
                drawTile(c, returningIndex, returnFromX, returnFromY, radius);
            }
            if (pickedIndex >= 0) {
                drawTile(c, pickedIndex, dragX, dragY, radius);
            }
            drawDemoArrow(c, radius);
            drawDropPulse(c, radius);
            tutor.drawSparkle(c, w, h);
            c.restore();
        }

        /**
         * Lab height is the runway (0.36 × width, clamped) plus the ruler; other kinds use 0.9 ×
         * width, clamped.
         */
        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            boolean discoveryScene = getKind().equals("lab");
            int minimum = getDimenPixels(discoveryScene ? R.dimen.zz_dx_scene_min_height : R.dimen.zz_dx_craft_min_height);
            int maximum = getDimenPixels(discoveryScene ? R.dimen.zz_dx_scene_max_height : R.dimen.zz_dx_craft_max_height);
            int height = Math.max(minimum, Math.min(maximum,
                    Math.round(width * (discoveryScene ? .6F : .9F))));
            if (discoveryScene) {
                // 跑道高度按当前屏宽计算，再加上刻度尺。
                float runwayHeight = Math.max(getDimenPixels(R.dimen.zz_dx_runway_min),
                        Math.min(getDimenPixels(R.dimen.zz_dx_runway_max), width * .36F));
                height = Math.max(getDimenPixels(R.dimen.zz_dx_scene_min_height),
                        Math.round(runwayHeight + rulerHeight(width)
                                + getDimenPixels(R.dimen.zz_dx_ruler_gap)));
            }
            // Visual rounds narrower than 480 dp get a compact height of at least 128 dp.
            if (discoveryScene && isVisualDiscovery() && width < 480
                    * getResources().getDisplayMetrics().density) {
                float density = getResources().getDisplayMetrics().density;
                height = Math.round(Math.max(density * 128.0F,
                        density * 80.0F + rulerHeight(width) + getDimenPixels(R.dimen.zz_dx_ruler_gap)));
            }
            // An accepted height cap can only shrink the height, never below its own floor.
            if (discoveryScene && isVisualDiscovery() && hoverCode != Integer.MAX_VALUE) {
                float density = getResources().getDisplayMetrics().density;
                int requested = Math.max(Math.round(Math.max(128.0F * density,
                        density * 72.0F + rulerHeight(width) + getDimenPixels(R.dimen.zz_dx_ruler_gap))), hoverCode);
                height = Math.min(height, requested);
            }
            if (getKind().equals("drag") && hoverCode != Integer.MAX_VALUE) {
                int requested = Math.max(Math.round(getResources().getDisplayMetrics().density * 160.0F), hoverCode);
                height = Math.min(height, requested);
            }
            setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
        }

        /**
         * Rebuilds the rounded clip path used by onDraw for the new size.
         */
        @Override
        public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            float radius = getDimenPixels(R.dimen.zz_dx_craft_corner);
            clipPath.reset();
            clipPath.addRoundRect(0, 0, width, height, radius, radius, Path.Direction.CW);
        }

        /**
         * 按下时选取最近的对象；放手时提交放置结果。
         */
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // A cancel or a second finger aborts any drag in progress.
            int event = evt.getActionMasked();
            if (event == MotionEvent.ACTION_CANCEL || event == MotionEvent.ACTION_POINTER_DOWN) {
                reset2();
                return true;
            }
            // Lab boards and non-editable states never start a drag, and the event is not
            // consumed.
            if (getKind().equals("lab") || !canEdit()) {
                reset2();
                return false;
            }
            if (event == MotionEvent.ACTION_DOWN) {
                reset2();
                float touchRadius = getKind().equals("drag") ? touchRadius()
                        : Math.max(getDimenPixels(R.dimen.zz_xp_touch) / 2F,
                        Math.min(getWidth(), getHeight()) * .075F);
                // The nearest tile within the touch radius wins, compared by squared distance;
                // placed drag tiles are skipped.
                float best = Float.MAX_VALUE;
                for (int i = 0; i < getRound().optInt("count"); i++) {
                    if (getKind().equals("drag") && getValues().optInt(i) >= 0) {
                        continue;
                    }
                    float[] position = getTilePosition(i);
                    float dx = evt.getX() - position[0] * getWidth() / 100;
                    float dy = evt.getY() - position[1] * getHeight() / 100;
                    float distance = dx * dx + dy * dy;
                    if (distance <= touchRadius * touchRadius && distance < best) {
                        best = distance;
                        pickedIndex = i;
                    }
                }
                if (pickedIndex < 0) {
                    return false;
                }
                selectedIndex = pickedIndex;
                pickupTime = SystemClock.uptimeMillis();
                float[] position = getTilePosition(pickedIndex);
                dragX = position[0] * getWidth() / 100;
                dragY = position[1] * getHeight() / 100;
                touchDownX = evt.getX();
                touchDownY = evt.getY();
                grabOffsetX = dragX - touchDownX;
                grabOffsetY = dragY - touchDownY;
                dragged = false;
                // Stops the scroll view from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                refreshUi();
                return true;
            }
            if (pickedIndex < 0) {
                return false;
            }
            if (event == MotionEvent.ACTION_MOVE) {
                dragX = evt.getX() + grabOffsetX;
                dragY = evt.getY() + grabOffsetY;
                // Only movement past the threshold counts as a drag.
                if (Math.hypot(evt.getX() - touchDownX, evt.getY() - touchDownY)
                        >= getDimenPixels(R.dimen.zz_discovery_drag_threshold)) {
                    dragged = true;
                }
                invalidate();
                return true;
            }
            if (event != MotionEvent.ACTION_UP) {
                return true;
            }
            String before = getValues().toString();
            int dropped = pickedIndex;
            pickedIndex = -1;
            releaseParent();
            dragX = evt.getX() + grabOffsetX;
            dragY = evt.getY() + grabOffsetY;
            // Drops outside the board's bounds do not count.
            boolean inside = evt.getX() >= 0 && evt.getX() <= getWidth()
                    && evt.getY() >= 0 && evt.getY() <= getHeight();
            if (getKind().equals("drag")) {
                JSONArray target = getRound().optJSONArray("targets").optJSONArray(dropped);
                double dx = dragX - (float) target.optDouble(0) * getWidth() / 100.0F;
                double dy = dragY - (float) target.optDouble(1) * getHeight() / 100.0F;
                double reach = touchRadius();
                // A drag counts only if it was a real drag, inside the board, and within reach of
                // the tile's own target; the write goes through validation and saving.
                if (dragged && inside && dx * dx + dy * dy <= reach * reach) {
                    setValueAt(dropped, dropped);
                    // Success is reported only if the index was actually stored, since the save
                    // may be rolled back.
                    if (getValues().optInt(dropped) == dropped) {
                        showMessageRes(isSolved(getRound(), getValues())
                                ? R.string.zz_dx_drop_all : R.string.zz_dx_drop_ok);
                    }
                } else if (dragged) {
                    dragFailures++;
                    // From the second failed drag onward a support message is shown instead of the
                    // plain retry.
                    showMessageRes(dragFailures >= 2
                            ? R.string.zz_dx_drag_support : R.string.zz_ds_drag_retry);
                    ZzGameFeedback.applyState(DiscoveryView.this, ZzGameFeedback.FeedbackState.RETRY);
                } else {
                    performClick();
                    showMessageRes(R.string.zz_dx_demo_your_turn);
                }
            } else if (dragged && inside) {
                // A collage drop in the bottom 17% returns the piece to the tray; anywhere else it
                // is converted to percent and clamped, so x 480 on a 500 px board gives 96,
                // clamped to 94.
                if (dragY > getHeight() * .83F) {
                    setPlacement(dropped, -1, -1);
                } else {
                    setPlacement(dropped,
                            Math.max(6, Math.min(94, Math.round(dragX * 100 / getWidth()))),
                            Math.max(6, Math.min(80, Math.round(dragY * 100 / getHeight()))));
                }
            } else if (dragged) {
                showMessageRes(R.string.zz_dx_cancel_drag);
            } else {
                performClick();
            }
            refreshUi();
            // The tile slides from the drop point to wherever the committed values put it.
            animateReturn(dropped, dragX, dragY);
            if (!before.equals(getValues().toString())) {
                startPulse(dropped);
            }
            return true;
        }

        /**
         * Text paint for the ruler labels; rulerRows reads this text size.
         */
        public final void applyRulerPaint() {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(resolveColor(R.color.zz_reading_ink));
            paint.setTextSize(getResources().getDimension(R.dimen.zz_dx_ruler_text));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Returns true so taps count as handled.
         */
        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * 刻度文字错行的行数，窄屏时避免数字重叠。
         */
        public final int rulerRows(float width) {
            if (isVisualDiscovery()) {
                return 1;
            }
            // Rows = ceil((width of "11" + gap) / unit), clamped to 1–6; with a 30 px
            // label-plus-gap and a 20 px unit that is 2 rows.
            return Math.max(1, Math.min(6, (int) Math.ceil((paint.measureText("11")
                    + getDimenPixels(R.dimen.zz_dx_ruler_gap)) / (width * .075F))));
        }

        /**
         * Visual rounds use a fixed 8 dp gap above the labels.
         */
        public final float rulerTopGap() {
            if (isVisualDiscovery()) {
                return getResources().getDisplayMetrics().density * 8.0F;
            }
            return getDimenPixels(R.dimen.zz_dx_ruler_top_gap);
        }

        /**
         * 放手后把对象从手指位置滑回它的落点。
         */
        public void animateReturn(int index, float fromX, float fromY) {
            // The end point is read from the updated values, so the tile slides to its target, to
            // the tray or back to where it came from over 200 ms.
            if (isAttachedToWindow() && PanelHelper.areAnimationsEnabled()) {
                ValueAnimator animator = returnAnimator;
                if (animator != null) {
                    animator.cancel();
                }
                returningIndex = index;
                float[] position = getTilePosition(index);
                float targetX = position[0] * getWidth() / 100.0F;
                float targetY = position[1] * getHeight() / 100.0F;
                returnFromX = fromX;
                returnFromY = fromY;
                returnAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
                returnAnimator.setDuration(200L);
                returnAnimator.setInterpolator(new DecelerateInterpolator());
                returnAnimator.addUpdateListener(animation -> {
                    float fraction = (Float) animation.getAnimatedValue();
                    returnFromX = fromX + (targetX - fromX) * fraction;
                    returnFromY = fromY + (targetY - fromY) * fraction;
                    invalidate();
                });
                returnAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        returningIndex = -1;
                        returnAnimator = null;
                        invalidate();
                    }
                });
                returnAnimator.start();
                return;
            }
            invalidate();
        }

        /**
         * Visual rounds use sprite symbol+6, offset from the indices drawCar passes directly;
         * otherwise a vector shape filled with the symbol's gradient.
         */
        public void drawSymbol(Canvas c, int symbol, float x, float y, float size) {
            if (isVisualDiscovery()) {
                float half = 0.48F * size;
                drawSprite(c, symbol + 6, x - half, y - half, x + half, y + half);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            // Shade is symbol % 6, matching the six shaders.
            int shade = symbol % 6;
            paint.setColor(resolveColor(accentColors[shade]));
            shaderMatrix.setScale(size, size);
            shaderMatrix.postTranslate(x, y);
            tileShaders[shade].setLocalMatrix(shaderMatrix);
            paint.setShader(tileShaders[shade]);
            if (symbol == 0) {
                c.drawCircle(x, y, 0.36F * size, paint);
            } else if (symbol == 1) {
                float half = size * 0.35F;
                c.drawRoundRect(x - half, y - half, x + half, half + y, 5.0F, 5.0F, paint);
            } else if (symbol != 2 && symbol != 3) {
                if (symbol == 4) {
                    c.save();
                    c.rotate(-25.0F, x, y);
                    float halfWidth = size * 0.23F;
                    float halfHeight = 0.42F * size;
                    c.drawOval(x - halfWidth, y - halfHeight, halfWidth + x, halfHeight + y, paint);
                    paint.setShader(null);
                    paint.setColor(resolveColor(R.color.zz_game_ink));
                    paint.setStrokeWidth(2.0F);
                    c.drawLine(x, y - size * 0.35F, x, y + size * 0.4F, paint);
                    c.restore();
                } else {
                    for (int i = 0; i < 5; i++) {
                        double angle = i * Math.PI * 2.0 / 5.0;
                        c.drawCircle((float) Math.cos(angle) * size * 0.23F + x,
                                (float) Math.sin(angle) * size * 0.23F + y, 0.2F * size, paint);
                    }
                    paint.setShader(null);
                    paint.setColor(resolveColor(R.color.zz_sort_yellow));
                    c.drawCircle(x, y, 0.14F * size, paint);
                }
            } else {
                Path path = new Path();
                float top = 0.43F * size;
                path.moveTo(x, y - top);
                float side = size * 0.4F;
                // Symbol 2 is a triangle whose base is 0.34 × size below the centre; symbol 3 adds
                // a bottom point to make a diamond.
                path.lineTo(x + side, (symbol == 2 ? size * 0.34F : 0.0F) + y);
                if (symbol == 3) {
                    path.lineTo(x, y + top);
                }
                path.lineTo(x - side, y + (symbol == 2 ? size * 0.34F : 0.0F));
                path.close();
                c.drawPath(path, paint);
            }
            paint.setShader(null);
        }

        /**
         * 演示把某个对象拖到目标位置。
         */
        public void startDemo(int index) {
            // reset2 also stops any earlier demo, so only one runs at a time; without animations
            // the static arrow stays until it is stopped.
            reset2();
            demoIndex = index;
            demoProgress = 0.0F;
            setTextByTag("ds-demo", formatString(R.string.zz_dx_demo_stop));
            if (PanelHelper.areAnimationsEnabled()) {
                demoAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
                demoAnimator.setDuration(getResources().getInteger(R.integer.zz_dx_demo_ms));
                demoAnimator.setInterpolator(new LinearInterpolator());
                demoAnimator.addUpdateListener(animation -> {
                    if (canEdit() && interactive) {
                        demoProgress = (Float) animation.getAnimatedValue();
                        invalidate();
                        return;
                    }
                    stopDemo();
                });
                demoAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        stopDemo();
                        showMessageRes(R.string.zz_dx_demo_your_turn);
                    }
                });
                demoAnimator.start();
            }
            invalidate();
        }

        /**
         * Scene 1 offsets the sticker index by 5.
         */
        public void drawSticker(Canvas c, int symbol, float x, float y, float size, int rotation) {
            StickerRenderer renderer = symbolRenderer;
            if (renderer != null) {
                renderer.drawSticker(c, symbol + (getRound().optInt("scene") == 1 ? 5 : 0), x, y, size, rotation);
            }
        }

        /**
         * Listeners are removed before cancel so the end callback's "your turn" message does not
         * fire on a manual stop.
         */
        public void stopDemo() {
            boolean wasRunning = demoIndex >= 0;
            demoIndex = -1;
            ValueAnimator animator = demoAnimator;
            if (animator != null) {
                animator.removeAllUpdateListeners();
                demoAnimator.removeAllListeners();
                demoAnimator.cancel();
                demoAnimator = null;
            }
            if (wasRunning) {
                setTextByTag("ds-demo", formatString(R.string.zz_dx_demo));
                showMessage("");
                invalidate();
            }
        }

        /**
         * 画实验小车，offset 决定车轮转角。
         */
        public void drawCar(Canvas c, float x, float baseY, float scale, int colorIndex, float offset) {
            // Visual cars are sprites up to 13% of the board width; otherwise a vector car is
            // drawn.
            if (isVisualDiscovery()) {
                float width = Math.min(getWidth() * 0.13F, 0.55F * scale);
                float half = width / 2.0F;
                drawSprite(c, colorIndex, x - half, baseY - width * 0.68F, x + half, baseY);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(resolveColor(accentColors[colorIndex]));
            float cabinCorner = scale * 0.027F;
            c.drawRoundRect(x - 0.055F * scale, baseY - 0.215F * scale, x + 0.065F * scale, baseY - 0.085F * scale,
                    cabinCorner, cabinCorner, paint);
            paint.setColor(resolveColor(R.color.zz_game_paper));
            float windowCorner = scale * 0.013F;
            c.drawRoundRect(x - 0.034F * scale, baseY - 0.193F * scale, x + 0.043F * scale, baseY - 0.125F * scale,
                    windowCorner, windowCorner, paint);
            paint.setColor(resolveColor(accentColors[colorIndex]));
            float bodyLeft = x - 0.1F * scale;
            float bodyTop = baseY - 0.14F * scale;
            float lampOffset = scale * 0.105F;
            float bodyRight = x + lampOffset;
            float bodyBottom = baseY - 0.035F * scale;
            float bodyCorner = scale * 0.023F;
            c.drawRoundRect(bodyLeft, bodyTop, bodyRight, bodyBottom, bodyCorner, bodyCorner, paint);
            paint.setColor(resolveColor(R.color.zz_game_ink));
            paint.setAlpha(90);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.006F * scale);
            c.drawRoundRect(bodyLeft, bodyTop, bodyRight, bodyBottom, bodyCorner, bodyCorner, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
            paint.setColor(resolveColor(R.color.zz_game_soil));
            float stripCorner = scale * 0.008F;
            c.drawRoundRect(x - 0.086F * scale, baseY - 0.066F * scale, x + 0.091F * scale, baseY - 0.046F * scale,
                    stripCorner, stripCorner, paint);
            paint.setColor(resolveColor(R.color.zz_sort_yellow));
            c.drawCircle(x + 0.088F * scale, baseY - lampOffset, 0.012F * scale, paint);
            float wheel = scale * 0.031F;
            // Wheel angle is distance divided by wheel radius, so the spokes turn as if rolling
            // without slipping.
            float angle = offset / wheel;
            for (int side = -1; side <= 1; side += 2) {
                float wheelX = x + side * scale * 0.064F;
                float wheelY = baseY - wheel;
                paint.setColor(resolveColor(R.color.zz_game_ink));
                c.drawCircle(wheelX, wheelY, wheel, paint);
                paint.setColor(resolveColor(R.color.zz_game_paper));
                c.drawCircle(wheelX, wheelY, 0.56F * wheel, paint);
                paint.setColor(resolveColor(R.color.zz_game_soil));
                paint.setStrokeWidth(0.24F * wheel);
                float spokeX = (float) Math.cos(angle) * wheel * 0.48F;
                float spokeY = (float) Math.sin(angle) * wheel * 0.48F;
                c.drawLine(wheelX - spokeX, wheelY - spokeY, wheelX + spokeX, wheelY + spokeY, paint);
                c.drawLine(wheelX + spokeY, wheelY - spokeX, wheelX - spokeY, wheelY + spokeX, paint);
            }
        }
    }

    /**
     * 在可用宽度充足时把子项并排，否则压成单列。
     */
    public final class AdaptiveGridLayout extends LinearLayout {
        /**
         * True for record and snapshot rows; false for setting cards, whose inner layout is also
         * flipped.
         */
        public final boolean stacked;

        /**
         * Baseline alignment is off so cards of different heights align at the top.
         */
        public AdaptiveGridLayout(boolean stacked) {
            super(DiscoveryView.this.getContext());
            this.stacked = stacked;
            setBaselineAligned(false);
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int gap = getDimenPixels(R.dimen.zz_dx_card_gap);
            // The required width grows with the font scale (at least 1); at 1.3 it is 30% wider.
            float scale = getResources().getConfiguration().fontScale;
            float required = (stacked ? 2 * getDimenPixels(R.dimen.zz_dx_record_column_width)
                    : getDimenPixels(R.dimen.zz_dx_control_columns_width)) * Math.max(1F, scale);
            // Enough width gives equal-weight columns; otherwise the children stack at full width.
            boolean columns = width >= required;
            setOrientation(columns ? HORIZONTAL : VERTICAL);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                params.width = columns ? 0 : MATCH_PARENT;
                params.height = WRAP_CONTENT;
                params.weight = columns ? 1 : 0;
                params.setMargins(gap, gap, gap, gap);
                // Setting cards stack the label above the buttons in column mode, and put the
                // label at the left with the buttons to the right in single-column mode.
                if (!stacked) {
                    LinearLayout row = (LinearLayout) child;
                    row.setOrientation(columns ? VERTICAL : HORIZONTAL);
                    TextView labelView = (TextView) row.findViewById(R.id.ds_setting_label);
                    LinearLayout.LayoutParams label = (LinearLayout.LayoutParams) labelView.getLayoutParams();
                    label.width = columns ? MATCH_PARENT : 0;
                    label.weight = columns ? 0 : 1;
                    label.bottomMargin = columns ? gap : 0;
                    labelView.setGravity(columns ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams buttons = (LinearLayout.LayoutParams) ((LinearLayout) row.findViewById(R.id.ds_setting_buttons)).getLayoutParams();
                    buttons.width = columns ? MATCH_PARENT : WRAP_CONTENT;
                }
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * 按所有可能的选中提示中最高的一个预留高度，避免切换选中项时跳动。
     */
    public final class AutoHeightLabelView extends AppCompatTextView {
        /**
         * Tallest height needed by any selection text at the current width.
         */
        public int labelHeight;
        public float cachedTextSize;
        public int cachedWidth = -1;

        /**
         * Uses the same text size and colour as the other game text.
         */
        public AutoHeightLabelView() {
            super(DiscoveryView.this.getContext());
            setGravity(Gravity.CENTER);
            setTextColor(resolveColor(R.color.zz_game_ink));
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_text));
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            int availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
            // Recomputed only when the width or text size changes; i = -1 stands for the pick
            // prompt.
            if (availableWidth > 0 && (availableWidth != cachedWidth || getTextSize() != cachedTextSize)) {
                cachedWidth = availableWidth;
                cachedTextSize = getTextSize();
                labelHeight = 0;
                JSONArray labels = getRound().optJSONArray("labels");
                for (int i = -1; i < labels.length(); i++) {
                    String text = i < 0 ? formatString(R.string.zz_dx_pick)
                            : formatString(R.string.zz_dx_selected, labels.optString(i));
                    StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(),
                            getPaint(), availableWidth).setIncludePad(getIncludeFontPadding())
                            .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier()).build();
                    labelHeight = Math.max(labelHeight, layout.getHeight()
                            + getCompoundPaddingTop() + getCompoundPaddingBottom());
                }
            }
            // Never shorter than the tallest possible text, so changing the selection does not
            // change the height.
            setMeasuredDimension(getMeasuredWidth(), resolveSize(Math.max(getMeasuredHeight(), labelHeight), heightSpec));
        }
    }

    /** 拼搭方案的缩略预览，用于对比保存方案和当前方案。 */
    public final class CompositionPreviewView extends View {
        /**
         * Separate renderer per preview, drawing the same scenes and stickers as the board.
         */
        public final StickerRenderer symbolRenderer = new StickerRenderer(getContext());
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path clipPath = new Path();
        /**
         * True to draw the saved memory, false for the current values.
         */
        public final boolean useMemory;

        public CompositionPreviewView(boolean remembered) {
            super(DiscoveryView.this.getContext());
            useMemory = remembered;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The "before" preview stays blank when there is no valid memory.
            JSONArray values = useMemory ? getCompositionMemory() : getValues();
            if (values == null) {
                return;
            }
            float w = getWidth(), h = getHeight();
            int saved = canvas.save();
            canvas.clipPath(clipPath);
            paint.setColor(resolveColor(R.color.zz_game_paper));
            canvas.drawRect(0, 0, w, h, paint);
            // Uses the board's aspect ratio, or 0.9 before it is laid out; the scene, 83% of the
            // board, is fitted and centred.
            float ratio = boardView.getWidth() > 0
                    ? (float) boardView.getHeight() / boardView.getWidth() : .9F;
            float boardW = Math.min(w, h / (ratio * .83F));
            float boardH = boardW * ratio;
            float contentH = boardH * .83F;
            canvas.translate((w - boardW) / 2F, (h - contentH) / 2F);
            if (getRound().optInt("scene") == 1) {
                symbolRenderer.drawSea(canvas, boardW, contentH);
            } else {
                sceneRenderer.drawMeadow(canvas, boardW, contentH,
                        getRound().optInt("split") * boardH / 100F);
            }
            for (int i = 0; i < getRound().optInt("count"); i++) {
                boolean fixed = values.optInt(i * 3) >= 0;
                float x = fixed ? values.optInt(i * 3) * boardW / 100
                        : (i + 1) * boardW / (getRound().optInt("count") + 1);
                float y = fixed ? values.optInt(i * 3 + 1) * boardH / 100 : .915F * boardH;
                // Sticker size 0.147 × the shorter side equals the board's 0.07 radius × 2.1;
                // pieces in the tray are drawn in their tray slots.
                symbolRenderer.drawSticker(canvas, getRound().optJSONArray("symbols").optInt(i)
                                + (getRound().optInt("scene") == 1 ? 5 : 0),
                        x, y, Math.min(boardW, boardH) * .147F, values.optInt(i * 3 + 2));
            }
            canvas.restoreToCount(saved);
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            float ratio = boardView.getWidth() > 0
                    ? (float) boardView.getHeight() / boardView.getWidth() : .9F;
            // Height is width × ratio × 0.83, capped; width 300 at ratio 0.9 gives 224.
            int height = Math.min(getDimenPixels(R.dimen.zz_cp_preview_max_height),
                    Math.round(width * ratio * .83F));
            setMeasuredDimension(resolveSize(width, widthSpec),
                    resolveSize(height, heightSpec));
        }

        @Override
        public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Rebuilds the rounded clip for the new size.
            float radius = getDimenPixels(R.dimen.zz_dx_craft_corner);
            clipPath.reset();
            clipPath.addRoundRect(0, 0, width, height, radius, radius, Path.Direction.CW);
        }
    }
}
