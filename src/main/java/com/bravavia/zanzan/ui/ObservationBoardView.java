/*
 * Builds a five-page notebook board, from intro through trial records, metadata labels and chart
 * mode to a chart with a chosen conclusion, rendered entirely from the session's shared values
 * array. Every click goes through bindClick, which runs an action on the TrialPanel and then calls
 * render(); render clamps the current page against that array and rebuilds all child views. The
 * revision counter and the captured array instance make handlers from earlier renders inert.
 * Window focus, cancelPending and the touch filter together keep clicks from landing while
 * observing, after focus loss or at the end of a scroll. onMeasure and accepts fit the scroll area
 * under a height cap.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Step-by-step notebook board: record observations, label them, choose a chart and state a finding. */
public final class ObservationBoardView extends LinearLayout implements IndexCheck {
    /**
     * Index of the last page, reached only once values slot 8 equals 1; it also indexes the fifth
     * header label.
     */
    private static final int CONCLUSION_PAGE = 4;
    /**
     * lastState and lastData let render() skip a rebuild when nothing changed, lastKey lets a
     * rebuilt page keep its scroll offset, and maxHeight is the cap set through accepts(), where
     * MAX_VALUE means no cap.
     */
    public final JSONObject visualData; public final TrialPanel session; public int maxHeight = Integer.MAX_VALUE; public ScrollView scrollView; public int step; public boolean showingOriginal, pendingConclusion, compactLayout, touchConsumed, scrollTouched; public float downX, downY; public boolean windowFocused = true; public String lastState = "", originalText = "", lastKey = ""; public JSONArray lastData;
    /**
     * The starting page is derived from the saved values before the first render(), so a restored
     * session opens where it left off; render() also creates scrollView, which onMeasure needs.
     */
    public ObservationBoardView(Context context, TrialPanel session) { super(context); this.session = session; visualData = session.config.optJSONObject("visualData334"); setTag("data334-board"); setOrientation(VERTICAL); step = computeStep(); render(); }

