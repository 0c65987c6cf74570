/*
 * Runs a multi-round workshop puzzle in two kinds of round: pattern rounds, where values from a
 * palette are placed into slots, and rotation rounds, where pieces are turned in quarter turns
 * until each covers its target cells. All progress lives in the JSON `state` object (round,
 * values, history, unitChoice, roundPassed, completed, rotationActive, help). Each user action
 * copies `state`, mutates it, then calls commit, which saves through the host and rolls back to
 * the copy if saving fails. After a change, refresh builds or updates the stage with the view that
 * suits the round's flags, then updates the buttons and the unit panel. Input is accepted only
 * while canInteract holds, which follows attachment, window focus, host activity and completion.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.graphics.ColorUtils;

/**
 * Root layout for one workshop game; it inflates its fixed controls once and swaps the contents of
 * the stage container as rounds change.
 */
public final class PatternWorkshopView extends LinearLayout {
    public final JSONObject config;
    public final GameSaver.SortGameHost progressStore;
    public final AutoHearTrigger hintController;
    /**
     * Replaced wholesale when normalizeState resets a bad round or commit rolls back, so fields
     * such as activeIndex are re-read from it after those calls.
     */
    public JSONObject state;
    public SortVoicePresenter voicePlayer;
    public RotationSceneView rotationView;
    public PatternPanel patternView;
    public WorkshopPanel visualView;
    public ValueAnimator rotateAnimator;
    public BoardView currentBoard;
    public HorizontalScrollView paletteScroll;
    public boolean voiceAvailable; public boolean detached, windowFocused = true;
    /**
     * The four *Round fields record which round the matching stage view was built for; -1 means
     * none is built, which forces a rebuild on the next refresh.
     */
    public int rotationRound = -1, selectedChoice = -1, paletteScrollX, activeIndex, patternRound = -1, visualRound = -1, paletteRound = -1;
    public PatternWorkshopView(Context context, JSONObject config, JSONObject gameState, GameSaver.SortGameHost host) {
        // The saved game state is passed through StateMerger.migrateRoundPlan before anything
        // reads it; the host is kept for saving and for the isActive check used by canInteract.
        super(context); this.config = config; state = StateMerger.migrateRoundPlan(config, gameState); progressStore = host;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.zz_workshop_game, this, true);
        // The hint controller receives a flag that is true in independent-app mode or when the
        // first round is a valid rotation puzzle, plus pauseViews as its callback.
        hintController = new AutoHearTrigger(this, config.optBoolean("independentInApp") || RotationSceneView.isValidPuzzle(config.optJSONArray("rounds").optJSONObject(0)), this::pauseViews);
        int[] ids = {R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check};
        // normalizeState must run before the listeners fire and before refresh, because both read
        // the round index and values and assume they are in range.
        for (int id : ids) styleText((TextView) findViewById(id)); normalizeState();
        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> reset());
        findViewById(R.id.workshop_hint).setOnClickListener(v -> { if (!canInteract()) return;
            // The hint marks the round as "help" and saves that; the hint is shown only if the
            // save succeeded.
            JSONObject previous = copyObject(state); putState("help",Boolean.TRUE);
            if (commit(previous,false)) {
                // In rotation rounds the hint replays the spoken instruction by clicking the hear
                // button and sets GUIDE feedback; other rounds show the round's explanation text.
                if (rotationView != null) { findViewById(R.id.workshop_hear).performClick(); ZzGameFeedback.applyState(
                        PatternWorkshopView.this, ZzGameFeedback.FeedbackState.GUIDE); } else showFeedback(currentRound().optString("explanation"));
            }
        });
        findViewById(R.id.workshop_hear).setOnClickListener(v -> { if(!canInteract())return;
        // voiceAvailable is true only between attach and detach, so a click in any other state
        // shows the missing-voice toast instead of using voicePlayer.
        if (!voiceAvailable) Toast.makeText(context, R.string.zz_sort_voice_missing, Toast.LENGTH_LONG).show();
        else voicePlayer.startListening(rotationView!=null?voiceText():currentRound().optString("prompt"));
        });
        refresh();
    }
    /**
     * Gates every state-changing action: the view is attached, its window has focus, the host is
     * active and the game is not completed.
     */
    public final boolean canInteract() { return !detached && windowFocused && progressStore.isActive() && !state.optBoolean("completed"); }
    /**
     * Handles the main button in four steps: if the round already passed, it advances; an empty
     * pattern slot only warns; a solved board is saved as passed; otherwise a wrong unit choice or
     * a wrong board gives retry feedback.
     */
    public final void onCheck() {
        if (!canInteract()) return;
        // The round index is bumped first, so the currentRound() call on the next line already
        // reads the new round's initial values.
        if (state.optBoolean("roundPassed")) { JSONObject previous = copyObject(state); putState("round", state.optInt("round") + 1);
            state.remove("unitChoice"); putState("values", copyArray(currentRound().optJSONArray("initial"))); putState("history",new JSONArray());
            // Selection, active piece and palette scroll are reset locally because they belong to
            // the previous round's views.
            putState("roundPassed",Boolean.FALSE);selectedChoice=-1;activeIndex=0;putState("rotationActive",0);
            paletteScroll=null;paletteScrollX=0;
            // refresh runs whether or not the save worked; on failure commit restored the old
            // state, so the old round is redrawn.
            if (commit(previous,false)) showFeedback("");refresh(); return; }
        // In pattern rounds -1 marks an empty slot; this warning does not save anything or set the
        // help flag.
        if (isPatternKind() && containsValue(values2(),-1)) { showFeedback(getContext().getString(R.string.zz_workshop_missing)); return; }
        JSONObject previous = copyObject(state);
        // done is true only on the last round index; with three rounds, passing round 2 completes
        // the game and sends completed=true to the host.
        if (isSolved()) { boolean done = state.optInt("round") == config.optJSONArray("rounds").length()-1; putState("roundPassed",Boolean.TRUE); putState("completed",done);
            // refresh runs before the feedback so the button labels already show "next" or
            // "complete" when the message appears.
            boolean saved = commit(previous,done); refresh();
            if (saved) { showFeedback(getContext().getString(done?R.string.zz_workshop_complete:R.string.zz_workshop_round_ok));
                ZzGameFeedback.applyState(PatternWorkshopView.this,ZzGameFeedback.FeedbackState.SUCCESS);
                View stage=findViewById(R.id.workshop_stage); stage.animate().cancel();
                // The stage fades from 0.65 to full opacity over 400 ms only outside rotation
                // rounds and when animations are enabled; otherwise alpha is forced back to 1 so a
                // cancelled fade cannot leave it dimmed.
                if(rotationView==null && PanelHelper.areAnimationsEnabled()){stage.setAlpha(0.65f);stage.animate().alpha(1f).setDuration(400).start();}
                else stage.setAlpha(1f); } return; }
        // isSolved also checks the unit answer, so a correct board with a wrong or missing unit
        // choice (default -1) lands here and is told to retry without saving.
        if (currentRound().has("unitChoices") && state.optInt("unitChoice",-1)!=currentRound().optInt("unitAnswer"))
            { showFeedback(getContext().getString(R.string.zz_independent_unit_retry));
                ZzGameFeedback.applyState(PatternWorkshopView.this,ZzGameFeedback.FeedbackState.GUIDE); return; }
        // The help flag is saved only for a genuinely wrong board; if that save fails, no retry
        // message is shown.
        putState("help",Boolean.TRUE); if (!commit(previous,false))return;
        // diff counts the slots that differ from expected; for example, expected [0,1,0,1] against
        // values [0,1,1,1] gives 1.
        if (isPatternKind()) { int diff=0;for(int i=0;i<values2().length();i++)if(values2().optInt(i)!=currentRound().optJSONArray("expected").optInt(i))diff++;
            // Creation rounds accept more than one answer, so a slot count against expected would
            // mislead; they show the round's repair text instead, falling back to displayPrompt
            // and then prompt.
            showFeedback(currentRound().optBoolean("creation")?
                    currentRound().optString("repair",currentRound().optString("displayPrompt",currentRound().optString("prompt"))):
                    getContext().getString(R.string.zz_workshop_retry,diff));
            ZzGameFeedback.applyState(PatternWorkshopView.this,ZzGameFeedback.FeedbackState.RETRY);return; }
        showFeedback(getContext().getString(R.string.zz_workshop_rotation_retry));
        ZzGameFeedback.applyState(PatternWorkshopView.this,ZzGameFeedback.FeedbackState.RETRY);
    }
    /**
     * Returns false without changes for an out-of-range index or a round with no unitChoices;
     * otherwise it stores the choice, clears roundPassed and returns whether the save succeeded.
     */
    public boolean chooseUnit(int index) { JSONArray choices=currentRound().optJSONArray("unitChoices");if(!canInteract()||choices==null||index<0||index>=choices.length())return false;
        JSONObject previous=copyObject(state);putState("unitChoice",index);
        putState("roundPassed",false);boolean ok=commit(previous,false);refresh();return ok; }
    public final int resolveColor(int resId){return getContext().getColor(resId);}
    /**
     * Linear scan; array must not be null.
     */
    public final boolean containsValue(JSONArray array,int value){for(int i=0;i<array.length();i++)if(array.optInt(i)==value)return true;return false;}
    // In creation rounds every unit letter must stand for one flower, and different letters for different flowers.
    public static boolean isPatternSolved(JSONObject round,JSONArray values) {
        // expected fixes the required length; in creation rounds the slot-to-unit pattern comes
        // from unit, repeated cyclically.
        JSONArray expected=round.optJSONArray("expected"),units=round.optJSONArray("unit");
        if(values==null||values.length()!=expected.length())return false; Map<Integer,Integer> mapping=new HashMap<>();Set<Integer> used=new HashSet<>();
        // Every value must be non-negative and present in the palette. Non-creation rounds then
        // need an exact match with expected at each index.
        for(int i=0;i<values.length();i++){int value=values.optInt(i,-1);boolean available=false;if(value<0)return false;
            JSONArray palette=round.optJSONArray("palette");for(int j=0;j<palette.length();j++)if(palette.optInt(j)==value)available=true;
            if(!available)return false; if(!round.optBoolean("creation")){if(value!=expected.optInt(i))return false;continue;}
            // Slot i belongs to unit units[i % units.length]. With unit [0,1], values [2,5,2,5]
            // map 0→2 and 1→5 and pass; [2,2,2,2] fails when unit 1 asks for 2, which unit 0
            // already uses.
            int unit=units.optInt(i%units.length()); if(mapping.containsKey(unit)){if(mapping.get(unit)!=value)return false;}
            else{if(!used.add(value))return false;mapping.put(unit,value);} }return true;
    }
    /**
     * Solved when every piece, turned by its own rotation count, covers exactly the same cell set
     * as its unturned target; a rotations array of a different length never passes.
     */
    public static boolean isRotationSolved(JSONObject round, JSONArray rotations) {
        JSONArray pieces = round.optJSONArray("pieces"), targets = round.optJSONArray("targets");
        if (rotations == null || rotations.length() != pieces.length()) return false;
        for (int i = 0; i < pieces.length(); i++) if (!rotatedCells(pieces.optJSONArray(i), round.optInt("size"), rotations.optInt(i))
                .equals(rotatedCells(targets.optJSONArray(i), round.optInt("size"), 0))) return false; return true;
    }
    // Cell indices (y * size + x) covered by the shape after the given number of quarter turns.
    public static Set<Integer> rotatedCells(JSONArray shape, int size, int turns) {
        Set<Integer> result = new HashSet<>();
        for (int i = 0; i < shape.length(); i++) { JSONArray point = shape.optJSONArray(i); int x = point.optInt(0), y = point.optInt(1);
            // Each turn maps (x,y) to (size-1-y, x), and the turn count is reduced to 0..3, so -1
            // acts as 3. With size 3, point (0,0) goes to index 2 after one turn and index 8 after
            // two. Points that coincide collapse in the set.
            for (int t = 0, steps = ((turns % 4) + 4) % 4; t < steps; t++) { int oldX = x; x = size - 1 - y; y = oldX; }
            result.add(y * size + x);
        }
        return result;
    }

    public final int dimenPixels(int id){return getResources().getDimensionPixelSize(id);}
    public boolean canDrop(DragController.DragPayload payload,int slot){
        // The checks short-circuit, so tryPlace, which actually writes and saves the value, runs
        // only when the payload came from this view, its slot field matches the current round, the
        // mode is right, and the target slot is in range, not fixed, and the value is in the
        // palette.
        return payload!=null&&payload.view==this&&payload.slot==state.optInt("round")&&payload.mode.equals("workshop-flower")&&isPatternKind()&&canInteract()&&slot>=0&&slot<values2().length()&&!containsValue(currentRound().optJSONArray("fixed"),slot)&&containsValue(currentRound().optJSONArray("palette"),payload.data)&&tryPlace(slot,payload.data);
    }
    /**
     * A negative value is an empty tile and gets no description; independent-app mode raises the
     * minimum height to 64 dp.
     */
    public final TextView createTile(int value){CircleBadgeView view=new CircleBadgeView(getContext(),value,currentRound().optBoolean("numeric"));
        if(value>=0)view.setContentDescription(describeValue(value));if(config.optBoolean("independentInApp"))view.setMinHeight(Math.round(64*getResources().getDisplayMetrics().density));return view;}
    /**
     * Numeric rounds describe a dot count; otherwise the value indexes the flower-name array, so
     * it must lie within that array.
     */
    public final String describeValue(int value){if(currentRound().optBoolean("numeric"))return getContext().getString(R.string.zz_workshop_dots,value);
        return getResources().getStringArray(R.array.zz_workshop_flowers)[value];}

    public final void styleText(TextView view){DragController.styleButton(view);}
    public final TextView createLabel(String text){TextView view=new TextView(getContext());view.setText(text);view.setTextColor(resolveColor(R.color.zz_game_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.zz_game_small_text));view.setGravity(Gravity.CENTER);
        int padding=dimenPixels(R.dimen.zz_game_gap);view.setPadding(padding,padding,padding,padding);return view;}
    public final void addHeading(LinearLayout parent,int resId){parent.addView(createLabel(getContext().getString(resId)));}
    public final GridLayout addColumnGrid(LinearLayout parent,int columns){GridLayout grid=new GridLayout(getContext());grid.setColumnCount(columns);parent.addView(grid,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));return grid;}
    /**
     * Unlike addColumnGrid's plain GridLayout, this uses DividedGridLayout and centers it
     * horizontally.
     */
    public final GridLayout addGrid(LinearLayout parent, int columns) {DividedGridLayout grid = new DividedGridLayout(getContext(), columns); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.gravity = Gravity.CENTER_HORIZONTAL; parent.addView(grid, params); return grid; }
    /**
     * The row is index/columns and the column is index%columns with weight 1; width 0 lets the
     * weights split the row evenly. With 4 columns, index 5 goes to row 1, column 1.
     */
    public final void addCell(GridLayout grid,View child,int index,int columns){GridLayout.LayoutParams params=new GridLayout.LayoutParams(GridLayout.spec(index/columns,GridLayout.FILL),GridLayout.spec(index%columns,1f));params.width=0;params.height=WRAP_CONTENT;int gap=dimenPixels(R.dimen.zz_game_gap)/2;params.setMargins(gap,gap,gap,gap);grid.addView(child,params);}
    public final int colorFor(int index){return colorAt(getContext(),index);}public static int pieceColor(Context context,int index){return colorAt(context,index);}
    /**
     * Six colors repeat cyclically, so index 7 gets the second color; index must be non-negative.
     */
    public static int colorAt(Context c,int i){int[]ids={R.color.zz_sort_red,R.color.zz_sort_blue,R.color.zz_sort_yellow,R.color.zz_workshop_purple,R.color.zz_workshop_teal,R.color.zz_workshop_orange};return c.getColor(ids[i%6]);}
    public final void showFeedback(String text) { TextView feedback=findViewById(R.id.workshop_feedback);
        // In visualPattern259 rounds, known resource messages are swapped for fixed shorter texts,
        // while the original stays as the content description and an empty text hides the view.
        // Unknown texts pass through unchanged.
        if(currentRound().optBoolean("visualPattern259")){String shown=text.equals(getContext().getString(R.string.zz_workshop_complete))?"摆好啦！"
                :text.equals(getContext().getString(R.string.zz_workshop_round_ok))?"摆对了，试试下一轮"
                :text.equals(getContext().getString(R.string.zz_workshop_missing))?"还有空位，接着摆一摆"
                :text.equals(getContext().getString(R.string.zz_independent_unit_retry))?"再看看，选出变化规律"
                :text.equals(getContext().getString(R.string.zz_sort_unsaved))?"没保存好，再试一次":text;
            feedback.setText(shown);feedback.setContentDescription(text);feedback.setVisibility(shown.isEmpty()?INVISIBLE:VISIBLE);}
        else feedback.setText(text);}
    /**
     * Choosing the already active piece returns true without saving. activeIndex is read back from
     * state after commit, so a rolled-back save keeps the old selection.
     */
    public final boolean selectPiece(int index){if(!canInteract()||state.optBoolean("roundPassed")||index<0||index>=values2().length())return false;if(activeIndex==index)return true;JSONObject previous=copyObject(state);putState("rotationActive",index);boolean ok=commit(previous,false);activeIndex=state.optInt("rotationActive");refresh();return ok;}
    /**
     * A delta that is a multiple of 4 is rejected as a no-op. The stored value uses floorMod, so
     * value 0 with delta -1 becomes 3, and the pre-change values are pushed to history first.
     */
    public final boolean rotateSlot(int index,int delta){if(!canInteract()||state.optBoolean("roundPassed")||index<0||index>=values2().length())return false;if(Math.floorMod(delta,4)==0)return false;JSONObject previous=copyObject(state);pushHistory();
        try{values2().put(index,Math.floorMod(values2().optInt(index)+delta,4));}catch(JSONException e){return false;}putState("rotationActive",index);putState("roundPassed",Boolean.FALSE);
        boolean ok=commit(previous,false);activeIndex=state.optInt("rotationActive");refresh();if(ok)showFeedback("");return ok;}
    /**
     * Pops the newest history snapshot into values. previous is a deep copy, so removing from the
     * live history array can still be rolled back.
     */
    public final void undo(){if(!canInteract()||state.optJSONArray("history").length()==0)return;JSONObject previous=copyObject(state);JSONArray history=state.optJSONArray("history");putState("values",copyArray(history.optJSONArray(history.length()-1)));history.remove(history.length()-1);putState("roundPassed",Boolean.FALSE);if(commit(previous,false))showFeedback("");refresh();}
    /**
     * The current values are pushed to history first, so a reset can itself be undone.
     */
    public final void reset(){if(!canInteract())return;JSONObject previous=copyObject(state);pushHistory();putState("values",copyArray(currentRound().optJSONArray("initial")));putState("roundPassed",Boolean.FALSE);if(commit(previous,false))showFeedback("");refresh();}
    public final boolean tryPlace(int slot,int value){
     // Pattern rounds refuse fixed slots and values outside the palette; rotation rounds accept
     // only 0..3.
     if(!canInteract()||slot<0||slot>=values2().length())return false;if(isPatternKind()&&(containsValue(currentRound().optJSONArray("fixed"),slot)||!containsValue(currentRound().optJSONArray("palette"),value)))return false;
        // Writing the same value again returns false before history is touched, so no empty undo
        // steps build up; rotateSelected relies on this to skip its animation.
        if(!isPatternKind()&&(value<0||value>3))return false;if(values2().optInt(slot)==value)return false;
        JSONObject previous=copyObject(state);pushHistory();
        try{values2().put(slot,value);}catch(Exception e){throw new IllegalStateException(e);}putState("roundPassed",Boolean.FALSE);
        boolean ok=commit(previous,false);refresh();if(ok)showFeedback("");return ok;}
    public final void normalizeState(){
     // An out-of-range saved round discards the whole state and starts fresh at round 0.
     int r=state.optInt("round");if(r<0||r>=config.optJSONArray("rounds").length()){state=new JSONObject();putState("round",0);}
     JSONArray initial=currentRound().optJSONArray("initial"),values=values2(),normalized=new JSONArray();
     // values are rebuilt to the initial length: missing entries take initial. In pattern rounds,
     // fixed slots are forced back to initial and values not in the palette become empty (-1). In
     // rotation rounds, anything outside 0..3 becomes 0.
     for(int i=0;i<initial.length();i++){int value=values!=null?values.optInt(i,initial.optInt(i)):initial.optInt(i);if(isPatternKind())value=containsValue(currentRound().optJSONArray("fixed"),i)?initial.optInt(i):(value==-1||containsValue(currentRound().optJSONArray("palette"),value)?value:-1);else value=value>=0&&value<=3?value:0;normalized.put(value);}
     // The active piece is clamped into the values range; rotationActive 5 with three pieces gives
     // 2.
     putState("values",normalized);activeIndex=Math.max(0,Math.min(normalized.length()-1,state.optInt("rotationActive")));
     // Only the newest 30 history entries are examined; with 45 stored, checking starts at index
     // 15.
     JSONArray history=state.optJSONArray("history"),safe=new JSONArray();int first=history==null?0:Math.max(0,history.length()-30);
     for(int i=first;history!=null&&i<history.length();i++){JSONArray old=history.optJSONArray(i);boolean ok=old!=null&&old.length()==initial.length();
         // A snapshot survives only if it has the right length and every entry would pass the same
         // rules as values; the default -99 makes a missing or non-numeric entry fail.
         for(int j=0;ok&&j<old.length();j++){int value=old.optInt(j,-99);ok=isPatternKind()?((value==-1||containsValue(currentRound().optJSONArray("palette"),value))&&(!containsValue(currentRound().optJSONArray("fixed"),j)||value==initial.optInt(j))):(value>=0&&value<=3);}
         if(ok)safe.put(copyArray(old));
     }
     // Flags saved by an earlier build that no longer match the board are cleared, and completed
     // is kept only on the last round.
     putState("history",safe);if(!isSolved()){putState("roundPassed",Boolean.FALSE);putState("completed",Boolean.FALSE);}
     if(state.optInt("round")!=config.optJSONArray("rounds").length()-1)putState("completed",Boolean.FALSE);
    }
    /**
     * Returns null if the round index is out of range, which normalizeState prevents.
     */
    public final JSONObject currentRound(){return config.optJSONArray("rounds").optJSONObject(state.optInt("round"));}
    /**
     * isSolved needs both a correct board and, when the round offers unitChoices, the chosen index
     * equal to unitAnswer.
     */
    public final JSONArray values2(){return state.optJSONArray("values");}public final boolean isPatternKind(){return "pattern".equals(currentRound().optString("kind"));}public final boolean isSolved(){return(isPatternKind()?isPatternSolved(currentRound(),values2()):isRotationSolved(currentRound(),values2()))&&(!currentRound().has("unitChoices")||state.optInt("unitChoice",-1)==currentRound().optInt("unitAnswer"));}
    /**
     * The copies go through toString and reparse, giving deep copies that share no arrays or
     * objects with state.
     */
    public final void putState(String key,Object value){try{state.put(key,value);}catch(Exception e){throw new IllegalStateException(e);}}public static JSONArray copyArray(JSONArray source){try{return new JSONArray(source.toString());}catch(Exception e){throw new IllegalArgumentException(e);}}public static JSONObject copyObject(JSONObject source){try{return new JSONObject(source.toString());}catch(Exception e){throw new IllegalArgumentException(e);}}
    // Keeps at most 30 undo steps.
    public final void pushHistory(){JSONArray history=state.optJSONArray("history"),copy=new JSONArray();for(int i=Math.max(0,history.length()-29);i<history.length();i++)copy.put(history.opt(i));copy.put(copyArray(values2()));putState("history",copy);}
    /**
     * Updates the existing garden tiles in place, found by tag, instead of rebuilding; refresh
     * calls this only when the garden was built for the current round. The unit letter is 'A' plus
     * the unit id, so unit [0,1] gives slot 3 'B'.
     */
    public final void refreshSlots(){for(int i=0;i<values2().length();i++){TextView slot=findViewWithTag("workshop-slot:"+i);int value=values2().optInt(i);((CircleBadgeView)slot).setValue(value);if(currentRound().optBoolean("creation"))slot.setText(String.valueOf((char)('A'+currentRound().optJSONArray("unit").optInt(i%currentRound().optJSONArray("unit").length()))));
        boolean fixed=containsValue(currentRound().optJSONArray("fixed"),i);slot.setEnabled(!fixed&&canInteract());slot.setContentDescription(getContext().getString(R.string.zz_workshop_slot,i+1,value<0?getContext().getString(R.string.zz_workshop_empty):describeValue(value))+(fixed?" · "+getContext().getString(R.string.zz_workshop_fixed):""));}
        // Palette tiles follow canInteract, and only the tile whose value equals selectedChoice is
        // marked selected.
        JSONArray palette=currentRound().optJSONArray("palette");for(int i=0;i<palette.length();i++){View choice=findViewWithTag("workshop-choice:"+palette.optInt(i));choice.setEnabled(canInteract());choice.setSelected(selectedChoice==palette.optInt(i));}}
    public final void refresh(){
        // Any running turn animation is cancelled and currentBoard cleared because buildPieces is
        // the only place that sets it again.
        if(rotateAnimator!=null)rotateAnimator.cancel();currentBoard=null;((TextView)findViewById(R.id.workshop_round)).setText(getContext().getString(R.string.zz_workshop_round,state.optInt("round")+1,config.optJSONArray("rounds").length()));
        ((TextView)findViewById(R.id.workshop_rule)).setText(currentRound().optString("displayPrompt",currentRound().optString("prompt")));
        LinearLayout stage=findViewById(R.id.workshop_stage);
        // Stage builder priority: valid rotation puzzle, then visualPattern259, then
        // visualWorkshop232, then an in-place update of an existing garden, else a full rebuild.
        if(RotationSceneView.isValidPuzzle(currentRound())) buildRotation(stage);
        else if(currentRound().optBoolean("visualPattern259")){
            // The panel is rebuilt only when the round changes. Its host captures the build round,
            // so a panel left from an older round can never edit the state of a newer one.
            if(patternView==null||patternRound!=state.optInt("round")){if(patternView!=null)patternView.reset();
                stage.removeAllViews();ResourceDrawable.preload(getContext(),currentRound());final int round=patternRound=state.optInt("round");
                patternView=new PatternPanel(getContext(),currentRound(),new PatternPanel.PatternHost(){@Override public JSONObject state(){return stateOf(PatternWorkshopView.this);}
                    @Override public boolean isEditable(){return round==stateOf(PatternWorkshopView.this).optInt("round")&&interactiveOf(PatternWorkshopView.this);}
                    @Override public boolean onPlace(int flower,int slot){return isEditable()&&canDrop(new DragController.DragPayload(PatternWorkshopView.this,round,flower,"workshop-flower"),slot);}});
                TextView task=createLabel(currentRound().optString("displayPrompt"));task.setTextSize(16f);
                task.setBackground(new SelectionCardDrawable(task, false));task.setTag("pattern259-task");stage.addView(task,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));stage.addView(patternView,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));}
            // This mode hides the task paper and shows a compact "n/total" round label.
            patternView.refresh();findViewById(R.id.xp_task_paper).setVisibility(View.GONE);TextView round=findViewById(R.id.workshop_round);
            round.setText((state.optInt("round")+1)+"/"+config.optJSONArray("rounds").length());round.setTextSize(12f);round.setPadding(4,4,4,4);
            TextView feedback=findViewById(R.id.workshop_feedback);feedback.setTextSize(13f);feedback.setPadding(8,4,8,4);
            // The feedback area keeps a 48 dp minimum height and is hidden while its text is
            // empty.
            feedback.setMinHeight(Math.round(48*getResources().getDisplayMetrics().density));feedback.setVisibility(feedback.length()!=0?VISIBLE:INVISIBLE);}
        else if(currentRound().optBoolean("visualWorkshop232")){if(visualView==null||visualRound!=state.optInt("round")){if(visualView!=null)visualView.resetTouch();
                stage.removeAllViews();ResourceDrawable.preload(getContext(),currentRound());visualRound=state.optInt("round");
                visualView=new WorkshopPanel(getContext(),currentRound(),new WorkshopPanel.PanelHost(){@Override public JSONObject state(){return stateOf(PatternWorkshopView.this);}
                    @Override public boolean isReady(){return interactiveOf(PatternWorkshopView.this);}
                    // Rotates the active piece by who and reports success by comparing the first
                    // value before and after.
                    @Override public boolean rotate(int who){int old=valuesOf(PatternWorkshopView.this).optInt(0);rotateSelectedOf(PatternWorkshopView.this,who);return valuesOf(PatternWorkshopView.this).optInt(0)!=old;}
                    @Override public boolean placeSlot(int emotion,int slot){PatternWorkshopView v=PatternWorkshopView.this;
                        return v.canDrop(new DragController.DragPayload(v,stateOf(v).optInt("round"),emotion,"workshop-flower"),slot);}});
                stage.addView(visualView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));} visualView.refresh(); }
        else if(isPatternKind() && paletteRound == state.optInt("round") && stage.getChildCount() > 0) refreshSlots();
        else { if (paletteScroll != null) paletteScrollX = paletteScroll.getScrollX(); paletteScroll = null; stage.removeAllViews();
            if (isPatternKind()) { buildGarden(stage); paletteRound = state.optInt("round"); }
            else { paletteRound = -1; buildPieces(stage); }
        }
        // The main button reads complete, next or check; a rotation scene with the round still
        // open uses its own check label instead.
        TextView check=findViewById(R.id.workshop_check);check.setText(state.optBoolean("completed")?R.string.zz_workshop_complete:state.optBoolean("roundPassed")?R.string.zz_workshop_next:R.string.zz_workshop_check);
        // Undo is enabled only while history is non-empty, and every control is disabled once
        // completed.
        if(rotationView!=null&&!state.optBoolean("roundPassed")&&!state.optBoolean("completed"))check.setText(R.string.zz_rotation_check);check.setEnabled(!state.optBoolean("completed"));findViewById(R.id.workshop_undo).setEnabled(!state.optBoolean("completed")&&state.optJSONArray("history").length()>0);findViewById(R.id.workshop_reset).setEnabled(!state.optBoolean("completed"));DragController.bindXpPanel(this,state.optInt("round"),config.optJSONArray("rounds").length(),state.optBoolean("roundPassed"),state.optBoolean("completed"));
        // The unit panel is added after the stage is filled so its insert index refers to the new
        // children; the hint controller is told whether the round is still open.
        buildUnitPanel(stage);hintController.update(state.optInt("round"),canInteract()&&!state.optBoolean("roundPassed"));
    }
    public final void buildRotation(LinearLayout parent){
        // The scene is reused within a round; switching rounds clears any drag before the old
        // scene is dropped.
        if(rotationView==null||rotationRound!=state.optInt("round")){if(rotationView!=null)rotationView.clearDrag();
                parent.removeAllViews();final int round=rotationRound=state.optInt("round");
                rotationView=new RotationSceneView(getContext(),currentRound(),new RotationSceneView.RotationListener(){@Override public JSONArray values(){return PatternWorkshopView.valuesOf(PatternWorkshopView.this);}@Override public int getCurrentIndex(){return PatternWorkshopView.rotationIndexOf(PatternWorkshopView.this);}
                    // Input is accepted only for the round the scene was built for, while
                    // interactive and before the round passes.
                    @Override public boolean isInputEnabled(){return round==stateOf(PatternWorkshopView.this).optInt("round")&&interactiveOf(PatternWorkshopView.this)&&!stateOf(PatternWorkshopView.this).optBoolean("roundPassed");}
                    @Override public boolean onPieceTapped(int index){return isInputEnabled()&&selectPieceOf(PatternWorkshopView.this,index);}
                    // Turn requests from the scene go to rotateSlot, which validates, records
                    // history and saves.
                    @Override public boolean needsTurnCorrection(int index,int quarterTurns){return isInputEnabled()&&rotateSlotOf(PatternWorkshopView.this,index,quarterTurns);}
                    @Override public boolean isHighlighted(){return round==stateOf(PatternWorkshopView.this).optInt("round")&&stateOf(PatternWorkshopView.this).optBoolean("roundPassed");}});
                parent.addView(rotationView,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));}
        // The rule line always shows the fixed rotation task text and is tagged for lookup.
        TextView prompt=findViewById(R.id.workshop_rule);prompt.setTag("rotation-scene-task");prompt.setText(R.string.zz_rotation_task);rotationView.refreshState();
    }
    public final void buildGarden(LinearLayout parent) {
        // The example row appears only when the round has example values and no unit question.
        JSONArray initial = currentRound().optJSONArray("example"); if (initial.length() > 0 && !currentRound().has("unitChoices")) { addHeading(parent, R.string.zz_workshop_example); GridLayout grid = addGrid(parent, initial.length());
            for (int i = 0; i < initial.length(); i++) addCell(grid, createTile(initial.optInt(i)), i, initial.length()); }
        addHeading(parent, R.string.zz_workshop_garden);
        // In independent-app, non-numeric rounds, columns follow the unit length clamped to 2..4
        // (5 gives 4, 1 gives 2); otherwise six slots use 3 columns and any other count 4.
        int columns = config.optBoolean("independentInApp") && !currentRound().optBoolean("numeric") ? Math.max(2, Math.min(4, currentRound().optJSONArray("unit").length())) : values2().length() == 6 ? 3 : 4; GridLayout grid = addGrid(parent, columns);
        for (int i = 0; i < values2().length(); i++) { final int slot = i, value = values2().optInt(i);
            TextView tile = createTile(value); ((CircleBadgeView) tile).enablePotMode(); if (config.optBoolean("independentInApp")) tile.setMinHeight(Math.round(76 * getResources().getDisplayMetrics().density));
            tile.setTag("workshop-slot:" + slot);
            final boolean fixed = containsValue(currentRound().optJSONArray("fixed"), slot);
            tile.setContentDescription(getContext().getString(R.string.zz_workshop_slot, slot + 1, value < 0 ? getContext().getString(R.string.zz_workshop_empty) : describeValue(value))
                    + (fixed ? " · " + getContext().getString(R.string.zz_workshop_fixed) : ""));
            if (currentRound().optBoolean("creation")) tile.setText(String.valueOf((char) ('A' + currentRound().optJSONArray("unit").optInt(i % currentRound().optJSONArray("unit").length()))));
            // A tap places the currently selected palette value. The tile is looked up again by
            // tag for the pop animation (0.8 to 1 over 240 ms) because the placement refreshes the
            // stage.
            tile.setEnabled(!fixed&&!state.optBoolean("completed"));tile.setFocusable(!fixed);tile.setOnClickListener(v->{if(!fixed){if(canInteract()&&selectedChoice>=0&&tryPlace(slot,selectedChoice)){View hit=findViewWithTag("workshop-slot:"+slot);if(hit!=null&&PanelHelper.areAnimationsEnabled()){hit.setScaleX(0.8f);hit.setScaleY(0.8f);hit.animate().scaleX(1).scaleY(1).setDuration(240).start();}}}});
            tile.setOnDragListener((v, event) -> { if(!(event.getLocalState() instanceof DragController.DragPayload))return false;DragController.DragPayload payload=(DragController.DragPayload)event.getLocalState();
                // Payloads from other views, rounds or modes, and any fixed slot, are refused so
                // they never highlight.
                if(payload.view!=PatternWorkshopView.this||payload.slot!=state.optInt("round")||!payload.mode.equals("workshop-flower")||fixed)return false;
                // End and exit clear the highlight even when input is blocked, so a tile cannot
                // stay activated after focus is lost.
                if(event.getAction()==DragEvent.ACTION_DRAG_ENDED||event.getAction()==DragEvent.ACTION_DRAG_EXITED){v.setActivated(false);return true;}if(!canInteract())return false;
                // A drop clears the highlight and returns canDrop's result, which has already
                // placed and saved the value.
                if(event.getAction()==DragEvent.ACTION_DRAG_ENTERED)v.setActivated(true);if(event.getAction()==DragEvent.ACTION_DROP){v.setActivated(false);return canDrop(payload,slot);}return true; });
            addCell(grid, tile, i, columns);
        }
        // paletteScroll is kept so the next full rebuild can read its scroll offset.
        addHeading(parent, R.string.zz_workshop_palette); HorizontalScrollView scroll = new HorizontalScrollView(getContext()); paletteScroll = scroll; scroll.setFillViewport(true); scroll.setHorizontalScrollBarEnabled(true); LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER); scroll.addView(row); parent.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        JSONArray palette = currentRound().optJSONArray("palette");
        // Posted so the scroll runs after the new row has been laid out.
        scroll.post(() -> scroll.scrollTo(paletteScrollX, 0));
        // Selecting a palette value only changes selectedChoice and the row's selected marks; it
        // is not written to state or saved.
        for (int i = 0; i < palette.length(); i++) { final int value = palette.optInt(i); TextView tile = createTile(value); tile.setTag("workshop-choice:" + value); tile.setSelected(selectedChoice == value); tile.setFocusable(true); tile.setOnClickListener(v -> { if (canInteract()) { selectedChoice = value; for (int j = 0; j < row.getChildCount(); j++) row.getChildAt(j).setSelected(row.getChildAt(j) == v); } });
            // The drag payload is created when the drag starts, so it carries the round current at
            // that moment.
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(dimenPixels(R.dimen.zz_workshop_tile), WRAP_CONTENT); int gap=dimenPixels(R.dimen.zz_game_gap)/2;params.setMargins(gap,gap,gap,gap);row.addView(tile, params); DragController.enableDrag(tile,()->new DragController.DragPayload(PatternWorkshopView.this,state.optInt("round"),value,"workshop-flower"),this::canInteract);
        }
    }
    /**
     * Builds the target board and the current board side by side; only the current board takes
     * clicks, which turn the active piece one step.
     */
    public final void buildPieces(LinearLayout parent){LinearLayout boards=new LinearLayout(getContext());boards.setOrientation(HORIZONTAL);parent.addView(boards,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));for(int part=0;part<2;part++){LinearLayout panel=new LinearLayout(getContext());panel.setOrientation(VERTICAL);boards.addView(panel,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));addHeading(panel,part==0?R.string.zz_workshop_target:R.string.zz_workshop_current);
    BoardView board=new BoardView(getContext(),currentRound(),values2(),part==0,activeIndex);if(part==1){board.setEnabled(canInteract());board.setFocusable(true);board.setOnClickListener(v->rotateSelected(1));}panel.addView(board,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));if(part==1)currentBoard=board;}
    addHeading(parent,R.string.zz_workshop_piece_select);GridLayout pieces=addColumnGrid(parent,values2().length());for(int i=0;i<values2().length();i++){final int who=i;TextView piece=createLabel(getContext().getString(R.string.zz_workshop_piece,i+1));styleText(piece);
    // Piece buttons change activeIndex locally and refresh without saving, unlike selectPiece.
    GradientDrawable dot=new GradientDrawable();dot.setColor(colorFor(i));dot.setShape(GradientDrawable.OVAL);int size=dimenPixels(R.dimen.zz_game_padding);dot.setBounds(0,0,size,size);piece.setCompoundDrawables(dot,null,null,null);piece.setMinHeight(dimenPixels(R.dimen.zz_game_target));piece.setSelected(activeIndex==who);piece.setTag("workshop-piece:"+who);piece.setOnClickListener(v->{if(!canInteract())return;activeIndex=who;refresh();});addCell(pieces,piece,who,values2().length());}
    // The left and right buttons turn the active piece by -1 and +1.
    LinearLayout controls=new LinearLayout(getContext());parent.addView(controls,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));for(int side:new int[]{-1,1}){Button button=new Button(getContext());styleText(button);button.setMinHeight(dimenPixels(R.dimen.zz_game_target));button.setText(side<0?R.string.zz_workshop_left:R.string.zz_workshop_right);button.setTag(side<0?"workshop-left":"workshop-right");ViewGroup.MarginLayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);int gap=dimenPixels(R.dimen.zz_game_gap)/2;params.setMargins(gap,gap,gap,gap);controls.addView(button,params);button.setOnClickListener(v->rotateSelected(side));}
    }
    /**
     * The panel is created once and later found by tag; stage rebuilds remove it, so it is then
     * recreated. visualPattern406 rounds hide the question label.
     */
    public final void buildUnitPanel(LinearLayout parent){JSONArray choices=currentRound().optJSONArray("unitChoices"); if(choices==null)return; LinearLayout panel=findViewWithTag("workshop-unit-panel"); if(panel==null){panel=new LinearLayout(getContext());panel.setOrientation(VERTICAL);panel.setTag("workshop-unit-panel");TextView question=createLabel(currentRound().optString("unitQuestion"));question.setTextSize(currentRound().optBoolean("visualPattern259")?14f:18f);
                question.setBackground(new SelectionCardDrawable(question,false));if(currentRound().optBoolean("visualPattern406"))question.setVisibility(View.GONE);panel.addView(question,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));LinearLayout row=new LinearLayout(getContext());panel.addView(row,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));for(int i=0;i<choices.length();i++){final int who=i;UnitView option=new UnitView(choices.optJSONArray(i));option.setTag("workshop-unit:"+i);option.setBackground(new SelectionCardDrawable(option));option.setFocusable(true);option.setOnClickListener(v->chooseUnit(who));
                    // In visualPattern259 rounds the panel goes at index 1, after the task label;
                    // otherwise it goes at the top.
                    row.addView(option,new LinearLayout.LayoutParams(0,Math.round((currentRound().optBoolean("visualPattern259")?58:78)*getResources().getDisplayMetrics().density),1));}parent.addView(panel,currentRound().optBoolean("visualPattern259")?1:0,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));}
            // Runs on every refresh so enabled and selected marks follow the saved unitChoice.
            for(int i=0;i<choices.length();i++){View option=findViewWithTag("workshop-unit:"+i);option.setEnabled(canInteract());option.setSelected(state.optInt("unitChoice",-1)==i);}}
    /**
     * The new value wraps into 0..3 (0 with -1 gives 3). tryPlace saves and refreshes, which
     * builds a fresh currentBoard; that board then animates from -delta*90 degrees back to 0 over
     * 260 ms.
     */
    public final void rotateSelected(int delta){if(!canInteract())return;int oldValue=values2().optInt(activeIndex);if(!tryPlace(activeIndex,(oldValue+delta+4)%4)||currentBoard==null||!PanelHelper.areAnimationsEnabled())return;final BoardView animated=currentBoard;rotateAnimator=ValueAnimator.ofFloat(-delta*90,0);rotateAnimator.setDuration(260);rotateAnimator.addUpdateListener(v->{animated.angle=(float)v.getAnimatedValue();animated.invalidate();});rotateAnimator.start();}
    public final boolean commit(JSONObject previous,boolean completed) {
        // Round data is synced into state before saving; the host gets a copy, so later edits to
        // state do not reach it.
        StateMerger.syncRoundState(config, state);
        if (progressStore.isActive() && progressStore.saveState(copyObject(state), completed)) { PanelHelper.updateIfChanged(this, previous, state, completed); return true; }
        // On failure state becomes the caller's pre-change copy, so callers must treat a false
        // result as "nothing happened".
        state=previous;showFeedback(getContext().getString(R.string.zz_sort_unsaved));
        ZzGameFeedback.applyState(PatternWorkshopView.this,ZzGameFeedback.FeedbackState.UNSAVED);return false;
    }
    /**
     * Picks the multi-piece or single-piece spoken instruction by the number of pieces.
     */
    public final String voiceText(){return getContext().getString(currentRound().optJSONArray("pieces").length()>1?R.string.zz_rotation_multi_voice:R.string.zz_rotation_voice);}
    /**
     * A new voice presenter is created on every attach, and the hint controller is updated because
     * canInteract may have changed.
     */
    @Override public void onAttachedToWindow(){super.onAttachedToWindow();detached=false;voicePlayer=new SortVoicePresenter(getContext());voiceAvailable=true;hintController.update(state.optInt("round"),canInteract()&&!state.optBoolean("roundPassed"));}
    /**
     * detached is set first so canInteract turns false before views are paused and the voice is
     * cancelled.
     */
    @Override public void onDetachedFromWindow(){detached=true;voiceAvailable=false;pauseViews();if(voicePlayer!=null){voicePlayer.cancel();voicePlayer=null;}super.onDetachedFromWindow();}
    /**
     * In rotation rounds any touch-down marks the hint as heard and pauses the views, then
     * dispatch continues normally.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_DOWN&&rotationView!=null){hintController.markHeard();pauseViews();}return super.dispatchTouchEvent(event);}
    public void pauseViews(){stopViews(true);}
    /**
     * Focus loss stops running views; refresh then re-applies enabled states, since canInteract
     * depends on windowFocused.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);windowFocused=hasFocus;if(!hasFocus)stopViews(false);refresh();}
    /**
     * Clears any scene drag, resets panel touch, stops listening and cancels the turn animation.
     */
    public void stopViews(boolean clearHint){if(rotationView!=null)rotationView.clearDrag();if(patternView!=null)patternView.reset();if(visualView!=null)visualView.resetTouch();if(voicePlayer!=null)voicePlayer.stopListening();if(rotateAnimator!=null)rotateAnimator.cancel();}

    public static JSONObject loadWorkshop(Context context,String type)throws Exception{return AssetLoader.loadForestGame(context,"workshops",type);}
    /**
     * Static accessors used by the anonymous hosts, the listeners and UnitView to reach instance
     * state.
     */
    public static JSONObject stateOf(PatternWorkshopView v){return v.state;}public static boolean interactiveOf(PatternWorkshopView v){return v.canInteract();}public static JSONObject roundOf(PatternWorkshopView v){return v.currentRound();}public static int rotationIndexOf(PatternWorkshopView v){return v.activeIndex;}
    public static boolean selectPieceOf(PatternWorkshopView v,int index){return v.selectPiece(index);}public static boolean rotateSlotOf(PatternWorkshopView v,int index,int delta){return v.rotateSlot(index,delta);}public static void rotateSelectedOf(PatternWorkshopView v,int d){v.rotateSelected(d);}public static String numberLabelOf(PatternWorkshopView v,int count){return v.describeValue(count);}public static JSONArray valuesOf(PatternWorkshopView v){return v.values2();}
    public static JSONArray copyArrayOf(JSONArray source){return copyArray(source);}

    /**
     * Draws one candidate unit as a row of icons; the content description joins the unit question
     * and each value's spoken label.
     */
    public final class UnitView extends View {public final SunburstDrawable[] dots;public final JSONArray unitValues;public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        public final FlowerIcons tiles; public UnitView(JSONArray values){super(PatternWorkshopView.this.getContext());unitValues=values;tiles=roundOf(PatternWorkshopView.this).optBoolean("visualPattern259")?new FlowerIcons(getContext()):null;dots=new SunburstDrawable[values.length()];StringBuilder text=new StringBuilder(roundOf(PatternWorkshopView.this).optString("unitQuestion")).append("：");for(int i=0;i<dots.length;i++){dots[i]=new SunburstDrawable(getContext(),values.optInt(i),roundOf(PatternWorkshopView.this).optBoolean("numeric"));if(i>0)text.append("、");text.append(numberLabelOf(PatternWorkshopView.this,values.optInt(i)));}setContentDescription(text.toString());}
        /**
         * Cell size is the smaller of 40 dp and an equal share of the padded width, at least 1 px,
         * and the row is centered. With width 300 and density 2: padding 16, 268 available, three
         * items give 89, so the cell is 80 and left is 30.
         */
        @Override public void onDraw(Canvas c){super.onDraw(c);float density=getResources().getDisplayMetrics().density;int pad=Math.round(8*density),available=getWidth()-pad*2,cell=Math.max(1,Math.min(Math.round(40*density),available/Math.max(1,dots.length))),left=(getWidth()-dots.length*cell)/2,top=(getHeight()-cell)/2;
            // Numeric visualPattern259 units draw value dots in a grid n=ceil(sqrt(value)) wide; 5
            // gives 3 columns, 2 rows and step cell/3. Value 0 draws nothing.
            for(int i=0;i<dots.length;i++){dots[i].setBounds(left+i*cell,top,left+(i+1)*cell,top+cell);if(tiles!=null){int value=unitValues.optInt(i);if(!roundOf(PatternWorkshopView.this).optBoolean("numeric"))tiles.drawFlower(c,value,left+(i+0.5f)*cell,top+cell/2f,cell);else{int n=Math.max(1,(int)Math.ceil(Math.sqrt(value))),rows=Math.max(1,(value+n-1)/n);float step=(float)cell/Math.max(n,rows);paint.setColor(0xFF397557);for(int j=0;j<value;j++)c.drawCircle(left+(i+0.5f)*cell+(j%n-(n-1)/2f)*step,top+cell/2f+(j/n-(rows-1)/2f)*step,step*0.31f,paint);}}else dots[i].draw(c);}}
    }

    /**
     * Draws either the target layout or the current piece layout; rotations are copied at
     * construction, so refresh must build a new board after each change.
     */
    public static final class BoardView extends View{
        public final JSONObject config;public final JSONArray rotations,cells;public final Map<Integer,Integer> counts=new HashMap<>();public final int[] strokeColors,fillColors;public Shader[]shaders;public final Matrix matrix=new Matrix();public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);public final boolean targetMode;public final int selectedIndex;public float angle;
        /**
         * counts records how many pieces cover each cell index in this board's own orientation;
         * the hatching in onDraw uses it.
         */
        public BoardView(Context c,JSONObject config,JSONArray rotations,boolean targetMode,int activeIndex){super(c);this.config=config;this.rotations=copyArrayOf(rotations);this.targetMode=targetMode;selectedIndex=activeIndex;cells=config.optJSONArray(targetMode?"targets":"pieces");strokeColors=new int[cells.length()];fillColors=new int[cells.length()];shaders=new Shader[cells.length()];for(int i=0;i<cells.length();i++){int base=pieceColor(c,i);strokeColors[i]=ColorUtils.blendARGB(base,c.getColor(R.color.zz_game_paper),.4f);fillColors[i]=ColorUtils.blendARGB(base,c.getColor(R.color.zz_fg_ink),.32f);for(int key:rotatedCells(cells.optJSONArray(i),config.optInt("size"),targetMode?0:rotations.optInt(i)))counts.put(key,counts.getOrDefault(key,0)+1);}setTag(targetMode?"workshop-model":"workshop-turntable");setContentDescription(c.getString(targetMode?R.string.zz_workshop_target:R.string.zz_learning_turntable_hint));}
        /**
         * One gradient per piece, one cell in size, rebuilt on each size change; a board too small
         * for a positive cell leaves the shaders unset.
         */
        @Override public void onSizeChanged(int w,int h,int ow,int oh){super.onSizeChanged(w,h,ow,oh);float size=(Math.min(w,h)-8f)/config.optInt("size");if(size<=0)return;for(int i=0;i<shaders.length;i++)shaders[i]=new LinearGradient(0,0,size,size,strokeColors[i],pieceColor(getContext(),i),Shader.TileMode.CLAMP);}
        /**
         * Fills the given width and stays square up to the board maximum dimension.
         */
        @Override public void onMeasure(int spec,int h){int width=MeasureSpec.getSize(spec);setMeasuredDimension(width,Math.min(width,getResources().getDimensionPixelSize(R.dimen.zz_workshop_board_max)));}
        /**
         * The board is min(w,h)-8 pixels square, centered horizontally, 4 px from the top. Each
         * piece is drawn under a canvas rotation of quarterTurns*90 degrees, plus the animation
         * angle for the selected piece, pivoting on the board center.
         */
        @Override public void onDraw(Canvas c){super.onDraw(c);int size=config.optInt("size");float edge=Math.min(getWidth(),getHeight())-8f,cell=edge/size,left=(getWidth()-edge)/2f,top=4f;paint.setStyle(Paint.Style.FILL);paint.setColor(getContext().getColor(R.color.zz_learning_path_edge));c.drawRoundRect(left,top,left+edge,top+edge,cell*.18f,cell*.18f,paint);paint.setColor(getContext().getColor(R.color.zz_game_tile));c.drawRoundRect(left+3,top+3,left+edge-3,top+edge-3,cell*.14f,cell*.14f,paint);for(int slot=0;slot<cells.length();slot++){int quarterTurns=targetMode?0:rotations.optInt(slot);int save=c.save();c.rotate(quarterTurns*90+(targetMode||slot!=selectedIndex?0:angle),getWidth()/2f,top+edge/2f);
                paint.setColor(pieceColor(getContext(),slot));paint.setAlpha(targetMode?210:240);JSONArray shape=cells.optJSONArray(slot);
                // Each cell is a darker block shifted down by tall, a gradient face, then an
                // outline, gold for the selected piece; the shader's matrix is moved so its
                // gradient starts at the cell corner.
                for(int i=0;i<shape.length();i++){JSONArray pos=shape.optJSONArray(i);float x=left+pos.optInt(0)*cell,y=top+pos.optInt(1)*cell,i2=cell*.045f,tall=cell*.08f,r=cell*.1f;paint.setColor(fillColors[slot]);c.drawRoundRect(x+i2,y+i2+tall,x+cell-i2,y+cell-i2,r,r,paint);matrix.setTranslate(x,y);if(shaders[slot]!=null)shaders[slot].setLocalMatrix(matrix);paint.setShader(shaders[slot]);c.drawRoundRect(x+i2,y+i2,x+cell-i2,y+cell-i2-tall,r,r,paint);paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(cell*.035f);paint.setColor(targetMode||slot!=selectedIndex?strokeColors[slot]:getContext().getColor(R.color.zz_fg_gold));c.drawRoundRect(x+i2,y+i2,x+cell-i2,y+cell-i2-tall,r,r,paint);paint.setStyle(Paint.Style.FILL);}c.restoreToCount(save);paint.setAlpha(255);}
                paint.setColor(getContext().getColor(R.color.zz_game_ink));paint.setStrokeWidth(1f);
                // Hatch cells covered by more than one piece while nothing is turning.
                if(angle==0f)for(Map.Entry<Integer,Integer> e:counts.entrySet())if(e.getValue()>1){float x=left+e.getKey()%size*cell,y=top+e.getKey()/size*cell;for(int i=1;i<=3;i++)c.drawLine(x+i*cell/4,y+3,x+i*cell/4,y+cell-3,paint);}
                // Grid lines are drawn at alpha 65 over all pieces, and alpha is restored to full
                // afterwards.
                paint.setAlpha(65);for(int i=0;i<=size;i++){c.drawLine(left+i*cell,top,left+i*cell,top+edge,paint);c.drawLine(left,top+i*cell,left+edge,top+i*cell,paint);}paint.setAlpha(255);}
    }
}
