/*
 * Runs one multi-round workshop game as a vertical Android layout, driven by a JSON config of
 * rounds and a mutable JSON state that records the round index, answers and progress flags.
 * Construction merges the saved state, normalizes it, wires the fixed header buttons and builds
 * the current round. buildRound picks one of four stage layouts from the round's flags: an
 * observation view, a tools panel, a sound panel, or generic button rows around a drawn BoardView.
 * Player edits pass through applyMutation, which pushes an undo snapshot, applies the change and
 * calls saveState; saveState either persists through the host gate or rolls state back. Speech and
 * timed animations set busy and take a fresh pendingToken, so stopPlayback, halt or any newer job
 * makes an older completion callback return early. A round finishes in steps: it must be solved
 * and heard, then a delayed run records the "played" key, then it is marked passed, then the next
 * round is built.
 */
package com.bravavia.zanzan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method reads the current round through state's "round" index into config's "rounds", so
 * state must keep an in-range round and a "values" array that fits that round; normalizeState
 * restores both after loading or advancing.
 */
public final class ExperienceView extends LinearLayout {

    /**
     * VALUES is the tool count: tool indexes are clamped to 0..2, and the tray and hand art loop
     * over three tools. MAX_BEADS caps the "beats" counter, and HISTORY caps how many undo
     * snapshots are kept.
     */
    private static final int VALUES=3,MAX_BEADS=8,HISTORY=10;
    /**
     * speak plays a list of event strings and reports through the callback; speakList treats false
     * as a playback failure. In this class, clip events carry a "sound:" prefix and speech events
     * are plain text.
     */
    public interface SpeechPlayer{void speak(List<String> events,Consumer<Boolean> callback);void stop();void close();}
    /**
     * A state change run inside applyMutation, after the undo snapshot is taken and before the
     * result is saved.
     */
    public interface Mutation{void apply();}

    public final JSONObject config;
    /**
     * Not final, because undo, failed saves and round advances all replace the whole object;
     * callbacks read the field again each time instead of keeping a reference.
     */
    public JSONObject state;
    /**
     * isActive() gates all play through isPlayable, and saveState(copy, completed) returns whether
     * the copy was persisted.
     */
    public final GameSaver.SortGameHost gate;
    /**
     * schedule(duration, progress consumer, completion) drives the delayed previews, observations
     * and tool moves; stop() cancels them.
     */
    public final GameExperienceView.Scheduler timer;
    /**
     * When true, a fresh SoundSequencePlayer replaces the speech player on reattach, because
     * onDetachedFromWindow closes the current one.
     */
    public final boolean retainSpeech;
    public SpeechPlayer speech;
    /**
     * Styles buttons and draws the round header, tips, pulse and sparkle effects; it is created
     * before buildRound because addButton styles through it.
     */
    public final DragController feedback;
    public BoardView stage;
    /**
     * At most one of these three panels is set, depending on the round's visual flag. refreshUi
     * checks them in this order and falls back to the tagged generic views when all are null.
     */
    public ObservationView windView;
    public SoundPanelView soundView;
    public ToolsPanel toolsView;
    // pendingToken invalidates callbacks of speech and animations that were started earlier
    public int lastRound=-1,pendingToken,selectedCard=-1,selectedSlot,selectedTask=-1,hoveredSlot=-1;
    /**
     * busy is true while speech or an animation runs and blocks canAct. progress is -1 when no
     * animation is running and goes from 0 to 1 during a timed animation; buildStatusText uses
     * progress >= 0 to choose the departing message. suspended is set by halt and cleared on
     * resume or reattach.
     */
    public boolean suspended,detached,busy;public float progress=-1f;

    /**
     * Uses the real sound player and animator scheduler, and sets retainSpeech so the player is
     * rebuilt after a detach closes it.
     */
    public ExperienceView(Context context,JSONObject workshop,JSONObject saved,GameSaver.SortGameHost host) {
        this(context,workshop,saved,host,new SoundSequencePlayer(context),new GameExperienceView.AnimatorScheduler(),true);
    }

    /**
     * For injected players and schedulers; retainSpeech is false, so the injected player is never
     * replaced on reattach.
     */
    public ExperienceView(Context context,JSONObject workshop,JSONObject saved,GameSaver.SortGameHost host,
            SpeechPlayer playback,GameExperienceView.Scheduler scheduler) {
        this(context,workshop,saved,host,playback,scheduler,false);
    }

    public ExperienceView(Context context,JSONObject workshop,JSONObject saved,GameSaver.SortGameHost host,
            SpeechPlayer playback,GameExperienceView.Scheduler scheduler,boolean persistentSpeech) {
        super(context);
        // state is merged first, because normalizeState, isSoundSequence and buildRound all read
        // the round from it.
        config=workshop;state=StateMerger.migrateRoundPlan(workshop,saved);gate=host;speech=playback;timer=scheduler;retainSpeech=persistentSpeech;
        setOrientation(VERTICAL);LayoutInflater.from(context).inflate(R.layout.zz_game_experience,this,true);
        feedback=new DragController(this,"sensorylab");
        // Runs before any round lookup: an out-of-range saved round would otherwise make
        // getRoundConfig return null.
        normalizeState();
        // Sound-sequence rounds reserve two base lines in the feedback text view.
        if(isSoundSequence())((ZzGameFeedback)findViewById(R.id.workshop_feedback)).setBaseLines(2);
        findViewById(R.id.workshop_check).setOnClickListener(v->onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v->undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v->resetRound());
        // Passes listen=false, so replaying the goal or prompt never sets "heard"; only listen()
        // does that.
        findViewById(R.id.workshop_hear).setOnClickListener(v->speakList(Collections.singletonList((isSoundSequence())?getGoalText():getRoundConfig().optString("prompt")),false));
        // Sound sequences show a fixed how-to string; other kinds show the round's "explanation"
        // text.
        findViewById(R.id.workshop_hint).setOnClickListener(v->{if(isPlayable())feedback.showTip(isSoundSequence()?getString3(R.string.zz_sn_how):getRoundConfig().optString("explanation"));});
        buildRound();
    }

    public static JSONObject loadSensoryLab(Context context,String name) throws Exception{return AssetLoader.loadForestGame(context,"sensorylab",name);}

    public static void putJson(JSONObject object,String key,Object value){PlayLabWorkshopView.putJson(object,key,value);}

    /**
     * Check drives sound-sequence and cause rounds step by step: an unheard round first plays its
     * listen audio. A cause round that has been heard but is not solved runs an observation
     * through requireListen. Every other case goes to advanceRound, which repeats the solved and
     * heard checks itself.
     */
    public final void onCheck(){
        if(isSoundSequence()&&!state.optBoolean("roundPassed")&&!state.optBoolean("completed")&&!state.optBoolean("heard")){listen();return;}
        if(getKindName().equals("cause")&&!state.optBoolean("roundPassed")&&!state.optBoolean("completed")){
            if(!canAct())return;
            if(!state.optBoolean("heard")){listen();return;}
            if(!isRoundSolved(getRoundConfig(),state))requireListen();else advanceRound();
            return;
        }
        advanceRound();
    }

    /**
     * values must match the length of the round's "initial" array, and each entry must be an
     * integral number within the allowed range. Tools and cause rounds allow 0..1; other kinds
     * allow -1..cards.length-1, where -1 is an empty slot. Example with 4 cards and initial length
     * 3: [2,-1,0] fits; [4,0,0] and [1.5,0,0] fail, the last because intValue 1 differs from 1.5;
     * a null array fails.
     */
    public static boolean valuesFitRound(JSONObject round,JSONArray values){
        JSONArray initial=round.optJSONArray("initial");if(values==null||values.length()!=initial.length())return false;
        for(int i=0;i<values.length();i++){Object v=values.opt(i);int maxChoice=round.optString("kind").equals("tools")||round.optString("kind").equals("cause")?1:round.optJSONArray("cards").length()-1;if(!(v instanceof Number)||((Number)v).intValue()!=((Number)v).doubleValue()||values.optInt(i)<((round.optString("kind").equals("tools")||round.optString("kind").equals("cause"))?0:-1)||values.optInt(i)>maxChoice)return false;}return true;
    }

    /**
     * Solved rules by kind. Tools: every task value is 1, plus the tool is stored when returnTool
     * is set. Cause: seen==3 (both switch settings observed), and both the switch and the last
     * observed setting equal "wanted". Beats: the integral beat count equals expected.length.
     * Order rounds: every slot is filled and each chosen card matches the solution card.
     */
    public static boolean isRoundSolved(JSONObject round,JSONObject state){
        if(!valuesFitRound(round,state.optJSONArray("values")))return false;String kind=round.optString("kind");
        if(kind.equals("tools")){for(int i=0;i<state.optJSONArray("values").length();i++)if(state.optJSONArray("values").optInt(i)!=1)return false;return !round.optBoolean("returnTool")||state.optBoolean("toolStored");}
        if(kind.equals("cause"))return state.optInt("seen")==3&&state.optJSONArray("values").optInt(0)==round.optInt("wanted")&&state.optInt("observedSetting",-1)==round.optInt("wanted");
        if(round.optString("mode").equals("beats")){Object b=state.opt("beats");return b instanceof Number&&((Number)b).doubleValue()==((Number)b).intValue()&&state.optInt("beats")==round.optJSONArray("expected").length();}
        JSONArray values=state.optJSONArray("values"),solution=round.optJSONArray("solution");
        // Cards are compared by "clip" for sound rounds and by "text" otherwise, not by index. Two
        // cards with the same clip are therefore interchangeable; for example, if cards 1 and 3
        // share a clip, placing 3 where the solution says 1 still counts.
        for(int i=0;i<values.length();i++){if(values.optInt(i)<0)return false;JSONObject chosen=round.optJSONArray("cards").optJSONObject(values.optInt(i)),expected=round.optJSONArray("cards").optJSONObject(solution.optInt(i));if(!chosen.optString(kind.equals("sound")?"clip":"text").equals(expected.optString(kind.equals("sound")?"clip":"text")))return false;}
        return true;
    }

