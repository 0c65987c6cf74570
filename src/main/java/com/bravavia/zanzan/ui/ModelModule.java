/*
 * Runs a room-scheduling puzzle whose whole progress lives in a 14-cell integer array held by the
 * session store. The player starts the puzzle, sorts conditions into hard or preference masks,
 * places three tasks into four room/time slots, runs a timed preview, judges five rules and picks
 * a conclusion. Each action copies the current array, edits cells, and commits it through the
 * store. After a commit the view rebuilds itself from the array. The static checks recompute the
 * expected verdicts from the puzzle JSON, so a committed state can be validated and accepted
 * without any view.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Room-scheduling puzzle module. State cells: 0 started, 1/2 hard and preference condition masks,
 * 3-5 task slots, 6-10 audit verdicts, 11 conclusion, 12 preview code, 13 confirmed.
 */
public final class ModelModule extends LinearLayout {
    /**
     * stateStore supplies the live state array, the interactivity flag, commits and speech output;
     * the module keeps no copy of the state except previewState.
     */
    public final JSONObject puzzle; public final EarlySortView.EarlySortHost stateStore;
    public TextView previewStatusView;
    /**
     * The scheduler drives the preview animation, and resetPreview stops it.
     */
    public ProgressBar progressBar; public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    /**
     * generation counts preview runs, and each callback carries the run number it was started
     * with, so bumping it makes every pending callback ignore itself. lastRenderKey caches the
     * inputs of the last rebuild.
     */
    public int selectedTask, selectedCondition, selectedAudit, generation; public boolean previewing; public String lastRenderKey = "";
    /**
     * previewState holds the exact array object seen when the preview started; it is compared by
     * identity, not content.
     */
    public ConstraintStageView gridView; public JSONArray previewState;

    public ModelModule(Context context, JSONObject puzzle, EarlySortView.EarlySortHost session) {
        super(context); this.puzzle = puzzle; stateStore = session; setOrientation(VERTICAL);
        refresh();
    }

