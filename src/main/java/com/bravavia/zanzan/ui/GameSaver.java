/*
 * A sorting game view in which the player puts each item of a round into one of the round's bins,
 * or back into the tray as bin -1, by tapping, dragging or through a scene controller, and then
 * checks the placements against the round's answers. All progress lives in one JSONObject holding
 * round, placements, history, roundPassed, completed, help, ruleChoice and sortSelected. A user
 * action deep-copies that object, edits it through putState and calls commit; commit hands a copy
 * to the host and puts the old copy back if the save is refused. refresh then redraws either a
 * SortScene, for rounds SortScene accepts, or a board that buildBoard creates once per round. The
 * inner views and drawables read the live state and selectedState whenever they draw.
 */
package com.bravavia.zanzan.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.graphics.ColorUtils;

public final class GameSaver extends LinearLayout {
    /** Host that reports whether the game is active and persists its state. */
    public interface SortGameHost {
        boolean isActive();
        /** Stores {@code state}; returns false when it was not accepted. */
        boolean saveState(JSONObject state, boolean completed);
    }

    /**
     * Cap on stored undo snapshots; pushHistory drops the oldest entry and syncState keeps only
     * the newest this many.
     */
    private static final int MAX_HISTORY = 50;

    private final JSONObject config;
    private final GameSaver.SortGameHost host;
    private final DragController dragController;
    private final AutoHearTrigger actionBar;
    private SortVoicePresenter speech;
    private JSONObject state;
    private boolean detached;
    private boolean windowFocused = true;
    /**
     * selectedState is the board's on-screen selection and is never saved; renderedRound starts at
     * -1 so the first refresh builds a board or scene; highlightedBin marks the bin under an
     * active drag.
     */
    private int selectedState=-1,renderedRound=-1, highlightedBin = -1;
    private StageLayout stage;
    private SortScene scene;
    private Button inspectButton;
    private View evidenceView;
    /**
     * retryCount counts failed checks within retryRound and restarts at zero when the round
     * changes.
     */
    private SortEvidencePanel evidencePanel; private int retryRound=-1,retryCount;

    private ValueAnimator animator;

    /**
     * Endpoints of the flying-piece animation in stage coordinates; progress 1 together with
     * animatingIndex -1 means nothing is in flight.
     */
    private float animationProgress = 1f,startX,startY,endX,endY; private int animatingIndex = -1;

    /**
     * Setup order matters: the state is migrated and range-checked before syncState, and syncState
     * must run before any listener or refresh reads placements or history.
     */
    public GameSaver(Context context, JSONObject roundPlan, JSONObject initialState, GameSaver.SortGameHost host) {
        super(context);
        config = roundPlan;
        this.host = host;
        state = StateMerger.migrateRoundPlan(roundPlan, initialState);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        dragController = new DragController(this, "sorting");
        // The trigger is built with a flag that is true for independent play or when the first
        // round is a scene round, and its callback stops activity without releasing the drag
        // controller.
        GameSaver module=this;actionBar=new AutoHearTrigger(this,roundPlan.optBoolean("independentInApp")||SortScene.isValidScene(roundPlan.optJSONArray("rounds").optJSONObject(0)),()->module.stopActivity(false));
        // A missing round reads as 0 through optInt, so only explicit out-of-range rounds get
        // here; the state is then discarded and syncState rebuilds it from nothing as round 0.
        if (state.optInt("round") < 0 || state.optInt("round") >= roundPlan.optJSONArray("rounds").length()) {
            state = new JSONObject();
        }
        syncState();
        dragController.bindPractice("sorting", () -> canInteract());
        findViewById(R.id.workshop_check).setOnClickListener(view -> checkAnswer());
        findViewById(R.id.workshop_undo).setOnClickListener(view -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(view -> reset());
        findViewById(R.id.workshop_hint).setOnClickListener(view -> {
            if (!canInteract()) return;
            // The hint sets the help flag and shows the prompt and explanation only once the host
            // has stored that flag.
            JSONObject previous = copyObject(state); putState("help", true);
            if (commit(previous, false)) dragController.showTip(getCurrentRound().optString("prompt")+"\n\n"+getCurrentRound().optString("explanation"));
        });
        findViewById(R.id.workshop_hear).setOnClickListener(view -> {
            if (!canInteract()) return;
            // speech exists only between attach and detach, so outside that window the
            // missing-voice message appears.
            if (speech != null) speech.startListening(getCurrentRound().optString("prompt"));
            else showFeedback(getString(R.string.zz_sort_voice_missing));
        });
        refresh();
    }

    /** Loads the sorting game's configuration through the shared loader. */
    public static JSONObject loadSortConfig(Context context, String id) throws Exception {
        return AssetLoader.loadForestGame(context, "sorting", id);
    }

    public void cancelAll() {
        // Full teardown used on detach: stopActivity(true) releases the drag controller rather
        // than resetting its panel.
        stopActivity(true);
    }

    public void stopActivity(boolean destroy) {
        // Stops transient activity only (scene effects, the piece in flight, listening, drag panel
        // and bin highlight) and leaves the saved state unchanged.
        if(scene!=null) scene.reset(); cancelAnimation(); if(speech!=null) speech.stopListening(); if(destroy)dragController.release();else dragController.resetPanel(); highlightedBin = -1;
    }

    private void undo() {
    	// The scene and animation are stopped before the interaction check, so even a refused undo
    	// halts them.
    	if(scene!=null)scene.reset(); cancelAnimation();
        if (!canInteract() || state.optJSONArray("history").length() == 0) return;
        JSONObject previous = copyObject(state);
        JSONArray history = state.optJSONArray("history");
        // The newest snapshot becomes the placements and is popped; for example history
        // [[-1,-1],[0,-1]] gives placements [0,-1] and history [[-1,-1]]. The pop changes the live
        // array, but previous is a deep copy, so a refused commit still restores it.
        putState("placements", copyArray(history.optJSONArray(history.length() - 1)));
        history.remove(history.length() - 1);
        putState("roundPassed", false);
        boolean accepted = commit(previous, false);
        refresh();
        if (accepted) showFeedback(getString(R.string.zz_sx_undone));
    }

    /**
     * Accepts a snapshot only when its length equals the round's item count and each entry is an
     * integral number from -1 to bins-1; 2.0 passes, while 2.5 or the string "2" fails.
     */
    private boolean isValidPlacements(JSONArray value) {
        if (value == null || value.length() != getItemCount()) return false;
        for (int i = 0; i < getItemCount(); i++) {
            Object raw = value.opt(i);
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != ((Number) raw).intValue()
                    || value.optInt(i) < -1 || value.optInt(i) >= getCurrentRound().optJSONArray("bins").length()) return false;
        }
        return true;
    }

    private boolean canInteract() {
        // All four conditions must hold: attached, window focused, host active and game not
        // completed.
        return !detached && windowFocused && host.isActive() && !state.optBoolean("completed");
    }