    /**
     * Rule text priority: the sound goal text, then displayPrompt, then the kind's goal string.
     * For cause rounds the goal string is filled with "off" or "on" from "wanted".
     */
    public final void buildRound(){
        ((TextView)findViewById(R.id.workshop_rule)).setText(isSoundSequence()?getGoalText():(getRoundConfig().has("displayPrompt")?getRoundConfig().optString("displayPrompt"):getKindName().equals("tools")?getString3(R.string.zz_tools_goal):getKindName().equals("cause")?getString3(R.string.zz_cause_goal,getString3(getRoundConfig().optInt("wanted")==0?R.string.zz_cause_switch_off:R.string.zz_cause_switch_on)):getRoundConfig().optString("prompt")));
        // The spoken description always uses "prompt", even when a different displayPrompt is
        // shown.
        findViewById(R.id.workshop_rule).setContentDescription(isSoundSequence()?getGoalText():getRoundConfig().optString("prompt"));
        // Tall-tools and wind rounds compress the rule and feedback area to leave room for the
        // larger stage.
        if(usesTallTools()||getRoundConfig().optBoolean("visualWind372")){((TextView)findViewById(R.id.workshop_rule)).setTextSize(18);TextView feedback=findViewById(R.id.workshop_feedback);feedback.setTextSize(12);feedback.setMaxLines(2);feedback.setIncludeFontPadding(false);feedback.setPadding(dpToPixels(4),0,dpToPixels(4),0);feedback.setBackgroundColor(0xFFFFFAE9);feedback.getLayoutParams().height=dpToPixels(52);}
        // The stage is rebuilt only when the round index changes; repeated calls within a round
        // just refresh the existing views.
        if(lastRound!=state.optInt("round")){
            // Panel references are cleared before rebuilding so refreshUi and onAnimationProgress
            // never reach views from the previous round.
            lastRound=state.optInt("round");LinearLayout workshop=findViewById(R.id.workshop_stage);workshop.removeAllViews();soundView=null;toolsView=null;windView=null;
            if(getRoundConfig().optBoolean("visualWind372")){
                // ownerRound captures this round's config object, and getRoundConfig returns a
                // different object once the round index changes. Calls from this view after an
                // advance are therefore refused. A plain BoardView is still assigned to stage but
                // never added to the layout, so the code that dereferences stage keeps working.
                stage=new BoardView();final JSONObject ownerRound=getRoundConfig();workshop.addView(windView=new ObservationView(getContext(),ownerRound,new ObservationView.ObservationCallback(){public boolean canHear(){return ownerRound==getRoundConfig()&&canAct()&&!state.optBoolean("roundPassed");}public void listen(){if(canHear())ExperienceView.this.listen();}public boolean read(){return canHear()&&readAloud();}public boolean setSwitch(int value){return canHear()&&ExperienceView.this.setSwitch(value);}public boolean isPlaying(){return ownerRound==getRoundConfig()&&isPlayable()&&!state.optBoolean("roundPassed");}public boolean isActive(){return busy;}public JSONObject state(){return state;}public float progress(){return progress;}public void stop(){if(isPlaying())stopPlayback();}}),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            }
            else if(getRoundConfig().optBoolean("visualTools231")){
                // Art is preloaded before the panel draws; the panel gets the shared stage and a
                // height computed for tools rounds.
                ResourceDrawable.preload(getContext(),getRoundConfig());stage=new BoardView();
                // storeTool shows a literal feedback string only when returnTool succeeds.
                // selectTool routes through pickTool, so choosing a tool is saved and undoable.
                workshop.addView(toolsView=new ToolsPanel(getContext(),getRoundConfig(),stage,getKindName().equals("tools")?computeBoardHeight():getDimenPixelSize(R.dimen.zz_play_board_height),new ToolsPanel.ToolsPanelCallback(){public boolean isActive(){return canAct();}public boolean isStopShown(){return busy||selectedTask>=0;}public boolean isStopAllowed(){return isPlayable();}public void stopListening(){ExperienceView.this.listen();}public void read(){readAloud();}public void storeTool(){if(returnTool())setFeedbackString("\u5de5\u5177\u6536\u597d\u4e86\uff0c\u70b9\u505a\u597d\u4e86");}public void selectTool(int index){pickTool(index);}public JSONObject state(){return state;}public void stop(){stopPlayback();}}),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            }
            else if(getRoundConfig().optBoolean("visualSound209")){
                ResourceDrawable.preload(getContext(),getRoundConfig());stage=new BoardView();
                // The panel switches to card mode once "heard" is true. Card moves go through
                // dropCard, so they get the same listen gate, range checks and undo history as the
                // generic tray.
                workshop.addView(soundView=new SoundPanelView(getContext(),getRoundConfig(),new SoundPanelView.SoundPanelController(){public boolean isIdle(){return canAct()&&!state.optBoolean("roundPassed");}public boolean isCardMode(){return state.optBoolean("heard");}public float getProgress(){return progress;}public boolean isPlaying(){return isPlayable();}public void hearCard(int index){speakList(Collections.singletonList("sound:"+getRoundConfig().optJSONArray("cards").optJSONObject(index).optString("clip")),false);}public void startListen(){listen();}public void stop(){stopPlayback();}public void moveCard(int card,int slot){dropCard(card,slot);}public JSONArray values(){return getValuesArray();}public boolean isLoaded(){return busy;}public void openCredits(){showCreditsDialog();}}),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            }
            else{
            // Generic layout. The first row holds the listen button, whose label depends on
            // whether the round is audio.
            LinearLayout listen=addRow(workshop);TextView hear=addButton(getString3(isAudioRound()?R.string.zz_sn_listen:R.string.zz_tools_listen),"sn-listen",listen,this::listen);makeWeighted(hear);
            // independentInApp turns the listen button into a fixed-size lettered icon; weight 0
            // undoes makeWeighted so the size is honored.
            if(config.optBoolean("independentInApp")){hear.setText(R.string.zz_isensory_listen);ActionButtonStyler.applyLettered(hear,ForestActionIcon.ForestAction.HEAR,getString3(R.string.zz_isensory_listen));hear.getLayoutParams().width=hear.getLayoutParams().height=getDimenPixelSize(R.dimen.zz_refined_icon_size);((LayoutParams)hear.getLayoutParams()).weight=0;}
            listen.setGravity(Gravity.CENTER_VERTICAL);listen.setBaselineAligned(false);TextView stop=addButton(getString3(R.string.zz_play_stop),"sn-stop",listen,this::stopPlayback);ActionButtonStyler.applyLettered(stop,ForestActionIcon.ForestAction.STOP,getString3(R.string.zz_play_stop));stop.getLayoutParams().width=stop.getLayoutParams().height=getDimenPixelSize(R.dimen.zz_refined_icon_size);
            // Sound sequences get the ReadableBoardView so the coach hint can read the status
            // text. Tools rounds compute their height; other kinds use the fixed board height.
            stage=isSoundSequence()?new ReadableBoardView():new BoardView();workshop.addView(stage,new LayoutParams(LayoutParams.MATCH_PARENT,getKindName().equals("tools")?computeBoardHeight():getDimenPixelSize(R.dimen.zz_play_board_height)));
            if(getRoundConfig().optString("mode").equals("beats")){LinearLayout row=addRow(workshop);makeWeighted(addButton(getString3(R.string.zz_play_bead_remove),"sn-remove",row,()->adjustBeads(-1)));makeWeighted(addButton(getString3(R.string.zz_play_bead_add),"sn-beat",row,()->adjustBeads(1)));TextView count=makeLabel("");count.setTag("sn-count");workshop.addView(count);}
            else if(isAudioRound())addSoundTray(workshop);
            else if(getKindName().equals("tools")){
                // The tray box width is the larger of the minimum width and the widest of the
                // three tool labels plus two side paddings. Example: labels measuring 80, 120 and
                // 95 px with 12 px sides and a 100 px minimum give max(100, 104, 144, 119) = 144.
                Paint measure=new Paint();measure.setTextSize(getResources().getDimension(R.dimen.zz_object_choice_label));int boxWidth=getDimenPixelSize(R.dimen.zz_object_tool_min_width);for(int label=0;label<VALUES;label++)boxWidth=Math.max(boxWidth,(int)Math.ceil(measure.measureText(getRoundConfig().optJSONArray("tools").optJSONObject(label).optString("text")))+getDimenPixelSize(R.dimen.zz_object_choice_side)*2);
                ObjectChoiceLayout tray=new ObjectChoiceLayout(getContext(),boxWidth);tray.setTag("sn-tool-tray");workshop.addView(tray,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
                // Broken tools still appear and can be picked, but their label and spoken
                // description mark them. selectTool later refuses to use them. Icons are fixed by
                // index: 0 tongs, 1 scoop, 2 brush.
                for(int i=0;i<VALUES;i++){String text=TranslationValidator.containsInt(getRoundConfig().optJSONArray("brokenTools"),i)?getString3(R.string.zz_isensory_unavailable_tool,getRoundConfig().optJSONArray("tools").optJSONObject(i).optString("text")):getRoundConfig().optJSONArray("tools").optJSONObject(i).optString("text");ObjectChoiceView tool=new ObjectChoiceView(getContext(),text,new IconDrawable(getContext(),i==0?"tongs":i==1?"scoop":"brush"),config.optBoolean("independentInApp")?42:0);tool.setTag("sn-tool:"+i);if(TranslationValidator.containsInt(getRoundConfig().optJSONArray("brokenTools"),i))tool.setContentDescription(getRoundConfig().optJSONArray("tools").optJSONObject(i).optString("text")+getString3(R.string.zz_isensory_broken_label));final int choice=i;tool.setOnClickListener(v->pickTool(choice));tray.addView(tool);}
                // The tray is moved to child index 1, between the listen row and the stage. The
                // store button appears only in returnTool rounds.
                workshop.removeView(tray);workshop.addView(tray,1);if(getRoundConfig().optBoolean("returnTool"))addButton(getString3(R.string.zz_isensory_store),"sn-store",workshop,this::returnTool);workshop.addView(makeLabel(getString3(R.string.zz_sn_model)));addButton(getString3(config.optBoolean("independentInApp")?R.string.zz_isensory_read:R.string.zz_sn_read),"sn-read",workshop,this::readAloud);
                LinearLayout more=addMoreSection(workshop);
                // Each task also gets a button in the collapsible options section, as a non-touch
                // alternative to the board. Its drag payload is built only if selectTool succeeds
                // and leaves that task selected, so a refused pick starts no drag.
                for(int i=0;i<getValuesArray().length();i++){JSONObject task=getRoundConfig().optJSONArray("tasks").optJSONObject(i);more.addView(makeLabel(getString3(R.string.zz_sn_task,i+1,task.optString("speech"))));final int taskIndex=i;DragController.enableDrag(addButton(getString3(R.string.zz_sn_material,task.optString("text")),"sn-task:"+i,more,()->selectTool(taskIndex)),()->selectTool(taskIndex)&&selectedTask==taskIndex&&canAct()?new DragController.DragPayload(ExperienceView.this,state.optInt("round"),taskIndex,"tool-material"):null,this::canAct);}
                // A bin accepts a drag only if the payload comes from this view, this round and
                // the "tool-material" mode, carries the selected task, and canAct holds. Non-drop
                // events return true to keep receiving events; a drop returns dropToolInBin's
                // result.
                for(int bin=0;bin<getRoundConfig().optInt("bins");bin++){final int kind=bin;addButton(getString3(R.string.zz_sn_bin,bin+1),"sn-bin:"+bin,more,()->dropToolInBin(kind)).setOnDragListener((drop,event)->event.getLocalState() instanceof DragController.DragPayload&&((DragController.DragPayload)event.getLocalState()).view==this&&((DragController.DragPayload)event.getLocalState()).slot==state.optInt("round")&&"tool-material".equals(((DragController.DragPayload)event.getLocalState()).mode)&&((DragController.DragPayload)event.getLocalState()).data==selectedTask&&selectedTask>=0&&canAct()&&(event.getAction()!=DragEvent.ACTION_DROP||dropToolInBin(kind)));}
            }
            else{LinearLayout more=addMoreSection(workshop);LinearLayout row=addRow(more);makeWeighted(addButton(getString3(R.string.zz_sn_off),"sn-off",row,()->setSwitch(0)));makeWeighted(addButton(getString3(R.string.zz_sn_on),"sn-on",row,()->setSwitch(1)));addButton(getString3(R.string.zz_sn_observe),"sn-observe",more,this::requireListen);TextView trials=makeLabel("");trials.setTag("sn-trials");workshop.addView(trials);more.addView(makeLabel(getString3(R.string.zz_sn_model)));addButton(getString3(config.optBoolean("independentInApp")?R.string.zz_isensory_read:R.string.zz_sn_read),"sn-read",more,this::readAloud);}
            // Preview is hidden for cause rounds and sound sequences because the check button
            // drives them; credits appear only for the "sound" kind.
            TextView run=addButton(getString3(R.string.zz_play_preview),"sn-run",workshop,this::onPreview);if(getKindName().equals("cause")||isSoundSequence())run.setVisibility(GONE);if(getKindName().equals("sound"))addButton(getString3(R.string.zz_sn_credits),"sn-credits",workshop,this::showCreditsDialog);}
        }
        // Default feedback is written only when the text is empty, so a message already shown
        // survives a same-round rebuild.
        refreshUi();if(((TextView)findViewById(R.id.workshop_feedback)).getText().length()==0)updateFeedbackStatus();if(getKindName().equals("tools")&&((TextView)findViewById(R.id.workshop_feedback)).getText().length()==0)setFeedbackRes(state.optBoolean("heard")?R.string.zz_tools_choose:R.string.zz_tools_start);
    }

    /**
     * Builds the horizontally scrolling card tray for syllable and sound rounds. Below it sit the
     * drop handling on the stage and one slot button per value in the options section.
     */
    public final void addSoundTray(LinearLayout workshop){
        JSONArray cards=getRoundConfig().optJSONArray("cards");
        workshop.addView(makeLabel(getString3(R.string.zz_play_sound_tray)));
        HorizontalScrollView scroller=new HorizontalScrollView(getContext());scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout tray=new LinearLayout(getContext());scroller.addView(tray);workshop.addView(scroller,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        for(int i=0;i<cards.length();i++){
            JSONObject card=cards.optJSONObject(i);final int index=i;
            LinearLayout column=new LinearLayout(getContext());column.setOrientation(VERTICAL);tray.addView(column,new LayoutParams(getDimenPixelSize(R.dimen.zz_play_card_width),LayoutParams.WRAP_CONTENT));
            // A successful selection scrolls the whole stage into view so the player can see where
            // to place the card.
            TextView cardButton=addButton(card.optString("text"),"sn-card:"+i,column,()->{if(selectCard(index))stage.requestRectangleOnScreen(new Rect(0,0,stage.getWidth(),stage.getHeight()),true);});
            Drawable art=new IconDrawable(getContext(),card.optString("art"));int iconSize=getDimenPixelSize(R.dimen.zz_sn_card_icon);art.setBounds(0,0,iconSize,iconSize);cardButton.setCompoundDrawables(null,art,null,null);cardButton.setCompoundDrawablePadding(getDimenPixelSize(R.dimen.zz_play_gap));
            // Sound rounds play the card's clip; syllable rounds speak its "speech" text.
            // listen=false leaves "heard" unchanged.
            TextView hearButton=addButton(getString3(R.string.zz_play_hear),"sn-hear:"+i,column,()->speakList(Collections.singletonList(getKindName().equals("sound")?"sound:"+card.optString("clip"):card.optString("speech")),false));
            // The visible label is the template with an empty argument; the spoken description
            // includes the card text.
            hearButton.setText(getString3(R.string.zz_play_listen_card,""));hearButton.setContentDescription(getString3(R.string.zz_play_listen_card,card.optString("text")));
            DragController.enableDragGesture(cardButton,()->selectCard(index)?new DragController.DragPayload(ExperienceView.this,state.optInt("round"),index,"sound-card"):null,this::canAct,true);
        }
        workshop.addView(makeLabel(getString3(R.string.zz_sn_drag)));
        // Foreign or stale drags are refused by returning false. DRAG_STARTED returns true so the
        // stage keeps receiving later events. Location events update hoveredSlot for the crate
        // highlight, exit and end clear it, and a drop outside a slot or a rejected dropCard
        // reports failure.
        stage.setOnDragListener((view,event)->{
            int card=cardFromDrag(event);
            if(card<0||!canAct())return false;
            if(event.getAction()!=DragEvent.ACTION_DRAG_STARTED){
                if(event.getAction()==DragEvent.ACTION_DRAG_LOCATION){hoveredSlot=stage.findSlotAt(event.getX(),event.getY());stage.invalidate();}
                if(event.getAction()==DragEvent.ACTION_DRAG_EXITED||event.getAction()==DragEvent.ACTION_DRAG_ENDED){hoveredSlot=-1;stage.invalidate();}
                if(event.getAction()==DragEvent.ACTION_DROP){int slot=stage.findSlotAt(event.getX(),event.getY());if(slot<0||!dropCard(card,slot))return false;}
            }
            return true;
        });
        LinearLayout more=addMoreSection(workshop);
        // Tapping a slot places selectedCard there; dropCard rejects -1, so with no card selected
        // only the slot highlight moves.
        for(int i=0;i<getValuesArray().length();i++){final int slot=i;addButton("","sn-slot:"+i,more,()->{selectedSlot=slot;dropCard(selectedCard,slot);refreshUi();}).setOnDragListener((view,event)->{int card=cardFromDrag(event);if(card<0||!canAct())return false;if(event.getAction()==DragEvent.ACTION_DROP)return dropCard(card,slot);return true;});}
    }

    /**
     * The payload must come from this view, carry the current round number and the "sound-card"
     * mode, and index an existing card. A drag started before a round change therefore returns -1.
     */
    public final int cardFromDrag(DragEvent event){
        Object local=event.getLocalState();if(!(local instanceof DragController.DragPayload))return -1;
        DragController.DragPayload payload=(DragController.DragPayload)local;
        if(payload.view==this&&payload.slot==state.optInt("round")&&"sound-card".equals(payload.mode)&&payload.data>=0&&payload.data<getRoundConfig().optJSONArray("cards").length())return payload.data;
        return -1;
    }

    /**
     * Enables controls only while canAct holds. Each branch also shows selection state, so it runs
     * after every state change and after busy toggles.
     */
    public final void refreshUi(){
        boolean enabled=canAct();
        if(windView!=null)windView.refreshState();
        else if(toolsView!=null)toolsView.refresh();
        else if(soundView!=null)soundView.refresh();
        else{View store=findViewWithTag("sn-store");if(store!=null){store.setEnabled(enabled);store.setSelected(state.optBoolean("toolStored"));}View hear=findViewWithTag("sn-listen");hear.setEnabled(enabled);View stop=findViewWithTag("sn-stop");stop.setEnabled(isPlayable()&&(busy||selectedTask>=0));stop.setVisibility(busy||selectedTask>=0?View.VISIBLE:View.INVISIBLE);findViewWithTag("sn-run").setEnabled(enabled);View read=findViewWithTag("sn-read");if(read!=null){read.setVisibility(View.GONE);read.setEnabled(enabled);read.setSelected(state.optBoolean("heard"));}
        // The add-bead button needs "heard"; remove needs at least one bead.
        if(getRoundConfig().optString("mode").equals("beats")){findViewWithTag("sn-beat").setEnabled(enabled&&state.optBoolean("heard"));findViewWithTag("sn-remove").setEnabled(enabled&&state.optInt("beats")>0);((TextView)findViewWithTag("sn-count")).setText(getString3(R.string.zz_sn_beads,state.optInt("beats")));}
        else if(isAudioRound()){for(int i=0;i<getRoundConfig().optJSONArray("cards").length();i++){findViewWithTag("sn-hear:"+i).setEnabled(enabled);View card=findViewWithTag("sn-card:"+i);card.setEnabled(enabled);card.setSelected(i==selectedCard);}for(int i=0;i<getValuesArray().length();i++){TextView slot=findViewWithTag("sn-slot:"+i);int card=getValuesArray().optInt(i);slot.setText(getString3(R.string.zz_sn_slot,i+1,card<0?getString3(R.string.zz_sn_empty):getRoundConfig().optJSONArray("cards").optJSONObject(card).optString("text")));slot.setEnabled(enabled);slot.setSelected(i==selectedSlot);}}
        else if(getKindName().equals("tools")){for(int i=0;i<VALUES;i++){View tool=findViewWithTag("sn-tool:"+i);tool.setEnabled(enabled);tool.setSelected(i==state.optInt("tool"));}for(int i=0;i<getValuesArray().length();i++){View task=findViewWithTag("sn-task:"+i);task.setEnabled(enabled&&getValuesArray().optInt(i)==0);task.setSelected(getValuesArray().optInt(i)==1||selectedTask==i);}for(int i=0;i<getRoundConfig().optInt("bins");i++)findViewWithTag("sn-bin:"+i).setEnabled(enabled&&selectedTask>=0);} 
        else{findViewWithTag("sn-off").setEnabled(enabled);findViewWithTag("sn-on").setEnabled(enabled);findViewWithTag("sn-off").setSelected(getValuesArray().optInt(0)==0);findViewWithTag("sn-on").setSelected(getValuesArray().optInt(0)==1);findViewWithTag("sn-observe").setEnabled(enabled);((TextView)findViewWithTag("sn-trials")).setText(getString3(R.string.zz_sn_trials,getString3((state.optInt("seen")&1)!=0?R.string.zz_sn_yes:R.string.zz_sn_no),getString3((state.optInt("seen")&2)!=0?R.string.zz_sn_yes:R.string.zz_sn_no)));}}
        // The check button's label follows the step the player is on: "listen" before heard; for
        // cause rounds, "observe" while unsolved; for sound sequences, "done" once heard. Undo is
        // enabled only while the history array is non-empty.
        if(stage!=null)stage.invalidate();feedback.updateRound(state.optInt("round"),config.optJSONArray("rounds").length(),state.optBoolean("roundPassed"),state.optBoolean("completed"),!enabled);if(getKindName().equals("cause")&&!state.optBoolean("roundPassed")&&!state.optBoolean("completed")){TextView check=findViewById(R.id.workshop_check);if(!state.optBoolean("heard"))check.setText(R.string.zz_tools_listen);else if(!isRoundSolved(getRoundConfig(),state))check.setText(R.string.zz_cause_observe_action);}if(isSoundSequence()&&!state.optBoolean("roundPassed")&&!state.optBoolean("completed"))((TextView)findViewById(R.id.workshop_check)).setText(state.optBoolean("heard")?R.string.zz_sn_done:R.string.zz_sn_listen);for(int id:new int[]{R.id.workshop_hear,R.id.workshop_reset})findViewById(id).setEnabled(enabled);findViewById(R.id.workshop_undo).setEnabled(enabled&&state.optJSONArray("history").length()>0);
    }

    /**
     * Returns the same JSONObject from config while the round index is unchanged; the panel
     * callbacks compare against it by identity.
     */
    public final JSONObject getRoundConfig(){return config.optJSONArray("rounds").optJSONObject(state.optInt("round"));}
    public final String getKindName(){return getRoundConfig().optString("kind");}
    public final JSONArray getValuesArray(){return state.optJSONArray("values");}

    /**
     * Repairs loaded or fresh state so every later method can rely on it. An out-of-range round
     * resets everything to round 0. Values that do not fit are replaced with a copy of "initial".
     * beats is clamped to 0..8, or set to 0 if not integral; seen is masked to its two bits; tool
     * is clamped to 0..2. Example: beats 12 becomes 8 and seen 7 becomes 3.
     */
    public final void normalizeState(){
        if(state.optInt("round")<0||state.optInt("round")>=config.optJSONArray("rounds").length())state=new JSONObject();
        if(!valuesFitRound(getRoundConfig(),getValuesArray()))putState("values",PlayLabWorkshopView.copyArray(getRoundConfig().optJSONArray("initial")));
        // History keeps at most the last 10 entries, and only those from this round whose values
        // still fit. roundPassed and completed survive only if the round is solved, heard and its
        // current stateKey equals "played". completed is also cleared on every round but the last.
        Object beats=state.opt("beats");int safeBeats=beats instanceof Number&&((Number)beats).doubleValue()==((Number)beats).intValue()?Math.max(0,Math.min(MAX_BEADS,state.optInt("beats"))):0;putState("beats",safeBeats);putState("seen",state.optInt("seen")&3);putState("tool",Math.max(0,Math.min(VALUES-1,state.optInt("tool"))));JSONArray old=state.optJSONArray("history"),safe=new JSONArray();for(int i=Math.max(0,old==null?0:old.length()-HISTORY);old!=null&&i<old.length();i++){JSONObject step=old.optJSONObject(i);if(step!=null&&step.optInt("round")==state.optInt("round")&&valuesFitRound(getRoundConfig(),step.optJSONArray("values")))safe.put(step);}putState("history",safe);if(!isRoundSolved(getRoundConfig(),state)||!state.optBoolean("heard")||!stateKey().equals(state.optString("played"))){putState("roundPassed",false);putState("completed",false);}if(state.optInt("round")!=config.optJSONArray("rounds").length()-1)putState("completed",false);
    }

    public final void putState(String key,Object value){putJson(state,key,value);}
    public final void setFeedbackString(String value){((TextView)findViewById(R.id.workshop_feedback)).setText(value);}
    /**
     * Syllable and sound kinds use the card tray and slots; every other kind is tools, cause or
     * beats-driven.
     */
    public final boolean isAudioRound(){return getKindName().equals("syllable")||getKindName().equals("sound");}
    public final boolean isSoundSequence(){return getKindName().equals("sound")&&!getRoundConfig().optString("mode").equals("beats");}
    /**
     * Playable means attached, not suspended, and the host reports active; canAct additionally
     * requires idle and not completed.
     */
    public final boolean isPlayable(){return !detached&&!suspended&&gate.isActive();}
    public final boolean canAct(){return isPlayable()&&!busy&&!state.optBoolean("completed");}
    /**
     * stateKey joins values, beats, seen and observedSetting, for example "[1,0]" + 0 + 3 + 1 =
     * "[1,0]031". It is stored as "played" after a preview run, and any mutation clears it.
     * allValuesFilled is false for an empty array. buildStatusText checks, in order: busy,
     * unheard, all filled, no card selected, then the first empty slot.
     */
    public final String stateKey(){return getValuesArray().toString()+state.optInt("beats")+state.optInt("seen")+state.optInt("observedSetting",-1);}public final boolean allValuesFilled(){for(int i=0;i<getValuesArray().length();i++)if(getValuesArray().optInt(i,-1)<0)return false;return getValuesArray().length()>0;}public final String getGoalText(){return getString3(getValuesArray().length()==1?R.string.zz_sn_goal_one:R.string.zz_sn_goal_order);}public final void updateFeedbackStatus(){if(isSoundSequence()&&!state.optBoolean("roundPassed")&&!state.optBoolean("completed"))((TextView)findViewById(R.id.workshop_feedback)).setText(buildStatusText());}public final String buildStatusText(){if(busy)return getString3(progress>=0?R.string.zz_sn_depart:R.string.zz_sn_listening);if(!state.optBoolean("heard"))return getString3(R.string.zz_sn_start);if(allValuesFilled())return getString3(R.string.zz_sn_ready);if(selectedCard<0)return getString3(R.string.zz_sn_choose_picture);for(int i=0;i<getValuesArray().length();i++)if(getValuesArray().optInt(i,-1)<0)return getString3(R.string.zz_sn_place_next,i+1);return getString3(R.string.zz_sn_ready);}
    /**
     * In tall-tools rounds, the ready and moving messages are replaced by literal strings, and the
     * ready one differs while a returnable tool is still out.
     */
    public final void setFeedbackRes(int sound){if(usesTallTools()){if(sound==R.string.zz_tools_ready)setFeedbackString(getRoundConfig().optBoolean("returnTool")&&!state.optBoolean("toolStored")?"\u628a\u8f6f\u5237\u653e\u56de\u5de5\u5177\u76d2":"\u9001\u597d\u4e86\uff0c\u70b9\u505a\u597d\u4e86");else if(sound==R.string.zz_tools_moving)setFeedbackString("\u9001\u8fdb\u76d2\u5b50\u91cc\u2026");else((TextView)findViewById(R.id.workshop_feedback)).setText(sound);}else ((TextView)findViewById(R.id.workshop_feedback)).setText(sound);}

    /**
     * Refused unless canAct. The token taken here lets the callback ignore itself after a stop,
     * halt or newer job. On full completion with listen=true, "heard" is saved; a failed playback
     * shows the voice-failure message; a completed replay only refreshes.
     */
    public final void speakList(List<String> events,boolean listen){
        if(!canAct())return;busy=true;progress=-1f;int token=++pendingToken;refreshUi();
        // The token is bumped again on completion so a duplicate callback cannot run twice.
        speech.speak(events,completed->{if(token!=pendingToken)return;pendingToken++;busy=false;if(!isPlayable()){refreshUi();return;}if(completed&&listen){JSONObject previous=PlayLabWorkshopView.copyObject(state);putState("heard",true);if(saveState(previous,false)){if(!getKindName().equals("tools"))updateFeedbackStatus();else setFeedbackRes(R.string.zz_tools_choose);}}else if(!completed)setFeedbackRes(R.string.zz_sc_voice_fail);refreshUi();});
    }

    /**
     * Progress from a stale or paused animation is dropped; otherwise it is stored in progress and
     * the stage and any visible panel are redrawn.
     */
    void onAnimationProgress(int token,Float value){if(token==pendingToken&&isPlayable()){progress=value;stage.invalidate();if(soundView!=null)soundView.invalidate();if(windView!=null)windView.redrawWindModel();}}

    /**
     * Sound rounds queue every target clip in order; other kinds speak the round's single "speech"
     * string. Either way, completion marks the round heard.
     */
    public void listen(){List<String> events=new ArrayList<>();if(getKindName().equals("sound")){JSONArray targets=getRoundConfig().optJSONArray("targetClips");for(int i=0;i<targets.length();i++)events.add("sound:"+targets.optString(i));}else events.add(getRoundConfig().optString("speech"));speakList(events,true);}
    /**
     * The non-audio alternative to listening: it sets "heard" immediately, without playback and
     * without an undo entry, then shows the kind's next-step feedback.
     */
    public boolean readAloud(){if(isAudioRound()||!canAct())return false;JSONObject previous=PlayLabWorkshopView.copyObject(state);putState("heard",true);boolean saved=saveState(previous,false);refreshUi();if(saved&&getKindName().equals("tools"))setFeedbackRes(R.string.zz_tools_choose);if(saved&&getKindName().equals("cause"))showCauseFeedback();return saved;}
    /**
     * Snapshots in history were stripped of history, played, roundPassed and completed. Restoring
     * one therefore reinstalls the shortened history and resets the flags, and the popped entry
     * stays removed only if the save succeeds. A failed save rolls back to the previous state.
     */
    public final void undo(){if(!canAct()||state.optJSONArray("history").length()==0)return;JSONObject previous=PlayLabWorkshopView.copyObject(state);JSONArray history=state.optJSONArray("history");JSONObject restored=history.optJSONObject(history.length()-1);history.remove(history.length()-1);state=PlayLabWorkshopView.copyObject(restored);putState("history",history);putState("played","");putState("roundPassed",false);selectedTask=-1;boolean saved=saveState(previous,false);if(saved)selectedCard=-1;refreshUi();if(saved)updateFeedbackStatus();}
    /**
     * Runs through applyMutation, so a reset can itself be undone. "heard" and "tool" are kept,
     * and clearing usedTools drops the record of which tool finished each task.
     */
    public final void resetRound(){if(applyMutation(()->{putState("values",PlayLabWorkshopView.copyArray(getRoundConfig().optJSONArray("initial")));putState("beats",0);putState("seen",0);putState("observedSetting",-1);putState("toolStored",false);putState("usedTools",new JSONObject());selectedTask=-1;})){selectedCard=-1;refreshUi();updateFeedbackStatus();}}

    /**
     * A solved, heard round runs the delayed preview, which records "played". Unsolved sound
     * sequences get order-specific retry feedback.
     */
    public void onPreview(){if(!canAct())return;if(!state.optBoolean("heard")){setFeedbackRes(R.string.zz_sn_need_listen);return;}if(!isRoundSolved(getRoundConfig(),state)){if(isSoundSequence()){retryOrder();return;}setFeedbackRes(R.string.zz_sn_again);return;}submitAnswer(false);}

    public final LinearLayout addRow(LinearLayout parent){LinearLayout row=new LinearLayout(getContext());row.setOrientation(HORIZONTAL);parent.addView(row,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));return row;}
    /**
     * The Runnable given to addButton is replaced by a listener that also switches the toggle
     * label between expand and collapse.
     */
    public final LinearLayout addMoreSection(LinearLayout parent){final LinearLayout section=new LinearLayout(getContext());section.setOrientation(VERTICAL);section.setVisibility(GONE);final TextView toggle=addButton(getString3(R.string.zz_play_expand,getString3(R.string.zz_play_options)),"sn-more",parent,()->section.setVisibility(section.getVisibility()==VISIBLE?GONE:VISIBLE));toggle.setOnClickListener(v->{boolean visible=section.getVisibility()!=VISIBLE;section.setVisibility(visible?VISIBLE:GONE);toggle.setText(getString3(visible?R.string.zz_play_collapse:R.string.zz_play_expand,getString3(R.string.zz_play_options)));});parent.addView(section,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));return section;}
    /**
     * Every generated button is focusable, tagged for findViewWithTag lookups, and spaced by half
     * the gap dimension on each side.
     */
    public final TextView addButton(String text,String tag,LinearLayout parent,Runnable action){TextView button=makeLabel(text);feedback.styleButtonView(button);button.setTag(tag);button.setFocusable(true);button.setOnClickListener(v->action.run());LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);int margin=getDimenPixelSize(R.dimen.zz_sn_gap)/2;params.setMargins(margin,margin,margin,margin);parent.addView(button,params);return button;}
    public final TextView makeLabel(String text){TextView label=new TextView(getContext());label.setText(text);label.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.zz_sn_text));label.setTextColor(getColorValue(R.color.zz_game_ink));label.setGravity(Gravity.CENTER);int pad=getDimenPixelSize(R.dimen.zz_sn_gap);label.setPadding(pad,pad,pad,pad);return label;}
    /**
     * Tall-tools rounds use 180 dp when the font scale exceeds 1.2, else 196 dp. Otherwise the
     * height is (material diameter + font spacing + three label gaps) divided by 0.25 when tasks
     * fill two source rows, or 0.34 for one row, and never less than the min dimension. Example:
     * radius 30, spacing 20 and gap 4 give 92 / 0.25 = 368 px. Sources 0..2 count as the first
     * row, any higher source as the second.
     */
    public final void makeWeighted(View view){LayoutParams params=(LayoutParams)view.getLayoutParams();params.width=0;params.weight=1;view.setLayoutParams(params);}public final boolean usesTallTools(){return getRoundConfig().optBoolean("visualTools292");}public final int computeBoardHeight(){if(usesTallTools())return dpToPixels(getResources().getConfiguration().fontScale>1.2f?180:196);Paint p=new Paint();p.setTextSize(getResources().getDimension(R.dimen.zz_play_caption));boolean full=hasBothSourceKinds();int gaps=getDimenPixelSize(R.dimen.zz_tools_label_gap)*3,needed=Math.round((getDimenPixelSize(R.dimen.zz_tools_material_radius)*2+p.getFontSpacing()+gaps)/(full?.25f:.34f));return Math.max(getDimenPixelSize(full?R.dimen.zz_tools_stage_min:R.dimen.zz_tools_stage_compact),needed);}public final boolean hasBothSourceKinds(){boolean left=false,right=false;JSONArray tasks=getRoundConfig().optJSONArray("tasks");for(int i=0;tasks!=null&&i<tasks.length();i++){int source=tasks.optJSONObject(i).optInt("source");if(source<3)left=true;else right=true;}return left&&right;}public final int dpToPixels(float dp){return Math.round(dp*getResources().getDisplayMetrics().density);}public final int getDimenPixelSize(int id){return getResources().getDimensionPixelSize(id);}public final String getString3(int id,Object... arguments){return getContext().getString(id,arguments);}public final int getColorValue(int id){return getContext().getColor(id);}
    /**
     * Out-of-range indexes and rounds without cards are rejected; a valid pick is shown in the
     * feedback text by name.
     */
    public boolean selectCard(int index){JSONArray cards=getRoundConfig().optJSONArray("cards");if(!canAct()||cards==null||index<0||index>=cards.length())return false;selectedCard=index;refreshUi();((TextView)findViewById(R.id.workshop_feedback)).setText(getString3(R.string.zz_play_selected_card,cards.optJSONObject(index).optString("text")));return true;}
    /**
     * Order rounds only, and only after listening. The card overwrites whatever the slot held, and
     * the same card may fill several slots. The checked JSON exception from put is rethrown
     * unchecked inside the mutation.
     */
    public boolean dropCard(int card,int slot){if(!canAct()||!isAudioRound()||getRoundConfig().optString("mode").equals("beats")||card<0||card>=getRoundConfig().optJSONArray("cards").length()||slot<0||slot>=getValuesArray().length())return false;if(!state.optBoolean("heard")){setFeedbackRes(R.string.zz_sn_need_listen);return false;}boolean saved=applyMutation(()->{try{getValuesArray().put(slot,card);}catch(Exception error){throw new IllegalStateException(error);}});if(saved){selectedCard=-1;refreshUi();updateFeedbackStatus();}return saved;}
    /**
     * Steps of exactly one bead, kept within 0..MAX_BEADS and allowed only after listening.
     */
    public boolean adjustBeads(int amount){if(!canAct()||!getRoundConfig().optString("mode").equals("beats")||!state.optBoolean("heard")||Math.abs(amount)!=1||state.optInt("beats")+amount<0||state.optInt("beats")+amount>MAX_BEADS)return false;return applyMutation(()->putState("beats",state.optInt("beats")+amount));}
    /**
     * Picking a tool drops any held task and marks the tool as not stored, so returnTool rounds
     * must store it again.
     */
    public boolean pickTool(int index){if(!canAct()||!getKindName().equals("tools")||index<0||index>VALUES-1)return false;selectedTask=-1;boolean saved=applyMutation(()->{putState("tool",index);putState("toolStored",false);});if(saved)setFeedbackRes(state.optBoolean("heard")?R.string.zz_tools_pick:R.string.zz_tools_start);return saved;}
    /**
     * Re-selecting the current setting returns false without creating an undo entry.
     */
    public boolean setSwitch(int value){if(!canAct()||!getKindName().equals("cause")||value<0||value>1||getValuesArray().optInt(0)==value)return false;boolean saved=applyMutation(()->{try{getValuesArray().put(0,value);}catch(Exception error){throw new IllegalStateException(error);}});if(saved)setFeedbackRes(R.string.zz_cause_observe_next);return saved;}
    /**
     * Before listening, the listen button bounces instead of starting an observation.
     */
    public void requireListen(){if(!canAct()||!getKindName().equals("cause"))return;if(!state.optBoolean("heard")){setFeedbackRes(R.string.zz_cause_listen_first);feedback.bounceView(findViewWithTag("sn-listen"));return;}submitAnswer(true);}
    /**
     * Picks a pending task to work on with the current tool. Tasks already done (value 1) are
     * rejected.
     */
    public boolean selectTool(int index){
        if(!canAct()||!getKindName().equals("tools")||index<0||index>=getValuesArray().length()||getValuesArray().optInt(index)==1)return false;
        if(!state.optBoolean("heard")){setFeedbackRes(R.string.zz_tools_listen_first);feedback.bounceView(findViewWithTag("sn-listen"));return false;}
        JSONObject task=getRoundConfig().optJSONArray("tasks").optJSONObject(index);
        // A broken tool is rejected before the task's allowed tool list is checked.
        if(TranslationValidator.containsInt(getRoundConfig().optJSONArray("brokenTools"),state.optInt("tool"))){((TextView)findViewById(R.id.workshop_feedback)).setText(getString3(R.string.zz_isensory_broken,getRoundConfig().optJSONArray("tools").optJSONObject(state.optInt("tool")).optString("text")));return false;}
        if(!TranslationValidator.containsInt(task.optJSONArray("tools"),state.optInt("tool"))){setFeedbackRes(config.optBoolean("independentInApp")?R.string.zz_isensory_retry:R.string.zz_sn_wrong_tool);ZzGameFeedback.applyState(this,ZzGameFeedback.FeedbackState.RETRY);return false;}
        selectedTask=index;
        // Dust tasks are swept in place with destination -1 and need no bin; other tasks stay held
        // until dropped in the right bin.
        if(task.optString("type").equals("dust"))deliverTool(index,-1);
        else{refreshUi();((TextView)findViewById(R.id.workshop_feedback)).setText(usesTallTools()?"\u653e\u8fdb\u76d2\u5b50\u91cc":getString3(R.string.zz_tools_holding,task.optInt("destination")+1));}
        return true;
    }
    /**
     * The tool can be stored only after every task is done.
     */
    public boolean returnTool(){if(!canAct()||!getRoundConfig().optBoolean("returnTool"))return false;for(int i=0;i<getValuesArray().length();i++)if(getValuesArray().optInt(i)!=1){setFeedbackRes(R.string.zz_isensory_first);return false;}return applyMutation(()->putState("toolStored",true));}
    public final void submitAnswer(boolean observed){runDelayedAction(observed,false);}
    /**
     * The first value (the switch setting) and stateKey are captured when the job starts, so the
     * result describes the state at that moment. An observation lasts 1500 ms and sets seen bit
     * 1<<setting, for example setting 1 gives seen |= 2. A preview lasts 1800 ms and stores the
     * key in "played". With advance set, advanceRound runs again and now finds a matching key.
     */
    public final void runDelayedAction(boolean observed,boolean advance){busy=true;progress=0;int token=++pendingToken,setting=getValuesArray().optInt(0);String key=stateKey();refreshUi();timer.schedule(observed?1500:1800,value->onAnimationProgress(token,value),()->{if(token!=pendingToken)return;pendingToken++;busy=false;if(!isPlayable()){refreshUi();return;}JSONObject previous=PlayLabWorkshopView.copyObject(state);if(observed){putState("seen",state.optInt("seen")|(1<<setting));putState("observedSetting",setting);}else putState("played",key);boolean saved=saveState(previous,false);progress=1;refreshUi();if(saved&&observed)showCauseFeedback();if(advance&&saved&&isPlayable())advanceRound();});}