    public void refresh() {
        // A preview only survives while the store still hands back the same array object, so any
        // other commit ends it.
        if (previewing && getCurrentState() != previewState) resetPreview();
        String renderKey = getCurrentState() + ":" + stateStore.isInteractive() + ":" + previewing + ":" + selectedTask + ":" + selectedCondition + ":" + selectedAudit;
        // The key joins the state's JSON text with every selection, so an identical key means the
        // rebuilt views would match and the rebuild is skipped.
        if (renderKey.equals(lastRenderKey)) return; lastRenderKey = renderKey;
        if (puzzle.optBoolean("visualConstraint366")) {
            // In visual mode the stage view is created once and then refreshed by itself, and none
            // of the list views below are built.
            if (gridView == null){setPadding(0,0,0,0);removeAllViews();addView(
                gridView = new ConstraintStageView(getContext(), this),new LayoutParams(MATCH_PARENT,WRAP_CONTENT));}gridView.refresh();return;
        }
        removeAllViews(); JSONArray state = getCurrentState();
        addOption(this, getText(R.string.zz_ct71_source), "ct-source", () -> submitDraft(), false);
        // Before the start cell is set, only the start option is shown.
        if (state.optInt(0) != 1) return;
        addView(createTextView(puzzle.optString("scenario")));
        JSONArray conditions = puzzle.optJSONArray("conditions"); LinearLayout row = null;
        for (int i = 0; i < conditions.length(); i++) {
            // createRow adds each row to the module at once, so conditions appear in rows of
            // three, placed before the views added after them.
            if (i % 3 == 0) row = createRow();
            int index = i; addOption(row, String.valueOf(i + 1), "ct-condition:" + i, () -> {selectedCondition = index; refresh();}, i == selectedCondition);
        }
        addView(createTextView(conditions.optJSONObject(selectedCondition).optString("text")));
        LinearLayout draft = createRow();
        // Each option is shown selected when the current condition's bit is set in that mask, for
        // example condition 2 with hard mask 5 (binary 101).
        addOption(draft, getText(R.string.zz_ct71_hard), "ct-hard", () -> setCondition(selectedCondition, true), (state.optInt(1) & (1 << selectedCondition)) != 0);
        addOption(draft, getText(R.string.zz_ct71_preference), "ct-preference", () -> setCondition(selectedCondition, false), (state.optInt(2) & (1 << selectedCondition)) != 0);
        addView(createTextView(getText(R.string.zz_ct71_choose_task)));
        JSONArray tasks = puzzle.optJSONArray("roomTasks"), rooms = puzzle.optJSONArray("rooms"); LinearLayout taskRow = createRow();
        // Exactly three tasks are read, matching state cells 3 to 5.
        for (int i = 0; i < 3; i++) { int index = i; addOption(taskRow, tasks.optJSONObject(i).optString("name"), "ct-task:" + i, () -> {selectedTask = index; refresh();}, i == selectedTask); }
        addView(createTextView(tasks.optJSONObject(selectedTask).optString("description")));
        for (int room = 0; room < 2; room++) {
            JSONObject roomObject = rooms.optJSONObject(room); int seats = roomObject.optInt("seats", -1);
            addView(createTextView(getText(R.string.zz_ct71_room, roomObject.optString("name"), seats < 0 ? getText(R.string.zz_ct71_unknown) : String.valueOf(seats), getText(roomObject.optBoolean("table") ? R.string.zz_ct71_table : R.string.zz_ct71_no_table))));
            LinearLayout slots = createRow();
            for (int slot = 0; slot < 2; slot++) {
                // Two rooms with two slots each give slot ids 0 to 3, for example room 1, second
                // slot gives id 3.
                int id = room * 2 + slot; String assigned = "";
                // More than one task can sit in one slot; their names are joined, and the double
                // booking is only caught by audit rule 3.
                for (int task = 0; task < 3; task++) if (state.optInt(task + 3) == id) assigned += (assigned.isEmpty() ? "" : "、") + tasks.optJSONObject(task).optString("name");
                String label = getText(slot == 0 ? R.string.zz_ct71_first : R.string.zz_ct71_second) + "\n" + (assigned.isEmpty() ? getText(R.string.zz_ct71_empty) : assigned);
                // A clear times bit marks the slot closed; a times value of 2 (binary 10) closes
                // the first slot only.
                if ((roomObject.optInt("times") & (1 << slot)) == 0) label += "\n" + getText(R.string.zz_ct71_closed);
                addOption(slots, label, "ct-slot:" + id, () -> assignTask(selectedTask, id), state.optInt(selectedTask + 3) == id);
            }
        }
        // The status view is always created so preview callbacks can write to it, but it is only
        // attached while a preview runs.
        previewStatusView = createTextView(getText(R.string.zz_ct71_preview)); previewStatusView.setTag("ct-preview-status"); if (previewing) addView(previewStatusView);
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal); progressBar.setMax(100); progressBar.setProgress(state.optInt(12) == encodeState(state) ? 100 : 0);
        addView(progressBar, new LayoutParams(MATCH_PARENT, getPixelSize(R.dimen.zz_game_gap)));
        addOption(this, getText(R.string.zz_ct71_preview), "ct-preview", this::previewSolution, false);
        // Cell 12 matches the encoding only after a preview finished for the current placement,
        // because clearCells resets it to -1 and the encoding is never below 0.
        if (state.optInt(12) != encodeState(state)) return;
        String[] rules = getResources().getStringArray(R.array.zz_ct71_rules); LinearLayout audited = null;
        // Five audit buttons fill a row of three and a row of two.
        for (int i = 0; i < 5; i++) { if (i % 3 == 0) audited = createRow(); int index = i; addOption(audited, String.valueOf(i + 1), "ct-audit:" + i, () -> {selectedAudit = index; refresh();}, i == selectedAudit); }
        addView(createTextView(rules[selectedAudit]));
        LinearLayout judges = createRow();
        // The judge index doubles as the verdict value, 0 broken, 1 met, 2 undecided, the same
        // codes checkRoomStatus returns.
        for (int i = 0; i < 3; i++) { int index = i; addOption(judges, i == 0 ? getText(R.string.zz_ct71_fail) : i == 1 ? getText(R.string.zz_ct71_pass) : getText(R.string.zz_ct71_wait), "ct-judge:" + i, () -> assignJudge(selectedAudit, index), state.optInt(selectedAudit + 6) == i); }
        addView(createTextView(getText(R.string.zz_ct71_conclusion)));
        // The conclusion index uses the codes computeOutcome returns.
        for (int i = 0; i < 3; i++) { int index = i; addOption(this, i == 0 ? getText(R.string.zz_ct71_repair) : i == 1 ? getText(R.string.zz_ct71_ready) : getText(R.string.zz_ct71_missing), "ct-conclusion:" + i, () -> assignConclusion(index), state.optInt(11) == i); }
        addOption(this, getText(R.string.zz_ct71_confirm), "ct-confirm", this::confirm, false);
    }
    public boolean submitDraft() { if(!isInteractive())return false;JSONArray state=copyState();setCell(state,0,1);boolean committed=commitState(state);if(committed)stateStore.speak(puzzle.optString("scenario"));return committed; }
    /**
     * Moving a condition into one mask clears its bit in the other, which keeps the masks disjoint
     * as isValidState requires. Any draft change also wipes the preview, the audits and the
     * confirmation.
     */
    public boolean setCondition(int condition,boolean hard){if(!isInteractive()||getCurrentState().optInt(0)!=1||condition<0||condition>=puzzle.optJSONArray("conditions").length())return false;JSONArray state=copyState();int bit=1<<condition;setCell(state,hard?1:2,state.optInt(hard?1:2)|bit);setCell(state,hard?2:1,state.optInt(hard?2:1)&~bit);clearCells(state);selectedCondition=(condition+1)%puzzle.optJSONArray("conditions").length();return commitState(state);}
    /**
     * Room here is a slot id from 0 to 3, not a room index.
     */
    public boolean assignTask(int task,int room){if(!isInteractive()||getCurrentState().optInt(0)!=1||task<0||task>2||room<0||room>3)return false;JSONArray state=copyState();setCell(state,task+3,room);clearCells(state);selectedTask=(task+1)%3;selectedAudit=0;return commitState(state);}
    /**
     * The preview commits a cleared state and remembers that array. When the scheduler finishes,
     * the callback checks that its run is still current and that the array is unchanged. Only then
     * does it store the placement code in cell 12, which unlocks the audit section.
     */
    public boolean previewSolution(){if(!isInteractive())return false;if(!hasAllSlots(getCurrentState())||!matchesConditions(puzzle,getCurrentState())){showRepair();return false;}JSONArray state=copyState();clearCells(state);if(!commitState(state))return false;resetPreview();previewing=true;JSONArray previewed=getCurrentState();previewState=previewed;int run=generation+1;generation=run;refresh();scheduler.schedule(puzzle.optBoolean("visualConstraint366")?2700:1800, progress->updatePreviewProgress(this,run,previewed,progress),()->{if(run!=generation)return;generation++;previewing=false;if(!stateStore.isInteractive()||getCurrentState()!=previewed){refresh();return;}JSONArray result=copyState();setCell(result,12,encodeState(result));commitState(result);});return true;}
    /**
     * Changing a verdict clears the confirmation, so confirm must be pressed again.
     */
    public boolean assignJudge(int row,int judge){if(!isInteractive()||getCurrentState().optInt(12)!=encodeState(getCurrentState())||row<0||row>4||judge<0||judge>2)return false;JSONArray state=copyState();setCell(state,row+6,judge);setCell(state,13,0);selectedAudit=(row+1)%5;return commitState(state);}
    public boolean assignConclusion(int conclusion){if(!isInteractive()||getCurrentState().optInt(12)!=encodeState(getCurrentState())||conclusion<0||conclusion>2)return false;JSONArray state=copyState();setCell(state,11,conclusion);setCell(state,13,0);return commitState(state);}
    /**
     * The confirmed flag is set on a copy first, because isAccepted requires cell 13 to be 1 and
     * the copy is only committed when accepted.
     */
    public boolean confirm(){if(!isInteractive())return false;if(!isSolved(puzzle,getCurrentState())){showRepair();return false;}JSONArray state=copyState();setCell(state,13,1);if(!isAccepted(puzzle,state)){stateStore.speakFlush(puzzle.optString("repair"),true);return false;}return commitState(state);}
    public void showRepair(){stateStore.speakFlush(puzzle.optString("repair"),false);stateStore.speak(puzzle.optString("repair"));}
    public String getDisplayPrompt(){return puzzle.optString("displayPrompt");}
    /**
     * A slot cell of -1 means the task is unplaced.
     */
    public static boolean hasAllSlots(JSONArray state){return state.optInt(3)>=0&&state.optInt(4)>=0&&state.optInt(5)>=0;}
    public static boolean matchesConditions(JSONObject puzzle,JSONArray state){return state.optInt(1)==conditionMask(puzzle,true)&&state.optInt(2)==conditionMask(puzzle,false);}
    /** Packs the three task slots (each -1..3) into one base-5 number. */
    public static int encodeState(JSONArray state){return state.optInt(3)+1+(state.optInt(4)+1)*5+(state.optInt(5)+1)*25;}
    /**
     * Every audit cell must equal the recomputed verdict, and the conclusion must equal the
     * recomputed outcome.
     */
    public static boolean isSolved(JSONObject p,JSONArray s){if(s.optInt(0)==1&&matchesConditions(p,s)&&hasAllSlots(s)&&s.optInt(12)==encodeState(s)){for(int i=0;i<5;i++)if(s.optInt(i+6)!=checkRoomStatus(p,s,i))return false;if(s.optInt(11)==computeOutcome(p,s))return true;}return false;}
    public static boolean isAccepted(JSONObject puzzle,JSONArray state){if(!isValidState(puzzle,state)||!isSolved(puzzle,state)||state.optInt(13)!=1)return false;JSONArray accepted=puzzle.optJSONArray("acceptedOutcomes");for(int i=0;i<accepted.length();i++)if(accepted.optInt(i)==computeOutcome(puzzle,state))return true;return false;}
    /**
     * The first broken rule returns 0 at once; statuses 1, 2, 1, 1, 1 give 2.
     */
    public static int computeOutcome(JSONObject puzzle,JSONArray state){boolean warning=false;for(int i=0;i<5;i++){int v=checkRoomStatus(puzzle,state,i);if(v==0)return 0;if(v==2)warning=true;}return warning?2:1;}
    /**
     * Each cell must be a whole number, so 1.5 or a string fails. With four conditions full is 15.
     * A state that was never started must hold zeros and -1s, audits need a preview code, and the
     * confirmed flag needs a solved state.
     */
    public static boolean isValidState(JSONObject p,JSONArray s){if(s==null||s.length()!=14)return false;for(int i=0;i<14;i++){Object o=s.opt(i);if(!(o instanceof Number)||((Number)o).doubleValue()!=s.optInt(i))return false;}int full=(1<<p.optJSONArray("conditions").length())-1;if(s.optInt(0)<0||s.optInt(0)>1||s.optInt(1)<0||s.optInt(1)>full||s.optInt(2)<0||s.optInt(2)>full||(s.optInt(1)&s.optInt(2))!=0)return false;for(int i=3;i<6;i++)if(s.optInt(i)<-1||s.optInt(i)>3)return false;for(int i=6;i<12;i++)if(s.optInt(i)<-1||s.optInt(i)>2)return false;if(s.optInt(12)<-1||s.optInt(12)>124||s.optInt(13)<0||s.optInt(13)>1)return false;if(s.optInt(12)!=-1&&(!hasAllSlots(s)||s.optInt(12)!=encodeState(s)))return false;if(s.optInt(0)==0){for(int i=1;i<3;i++)if(s.optInt(i)!=0)return false;for(int i=3;i<13;i++)if(s.optInt(i)!=-1)return false;}if(s.optInt(12)==-1)for(int i=6;i<12;i++)if(s.optInt(i)!=-1)return false;return s.optInt(13)==0||isSolved(p,s);} 
    /** Checks rule r (0 seats, 1 table, 2 open times, 3 double booking, 4 noise) for the assigned tasks: 0 broken, 1 met, 2 undecided. */
    public static int checkRoomStatus(JSONObject p,JSONArray s,int r){if(!hasAllSlots(s))return 2;JSONArray rooms=p.optJSONArray("rooms"),tasks=p.optJSONArray("roomTasks");boolean unknown=false;for(int i=0;i<3;i++){int assignment=s.optInt(i+3),room=assignment/2,slot=assignment%2;JSONObject task=tasks.optJSONObject(i),room0Object=rooms.optJSONObject(room);if(r==0){int seats=room0Object.optInt("seats",-1);if(seats<0)unknown=true;else if(seats<task.optInt("people"))return 0;}if(r==1&&task.optBoolean("table")&&!room0Object.optBoolean("table"))return 0;if(r==2&&(((room0Object.optInt("times")>>slot)&1)==0||((task.optInt("times")>>slot)&1)==0))return 0;for(int previous=0;previous<i;previous++){int otherAssignment=s.optInt(previous+3);if(r==3&&assignment==otherAssignment)return 0;JSONObject otherTask=tasks.optJSONObject(previous);if(r==4&&slot==otherAssignment%2&&(task.optBoolean("noisy")&&otherTask.optBoolean("quiet")||task.optBoolean("quiet")&&otherTask.optBoolean("noisy")))return 0;}}return unknown?2:1;}
    /**
     * Hard flags true, false, true give a hard mask of 5 and a preference mask of 2.
     */
    public static int conditionMask(JSONObject p,boolean hard){JSONArray c=p.optJSONArray("conditions");int m=0;for(int i=0;i<c.length();i++)if(c.optJSONObject(i).optBoolean("hard")==hard)m|=1<<i;return m;}
    /** Shows preview progress while the preview run is still current. */
    public static void updatePreviewProgress(ModelModule module,int run,JSONArray previewed,Float progress){if(run!=module.generation||!module.stateStore.isInteractive()||module.getCurrentState()!=previewed)return;ConstraintStageView stage=module.gridView;if(stage!=null){stage.setPreviewProgress(progress);return;}ProgressBar bar=module.progressBar;if(bar==null)return;bar.setProgress(Math.round(progress.floatValue()*100.0F));int task=Math.min(2,(int)(progress.floatValue()*3.0F));int slot=previewed.optInt(task+3);module.previewStatusView.setText(module.getText(R.string.zz_ct71_preview_item,module.puzzle.optJSONArray("roomTasks").optJSONObject(task).optString("name"),module.puzzle.optJSONArray("rooms").optJSONObject(slot/2).optString("name"),module.getText(slot%2==0?R.string.zz_ct71_first:R.string.zz_ct71_second)));for(int i=0;i<4;i++){View view=module.findViewWithTag("ct-slot:"+i);if(view!=null)view.setAlpha(i==slot?1.0F:0.45F);}}
    public JSONArray getCurrentState(){return stateStore.values();}
    /**
     * While a preview runs the module is not interactive, so every option built during it is
     * disabled.
     */
    public boolean isInteractive(){return stateStore.isInteractive()&&!previewing;}
    public JSONArray copyState(){return PlayLabWorkshopView.copyArray(getCurrentState());}
    /**
     * The result is true when the content is unchanged, without calling the store, or when the
     * store accepts the commit; the view is refreshed either way.
     */
    public boolean commitState(JSONArray candidate){boolean changed=candidate.toString().equals(getCurrentState().toString())||stateStore.tryCommit(candidate);refresh();return changed;}
    /**
     * Options placed directly in the module span its full width; options in a row share the row's
     * width equally.
     */
    public TextView addOption(LinearLayout parent,String text,String tag,Runnable action,boolean selected){TextView view=createTextView(text);view.setTag(tag);view.setFocusable(true);view.setMinHeight(getPixelSize(R.dimen.zz_ct71_touch));view.setBackground(new ButtonBackground(view,false));view.setSelected(selected);view.setEnabled(isInteractive());view.setGravity(android.view.Gravity.CENTER);view.setOnClickListener(button->action.run());LayoutParams params=parent==this?new LayoutParams(MATCH_PARENT,WRAP_CONTENT):new LayoutParams(0,WRAP_CONTENT,1);int margin=getPixelSize(R.dimen.zz_game_gap)/2;params.setMargins(margin,margin,margin,margin);parent.addView(view,params);return view;}
    public LinearLayout createRow(){LinearLayout row=new LinearLayout(getContext());row.setOrientation(HORIZONTAL);addView(row,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));return row;}
    public TextView createTextView(String text){TextView view=new TextView(getContext());view.setText(text);view.setTextColor(getContext().getColor(R.color.zz_game_ink));view.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.zz_ct71_text));int pad=getPixelSize(R.dimen.zz_game_gap);view.setPadding(pad,pad,pad,pad);return view;}
    /**
     * Clearing the render key forces the next refresh to rebuild even with unchanged inputs.
     */
    public void resetPreview(){ConstraintStageView stage=gridView;if(stage!=null)stage.clearPress();generation++;previewing=false;scheduler.stop();lastRenderKey="";}
    /**
     * clearCells sets cells 6 to 12 to -1 and the confirmation to 0. Detaching ends any running
     * preview so its callbacks stop touching views.
     */
    public void clearCells(JSONArray state){for(int i=6;i<13;i++)setCell(state,i,-1);setCell(state,13,0);}public void setCell(JSONArray state,int index,int value){EarlySortView.putValue(state,index,value);}public int getPixelSize(int id){return getResources().getDimensionPixelSize(id);}public String getText(int id,Object...args){return getContext().getString(id,args);}@Override public void onDetachedFromWindow(){resetPreview();super.onDetachedFromWindow();}
}