    /**
     * Selected cards get a green fill and a 2dp border instead of 1dp; the ripple wraps the shape
     * so touch feedback follows the rounded corners.
     */
    public Drawable createCardBackground(boolean selected) { GradientDrawable f = new GradientDrawable(); f.setColor(selected ? 0xffd9ebc8 : 0xfff3ecd8); f.setCornerRadius(dp(15)); f.setStroke(dp(selected ? 2 : 1), selected ? 0xff527e51 : 0xffdbcfad); return new RippleDrawable(ColorStateList.valueOf(0x22527e51), f, null); }
    /**
     * A large font scale shrinks the scene image to 100dp so the text and actions still fit in the
     * scroll area.
     */
    public void buildIntroPage(LinearLayout content) { content.addView(createSceneImage(visualData.optInt("scene")), new LayoutParams(LayoutParams.MATCH_PARENT, dp(isLargeFont()?100:185))); content.addView(createLabel(visualData.optString("intro"), 17)); addTextActions(content, session.config.optString("scenario")); }
    /**
     * Values slots as used here: 0 is the selected trial (negative for none), 1 a bitmask of
     * observed trials, 2 the per-trial recorded values with -99 for unanswered, and 3 a bitmask of
     * prepared trials. Trial buttons are laid out three per row, and a new row starts at each
     * index divisible by 3.
     */
    public void buildTrialPage(LinearLayout content) { JSONArray trials = session.config.optJSONArray("trials"), state = getData(); int selected = state.optInt(0); LinearLayout group = null; for (int i = 0; i < trials.length(); i++) { if (i % 3 == 0) { group = new LinearLayout(getContext()); content.addView(group); } JSONObject trial = trials.optJSONObject(i); String value = session.valueLabel(state.optJSONArray(2).optInt(i)); int trialIndex = i; TextView b = createButton(trial.optString("shortLabel")+"·"+(state.optJSONArray(2).optInt(i)==-99?"—":value), "dt-trial:"+i, () -> session.selectTrial(trialIndex), canInteract()); b.setTextSize(12); b.setContentDescription(trial.optString("label")+"，记录"+value); b.setBackground(createCardBackground(selected==i)); group.addView(b, new LayoutParams(0, scaledHeight(40), 1)); }
        // With no trial selected the page stops after the trial grid and only prompts for a
        // choice.
        if (selected < 0) { content.addView(createSceneImage(visualData.optInt("scene")), new LayoutParams(LayoutParams.MATCH_PARENT, dp(100))); content.addView(createLabel("先选一张记录卡", 16)); return; }
        // A trial counts as prepared when it has no "preparation" key or its bit in slot 3 is set.
        // For example, selected 2 with slot 3 equal to 5 (binary 101) gives 5 & 4, which is not
        // zero, so the trial is prepared.
        JSONObject trial = session.currentTrial(); boolean prepared = !trial.has("preparation") || (state.optInt(3)&(1<<selected))!=0; boolean observed = (state.optInt(1)&(1<<selected))!=0; TextView condition = createLabel(visualData.optString("condition"), 14); condition.setTag("dt334-condition"); content.addView(condition);
        // An unprepared trial shows only its two preparation choices and returns early, so
        // observing is impossible until one is answered.
        if (!prepared) { content.addView(createSceneImage(visualData.optInt("scene")), new LayoutParams(LayoutParams.MATCH_PARENT, dp(isLargeFont()?65:95))); JSONArray labels = visualData.optJSONArray("preparationLabels").optJSONArray(selected); LinearLayout prepRow = new LinearLayout(getContext()); prepRow.setBaselineAligned(false); for (int i = 0; i < 2; i++) { int prepIndex = i; TextView option = createButton(labels.optString(i), "dt-prep:"+i, () -> session.answerPreparation(prepIndex), canInteract()); option.setContentDescription(trial.optJSONArray("prepOptions").optString(i)); LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); lp.setMargins(dp(2), dp(3), dp(2), dp(3)); option.setMinHeight(scaledHeight(50)); prepRow.addView(option, lp); } content.addView(prepRow); addTextActions(content, trial.optString("preparation")+"\n"+trial.optString("condition")); return; }
        // The observation view is shown once the trial is observed, and also while the session is
        // busy, which is when its description reads as still viewing.
        if (!observed && session.canInteract()) content.addView(createSceneImage(visualData.optInt("scene")), new LayoutParams(LayoutParams.MATCH_PARENT, dp(isLargeFont()?70:120))); else { View observationView = session.createObservationView(); observationView.setTag("dt-observation"); observationView.setContentDescription(observed ? trial.optString("label")+"："+session.valueLabel(trial.optInt("value"))+"；"+trial.optString("condition") : "正在查看记录"); content.addView(observationView, new LayoutParams(LayoutParams.MATCH_PARENT, dp(isLargeFont()?95:100))); }
        // Before observing, a single observe button is shown. After observing, the value choices
        // are shown, with the one equal to the recorded value highlighted, followed by re-observe
        // and listen tools. The condition and unit button is always added at the end.
        if (!observed) content.addView(createButton(session.canInteract()?"看看这次的记录":"正在观察…", "dt-observe", session::observe, canInteract()), new LayoutParams(LayoutParams.MATCH_PARENT, scaledHeight(44))); else { LinearLayout decision = new LinearLayout(getContext()); decision.setBaselineAligned(false); JSONArray options = trial.optJSONArray("options"); for (int i = 0; i < options.length(); i++) { int value = options.optInt(i); TextView option = createButton(session.valueLabel(value), "dt-value:"+value, () -> session.chooseValue(value), canInteract()); option.setBackground(createCardBackground(state.optJSONArray(2).optInt(selected)==value)); option.setContentDescription("记录为"+session.valueLabel(value)); decision.addView(option, new LayoutParams(0, scaledHeight(42), 1)); } content.addView(decision); LinearLayout tools = new LinearLayout(getContext()); tools.setBaselineAligned(false); tools.addView(createButton("再观察", "dt-observe", session::observe, canInteract()), new LayoutParams(0, scaledHeight(40), 1)); tools.addView(createButton("听这条记录", "dt334-listen-observation", () -> session.session.speak(trial.optString("observation")), canInteract()), new LayoutParams(0, scaledHeight(40), 1)); content.addView(tools); } content.addView(createButton("条件和单位", "dt334-read", () -> showText(trial.optString("condition")+"\n"+session.config.optJSONArray("metadata").optString(0)), canInteract()), new LayoutParams(LayoutParams.MATCH_PARENT, scaledHeight(38))); }
    /**
     * The image is hidden from accessibility because every page places a described label or button
     * beside it.
     */
    public ImageView createSceneImage(int scene) { ImageView view = new ImageView(getContext()); view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setImageDrawable(new ResourceDrawable(getContext(), "v334:scene:"+scene)); view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); return view; }
    /**
     * Setting showingOriginal makes render() show only this text page until the back or next
     * button clears the flag.
     */
    public void showText(String text) { originalText = text; showingOriginal = true; render(); }
    public void refresh() { render(); }
    /**
     * Clearing lastState forces the rebuild even when the values array is unchanged.
     */
    public void reset() { step = computeStep(); showingOriginal = false; pendingConclusion = false; lastState = ""; render(); }
    /**
     * Page precedence is: table generated (slot 8) gives the conclusion page, all trials answered
     * gives the metadata page, a selected trial gives the trial page, and otherwise the intro
     * page.
     */
    public int computeStep() { JSONArray data = getData(); if (data.optInt(8) == 1) return CONCLUSION_PAGE; if (TrialPanel.allTrialsAnswered(session.config, data)) return 2; return data.optInt(0) >= 0 ? 1 : 0; }
    /**
     * The edit buttons change step directly, and render() still clamps the result. Slot 6 holds
     * the chosen conclusion, and its text is spoken only when chooseConclusion reports success.
     */
    public void buildChartPage(LinearLayout content) { content.addView(createLabel(unitLabel(0), 13), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); View view = session.createChartView(); view.setTag("dt-chart"); view.setContentDescription(chartSummary()); content.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, dp(isLargeFont()?130:100))); LinearLayout actions = new LinearLayout(getContext()); actions.setBaselineAligned(false); actions.addView(createButton("改记录", "dt-edit-records", () -> { step = 1; render(); }, canInteract()), new LayoutParams(0, scaledHeight(38), 1)); actions.addView(createButton("改图表", "dt-edit-chart", () -> { step = 3; pendingConclusion = false; render(); }, canInteract()), new LayoutParams(0, scaledHeight(38), 1)); actions.addView(createButton("图表说明", "dt334-read-chart", () -> showText(chartSummary()), canInteract()), new LayoutParams(0, scaledHeight(38), 1)); for (int i = 0; i < actions.getChildCount(); i++) ((TextView) actions.getChildAt(i)).setTextSize(12); content.addView(actions); JSONArray labels = visualData.optJSONArray("conclusionLabels"); for (int i = 0; i < 3; i++) { int index = i; TextView button = createButton(labels.optString(i), "dt-conclusion:"+i, () -> { if (session.chooseConclusion(index)) { session.session.speak(session.config.optJSONArray("conclusions").optString(index)); } }, canInteract()); button.setBackground(createCardBackground(getData().optInt(6)==i)); button.setContentDescription(session.config.optJSONArray("conclusions").optString(i)); button.setMinHeight(scaledHeight(42)); content.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); } if (getData().optInt(6)>=0) addTextActions(content, session.config.optJSONArray("conclusions").optString(getData().optInt(6))); }
    /**
     * Clamps step so a page is never shown before its data exists, then builds a state string from
     * the array, interactivity, step, overlay and focus. If both the string and the array instance
     * match the last render, nothing is rebuilt. The scroll offset is carried over only when the
     * same page or the same overlay text is shown again. Incrementing revision disables every
     * click handler bound in the previous render.
     */
    public void render() { JSONArray data = getData(); if (data.optInt(0)<0 && data.optInt(1)==0) step = 0; if (step > 1 && !TrialPanel.allTrialsAnswered(session.config,data)) step = 1; if (step == CONCLUSION_PAGE && data.optInt(8)==0) step = 2; if (pendingConclusion && data.optInt(8)==1) { step = CONCLUSION_PAGE; pendingConclusion = false; } String state = data+":"+session.canInteract()+":"+step+":"+showingOriginal+":"+windowFocused; if (state.equals(lastState) && lastData==data) return; String key = step+":"+showingOriginal+":"+(showingOriginal?originalText:""); int restored = scrollView != null && key.equals(lastKey) ? (scrollView instanceof RestorableScrollView ? ((RestorableScrollView) scrollView).getRestoredScrollY() : scrollView.getScrollY()) : 0; lastKey = key; lastState = state; lastData = data; revision++;
        // The header reads step+1 of 5. The scroll area is 340dp normally; with a large font it is
        // 230dp, or 185dp on a compact width.
        removeAllViews(); setPadding(dp(8),dp(4),dp(8),dp(4)); setBackgroundColor(0xfffffaed); String[] labels={"小伙伴的观察本","观察一条，记下一条","给记录贴上说明","选一种整理方式","把发现讲清楚"}; addView(createLabel((step+1)+" / 5  "+labels[step],14),new LayoutParams(LayoutParams.MATCH_PARENT,scaledHeight(30))); scrollView=new RestorableScrollView(getContext(),restored); scrollView.setTag("dt334-scroll"); LinearLayout content=new LinearLayout(getContext());content.setOrientation(VERTICAL);scrollView.addView(content,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); float base = isLargeFont()?(compactLayout?185:230):340; addView(scrollView,new LayoutParams(LayoutParams.MATCH_PARENT,dp(base))); if (showingOriginal) { TextView text=createLabel(originalText,17); text.setTag("dt334-original"); content.addView(text,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)); } else if (step==0) buildIntroPage(content); else if (step==1) buildTrialPage(content); else if (step==2) buildMetadataRows(content); else if (step==3) buildModeRows(content); else buildChartPage(content);
        // Back closes the overlay first, then moves one page back; on page 0 it speaks the
        // scenario and returns without re-rendering. It stays enabled while the session is busy
        // because it checks isInteractive, not canInteract.
        LinearLayout controls=new LinearLayout(getContext()); controls.setBaselineAligned(false); String backText=showingOriginal?"回到图画":(step==0?"听故事":"上一步"); controls.addView(createButton(backText,"dt334-back",()->{session.cancelPending(); if (showingOriginal) showingOriginal=false; else if(step>0) step--; else {session.session.speak(session.config.optString("scenario"));return;} lastState="";render();},windowFocused&&session.session.isInteractive()),new LayoutParams(0,LayoutParams.MATCH_PARENT,1)); controls.addView(createButton(nextButtonText(),"dt334-next",this::onNextClicked,canAdvance()),new LayoutParams(0,LayoutParams.MATCH_PARENT,2)); LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT,scaledHeight(44)); lp.topMargin=dp(6); addView(controls,lp); }
    /**
     * Holds a scroll offset that is applied on the first layout and then set to -1. Until that
     * layout runs, getRestoredScrollY returns the pending offset, so a second render before layout
     * does not lose the position.
     */
    public static final class RestorableScrollView extends ScrollView { public int restoreScrollY; public RestorableScrollView(Context context,int y){super(context);restoreScrollY=y;} public int getRestoredScrollY(){return restoreScrollY>=0?restoreScrollY:getScrollY();} @Override public void onLayout(boolean changed,int l,int t,int r,int b){super.onLayout(changed,l,t,r,b); if(restoreScrollY>=0){ int y=restoreScrollY; restoreScrollY=-1; scrollTo(0,y);} } }
    /**
     * On the trial page with records missing, the search wraps around from the current trial to
     * the next unanswered one. For example, with 4 trials, current 2 and values [-99,5,3,-99], the
     * first step lands on index 3. On page 3, pendingConclusion lets render() jump to the
     * conclusion page only if generateTable succeeded and set slot 8.
     */
    public void onNextClicked() { if(!canAdvance()) return; if(showingOriginal){showingOriginal=false;render();return;} if(step==0){step=1;if(getData().optInt(0)<0)session.selectTrial(0);render();return;} if(step==1){if(!TrialPanel.allTrialsAnswered(session.config,getData())){ int current=getData().optInt(0); for(int i=1;i<=TrialPanel.trialCount(session.config);i++){int next=(current+i)%TrialPanel.trialCount(session.config); if(getData().optJSONArray(2).optInt(next)==-99){session.selectTrial(next);break;}}}else step=2; render(); return;} if(step==2){step=3;render();return;} if(step==3) { pendingConclusion=true; if(!session.generateTable()) pendingConclusion=false; render(); return; } session.confirmAnswers(); }
    /**
     * Page 2 needs slot 5 equal to 7, meaning all three metadata bits are set; page 3 needs a mode
     * in slot 4. The last page needs a conclusion in slot 6 and slot 7 still 0.
     */
    public boolean canAdvance(){ if(!canInteract())return false; if(showingOriginal)return true; if(step==0)return true; if(step==1)return getData().optInt(0)>=0&&getData().optJSONArray(2).optInt(getData().optInt(0))!=-99; if(step==2)return getData().optInt(5)==7; if(step==3)return getData().optInt(4)>=0; return getData().optInt(6)>=0&&getData().optInt(7)==0; }
    /**
     * The observing text appears when the panel is busy but the outer session still accepts input,
     * which matches the case where the panel's own canInteract is false.
     */
    public String nextButtonText(){ if(showingOriginal)return "回到图画"; if(!session.canInteract()&&session.session.isInteractive())return "正在观察…"; if(step==0)return "打开观察本"; if(step==1)return TrialPanel.allTrialsAnswered(session.config,getData())?"整理这些记录":"继续观察"; if(step==2)return "选图表"; if(step==3)return "生成我的图表"; return getData().optInt(7)==1?"已经记下了":"保存我的发现"; }
    /**
     * Builds one line per trial with its recorded value, followed by the text of each metadata
     * entry whose bit is set in slot 5; this same text is used as the chart's accessibility
     * description.
     */
    public String chartSummary(){ StringBuilder sb=new StringBuilder(); JSONArray trials=session.config.optJSONArray("trials"); for(int i=0;i<trials.length();i++)sb.append(trials.optJSONObject(i).optString("label")).append("：").append(session.valueLabel(getData().optJSONArray(2).optInt(i))).append("\n"); for(int i=0;i<3;i++)if((getData().optInt(5)&(1<<i))!=0)sb.append(session.config.optJSONArray("metadata").optString(i)).append("\n"); return sb.toString(); }
    /**
     * With visualNotebook413 the rows show fixed chart names, but the content description still
     * comes from modeLabels. Picking a mode clears pendingConclusion so a later generate starts
     * from a clean state.
     */
    public void buildModeRows(LinearLayout content){ for(int i=0;i<3;i++){LinearLayout row=new LinearLayout(getContext());row.setBaselineAligned(false);row.setGravity(Gravity.CENTER_VERTICAL);row.setTag("dt-mode:"+i);row.setBackground(createCardBackground(getData().optInt(4)==i));row.addView(new ModeIconView(getContext(),i),new LayoutParams(dp(70),dp(isLargeFont()?42:56)));String mode=session.config.optJSONArray("modeLabels").optString(i);if(session.config.optBoolean("visualNotebook413"))mode=new String[]{"从0开始的柱形图","截取刻度的柱形图","每条记录的数据表"}[i];row.addView(createLabel(mode,session.config.optBoolean("visualNotebook413")?13:16),new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));row.setContentDescription(session.config.optJSONArray("modeLabels").optString(i));int mode_=i;bindClick(row,()->{pendingConclusion=false;session.setMode(mode_);},canInteract());LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);lp.topMargin=dp(5);content.addView(row,lp);}String modeText=session.config.optString("scenario");if(session.config.optBoolean("visualNotebook413")){ for(int i=0;i<3;i++)modeText+="\n"+(i+1)+"、"+session.config.optJSONArray("modeLabels").optString(i); }addTextActions(content,modeText);}
    /**
     * Each metadata entry toggles its bit in slot 5, and its row label, check mark and description
     * follow that bit. The scene image is skipped at large font scales to save height.
     */
    public void buildMetadataRows(LinearLayout content){ if(!isLargeFont()) content.addView(createSceneImage(6), new LayoutParams(LayoutParams.MATCH_PARENT,dp(110))); for(int i=0;i<3;i++){ boolean selected=(getData().optInt(5)&(1<<i))!=0; LinearLayout row=new LinearLayout(getContext()); row.setBaselineAligned(false); row.setGravity(Gravity.CENTER_VERTICAL); int index=i; TextView choice=createButton((selected?"✓ ":"○ ")+unitLabel(i),"dt-meta:"+i,()->session.toggleMetadata(index),canInteract()); choice.setTextSize(isLargeFont()?13:16); choice.setBackground(createCardBackground(selected)); choice.setContentDescription(session.config.optJSONArray("metadata").optString(i)+(selected?"，已贴上":"，尚未贴上")); row.addView(choice,new LayoutParams(0,LayoutParams.WRAP_CONTENT,4)); choice.setMinHeight(scaledHeight(isLargeFont()?36:44)); row.addView(createButton("看","dt334-read-meta:"+i,()->showText(session.config.optJSONArray("metadata").optString(index)),canInteract()),new LayoutParams(0,scaledHeight(isLargeFont()?36:44),1)); content.addView(row);} }
    /**
     * For field 0 the unit is inferred from substrings of the first metadata entry, checked in
     * order, with centimetres as the fallback. Fields 1 and above return fixed headings.
     */
    public String unitLabel(int field){ if(field<=0){ String unit=session.config.optJSONArray("metadata").optString(0); if(unit.contains("未注明"))return "单位：厘米 / 未知"; if(unit.contains("叶片"))return "单位：片"; if(unit.contains("大件"))return "单位：件"; return "单位：厘米"; } return field==1?"条件和方法":"说明范围"; }
    /**
     * Heights grow with the font scale but never shrink. For example, 40 at fontScale 1.5 gives
     * 60dp. A font scale of 1.3 or more counts as large.
     */
    public int scaledHeight(int nominal){ return dp(nominal*Math.max(1f,getResources().getConfiguration().fontScale)); } public boolean isLargeFont(){ return getResources().getConfiguration().fontScale >= 1.3f; }
    /**
     * The transparent background leaves only the drawn icon visible; the button is enabled only
     * while canInteract holds at build time.
     */
    public ImageButton createIconButton(ForestActionIcon.ForestAction action,String desc,String tag,Runnable run){ ImageButton b=new ImageButton(getContext()); b.setTag(tag); b.setImageDrawable(new ForestActionIcon(getContext(),action)); b.setScaleType(ImageView.ScaleType.FIT_CENTER); b.setBackgroundColor(0); b.setPadding(dp(3),dp(3),dp(3),dp(3)); b.setContentDescription(desc); bindClick(b,run,canInteract()); return b; }
    /**
     * The notebook variant uses two 48dp icon buttons aligned to the end; the other variant uses
     * two equal-width text buttons. Both speak the text or open it as the full-text page.
     */
    public void addTextActions(LinearLayout content,String text){ if(session.config.optBoolean("visualNotebook413")){ LinearLayout tools=new LinearLayout(getContext()); tools.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); tools.addView(createIconButton(ForestActionIcon.ForestAction.HEAR,"听完整说明","dt334-listen",()->session.session.speak(text)),new LayoutParams(dp(48),dp(48))); tools.addView(createIconButton(ForestActionIcon.ForestAction.READ,"查看完整说明","dt334-read",()->showText(text)),new LayoutParams(dp(48),dp(48))); content.addView(tools,new LayoutParams(LayoutParams.MATCH_PARENT,dp(48))); return; } LinearLayout tools=new LinearLayout(getContext()); tools.setBaselineAligned(false); tools.setGravity(Gravity.CENTER_VERTICAL); tools.addView(createButton("听一听","dt334-listen",()->session.session.speak(text),canInteract()),new LayoutParams(0,scaledHeight(40),1)); tools.addView(createButton("完整说明","dt334-read",()->showText(text),canInteract()),new LayoutParams(0,scaledHeight(40),1)); content.addView(tools);}
    /**
     * Every read goes through the session's live array, and its identity is compared in render()
     * and bindClick, so a replaced array counts as a change.
     */
    public JSONArray getData(){ return session.session.values(); }
    /**
     * A move beyond touch slop that starts inside a scrollable scroll view, or any release beyond
     * slop, is turned into ACTION_CANCEL so children do not register a click at the end of a drag.
     * A second pointer or an unfocused window cancels the children and sets touchConsumed, which
     * swallows the rest of the gesture until the next ACTION_DOWN.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event){ int action=event.getActionMasked(); if(action==MotionEvent.ACTION_DOWN){ touchConsumed=false; scrollTouched=false; downX=event.getX(); downY=event.getY(); } if(action!=MotionEvent.ACTION_POINTER_DOWN&&event.getPointerCount()<=1&&windowFocused){ if(touchConsumed)return true; if(Math.hypot(event.getX()-downX,event.getY()-downY)>ViewConfiguration.get(getContext()).getScaledTouchSlop()&&action==MotionEvent.ACTION_MOVE&&scrollView!=null&&(scrollView.canScrollVertically(1)||scrollView.canScrollVertically(-1))){Rect rect=new Rect();scrollView.getHitRect(rect);if(rect.contains((int)downX,(int)downY))scrollTouched=true;}if(action==MotionEvent.ACTION_UP&&(scrollTouched||Math.hypot(event.getX()-downX,event.getY()-downY)>ViewConfiguration.get(getContext()).getScaledTouchSlop())){MotionEvent cancel=MotionEvent.obtain(event);cancel.setAction(MotionEvent.ACTION_CANCEL);boolean result=super.dispatchTouchEvent(cancel);cancel.recycle();return result;}return super.dispatchTouchEvent(event);} MotionEvent cancel=MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle(); touchConsumed=true; return true; }
    /**
     * Zero or negative heights mean no cap. The method returns false when the cap is unchanged, so
     * layout is forced up the tree only on a real change.
     */
    @Override public boolean accepts(int requestedHeight){int normalized=requestedHeight<=0?Integer.MAX_VALUE:requestedHeight; if(normalized==maxHeight)return false; maxHeight=normalized; LayoutRequester.forceLayoutUpTree(this); return true;}
    /**
     * Invalidates this view's handlers and the panel's pending work before detaching.
     */
    @Override public void onDetachedFromWindow(){ cancelPending(); session.cancelPending(); super.onDetachedFromWindow(); }
    /**
     * A width below 350dp switches to compact, which changes the scroll height and triggers a
     * forced render. When capped, chrome is everything except the scroll area, and the scroll area
     * becomes max(96dp, min(base, cap − chrome)). For example, with a density of 1, a 340px base,
     * 100px of chrome and a 300px cap, it gets 200px and the view is measured again.
     */
    @Override public void onMeasure(int widthMeasureSpec,int heightMeasureSpec){ boolean compact=MeasureSpec.getSize(widthMeasureSpec)<dp(350); if(compact!=compactLayout){compactLayout=compact;lastState="";render();} float base = isLargeFont()?(compactLayout?185:230):340; int scrollHeight=dp(base); scrollView.getLayoutParams().height=scrollHeight; scrollView.forceLayout(); super.onMeasure(widthMeasureSpec,heightMeasureSpec); if(maxHeight!=Integer.MAX_VALUE){ int chrome=getMeasuredHeight()-scrollView.getMeasuredHeight(); int available=Math.max(dp(96), Math.min(scrollHeight, maxHeight-chrome)); if(available!=scrollView.getMeasuredHeight()){scrollView.getLayoutParams().height=available; scrollView.forceLayout(); super.onMeasure(widthMeasureSpec,heightMeasureSpec);} } }
    /**
     * Losing focus cancels pending work, and the forced render updates the enabled state of every
     * control to match focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus){windowFocused=hasFocus;if(!hasFocus){cancelPending();session.cancelPending();}lastState="";render();super.onWindowFocusChanged(hasFocus);}
    /**
     * The description argument becomes the view's tag, not its content description.
     */
    public TextView createButton(String text,String description,Runnable action,boolean enabled){TextView view=createLabel(text,16);view.setTag(description);view.setBackground(createCardBackground(false));bindClick(view,action,enabled);return view;}
    /**
     * The handler captures the revision and array instance current at bind time. A click after a
     * newer render, cancelPending or an array swap, or while unfocused or non-interactive, does
     * nothing. Otherwise the action runs and the board re-renders.
     */
    public void bindClick(View view,Runnable action,boolean enabled){int revisionForHandler=revision;JSONArray dataForHandler=getData();view.setEnabled(enabled);view.setFocusable(true);view.setAlpha(enabled?1f:0.45f);view.setOnClickListener(v->{if(revisionForHandler!=revision||dataForHandler!=getData()||!windowFocused||!session.session.isInteractive())return;action.run();render();});}
    /**
     * Text is centred and uses sp sizes, so the fontScale used elsewhere also scales these labels.
     */
    public TextView createLabel(String text,int size){BoardTextView view=new BoardTextView(getContext());view.setText(text);view.setTextColor(0xff423b2c);view.setTextSize(size);view.setGravity(Gravity.CENTER);view.setPadding(dp(5),dp(4),dp(5),dp(4));return view;}

    /**
     * Gives every label and button built through createLabel one shared view type.
     */
    public static final class BoardTextView extends AppCompatTextView {
        public BoardTextView(Context context) { super(context); }
    }
    /**
     * cancelPending invalidates current handlers by bumping revision, swallows the ongoing gesture
     * and clears lastState so the next render() always rebuilds.
     */
    public int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);} public boolean canInteract(){return windowFocused&&session.canInteract();} public void cancelPending(){revision++;touchConsumed=true;pendingConclusion=false;lastState="";} public int revision;
    /**
     * Small icon for a chart mode, drawn in code and hidden from accessibility because its row
     * carries the description.
     */
    public final class ModeIconView extends View {
        public final int mode; public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        public ModeIconView(Context context,int mode){super(context);this.mode=mode;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        /**
         * Mode 2 draws a table grid of three rows split by one column line. Other modes draw axes
         * with three rising bars and mark the origin with "0" for mode 0 or an ellipsis otherwise.
         */
        @Override public void onDraw(Canvas canvas){float w=getWidth(),h=getHeight();paint.setColor(0xff507954);paint.setStrokeWidth(dp(2));if(mode==2){for(int i=1;i<4;i++)canvas.drawLine(w*.1f,h*i/4f,w*.9f,h*i/4f,paint);canvas.drawLine(w*.45f,h*.2f,w*.45f,h*.8f,paint);}else{canvas.drawLine(w*.15f,h*.15f,w*.15f,h*.8f,paint);canvas.drawLine(w*.15f,h*.8f,w*.9f,h*.8f,paint);for(int i=0;i<3;i++)canvas.drawRect(w*(.25f+.2f*i),h*(.55f-.12f*i),w*(.37f+.2f*i),h*.8f,paint);paint.setTextSize(dp(11)); canvas.drawText(mode==0?"0":"…",w*.01f,h*.85f,paint);}}    }
}