    /**
     * Guides a cause round toward seeing both settings and then leaving the switch on the wanted
     * one.
     */
    public final void showCauseFeedback(){
        if(!getKindName().equals("cause"))return;
        if(!state.optBoolean("heard")){setFeedbackRes(R.string.zz_cause_listen_first);return;}
        int setting = getValuesArray().optInt(0);
        // Example: seen=1 (only off observed) with the switch still at 0 asks the player to try
        // the other setting.
        if(state.optInt("seen")!=3&&(state.optInt("seen")&(1<<setting))!=0){setFeedbackRes(R.string.zz_cause_try_other);return;}
        if(state.optInt("seen")==3&&setting!=getRoundConfig().optInt("wanted")){((TextView)findViewById(R.id.workshop_feedback)).setText(getString3(R.string.zz_cause_finish_setting,getString3(getRoundConfig().optInt("wanted")==0?R.string.zz_cause_switch_off:R.string.zz_cause_switch_on)));return;}
        setFeedbackRes(isRoundSolved(getRoundConfig(),state)?R.string.zz_cause_ready:R.string.zz_cause_observe_next);
    }
    /**
     * The bin must equal the held task's "destination"; a wrong bin shows retry feedback and keeps
     * the task held.
     */
    public boolean dropToolInBin(int bin){if(!canAct()||!getKindName().equals("tools")||selectedTask<0||bin<0||bin>=getRoundConfig().optInt("bins"))return false;if(bin!=getRoundConfig().optJSONArray("tasks").optJSONObject(selectedTask).optInt("destination")){setFeedbackRes(R.string.zz_sn_wrong_bin);ZzGameFeedback.applyState(this,ZzGameFeedback.FeedbackState.RETRY);return false;}deliverTool(selectedTask,bin);return true;}
    /**
     * Animates the held task for 900 ms, starting from the stage anchor, then marks it done. The
     * completion saves through applyMutation and records in usedTools, keyed by task index, which
     * tool finished it.
     */
    public final void deliverTool(int index,int destination){
        stage.placeTask(index);busy=true;progress=0;int token=++pendingToken;PlayLabWorkshopView.copyObject(state);refreshUi();setFeedbackRes(destination<0?R.string.zz_tools_sweeping:R.string.zz_tools_moving);
        // Feedback becomes "ready" once no task value is 0; otherwise it depends on whether this
        // task was swept or delivered.
        timer.schedule(900,value->onAnimationProgress(token,value),()->{if(token!=pendingToken)return;pendingToken++;busy=false;if(!isPlayable()){refreshUi();return;}boolean saved=applyMutation(()->{try{getValuesArray().put(index,1);JSONObject used=state.optJSONObject("usedTools");if(used==null)used=new JSONObject();putJson(used,Integer.toString(index),state.optInt("tool"));putState("usedTools",used);}catch(Exception error){throw new IllegalStateException(error);}});selectedTask=-1;progress=-1;refreshUi();if(saved){boolean ready=true;for(int i=0;i<getValuesArray().length();i++)if(getValuesArray().optInt(i)==0)ready=false;setFeedbackRes(ready?R.string.zz_tools_ready:destination<0?R.string.zz_tools_cleared:R.string.zz_tools_delivered);}});
    }
    /**
     * The undo snapshot leaves out history, played and the pass flags. Entries past 10 are dropped
     * oldest first. played and roundPassed are cleared because any change invalidates an earlier
     * preview or pass.
     */
    public final boolean applyMutation(Mutation action){if(!canAct())return false;JSONObject previous=PlayLabWorkshopView.copyObject(state);JSONObject history=PlayLabWorkshopView.copyObject(state);history.remove("history");history.remove("played");history.remove("roundPassed");history.remove("completed");action.apply();JSONArray list=state.optJSONArray("history");list.put(history);while(list.length()>HISTORY)list.remove(0);putState("played","");putState("roundPassed",false);boolean saved=saveState(previous,false);refreshUi();return saved;}
    /**
     * Three stages: if the current key was never played, run the delayed preview with
     * advance=true. If played but not passed, store a copy of the state in roundEvidence under the
     * round number and mark passed, which counts as completed on the last round. If already
     * passed, start the next round with only roundEvidence carried over.
     */
    public final void advanceRound(){if(!canAct())return;if(!isRoundSolved(getRoundConfig(),state)||!state.optBoolean("heard")){if(isSoundSequence())retryOrder();else setFeedbackRes(R.string.zz_sn_need_finish);return;}if(!stateKey().equals(state.optString("played"))){runDelayedAction(false,true);return;}JSONObject previous=PlayLabWorkshopView.copyObject(state);if(state.optBoolean("roundPassed")){state=new JSONObject();putState("roundEvidence",previous.optJSONObject("roundEvidence"));putState("round",previous.optInt("round")+1);normalizeState();boolean saved=saveState(previous,false);if(saved){selectedCard=-1;selectedSlot=0;selectedTask=-1;progress=-1;}buildRound();if(saved)updateFeedbackStatus();return;}JSONObject evidence=state.optJSONObject("roundEvidence");if(evidence==null)evidence=new JSONObject();JSONObject passedCopy=PlayLabWorkshopView.copyObject(state);passedCopy.remove("history");passedCopy.remove("roundEvidence");passedCopy.remove("previousTeachingEvidence");putJson(evidence,Integer.toString(state.optInt("round")),passedCopy);putState("roundEvidence",evidence);putState("roundPassed",true);putState("completed",state.optInt("round")==config.optJSONArray("rounds").length()-1);boolean saved=saveState(previous,state.optBoolean("completed"));refreshUi();if(saved){setFeedbackRes(state.optBoolean("completed")?R.string.zz_workshop_complete:R.string.zz_workshop_round_ok);ZzGameFeedback.applyState(this,ZzGameFeedback.FeedbackState.SUCCESS);if(isAttachedToWindow())feedback.startPulse(windView!=null?windView:soundView!=null?soundView:stage);}}
    /**
     * The retry message appears only when heard and every slot is filled; otherwise the status
     * text says what is still missing.
     */
    public final void retryOrder(){if(state.optBoolean("heard")&&allValuesFilled()){setFeedbackRes(getValuesArray().length()==1?R.string.zz_sn_retry_picture:R.string.zz_sn_retry_order);ZzGameFeedback.applyState(this,ZzGameFeedback.FeedbackState.RETRY);}else updateFeedbackStatus();}
    // Saves the current state; on failure the previous state is restored
    public final boolean saveState(JSONObject rollback,boolean completed){StateMerger.syncRoundState(config,state);if(isPlayable()&&state.toString().length()<13000&&gate.saveState(PlayLabWorkshopView.copyObject(state),completed)){PanelHelper.updateIfChanged(this,rollback,state,completed);return true;}state=rollback;setFeedbackRes(R.string.zz_sort_unsaved);ZzGameFeedback.applyState(this,ZzGameFeedback.FeedbackState.UNSAVED);return false;}