    private void animateFrom(int index, float[] from, float[] to) {
        // Any running flight is cancelled first; no new one starts when animations are off, the
        // view is detached, or either endpoint is null, as centerOf returns when a view or the
        // stage is missing.
        cancelAnimation(); if(!PanelHelper.areAnimationsEnabled()||!isAttachedToWindow()||from==null||to==null)return; startX=from[0];startY=from[1];endX=to[0];endY=to[1];
        animatingIndex = index; animator = ValueAnimator.ofFloat(0f, 1f); animator.setDuration(320);
        // Each frame only stores progress and invalidates the stage; StageLayout.dispatchDraw
        // paints the piece through drawInFlight.
        animator.addUpdateListener(a -> { animationProgress = (Float) a.getAnimatedValue();if(stage!=null)stage.invalidate(); });
        animator.start();
    }

    private void refresh() {
        // Scene rounds are drawn entirely by buildScene; reaching a board round drops any leftover
        // scene.
        if(isSceneRound()){buildScene();return;}
        if(scene!=null){scene.reset();scene=null;}
        ((TextView) findViewById(R.id.workshop_rule)).setText(getCurrentRound().optString("displayPrompt",getCurrentRound().optString("prompt")));
        // The board is rebuilt only when the round changes; other refreshes update the existing
        // views found by tag.
        if (renderedRound != state.optInt("round")) {
            renderedRound = state.optInt("round");
            highlightedBin = -1;
            buildBoard();
        }
        if (getCurrentRound().optBoolean("visualSort241")) { TextView reason=((TextView) findViewById(R.id.workshop_feedback)); reason.setBackground(new FeedbackVisuals.PaperDrawable(reason, false)); }
        actionBar.update(state.optInt("round"),!state.optBoolean("roundPassed")&&!state.optBoolean("completed")&&host.isActive());
        // The two reason cards show the stored choice as selected and lock once the round is
        // passed.
        if (getCurrentRound().optBoolean("ruleChoiceRequired")) for (String choice : new String[]{"color", "shape"}) { View reason=findViewWithTag("sort-reason:"+choice);reason.setSelected(choice.equals(state.optString("ruleChoice")));reason.setEnabled(canInteract()&&!state.optBoolean("roundPassed")); }
        // In independent play the tools and selection caption are hidden, and once a rule-choice
        // round has every item placed the reason panel replaces the item tray.
        if(config.optBoolean("independentInApp")){findViewById(R.id.xp_practice).setVisibility(VISIBLE);findViewWithTag("sort-tools").setVisibility(GONE);findViewWithTag("sort-selected").setVisibility(GONE);boolean reason=getCurrentRound().optBoolean("ruleChoiceRequired")&&countUnplaced()==0;View panel=findViewWithTag("sort-reason-panel");if(panel!=null)panel.setVisibility(reason?VISIBLE:GONE);findViewById(R.id.sort_items).setVisibility(reason?GONE:VISIBLE);}
        boolean interact = canInteract();
        for (int i = 0; i < getItemCount(); i++) {
            TextView piece = findViewWithTag("sort-piece:" + i);
            piece.setEnabled(interact);
            piece.setSelected(selectedState == i);
            int bin = getPlacements().optInt(i);
            JSONObject attrs = getCurrentRound().optJSONArray("items").optJSONObject(i);
            // An unplaced piece shows its own number (item index 2 gives 3), while a placed one
            // shows its bin number (bin 0 gives 1).
            String pieceText=getString(bin<0?R.string.zz_sort_piece_number:R.string.zz_sort_piece_location,bin<0?i+1:bin+1);
            ((PieceDrawable)piece.getCompoundDrawables()[1]).highlighted=bin>=0;
            if(attrs.optInt("color",-1)<0)pieceText+="\n"+getString(R.string.zz_sort_unknown_color);
            if(attrs.optInt("shape",-1)<0)pieceText+="\n"+getString(R.string.zz_sort_unknown_shape);
            if(attrs.optInt("size",-1)<0)pieceText+="\n"+getString(R.string.zz_sort_unknown_size);
            // These rounds show no text on pieces, which also drops the unknown-attribute lines
            // added just above.
            if(getCurrentRound().optBoolean("visualSort241"))pieceText="";
            piece.setText(pieceText);
            piece.setContentDescription(getString(R.string.zz_sort_item, i + 1,
                    describeAttribute(attrs, "color", R.array.zz_sort_colors),
                    describeAttribute(attrs, "shape", R.array.zz_sort_shapes),
                    describeAttribute(attrs, "size", R.array.zz_sort_sizes))
                    + getString(bin < 0 ? R.string.zz_sx_waiting : R.string.zz_sx_placed, bin<0?i+1:bin+1));
        }
        for (int i = 0; i < getCurrentRound().optJSONArray("bins").length(); i++)
            ((BinView) findViewWithTag("sort-bin:" + i)).refreshBin();
        ((TextView) findViewById(R.id.sort_remaining)).setText(getString(R.string.zz_sort_table_progress,
                getItemCount() - countUnplaced(), getItemCount()));
        ((TextView) findViewWithTag("sort-selected")).setText(selectedState < 0 ? getString(R.string.zz_sx_pick)
                : getString(getPlacements().optInt(selectedState) < 0 ? R.string.zz_sx_destination : R.string.zz_sx_selected, selectedState + 1));
        // Taking back applies only to a selected piece that sits in a bin; INVISIBLE rather than
        // GONE keeps its space in the tools row.
        findViewWithTag("sort-take").setEnabled(interact && selectedState >= 0 && getPlacements().optInt(selectedState) >= 0);
        findViewWithTag("sort-take").setVisibility(selectedState >= 0 && getPlacements().optInt(selectedState) >= 0 ? VISIBLE : INVISIBLE);
        findViewById(R.id.workshop_undo).setEnabled(interact && state.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(interact);
        findViewById(R.id.workshop_hint).setEnabled(interact);
        findViewById(R.id.workshop_hear).setEnabled(interact);
        dragController.updateRound(state.optInt("round"), config.optJSONArray("rounds").length(),
                state.optBoolean("roundPassed"), state.optBoolean("completed"), detached || !host.isActive());
        // The evidence panel closes whenever nothing is selected or input is blocked; the inspect
        // button flips between open and close labels, and an open panel is rebound to the selected
        // item.
        if(selectedState<0||!interact)evidenceView.setVisibility(GONE);inspectButton.setEnabled(interact&&selectedState>=0);findViewWithTag("sort-tools").setVisibility(selectedState>=0&&!config.optBoolean("independentInApp")?VISIBLE:GONE);ActionButtonStyler.applyLettered(inspectButton,evidenceView.getVisibility()==VISIBLE?ForestActionIcon.ForestAction.PREVIOUS:ForestActionIcon.ForestAction.SEARCH,getString(evidenceView.getVisibility()==VISIBLE?R.string.zz_se_close:R.string.zz_se_open));if(selectedState>=0&&evidenceView.getVisibility()==VISIBLE)evidencePanel.bindItem(getCurrentRound(),selectedState);
    }

    private void buildScene(){
        // A new scene is created only for a new round; later calls just refresh its views.
        if(scene==null||renderedRound!=state.optInt("round")){
            if(scene!=null)scene.reset();
            renderedRound=state.optInt("round");final int round=renderedRound;LinearLayout board=(LinearLayout)findViewById(R.id.workshop_stage);board.removeAllViews();
            scene=new SortScene(getContext(),getCurrentRound(),new SortScene.SortController(){
                // The round is captured, so a scene left over from an earlier round refuses input,
                // and a passed round accepts no moves.
                public boolean canInteract(){return round==state().optInt("round")&&GameSaver.this.canInteract()&&!state().optBoolean("roundPassed");}
                // An out-of-range stored selection is reported as no selection.
                public int getSelectedIndex(){int s=state().optInt("sortSelected",-1);return s>=0&&s<getItemCount()?s:-1;}
                public void pickPiece(int i){if(canInteract()) setSortSelected(i);}public boolean dropPiece(int i,int b){return canInteract()&&tryMove(i,b);}public JSONObject state(){return GameSaver.this.state;}
            });
            board.addView(scene,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        }
        scene.refreshViews();boolean interact=canInteract();
        dragController.updateRound(state.optInt("round"),config.optJSONArray("rounds").length(),state.optBoolean("roundPassed"),state.optBoolean("completed"),!interact);
        TextView rule=(TextView)findViewById(R.id.workshop_rule);rule.setTag("sort-scene-task");String key=getCurrentRound().optJSONObject("rule").optString("key"),op=getCurrentRound().optJSONObject("rule").optString("op");
        // The rule caption is picked from the round rule's op, and for "attribute" also from its
        // key (color, shape, otherwise size); any op not listed falls through to the implies
        // caption, while the full prompt goes to accessibility.
        rule.setText(op.equals("attribute")?key.equals("color")?R.string.zz_sort_scene_color:key.equals("shape")?R.string.zz_sort_scene_shape:R.string.zz_sort_scene_size:op.equals("and")?R.string.zz_sort_scene_and:op.equals("or")?R.string.zz_sort_scene_or:op.equals("xor")?R.string.zz_sort_scene_xor:op.equals("not")?R.string.zz_sort_scene_not:op.equals("grid")?R.string.zz_sort_scene_grid:R.string.zz_sort_scene_implies);rule.setContentDescription(getCurrentRound().optString("prompt"));
        // The check button gets the scene label only while the round is still open.
        if(!state.optBoolean("roundPassed")&&!state.optBoolean("completed"))((TextView)findViewById(R.id.workshop_check)).setText(R.string.zz_sort_scene_check);
        for(int id:new int[]{R.id.workshop_reset,R.id.workshop_hear,R.id.workshop_hint})findViewById(id).setEnabled(interact);findViewById(R.id.workshop_undo).setEnabled(interact&&state.optJSONArray("history").length()>0);actionBar.update(state.optInt("round"),interact&&!state.optBoolean("roundPassed"));
    }
    /**
     * Does two jobs: once a round is passed it advances to the next round; otherwise it checks the
     * placements, saving only the help flag on wrong answers and the pass or completion on
     * success.
     */
    private void checkAnswer() {
        if (!canInteract()) return;
        if (state.optBoolean("roundPassed")) {
            // Advancing bumps the round before syncState, because syncState sizes placements by
            // the new round's items; the emptied array becomes one -1 per item, e.g. [-1,-1,-1]
            // for three items.
            JSONObject previous=copyObject(state);putState("round",state.optInt("round")+1);putState("roundPassed",false);putState("placements",new JSONArray());putState("history",new JSONArray());state.remove("ruleChoice");state.remove("sortSelected");selectedState=-1;syncState();boolean accepted=commit(previous,false);if(accepted) { stopActivity(false); }refresh();if(accepted)showFeedback("");return;
        }
        if(isSceneRound()&&(countUnplaced()>0||countWrong()>0)){
            // Scene rounds point at the first unplaced item while any remain, otherwise at the
            // first item whose bin differs from answers.
            int wrong=-1;for(int i=0;i<getItemCount();i++)if(countUnplaced()>0?getPlacements().optInt(i)<0:getPlacements().optInt(i)!=getCurrentRound().optJSONArray("answers").optInt(i)){wrong=i;break;}
            // The pointer is saved through setSortSelected, so a refused save stops here; the
            // retry visual appears only when everything is placed but wrong.
            if(!setSortSelected(wrong)){return;}showFeedback(getString(countUnplaced()>0?R.string.zz_sort_scene_waiting:R.string.zz_sort_scene_retry));if(countUnplaced()==0)ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);return;
        }
        // A board with gaps only moves the local selection to the first empty item; nothing is
        // saved.
        if (countUnplaced() > 0) {
            for (int i = 0; i < getItemCount(); i++)
                if (getPlacements().optInt(i) < 0) { selectedState = i; break; }
            refresh();
            showFeedback(getString(R.string.zz_sx_missing, selectedState + 1));
            scrollToSelected();
            return;
        }
        JSONObject previous = copyObject(state);
        // Every item is placed by now, so countWrong covers all of them.
        if (countWrong() > 0) {
            putState("help", true);
            if (commit(previous, false)) {
                for (int i=0;i<getItemCount();i++) if(getPlacements().optInt(i)!=getCurrentRound().optJSONArray("answers").optInt(i)){selectedState=i;break;}
                // In a round, the first failed check scrolls to the wrong piece; the second and
                // later ones also open the evidence panel and scroll to it.
                if(retryRound!=state.optInt("round")){retryRound=state.optInt("round");retryCount=0;}
                if(++retryCount>1)evidenceView.setVisibility(VISIBLE);refresh();showFeedback(getString(R.string.zz_se_retry,selectedState+1,SortEvidencePanel.describeFeatures(getContext(),getCurrentRound().optJSONObject("rule"))));ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);if(retryCount>1)scrollToEvidence();else scrollToSelected();
            }
            return;
        }
        // Right bins with the wrong or missing reason card fail without saving anything.
        if(!ruleMatches()){showFeedback(getString(R.string.zz_independent_reason_retry));ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);return;}
        // Completion means this was the last round; with 3 rounds, round 2 gives 2+1 == 3.
        boolean completed = state.optInt("round") + 1 == config.optJSONArray("rounds").length();
        putState("roundPassed", true);
        putState("completed", completed);
        boolean accepted = commit(previous, completed);
        refresh();
        if (accepted) {
            stopActivity(false);showFeedback(getString(completed ? R.string.zz_xp_done : R.string.zz_sort_round_ok));ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);if(isAttachedToWindow())dragController.startPulse(scene!=null?scene:stage);
        }
    }

    private void buildBoard() {
        // The whole stage is rebuilt, so any flight is cancelled before its views disappear.
        LinearLayout layout = (LinearLayout) findViewById(R.id.workshop_stage);cancelAnimation();
        layout.removeAllViews();stage=new StageLayout();layout.addView(stage);
        // Independent play uses a fixed bin width; otherwise the width grows with the font scale.
        ObjectChoiceLayout bins = new ObjectChoiceLayout(getContext(),config.optBoolean("independentInApp")?getDimenPixels(R.dimen.zz_independent_bin_width):getScaledDimen(R.dimen.zz_sx_bin_width), true);
        bins.setId(R.id.sort_bins);stage.addView(bins,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        // When the rule changed, a notice quoting the previous round's prompt and the current one
        // is put at index 0 of the outer layout, above the stage.
        if(!getCurrentRound().optBoolean("visualSort241")&&SortEvidencePanel.isRuleChanged(config,state.optInt("round"))){TextView change=(TextView)LayoutInflater.from(getContext()).inflate(R.layout.zz_sort_evidence_line,layout,false);change.setTag("sort-rule-change");change.setText(getString(R.string.zz_se_switch,config.optJSONArray("rounds").optJSONObject(state.optInt("round")-1).optString("prompt"),getCurrentRound().optString("prompt")));layout.addView(change,0);}
        for (int i = 0; i < getCurrentRound().optJSONArray("bins").length(); i++)
            bins.addView(new BinView(i));
        TextView remaining = createLabel("");
        remaining.setId(R.id.sort_remaining);
        remaining.setMinHeight(getDimenPixels(R.dimen.zz_sx_status));
        stage.addView(remaining,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        ObjectChoiceLayout items =
                new ObjectChoiceLayout(getContext(),config.optBoolean("independentInApp")?getDimenPixels(R.dimen.zz_independent_item_width):getScaledDimen(R.dimen.zz_sx_item_width),true);
        items.setId(R.id.sort_items);
        // The tray accepts only pieces dragged from this view in the current round; exit and end
        // clear the tray's activation even when input is blocked, and a drop returns the piece to
        // the tray as bin -1.
        items.setBackgroundResource(R.drawable.zz_sort_tray);items.setOnDragListener((v,e)->{if(!(e.getLocalState()instanceof DragController.DragPayload))return false;DragController.DragPayload p=(DragController.DragPayload)e.getLocalState();if(p.view!=this||p.slot!=state.optInt("round")||!"sort-piece".equals(p.mode))return false;if(e.getAction()==DragEvent.ACTION_DRAG_EXITED||e.getAction()==DragEvent.ACTION_DRAG_ENDED){v.setActivated(false);return true;}if(!canInteract())return false;if(e.getAction()==DragEvent.ACTION_DRAG_ENTERED)v.setActivated(true);if(e.getAction()==DragEvent.ACTION_DROP){v.setActivated(false);return canDrop(p,-1);}return true;});stage.addView(items,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < getItemCount(); i++) items.addView(createPiece(i));
        LinearLayout tools=new LinearLayout(getContext());tools.setTag("sort-tools");tools.setGravity(Gravity.CENTER);tools.setBaselineAligned(false);
        TextView selected=createLabel("");selected.setTag("sort-selected");selected.setBackground(new FeedbackVisuals.PaperDrawable(selected,false));selected.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.zz_sx_caption));selected.setMinHeight(getDimenPixels(R.dimen.zz_xp_touch));stage.addView(selected,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));stage.addView(tools,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        // Take returns the selected piece to the tray through tryMove(selected, -1).
        TextView take=createLabel(getString(R.string.zz_sx_take));dragController.styleButtonView(take);take.setTag("sort-take");take.setOnClickListener(v->{if(selectedState>=0)tryMove(selectedState,-1);});ActionButtonStyler.applyLettered(take,ForestActionIcon.ForestAction.TAKE_BLOCK,getString(R.string.zz_sx_take));int tool=getDimenPixels(R.dimen.zz_sx_tool);LayoutParams takeLp=new LayoutParams(tool,tool);takeLp.setMarginEnd(getDimenPixels(R.dimen.zz_game_gap));tools.addView(take,takeLp);
        // The evidence panel's callback closes the panel and scrolls back to the selected piece,
        // but only while input is allowed and a piece is selected.
        inspectButton=new Button(getContext());inspectButton.setTag("sort-inspect");dragController.styleButtonView(inspectButton);inspectButton.setOnClickListener(v->toggleEvidence());tools.addView(inspectButton,new LayoutParams(tool,tool));evidenceView=LayoutInflater.from(getContext()).inflate(R.layout.zz_sort_evidence,stage,false);evidenceView.setTag("sort-evidence");evidenceView.setBackground(new TileDrawable(getContext(),3));evidenceView.setVisibility(GONE);stage.addView(evidenceView);addRulePanel(stage);evidencePanel=new SortEvidencePanel(evidenceView,dragController,()->{if(canInteract()&&selectedState>=0){evidenceView.setVisibility(GONE);refresh();scrollToSelected();}});
    }

    private void addRulePanel(LinearLayout stage) {
        // Only rule-choice rounds get the color and shape cards; refresh finds them by their
        // "sort-reason:" tags.
        if (!getCurrentRound().optBoolean("ruleChoiceRequired")) return;
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(VERTICAL);
        panel.setTag("sort-reason-panel");
        stage.addView(panel);
        TextView prompt=createLabel(getString(R.string.zz_independent_reason));prompt.setBackground(new FeedbackVisuals.PaperDrawable(prompt,false));panel.addView(prompt);
        LinearLayout row = new LinearLayout(getContext());
        panel.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (String key : new String[]{"color", "shape"}) {
            TextView card = createLabel(getString(key.equals("color") ? R.string.zz_independent_color : R.string.zz_independent_shape));
            card.setTag("sort-reason:" + key);card.setBackground(new SelectionCardDrawable(card,false));DualIconDrawable art=new DualIconDrawable(getContext(),key.equals("color"));int side=getDimenPixels(R.dimen.zz_independent_reason_art);art.setBounds(0,0,side*2,side);card.setCompoundDrawables(null,art,null,null);card.setMinHeight(getDimenPixels(R.dimen.zz_independent_reason_height));LayoutParams lp=new LayoutParams(0,LayoutParams.WRAP_CONTENT,1);lp.setMargins(getDimenPixels(R.dimen.zz_game_gap),0,getDimenPixels(R.dimen.zz_game_gap),0);row.addView(card,lp);
            card.setOnClickListener(v -> {
                // Choosing a card saves ruleChoice and redraws only after the host accepts it.
                if (!canInteract() || state.optBoolean("roundPassed")) return;
                JSONObject previous = copyObject(state);
                putState("ruleChoice", key);
                if (commit(previous, false)) refresh();
            });
        }
    }

    private boolean ruleMatches() {
        // Rounds without a rule choice always match; otherwise the stored choice must equal the
        // rule's key.
        return !getCurrentRound().optBoolean("ruleChoiceRequired")
                || getCurrentRound().optJSONObject("rule").optString("key")
                        .equals(state.optString("ruleChoice"));
    }

    /**
     * Drop entry point for bins and the tray: the payload must come from this view, carry the
     * current round and use the sort-piece mode; its data is the item index passed to tryMove.
     */
    public boolean canDrop(DragController.DragPayload payload, int bin) {
        return payload != null && payload.view == this && payload.slot == state.optInt("round")
                && "sort-piece".equals(payload.mode) && tryMove(payload.data, bin);
    }

    private boolean tryMove(int item, int bin) {
        // Rejects blocked input, out-of-range items or bins, and moves into the bin the item
        // already occupies, so a same-bin drop changes nothing and adds no history.
        if (!canInteract() || item < 0 || item >= getItemCount()
                || bin < -1 || bin >= getCurrentRound().optJSONArray("bins").length()
                || getPlacements().optInt(item) == bin) return false;
        int oldBin = getPlacements().optInt(item);
        JSONObject previous = copyObject(state);
        // The start point is measured before placements change, because landingOffset ranks the
        // item among its current bin's items.
        float[] source = landingOffset(findViewWithTag(oldBin<0?"sort-piece:"+item:"sort-contents:"+oldBin),item);
        // The pre-move placements go to history so the move can be undone; scene rounds also save
        // the moved item as selected.
        pushHistory();if(isSceneRound())putState("sortSelected",item);
        try { getPlacements().put(item, bin); } catch (JSONException e) {
            throw new IllegalStateException(e); }
        putState("roundPassed", false);
        boolean accepted = commit(previous, false);
        refresh();
        if(accepted&&isSceneRound()){showFeedback("");return true;}
        // In independent rule-choice rounds with every item placed the move message is cleared,
        // since the reason panel takes over.
        if(accepted)showFeedback(!config.optBoolean("independentInApp")||!getCurrentRound().optBoolean("ruleChoiceRequired")||countUnplaced()!=0?getString(bin<0?R.string.zz_sx_returned:R.string.zz_sx_moved,item+1,bin+1):"");
        // The end point is measured after refresh so the grid already includes the new placement.
        if(accepted){animateFrom(item,source,landingOffset(findViewWithTag(bin<0?"sort-piece:"+item:"sort-contents:"+bin),item));dragController.bounceView(findViewWithTag(bin<0?"sort-piece:"+item:"sort-bin:"+bin));}return accepted;
    }
  /**
   * Counts placed items whose bin differs from answers; unplaced items are ignored, e.g.
   * placements [0,-1,2] against answers [0,1,1] gives 1.
   */
  private  int countWrong(){int n=0;JSONArray a=getCurrentRound().optJSONArray("answers");for(int i=0;i<getPlacements().length();i++)if(getPlacements().optInt(i)>=0&&getPlacements().optInt(i)!=a.optInt(i))n++;return n;}
  /**
   * Scrolling waits for the next pre-draw so the newly shown panel has been laid out; the listener
   * removes itself and scrolls only if the same panel is still visible and input is allowed.
   */
  private  void scrollToEvidence(){View evidence=evidenceView;ViewTreeObserver o=evidence.getViewTreeObserver();o.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){public boolean onPreDraw(){if(o.isAlive())o.removeOnPreDrawListener(this);if(canInteract()&&evidence==GameSaver.this.evidenceView&&evidence.getVisibility()==VISIBLE){ScrollView sv=(ScrollView)findViewById(R.id.xp_scroll);Rect r=new Rect();evidence.getDrawingRect(r);sv.offsetDescendantRectToMyCoords(evidence,r);sv.scrollTo(0,r.top-sv.getPaddingTop());}return true;}});}
   /**
    * Scrolls the selected piece to the top of the scroll view, clamped at 0, then bounces it.
    */
   private void scrollToSelected(){View p=findViewWithTag("sort-piece:"+selectedState);if(p==null)return;ScrollView sv=(ScrollView)findViewById(R.id.xp_scroll);Rect r=new Rect();p.getDrawingRect(r);sv.offsetDescendantRectToMyCoords(p,r);sv.scrollTo(0,Math.max(0,r.top-sv.getPaddingTop()));dragController.bounceView(p);}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch-down in a scene round marks the action bar as heard before normal dispatch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && scene != null) actionBar.markHeard();
        return super.dispatchTouchEvent(event);
    }

 /**
  * Opening the evidence first saves the help flag if not already set and stays closed when that
  * save is refused; closing saves nothing.
  */
 private void toggleEvidence(){if(!canInteract()||selectedState<0)return;if(evidenceView.getVisibility()==VISIBLE){evidenceView.setVisibility(GONE);refresh();return;}if(!state.optBoolean("help")){JSONObject p=copyObject(state);putState("help",true);if(!commit(p,false))return;}evidenceView.setVisibility(VISIBLE);refresh();scrollToEvidence();}
    private JSONObject getCurrentRound() {
        // Relies on the round staying in range, which the constructor's reset guarantees at
        // startup.
        return config.optJSONArray("rounds").optJSONObject(state.optInt("round"));
    }

    private int getItemCount() {
        return getCurrentRound().optJSONArray("items").length();
    }

    private JSONArray getPlacements() {
        return state.optJSONArray("placements");
    }

    /**
     * Listeners capture the round they were built for and use this to ignore input once the board
     * belongs to a later round.
     */
    private boolean isCurrentRound(int round) {
        return round == state.optInt("round");
    }

    private void selectPiece(int index) {
        // Board selection is local to the view and never saved.
        if (!canInteract()) return;
        selectedState = index;refresh();dragController.bounceView(findViewWithTag("sort-piece:"+index));
    }

    /**
     * Scene selection is part of the saved state: it is range-checked, committed and redrawn, and
     * the return value reports whether the host stored it.
     */
    private boolean setSortSelected(int index){if(!canInteract()||state.optBoolean("roundPassed")||index<0||index>=getItemCount())return false;JSONObject p=copyObject(state);putState("sortSelected",index);boolean ok=commit(p,false);refresh();return ok;}

    private void reset() {
    	// Like undo, scene effects and the flight stop even when input is blocked.
    	if(scene!=null)scene.reset(); cancelAnimation();
        if (!canInteract()) return;
        JSONObject previous = copyObject(state);
        // Pushing history first lets a reset be undone like any move.
        pushHistory();
        JSONArray placements = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) placements.put(-1);
        putState("placements", placements);
        putState("roundPassed", false);if(isSceneRound())putState("sortSelected",-1);
        boolean accepted = commit(previous, false);
        selectedState = -1;
        refresh();
        if (accepted) showFeedback(getString(R.string.zz_sx_reset));
    }

    private void pushHistory() {
        JSONArray history = state.optJSONArray("history");
        // At the cap the oldest snapshot goes first, so 50 entries stay at 50 after the push.
        if (history.length() >= MAX_HISTORY) history.remove(0);
        history.put(copyArray(getPlacements()));
    }

    private int countUnplaced() {
        int n = 0;
        for (int i = 0; i < getPlacements().length(); i++)
            if (getPlacements().optInt(i) < 0) n++;
        return n;
    }

    /**
     * Normalizes a state that may come from storage: placements are forced to one integral entry
     * per item, with anything missing, fractional, non-numeric or out of range set to -1, so [1,
     * 2.5, "x"] with 4 items and 2 bins becomes [1,-1,-1,-1].
     */
    private void syncState() {
        JSONArray placements = getPlacements();
        JSONArray sanitized = new JSONArray();
        int bins = getCurrentRound().optJSONArray("bins").length();
        for (int i = 0; i < getItemCount(); i++) {
            Object raw = placements == null ? null : placements.opt(i);
            int bin = raw instanceof Number && ((Number) raw).doubleValue() == ((Number) raw).intValue()
                    ? ((Number) raw).intValue() : -1;
            sanitized.put(bin < 0 || bin >= bins ? -1 : bin);
        }
        putState("placements", sanitized);
        JSONArray history = state.optJSONArray("history");
        JSONArray usableHistory = new JSONArray();
        // Only the newest MAX_HISTORY entries are examined and invalid ones are dropped, so fewer
        // than that may remain.
        if (history != null) for (int i = Math.max(0, history.length()-MAX_HISTORY); i < history.length(); i++)
            if (isValidPlacements(history.optJSONArray(i))) usableHistory.put(copyArray(history.optJSONArray(i)));
        putState("history", usableHistory);
        // completed can stay true only on the last round.
        if (state.optInt("round") != config.optJSONArray("rounds").length() - 1) {
            putState("completed", false); }
        // A stored pass or completion is cleared unless all items are placed, all are correct and
        // the rule choice matches.
        if (countWrong() != 0 || countUnplaced() > 0 || !ruleMatches()) {
            putState("roundPassed", false);
            putState("completed", false);
        }
    }

    /* Callers continue only after the host accepts the saved state; a rejected write restores the
       previous state. */
    private boolean commit(JSONObject previous, boolean completing) {
        StateMerger.syncRoundState(config, state);
        // A detached view or inactive host counts as a refused save; the host receives a copy, so
        // it never holds the live object.
        if (detached || !host.isActive() || !host.saveState(copyObject(state), completing)) {
            // previous becomes the live state, so callers must read state again after this call
            // instead of keeping references from before it.
            state = previous;
            showFeedback(getString(R.string.zz_sort_unsaved));
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
            return false;
        }
        PanelHelper.updateIfChanged(this, previous, state, completing);
        return true;
    }

    private void showFeedback(String text) {
        ((TextView) findViewById(R.id.workshop_feedback)).setText(text);
    }

    private TextView createPiece(int index) {
        // The round is captured so taps and drags on a piece from an earlier board are ignored.
        final int piecePage = state.optInt("round");
        JSONObject item = getCurrentRound().optJSONArray("items").optJSONObject(index);
        ObjectChoiceView view = new ObjectChoiceView(getContext(), "", new PieceDrawable(getContext(), item));
        view.setTag("sort-piece:" + index);
        view.setMinLines(config.optBoolean("independentInApp")?1:2);
        if(getCurrentRound().optBoolean("visualSort241"))view.setCompact(true);
        view.setOnClickListener(v -> { if (isCurrentRound(piecePage)) selectPiece(index); });
        DragController.enableDrag(view, () -> {
            // Starting a drag also selects the piece; the payload carries this view, the round and
            // the item index that canDrop later checks.
            selectPiece(index);
            return new DragController.DragPayload(this, state.optInt("round"), index, "sort-piece");
        }, () -> canInteract() && isCurrentRound(piecePage));
        return view;
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(getColor5(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_xp_caption));
        return label;
    }

    private void putState(String key, Object value) {
        // JSONObject.put throws only for a null key or a non-finite number; that is turned into an
        // unchecked failure.
        try { state.put(key, value); } catch (Exception e) {
            throw new IllegalStateException(e); }
    }

    private static JSONArray copyArray(JSONArray source) {
        // Copies go through text, so nested arrays are not shared with the source; the same holds
        // for copyObject.
        try { return new JSONArray(source.toString()); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    private static JSONObject copyObject(JSONObject source) {
        try { return new JSONObject(source.toString()); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    private  boolean isSceneRound(){return SortScene.isValidScene(getCurrentRound());}
    private String describeAttribute(JSONObject item, String field, int labelsId) {
        int value = item.optInt(field, -1);
        String[] labels = getResources().getStringArray(labelsId);
        // Missing or out-of-range attribute values are described as unknown instead of indexing
        // past the label array.
        return value < 0 || value >= labels.length ? getString(R.string.zz_sort_unknown) : labels[value];
    }

    private String getString(int resourceId, Object... args) {
        return getContext().getString(resourceId, args);
    }

    private int getDimenPixels(int resourceId) {
        return getResources().getDimensionPixelSize(resourceId);
    }

    /** Dimension scaled up with the user's font scale, never below its base size. */
    private int getScaledDimen(int resourceId) {
        // For example a 100 px base gives 130 px at font scale 1.3 and stays 100 px at 0.85.
        return Math.round(getDimenPixels(resourceId) * Math.max(1f, getResources().getConfiguration().fontScale));
    }

    private int getColor5(int resourceId) {
        return getContext().getColor(resourceId);
    }

    private void cancelAnimation() {
        // Resetting progress to 1 and the index to -1 makes drawInFlight paint nothing on the next
        // invalidate.
        if(animator!=null){animator.cancel();animator=null;}animationProgress=1f;animatingIndex=-1;if(stage!=null)stage.invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // A fresh voice presenter is made on each attach because detach cancels and drops the old
        // one.
        speech = new SortVoicePresenter(getContext());
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        // detached is set before teardown so any commit made during it is refused.
        detached = true;
        cancelAll();
        if (speech != null) {
            speech.cancel();
            speech = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        // Losing focus stops transient activity, and refresh then disables controls because
        // canInteract requires focus.
        if (!hasFocus) stopActivity(false);
        refresh();
    }

    /**
     * centerOf gives a view's center relative to the stage's top-left corner. landingOffset moves
     * that point to the item's cell in the same grid BinContentsView draws; e.g. 6 items with rank
     * 5 give 4 columns and 2 rows, shifting x by -0.5 cell and y by +0.5 cell.
     */
    private float[] centerOf(View view){if(view==null||stage==null)return null;int[]p=new int[2],v=new int[2];stage.getLocationOnScreen(p);view.getLocationOnScreen(v);return new float[]{v[0]-p[0]+view.getWidth()/2f,v[1]-p[1]+view.getHeight()/2f};}private float[] landingOffset(View view,int item){float[]c=centerOf(view);if(c==null||!(view instanceof BinContentsView))return c;BinContentsView bin=(BinContentsView)view;int n=0,rank=0;for(int i=0;i<getItemCount();i++)if(getPlacements().optInt(i)==bin.bin){if(i==item)rank=n;n++;}if(n==0)return c;int cols=Math.min(n,4),rows=(n+cols-1)/cols;float cell=Math.min((float)view.getHeight()/rows,(float)view.getWidth()/cols);c[0]+=(rank%cols+.5f-cols/2f)*cell;c[1]+=(rank/cols+.5f-rows/2f)*cell;return c;}

    private final class BinView extends LinearLayout {
        /**
         * The round is captured at creation so a bin from an earlier board ignores clicks and
         * drags.
         */
        private final int round = state.optInt("round");

        private final int index;
        private final TextView label;
        private final BinContentsView contents;

        private BinView(int index) {
            super(GameSaver.this.getContext());
            this.index = index;
            setTag("sort-bin:" + index);
            setOrientation(VERTICAL);
            setBackground(new TileDrawable(getContext(),4));
            int pad=GameSaver.this.getDimenPixels(R.dimen.zz_sx_pad);setPadding(pad,pad,pad,pad);
            setFocusable(true);
            setClickable(true);

            label = GameSaver.this.createLabel("");
            label.setBackgroundResource(R.drawable.zz_sort_sign);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.zz_sx_rule_text));
            label.setMinHeight(GameSaver.this.getDimenPixels(R.dimen.zz_sx_title));
            JSONObject art = GameSaver.this.getCurrentRound().optJSONArray("bins").optJSONObject(index)
                    .optJSONObject("sample");
            if (art != null) {
                PieceDrawable drawable = new PieceDrawable(getContext(), art);
                int size=GameSaver.this.getDimenPixels(GameSaver.this.getCurrentRound().optBoolean("visualSort241")?R.dimen.zz_sx_art:R.dimen.zz_sort_rule_marker);drawable.setBounds(0,0,size,size);
                label.setCompoundDrawables(null, drawable, null, null);
            }
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            contents=new BinContentsView(index);contents.setTag("sort-contents:"+index);addView(contents,new LayoutParams(LayoutParams.MATCH_PARENT,GameSaver.this.getDimenPixels(config.optBoolean("independentInApp")?R.dimen.zz_independent_bin_content:R.dimen.zz_sort_basket_content)));
            setOnClickListener(v -> {
                // A click moves the selected piece here, or asks the player to pick one first.
                if (!GameSaver.this.isCurrentRound(round)) return;
                if (selectedState < 0) showFeedback(getString(R.string.zz_sx_pick));
                else tryMove(selectedState, index);
            });
            // Exit and end always clear the highlight; other events are refused when input is
            // blocked, a drop goes through canDrop, and enter highlights this bin; returning true
            // keeps drag events coming.
            setOnDragListener((v,e)->{if(!GameSaver.this.isCurrentRound(round)||!(e.getLocalState()instanceof DragController.DragPayload))return false;DragController.DragPayload p=(DragController.DragPayload)e.getLocalState();if(p.view!=GameSaver.this||p.slot!=state.optInt("round")||!"sort-piece".equals(p.mode))return false;if(e.getAction()==DragEvent.ACTION_DRAG_EXITED||e.getAction()==DragEvent.ACTION_DRAG_ENDED){highlightedBin=-1;refreshBin();return true;}if(!canInteract())return false;if(e.getAction()==DragEvent.ACTION_DROP){highlightedBin=-1;boolean ok=canDrop(p,index);refreshBin();return ok;}if(e.getAction()!=DragEvent.ACTION_DRAG_ENTERED)return true;highlightedBin=index;refreshBin();return true;});
        }

        private void refreshBin() {
            int count = 0;
            for (int i = 0; i < getItemCount(); i++)
                if (getPlacements().optInt(i) == index) count++;
            // Independent play shows the bare bin label; otherwise the label is numbered, and
            // accessibility gets the numbered label plus the item count.
            String basket=getCurrentRound().optJSONArray("bins").optJSONObject(index).optString("label");label.setText(config.optBoolean("independentInApp")?basket:getString(R.string.zz_sx_bin,index+1,basket));
            setContentDescription(getString(R.string.zz_sx_bin, index + 1, basket) + getString(R.string.zz_sx_count, count));
            // The bin shows as selected while a drag hovers over it or when the selected piece
            // already sits in it.
            setEnabled(canInteract());setSelected(highlightedBin == index || (selectedState >= 0 && getPlacements().optInt(selectedState) == index));contents.invalidate();
        }
    }

    /**
     * The piece moves in a straight line from start to end while lifted by sin(progress·π)·22 dp,
     * so the arc peaks at 22 dp halfway. It is drawn at 1.25 times the art size and fades to about
     * 35% opacity, while a ring at the target grows from 8 to 28 dp and fades out.
     */
    private  void drawInFlight(Canvas canvas){if(animatingIndex<0||animationProgress>=1f)return;float d=getResources().getDisplayMetrics().density,x=startX+(endX-startX)*animationProgress,y=startY+(endY-startY)*animationProgress-(float)Math.sin(animationProgress*Math.PI)*22f*d;PieceDrawable drawable=new PieceDrawable(getContext(),getCurrentRound().optJSONArray("items").optJSONObject(animatingIndex));int size=getDimenPixels(R.dimen.zz_sx_art);drawable.setBounds((int)(x-size*1.25f/2),(int)(y-size*1.25f/2),(int)(x+size*1.25f/2),(int)(y+size*1.25f/2));drawable.setAlpha((int)(255*(1-animationProgress*.65f)));drawable.draw(canvas);Paint ring=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);ring.setColor(getColor5(R.color.zz_fg_green));ring.setAlpha((int)(130*(1-animationProgress)));ring.setStyle(Paint.Style.STROKE);ring.setStrokeWidth(2*d);canvas.drawCircle(endX,endY,(8+20*animationProgress)*d,ring);}

    /**
     * Draws the pieces sitting in one bin as a grid and maps touches back to the piece under the
     * finger.
     */
    private final class BinContentsView extends View {
        private final int bin,round=state.optInt("round");
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

        private int touchedState=-1;

        /**
         * A tap on a piece selects it; otherwise the selected piece moves here. Drags start only
         * when the touch-down landed on a piece.
         */
        private BinContentsView(int bin){super(GameSaver.this.getContext());this.bin=bin;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);setClickable(true);setOnClickListener(v->{if(canInteract()&&isCurrentRound(round)){if(touchedState>=0)selectPiece(touchedState);else if(selectedState>=0)tryMove(selectedState,bin);else showFeedback(getString(R.string.zz_sx_pick));}});DragController.enableDrag(this,()->{if(touchedState<0)return null;selectPiece(touchedState);return new DragController.DragPayload(GameSaver.this,state.optInt("round"),touchedState,"sort-piece");},()->canInteract()&&isCurrentRound(round)&&touchedState>=0);}

        /**
         * The touch-down records which piece, if any, lies under the finger; returning false on a
         * miss leaves the touch to the enclosing BinView.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent e){if(e.getActionMasked()==MotionEvent.ACTION_DOWN)touchedState=binIndexAt(e.getX(),e.getY());return touchedState<0?false:super.dispatchTouchEvent(e);}

        /**
         * Pieces are laid out in index order in up to 4 columns, with rows = ceil(n/cols) and a
         * square cell fitting both directions, centered; 5 pieces give a 4x2 grid with slot 4 at
         * row 1, column 0. An empty bin draws the landing marker instead.
         */
        @Override protected void onDraw(Canvas canvas){int indices[]=new int[getItemCount()],n=0;for(int i=0;i<indices.length;i++)if(getPlacements().optInt(i)==bin)indices[n++]=i;if(n==0){drawLanding(canvas);return;}int cols=Math.min(n,4),rows=(n+cols-1)/cols;float cell=Math.min((float)getHeight()/rows,(float)getWidth()/cols);for(int row=0;row<rows;row++){for(int col=0;col<cols;col++){int slot=row*cols+col;if(slot<n)drawItem(canvas,getCurrentRound().optJSONArray("items").optJSONObject(indices[slot]),(getWidth()-cols*cell)/2+(col+.5f)*cell,(getHeight()-rows*cell)/2+(row+.5f)*cell,cell);}}}

        /**
         * Each piece is drawn no larger than the standard art size, even when cells are bigger.
         */
        private void drawItem(Canvas canvas,JSONObject item,float cx,float cy,float cell){float size=Math.min(cell,getDimenPixels(R.dimen.zz_sx_art));PieceDrawable drawable=new PieceDrawable(getContext(),item);drawable.setBounds(Math.round(cx-size/2),Math.round(cy-size/2),Math.round(cx+size/2),Math.round(cy+size/2));drawable.draw(canvas);}

        /**
         * The dashed circle with a down arrow appears only while a piece is selected, input is
         * allowed and that piece is not already in this bin; its radius is 24% of the shorter
         * side.
         */
        private void drawLanding(Canvas canvas){if(selectedState<0||!canInteract()||getPlacements().optInt(selectedState)==bin)return;float s=Math.min(getWidth(),getHeight())*.24f,cx=getWidth()/2f,cy=getHeight()/2f;paint.setColor(getColor5(R.color.zz_sx_landing));paint.setStyle(Paint.Style.FILL);canvas.drawCircle(cx,cy,s,paint);paint.setColor(getColor5(R.color.zz_fg_green));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(getDimenPixels(R.dimen.zz_sx_landing_stroke));paint.setPathEffect(new DashPathEffect(new float[]{getDimenPixels(R.dimen.zz_sx_landing_dash),getDimenPixels(R.dimen.zz_sx_landing_dash)},0));canvas.drawCircle(cx,cy,s,paint);paint.setPathEffect(null);paint.setStrokeCap(Paint.Cap.ROUND);canvas.drawLine(cx,cy-.45f*s,cx,cy+.4f*s,paint);canvas.drawLine(cx-.3f*s,cy+.1f*s,cx,cy+.4f*s,paint);canvas.drawLine(cx+.3f*s,cy+.1f*s,cx,cy+.4f*s,paint);paint.setStyle(Paint.Style.FILL);}

        /**
         * Inverts the onDraw grid: the touched cell's slot is matched to the item of that rank in
         * the bin, and touches outside the grid or on an empty trailing cell (slots 5 to 7 with 5
         * pieces) return -1.
         */
        private int binIndexAt(float x,float y){int n=0;for(int i=0;i<getItemCount();i++)if(getPlacements().optInt(i)==bin)n++;if(n==0)return -1;int cols=Math.min(n,4),rows=(n+cols-1)/cols;float cell=Math.min((float)getHeight()/rows,(float)getWidth()/cols);float left=(getWidth()-cols*cell)/2,top=(getHeight()-rows*cell)/2;if(cell<=0||x<left||y<top||x>=left+cols*cell||y>=top+rows*cell)return -1;int slot=(int)((y-top)/cell)*cols+(int)((x-left)/cell),rank=0;for(int i=0;i<getItemCount();i++)if(getPlacements().optInt(i)==bin){if(rank++==slot)return i;}return -1;}
    }

    /**
     * setWillNotDraw(false) is needed for onDraw to paint the backdrop under the children;
     * dispatchDraw paints the flying piece and sparkles after the children, so they sit on top.
     */
    private final class StageLayout extends LinearLayout {
        private final SpriteRenderer backdrop=new SpriteRenderer(getContext());
        private StageLayout(){super(GameSaver.this.getContext());setOrientation(VERTICAL);setWillNotDraw(false);}
        @Override protected  void dispatchDraw(Canvas canvas){super.dispatchDraw(canvas);drawInFlight(canvas);GameSaver.this.dragController.drawSparkle(canvas,getWidth(),getHeight());}
        @Override protected  void onDraw(Canvas canvas){super.onDraw(canvas);backdrop.drawTile(canvas,getWidth(),getHeight(),1,55);}
    }

    static final class PieceDrawable extends Drawable {
        private final Context context;
        private final JSONObject item;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Drawable picture;
        private int alpha = 255;
        /**
         * Set by refresh for pieces that sit in a bin; draw then paints only a faint dashed
         * outline.
         */
        private boolean highlighted;

        PieceDrawable(Context context, JSONObject item) {
            this.context = context;
            this.item = item;
            // A picture is used only when picture241 passes ResourceDrawable.isResourceKey;
            // otherwise the piece is always drawn as a shape.
            String art=item.optString("picture241");picture=ResourceDrawable.isResourceKey(art)?new ResourceDrawable(context,art):null;
        }

        @Override public  void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            // Size 0 pieces take 22% of the shorter bound as radius, all others 40%.
            float r = Math.min(bounds.width(), bounds.height())
                    * (item.optInt("size") == 0 ? 0.22f : 0.40f);
            // A picture replaces the shape only when the piece is not highlighted; highlighted
            // pieces fall through to the dashed outline.
            if(picture!=null&&!highlighted){picture.setAlpha(alpha);picture.setBounds(Math.round(cx-r),Math.round(cy-r),Math.round(cx+r),Math.round(cy+r));picture.draw(canvas);return;}
            int color = item.optInt("color", -1);
            int shape = item.optInt("shape", -1);
            // A negative color uses the unknown color; indices 0, 1 and 2 pick the red, blue and
            // yellow resources.
            int surface = context.getColor(color < 0 ? R.color.zz_sort_unknown_color
                    : new int[] { R.color.zz_sort_red, R.color.zz_sort_blue,
                            R.color.zz_sort_yellow }[color]);
            Path outline=new Path();
            // Shape 0 is a circle, 1 a square with slightly rounded corners, 2 a triangle, and any
            // other value a square with rounder corners.
            if(shape==0)outline.addCircle(cx,cy,r,Path.Direction.CW);
            else if(shape==1){float c=r*.09f;outline.addRoundRect(cx-r,cy-r,cx+r,cy+r,c,c,Path.Direction.CW);}
            else if(shape==2){outline.moveTo(cx,cy-r);outline.lineTo(cx+r,cy+r);outline.lineTo(cx-r,cy+r);outline.close();}
            else{float c=r*.16f;outline.addRoundRect(cx-r,cy-r,cx+r,cy+r,c,c,Path.Direction.CW);}
            paint.setShader(null);paint.setStyle(Paint.Style.FILL);paint.setAlpha(alpha);
            if(highlighted){paint.setColor(context.getColor(R.color.zz_joy_edge));paint.setAlpha(alpha*100/255);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(1f,r*.045f));paint.setPathEffect(new DashPathEffect(new float[]{r*.16f,r*.11f},0));canvas.drawPath(outline,paint);paint.setPathEffect(null);}else{
            // The solid piece is layered as a shadow moved down by 12% of the radius and darkened
            // 30% toward ink, then a gradient fill lightened at the top-left, then a light rim
            // shrunk to 87%.
            canvas.save();canvas.translate(0,r*.12f);paint.setColor(ColorUtils.blendARGB(surface,context.getColor(R.color.zz_game_ink),.30f));paint.setAlpha(alpha);canvas.drawPath(outline,paint);canvas.restore();
            paint.setShader(new LinearGradient(cx-r,cy-r,cx+r,cy+r,ColorUtils.blendARGB(surface,context.getColor(R.color.zz_joy_light),.18f),surface,Shader.TileMode.CLAMP));paint.setAlpha(alpha);canvas.drawPath(outline,paint);paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(1f,r*.045f));paint.setColor(context.getColor(R.color.zz_joy_light));paint.setAlpha(alpha*110/255);canvas.save();canvas.scale(.87f,.87f,cx,cy);canvas.drawPath(outline,paint);canvas.restore();}
            paint.setStyle(Paint.Style.FILL);paint.setAlpha(alpha);
            // Any unknown attribute adds a centered question mark over the shape.
            if (color < 0 || shape < 0 || item.optInt("size", -1) < 0) {
                paint.setColor(context.getColor(R.color.zz_game_ink));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(r * 1.25f);
                canvas.drawText("?", cx, cy + r * 0.40f, paint);
            }
        }

        @Override public  void setAlpha(int value) {
            // The stored alpha is applied on every draw, both to the shapes and to the picture.
            alpha = value; invalidateSelf();
        }

        @Override public  void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);if(picture!=null)picture.setColorFilter(filter);
        }

        @Override public  int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