    /**
     * The coach hint treats the board as a confirm step when idle, heard and fully filled, and
     * reads the same status text as the feedback line.
     */
    public final class ReadableBoardView extends BoardView implements ViewCoachHint.GuidePanel{public TextView getLabel(){return BoardUtils.createLabel(this);}public boolean isReady(){return BoardUtils.hasFlag(this);}public boolean isConfirmStep(){return !busy&&state.optBoolean("heard")&&allValuesFilled();}public String getMessage(){return buildStatusText();}}
    /**
     * Draws the stage for whichever round kind is current and turns touches into the same actions
     * the buttons use.
     */
    public class BoardView extends View{
        /**
         * Chosen once at construction; buildRound creates a new BoardView each round, so this
         * always matches the round it was built for.
         */
        public final ToolRenderer artRenderer=getRoundConfig().optBoolean("visualTools231")?new ToolRenderer(getContext()):null;
        public final CauseIconRenderer fanRenderer=new CauseIconRenderer(getContext());
        public final TapGestureTracker swipeTracker=new TapGestureTracker(this);public final DragAutoScroller dragHelper=new DragAutoScroller(this,(x,y)->{touchX=x;touchY=y;invalidate();});public final Rect hitRect=new Rect();public final RectF switchRect=new RectF();public int pressedSwitch=-1,pressedIndex=-1;public final CachedTextRenderer textLayout=new CachedTextRenderer();public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);public float anchorX,anchorY,touchX=-1,touchY=-1,dragStartX,dragStartY;public boolean dragging,dragMoved,moved;
        public final ToolIconRenderer tileRenderer=new ToolIconRenderer(getContext());public final Map<String,IconDrawable> artCache=new HashMap<>();
        public BoardView(){super(ExperienceView.this.getContext());setTag("sn-stage");setContentDescription(getString3(R.string.zz_sn_access));}
        /**
         * Dust tasks start from their source cell. Others start from the finger if it moved, else
         * from the hand rest point at half width and 60% height. Example: source 4 gives column 4
         * % 3 = 1, so x = width × 1.5 / 3 = half width, with y from rowY(4).
         */
        public void placeTask(int task){JSONObject item=getRoundConfig().optJSONArray("tasks").optJSONObject(task);boolean sweep=item.optString("type").equals("dust");anchorX=sweep?getWidth()*(item.optInt("source")%3+.5f)/3:moved&&touchX>=0?touchX:getWidth()*.5f;anchorY=sweep?rowY(item.optInt("source")):moved&&touchY>=0?touchY:getHeight()*.6f;}
        /**
         * Also hands touch interception back to the parent, which may have been blocked when a
         * drag started.
         */
        public final void resetDrag(){swipeTracker.cancelTap();pressedSwitch=-1;dragHelper.stop();dragging=moved=dragMoved=false;pressedIndex=-1;touchY=-1;touchX=-1;if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(false);invalidate();}
        @Override public void onDetachedFromWindow(){resetDrag();super.onDetachedFromWindow();}@Override public boolean performClick(){super.performClick();return true;}
        /**
         * The radius never exceeds 9.5% of the width, so three columns of tools fit side by side.
         */
        public float toolRadius(){return Math.min(usesTallTools()?dpToPixels(30):getDimenPixelSize(R.dimen.zz_tools_material_radius)
                ,getWidth()*.095f);}
        /**
         * With two source rows, line/3 selects row 0 or 1, giving 15% or 40% of the height; with
         * one row, items sit at 24%. Example: source 4 gives 4/3 = 1, so 0.40 × height.
         */
        public float rowY(int line){return getHeight()*(hasBothSourceKinds()?.15f+line/3*.25f:.24f);}
        /**
         * Ignores touches in the bottom 30% (the bin area), the held task and finished tasks. A
         * hit needs to be within 14% of the width horizontally and 11% of the height vertically,
         * with at least 24 dp in tall-tools rounds.
         */
        public final int findTaskAt(float x,float y){JSONArray tasks=getRoundConfig().optJSONArray("tasks");if(tasks==null||y>=getHeight()*.7f)return -1;for(int i=0;i<tasks.length();i++){int source=tasks.optJSONObject(i).optInt("source");if(i==selectedTask||getValuesArray().optInt(i)!=0)continue;boolean near=Math.abs(x-getWidth()*(source%3+.5f)/3)<getWidth()*.14f&&Math.abs(y-rowY(source))<(usesTallTools()?Math.max(dpToPixels(24),getHeight()*.11f):getHeight()*.11f);if(near)return i;}return -1;}
        /**
         * A hit must fall in a vertical band around 55% of the height and within 45% of a slot
         * width of a slot centre, so gaps between crates miss.
         */
        public int findSlotAt(float x,float y){int count=getValuesArray().length();float width=slotWidth();if(Math.abs(y-getHeight()*.55f)>Math.min(getHeight()*.3f,width*.65f))return -1;for(int i=0;i<count;i++)if(Math.abs(x-slotCenterX(i))<=width*.45f)return i;return -1;}
        /**
         * Width is sized as if there were at least four slots. Example: 1000×400 with 3 slots
         * gives min(1000/5, 184) = 184, and centres at 224 + 184 × (i + 0.5), that is 316, 500 and
         * 684.
         */
        public float slotWidth(){int count=Math.max(getValuesArray().length(),4);return Math.min(getWidth()/(count+1f),getHeight()*.46f);}public float slotCenterX(int slot){float width=slotWidth();int count=getValuesArray().length();return (getWidth()-count*width)/2+width*(slot+.5f);}
        /**
         * The switch is a pill anchored to the bottom of the stage; the left half is setting 0
         * (off) and the right half is 1 (on).
         */
        public final int hitSwitch(float x,float y){RectF box=switchBounds();if(!box.contains(x,y))return -1;return x<box.centerX()?0:1;}public final RectF switchBounds(){paint.setTextSize(getResources().getDimension(R.dimen.zz_cause_switch_text));float margin=getDimenPixelSize(R.dimen.zz_cause_switch_gap),width=Math.min(getDimenPixelSize(R.dimen.zz_cause_switch_width),getWidth()*.7f),height=Math.max(getDimenPixelSize(R.dimen.zz_cause_switch_height),margin*2+paint.getFontSpacing());switchRect.set((getWidth()-width)/2,getHeight()-margin-height,(getWidth()+width)/2,getHeight()-margin);return switchRect;}public final void drawSwitch(Canvas canvas,boolean right){RectF box=switchBounds();float pad=getDimenPixelSize(R.dimen.zz_cause_switch_gap)/3f,radius=box.height()/2f;paint.setStyle(Paint.Style.FILL);paint.setColor(getColorValue(R.color.zz_reading_paper));canvas.drawRoundRect(box,radius,radius,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(getResources().getDisplayMetrics().density*2);paint.setColor(getColorValue(R.color.zz_reading_edge));canvas.drawRoundRect(box,radius,radius,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(getColorValue(R.color.zz_form_primary));canvas.drawRoundRect(right?box.centerX():box.left+pad,box.top+pad,right?box.right-pad:box.centerX(),box.bottom-pad,radius,radius,paint);paint.setTextAlign(Paint.Align.CENTER);float y=box.centerY()-(paint.ascent()+paint.descent())/2f;for(int i=0;i<2;i++){boolean selected=i==1;paint.setColor(getColorValue(selected==right?R.color.zz_game_paper:R.color.zz_reading_ink));canvas.drawText(getString3(i==0?R.string.zz_cause_switch_off:R.string.zz_cause_switch_on),box.left+box.width()*(i+.5f)/2,y,paint);}}
        /**
         * Cause rounds: a press must start on the switch, and a tap counts only if it ends on the
         * same half. Tools rounds: a second finger or cancel aborts. A press grabs a pending task,
         * or the held task near the hand or over the bins. Moving past the touch slop picks a
         * non-dust task; a short tap selects it. Release in the bottom band drops into bin (int)(x
         * / width × bins), for example x at 70% with 3 bins gives bin 2.
         */
        @Override public boolean onTouchEvent(MotionEvent event){if(!canAct()){swipeTracker.cancelTap();resetDrag();return false;}int action=event.getActionMasked();if(getKindName().equals("cause")){if(action==MotionEvent.ACTION_DOWN){pressedSwitch=hitSwitch(event.getX(),event.getY());if(pressedSwitch<0){swipeTracker.cancelTap();return false;}}if(swipeTracker.handleTouch(event)){int pressed=hitSwitch(event.getX(),event.getY());if(pressed>=0&&pressed==pressedSwitch){setSwitch(pressed);performClick();}}if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN)pressedSwitch=-1;return true;}if(getKindName().equals("tools")){if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN||event.getPointerCount()!=1){resetDrag();return true;}if(action==MotionEvent.ACTION_DOWN){pressedIndex=findTaskAt(event.getX(),event.getY());dragging=pressedIndex>=0||selectedTask>=0&&(event.getY()>getHeight()*.72f||Math.abs(event.getX()-getWidth()*.5f)<toolRadius()*1.5f&&Math.abs(event.getY()-getHeight()*.6f)<toolRadius()*1.5f);dragMoved=moved=false;dragStartX=event.getX();dragStartY=event.getY();touchX=event.getX();touchY=event.getY();if(dragging&&getParent()!=null)getParent().requestDisallowInterceptTouchEvent(true);invalidate();return dragging;}if(!dragging)return false;float distance=(float)Math.hypot(event.getX()-dragStartX,event.getY()-dragStartY);int slop=ViewConfiguration.get(getContext()).getScaledTouchSlop();if(action==MotionEvent.ACTION_MOVE){if(distance>slop)moved=true;if(!dragMoved&&pressedIndex>=0&&distance>slop&&!getRoundConfig().optJSONArray("tasks").optJSONObject(pressedIndex).optString("type").equals("dust")){dragMoved=true;selectTool(pressedIndex);}touchX=event.getX();touchY=event.getY();if(moved&&selectedTask>=0&&!busy)dragHelper.trackTouch(touchX,touchY);invalidate();return true;}if(action==MotionEvent.ACTION_UP){dragHelper.stop();boolean inside=event.getX()>=0&&event.getX()<getWidth()&&event.getY()>=0&&event.getY()<getHeight()&&(!isAttachedToWindow()||getLocalVisibleRect(hitRect)&&hitRect.contains((int)event.getX(),(int)event.getY()));if(inside&&pressedIndex>=0&&!dragMoved&&distance<=slop)selectTool(pressedIndex);if(inside&&event.getY()>getHeight()*.72f&&selectedTask>=0)dropToolInBin((int)(event.getX()/getWidth()*getRoundConfig().optInt("bins")));resetDrag();if(inside)performClick();}return true;}
        // Any other kind: a tap adds a bead in beats mode, or places the selected card in the
        // tapped slot.
        if(swipeTracker.handleTouch(event)){if(getRoundConfig().optString("mode").equals("beats"))adjustBeads(1);else if(isAudioRound()){int slot=findSlotAt(event.getX(),event.getY());if(slot>=0){if(selectedCard<0)updateFeedbackStatus();else dropCard(selectedCard,slot);}}performClick();}return true;}
        @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(!hasFocus)resetDrag();}
        /**
         * p is the animation progress only while busy, otherwise 0, so idle frames draw everything
         * at rest.
         */
        @Override public void onDraw(Canvas canvas){super.onDraw(canvas);float w=getWidth(),h=getHeight();if(artRenderer!=null)artRenderer.drawBackground(canvas,w,h);else tileRenderer.drawLabel(canvas,w,h,getKindName());String kind=getKindName();float p=busy&&progress>=0?progress:0;
            // Crates shift right by up to 2% of the width while animating. Beats rounds draw one
            // dot per bead; order rounds draw the card art or a cross for an empty slot.
            if(isAudioRound()){int count=getRoundConfig().optString("mode").equals("beats")?state.optInt("beats"):getValuesArray().length();float size=Math.min(w/(Math.max(count,4)+1f),h*.46f),midY=h*.55f;tileRenderer.drawStripes(canvas,w,midY,size);for(int i=0;i<count;i++){float x=(w-count*size)/2+size*(i+.5f)+p*w*.02f;tileRenderer.drawCrate(canvas,x,midY,size,i,hoveredSlot==i,p);int d=getValuesArray().optInt(i,-1);if(getRoundConfig().optString("mode").equals("beats")){paint.setColor(getColorValue(R.color.zz_game_paper));canvas.drawCircle(x,midY,size*.2f,paint);}else if(d>=0)drawArt(canvas,getRoundConfig().optJSONArray("cards").optJSONObject(d).optString("art"),x,midY,size*.3f);else tileRenderer.drawCross(canvas,x,midY,size);tileRenderer.drawNumberBadge(canvas,x,midY+size*.85f,size,i+1);}
                if(count==0){paint.setColor(getColorValue(R.color.zz_form_primary));paint.setAlpha(28);canvas.drawRoundRect(w*.1f,h*.33f,w*.9f,h*.72f,24,24,paint);paint.setAlpha(255);drawText(canvas,getString3(R.string.zz_sn_board_hint),w*.5f,midY,getDimenPixelSize(R.dimen.zz_sn_text));}
                // Syllable order rounds also write each placed card's text above its crate.
                if(kind.equals("syllable")&&!getRoundConfig().optString("mode").equals("beats")){for(int i=0;i<getValuesArray().length();i++){int card=getValuesArray().optInt(i,-1);if(card>=0)drawText(canvas,getRoundConfig().optJSONArray("cards").optJSONObject(card).optString("text"),(i+.5f)*size+(w-count*size)/2,h*.25f,getDimenPixelSize(R.dimen.zz_sn_text));}}return;}
            // A held non-dust task moves from the anchor toward its bin centre at 85% height as p
            // goes from 0 to 1, and otherwise follows the finger. A swept dust task fades by
            // (1-p)×255 alpha while the hand wiggles through three sine cycles.
            if(kind.equals("tools")){JSONArray tasks=getRoundConfig().optJSONArray("tasks");float radius=toolRadius(),handX=w*.5f,handY=h*.6f;for(int i=0;i<tasks.length();i++){JSONObject task=tasks.optJSONObject(i);if(getValuesArray().optInt(i)!=0)continue;boolean sweep=task.optString("type").equals("dust"),selected=selectedTask==i;float x=w*(task.optInt("source")%3+.5f)/3,y=rowY(task.optInt("source"));if(selected){if(busy){if(!sweep){x=anchorX+(w*(task.optInt("destination")+.5f)/getRoundConfig().optInt("bins")-anchorX)*p;y=anchorY+(h*.85f-anchorY)*p;}}else{x=moved&&touchX>=0?touchX:w*.5f;y=moved&&touchY>=0?touchY:h*.6f;}handX=x+radius*.7f;handY=y-radius*.7f;}String art=task.optString("art");int layer=-1;if(sweep&&selected&&busy){layer=canvas.saveLayerAlpha(x-radius*2,y-radius*2,x+radius*2,y+radius*2,Math.round((1-p)*255));handX=x+(float)Math.sin(p*Math.PI*6)*radius;handY=y-radius*.4f;}if(art.equals("flower"))art="pompom";else if(art.equals("fruit"))art="juice";drawArt(canvas,art,x,y,radius);if(layer>=0)canvas.restoreToCount(layer);if(!selected){if(usesTallTools())continue;drawLabel(canvas,artRenderer!=null?task.optString("text"):sweep?Integer.toString(i+1):getString3(R.string.zz_play_tool_target,i+1,task.optInt("destination")+1),x,y+radius+getDimenPixelSize(R.dimen.zz_tools_label_gap));}}
                // With art, each box also shows the delivered non-dust tasks routed to it;
                // otherwise baskets are highlighted while a task is held.
                for(int i=0;i<getRoundConfig().optInt("bins");i++){float x=w*(i+.5f)/getRoundConfig().optInt("bins"),y=h*.85f,size=artRenderer!=null?Math.min(w/getRoundConfig().optInt("bins")*.34f,h*.15f):Math.min(w/getRoundConfig().optInt("bins")*.75f,h*.29f);if(artRenderer!=null){artRenderer.drawTool(canvas,"box",x,y,size);for(int t=0;t<tasks.length();t++)if(getValuesArray().optInt(t)==1&&tasks.optJSONObject(t).optInt("destination")==i&&!"dust".equals(tasks.optJSONObject(t).optString("type")))artRenderer.drawTool(canvas,tasks.optJSONObject(t).optString("art"),x,h*.81f,toolRadius()*.7f);}else tileRenderer.drawBasketIcon(canvas,x,y,size,i,selectedTask>=0&&!busy);}
                // The cause stage loops a 2200 ms phase for fan and fountain mechanisms while on,
                // focused and animations are enabled, redrawing every 32 ms. Otherwise it uses the
                // observation progress as the phase.
                if(!usesTallTools()){String tool=state.optInt("tool")==0?"tongs":state.optInt("tool")==1?"scoop":"brush";drawArt(canvas,tool,handX,handY,radius);}else if(!state.optBoolean("toolStored")){Drawable drawable=ToolRenderer.createToolDrawable(getContext(),state.optInt("tool"),TranslationValidator.containsInt(getRoundConfig().optJSONArray("brokenTools"),state.optInt("tool")));drawable.setBounds((int)(handX-radius),(int)(handY-radius),(int)(handX+radius),(int)(handY+radius));drawable.draw(canvas);}return;}boolean on=getValuesArray().optInt(0)==1;String mechanism=getRoundConfig().optString("mechanism");boolean animate=on&&(mechanism.equals("fan")||mechanism.equals("fountain"))&&isPlayable()&&isAttachedToWindow()&&hasWindowFocus()&&PanelHelper.areAnimationsEnabled();float phase=animate?(SystemClock.uptimeMillis()%2200)/2200f:p,switchY=switchBounds().top-getDimenPixelSize(R.dimen.zz_cause_switch_gap);if(artRenderer!=null)artRenderer.drawToggle(canvas,w,switchY,on);else fanRenderer.drawIcon(canvas,w,switchY,mechanism,on,phase);if(getRoundConfig().optBoolean("paperStrip"))fanRenderer.drawPennant(canvas,w,switchY,on,phase);drawSwitch(canvas,on);if(animate)postInvalidateDelayed(32);}
        public void drawTile(Canvas canvas,int color,float left,float top,float right,float bottom){paint.setColor(color);canvas.drawRoundRect(left,top,right,bottom,12,12,paint);}
        /**
         * IconDrawables are cached by art name for the life of this board.
         */
        public void drawArt(Canvas canvas,String art,float centerX,float centerY,float radius){if(artRenderer!=null){artRenderer.drawTool(canvas,art,centerX,centerY,radius);return;}IconDrawable drawable=artCache.get(art);if(drawable==null){drawable=new IconDrawable(getContext(),art);artCache.put(art,drawable);}drawable.setBounds((int)(centerX-radius),(int)(centerY-radius),(int)(centerX+radius),(int)(centerY+radius));drawable.draw(canvas);}
        public void drawText(Canvas canvas,String text,float x,float y,float size){paint.setColor(getColorValue(R.color.zz_game_ink));paint.setTextSize(size);paint.setTextAlign(Paint.Align.CENTER);canvas.drawText(text,x,y,paint);}
        public void drawCenteredText(Canvas canvas,String text,float x,float y,float size){paint.setColor(getColorValue(R.color.zz_game_paper));paint.setTextSize(size);paint.setTextAlign(Paint.Align.CENTER);canvas.drawText(text,x,y,paint);}
        /**
         * The label box is 28% of the width and clamped to keep one gap from every edge.
         */
        public void drawLabel(Canvas canvas,String text,float x,float y){paint.setColor(getColorValue(R.color.zz_reading_ink));paint.setStyle(Paint.Style.FILL);paint.setTextSize(getResources().getDimension(R.dimen.zz_play_caption));float gap=getDimenPixelSize(R.dimen.zz_tools_label_gap),width=getWidth()*.28f,height=textLayout.measureHeight(text,width,paint);textLayout.drawTextWithBackground(canvas,text,paint,Math.max(gap,Math.min(x-width/2,getWidth()-width-gap)),Math.max(gap,Math.min(y,getHeight()-height-gap)),width,getContext());}
    }

    /**
     * Lists every clip's credit fields with selectable, linked web URLs. Any load or missing-key
     * failure shows the voice-failure message instead.
     */
    public final void showCreditsDialog(){if(!isPlayable())return;try{JSONArray c=ForestCatalog.loadJson(getContext(),"forest-sounds/credits.json").getJSONArray("clips");StringBuilder s=new StringBuilder();for(int i=0;i<c.length();i++){JSONObject o=c.getJSONObject(i);s.append(o.getString("name")).append(" \u2014 ").append(o.getString("author")).append('\n').append(o.getString("license")).append('\n').append(o.getString("source")).append('\n').append(o.getString("licenseUrl")).append('\n').append(o.getString("changes")).append("\n\n");}TextView body=makeLabel(s.toString());body.setGravity(Gravity.START);body.setTextIsSelectable(true);Linkify.addLinks(body,Linkify.WEB_URLS);body.setMovementMethod(LinkMovementMethod.getInstance());ScrollView scroll=new ScrollView(getContext());scroll.addView(body);new AlertDialog.Builder(getContext(),R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(R.string.zz_sn_credit_title).setView(scroll).setPositiveButton(R.string.zz_sn_credits_close,null).show();}catch(Exception error){setFeedbackRes(R.string.zz_sc_voice_fail);}}

    public void pauseAll(){halt(true);}
    /**
     * Clears suspension only when attached and the host is active.
     */
    public void resumeIfFocused(){if(!detached&&gate.isActive()){suspended=false;refreshUi();}}
    /**
     * Incrementing pendingToken makes any in-flight speech or timer completion return early before
     * speech and timer are stopped.
     */
    public void stopPlayback(){if(!isPlayable())return;if(windView!=null)windView.clearPress();if(soundView!=null)soundView.resetTouch();pendingToken++;busy=false;speech.stop();timer.stop();selectedTask=-1;if(stage!=null)stage.resetDrag();progress=-1;refreshUi();}
    /**
     * Unlike stopPlayback, this runs even when not playable and leaves the view suspended.
     * reset=true releases feedback resources; otherwise only its panel is reset.
     */
    public void halt(boolean reset){if(windView!=null)windView.clearPress();if(soundView!=null)soundView.resetTouch();suspended=true;pendingToken++;busy=false;selectedTask=-1;if(stage!=null)stage.resetDrag();speech.stop();timer.stop();if(reset)feedback.release();else feedback.resetPanel();refreshUi();}
    /**
     * Rebuilds the speech player only when this view owns it and a previous detach closed it.
     */
    @Override public void onAttachedToWindow(){super.onAttachedToWindow();if(detached&&retainSpeech)speech=new SoundSequencePlayer(getContext());detached=false;suspended=false;refreshUi();}
    /**
     * detached is set first so the pause and any late callbacks see the view as unplayable before
     * the player is closed.
     */
    @Override public void onDetachedFromWindow(){detached=true;pauseAll();speech.close();super.onDetachedFromWindow();}
    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(hasFocus)resumeIfFocused();else halt(false);}
    /**
     * Sparkles are drawn after the children so they appear on top of the stage and buttons.
     */
    @Override public void dispatchDraw(Canvas canvas){super.dispatchDraw(canvas);feedback.drawSparkle(canvas,getWidth(),getHeight());}
}
