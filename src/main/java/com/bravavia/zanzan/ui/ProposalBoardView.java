/*
 * Renders a six-stage guided proposal board as a vertical layout whose contents are rebuilt from
 * scratch out of the session's state array and the visualData332 object. Each rebuild builds a key
 * from the state, stage and focus, and skips the work when that key matches the last one.
 * Otherwise it bumps a generation counter, so click handlers bound earlier stop firing. Choices go
 * through bindClick to session methods and then rebuild again. advance moves the stage forward or
 * hands off to the session at the last two stages, while measuring and touch dispatch adapt the
 * scroll area to width, font scale and a height limit set through accepts.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProposalBoardView extends LinearLayout implements IndexCheck {
    public static final class LabelTextView extends AppCompatTextView {
        public LabelTextView(Context context) { super(context); }
    }

    public final ProposalDraftView session;
    /**
     * maxHeight is the limit set by accepts; Integer.MAX_VALUE means unlimited and skips
     * onMeasure's second pass.
     */
    public final JSONObject vd; public int maxHeight = Integer.MAX_VALUE;
    public ScrollView scrollView;
    public TextView nextButton;
    /**
     * stage runs from 0 to 5 and indexes the header names, and rebuild clamps it to what the state
     * allows. showingOriginal swaps the stage content for originalText.
     */
    public int stage; public boolean showingOriginal;
    
    /**
     * Raised by every full rebuild and by bumpGeneration; listeners from bindClick ignore clicks
     * once it has moved on.
     */
    public int generation;
    public float downX, downY;
    /**
     * lastKey and lastState record the last rebuild; an empty key forces the next rebuild to
     * redraw.
     */
    public String lastKey = "";
    public JSONArray lastState;
    /**
     * scrollingInside marks a gesture that began inside a scrollable ScrollView, which is then
     * passed through untouched.
     */
    public boolean scrollingInside;
    public boolean narrow;
    public boolean windowFocused = true;
    /**
     * Once set, the rest of the gesture is swallowed until the next ACTION_DOWN.
     */
    public boolean touchAborted;

    public ProposalBoardView(Context c, ProposalDraftView s) {
        // The layout methods read vd directly, so they expect the session data to include
        // visualData332.
        super(c); session=s; vd=s.data.optJSONObject("visualData332");
        setTag("proposal332-board"); setOrientation(VERTICAL);
        stage=computeStage(); rebuild();
    }

    public void reset(){ stage=computeStage(); showingOriginal=false; lastKey=""; rebuild(); }
    public void refresh(){ rebuild(); }

    /**
     * Uses state slots 0 (read-documents bitmask), 2 (proposal), 3 (reason), and 6 and 7 (the
     * flags advance treats as the draft and question steps). Until every document bit is set the
     * stage is 0; otherwise the furthest step reached wins, checked from 5 down to 1.
     */
    public int computeStage(){ JSONArray s=state();
        if(s.optInt(0)!=ProposalDraftView.allDocumentsMask(session.data)) return 0;
        if(s.optInt(7)==1) return 5; if(s.optInt(6)==1) return 4;
        if(s.optInt(3)>=0) return 3; if(s.optInt(2)>=0) return 2;
        return s.optInt(0)==ProposalDraftView.allDocumentsMask(session.data)?1:0;
    }


    /**
     * A non-positive height means no limit. Returns false when the limit is unchanged, so no
     * layout pass runs; otherwise it forces layout up the tree.
     */
    @Override public boolean accepts(int h){ h=h>0?h:Integer.MAX_VALUE; if(h==maxHeight) return false; maxHeight=h; LayoutRequester.forceLayoutUpTree(this); return true; }
    /**
     * Makes pending click listeners inert, forces the next rebuild and drops the current gesture.
     */
    public void bumpGeneration(){ generation++; lastKey=""; touchAborted=true; }
    @Override public void onDetachedFromWindow(){ bumpGeneration(); session.cancelPending(); super.onDetachedFromWindow(); }
    /**
     * Losing focus cancels pending session work, and the rebuild then disables every control,
     * since each enabled check needs focus.
     */
    @Override public void onWindowFocusChanged(boolean f){ super.onWindowFocusChanged(f); windowFocused=f; bumpGeneration(); if(!f) session.cancelPending(); rebuild(); }

    @Override public void onMeasure(int w,int h){
        // Crossing 350dp in either direction triggers a rebuild; for example, 680px of width at
        // density 2 is under dp(350) = 700px, so narrow becomes true.
        boolean n=MeasureSpec.getSize(w)<dp(350);
        if(n!=narrow){ narrow=n; lastKey=""; rebuild(); }
        // Reapplies the base scroll height on each pass, because the height-limit step below may
        // have shrunk it on an earlier pass.
        if(scrollView!=null){ scrollView.getLayoutParams().height=dp(isLargeFont()?(narrow?185:230):270); scrollView.forceLayout(); }
        super.onMeasure(w,h);
        // Shrink the scroll area so the whole board fits into the height limit
        if(scrollView!=null && maxHeight!=Integer.MAX_VALUE){
            // fixed sums the padding, each visible non-scroll child's height, and the margins of
            // all visible children, the scroll area's included.
            int fixed=getPaddingTop()+getPaddingBottom();
            for(int i=0;i<getChildCount();i++){ View c=getChildAt(i); if(c.getVisibility()==GONE) continue;
                if(c!=scrollView) fixed+=c.getMeasuredHeight(); LayoutParams lp=(LayoutParams)c.getLayoutParams(); fixed+=lp.topMargin+lp.bottomMargin;
            }
            // The scroll height becomes the room left, capped at its natural height and never
            // under 96dp; for example, maxHeight 600px with 250px fixed gives at most 350px. The
            // second super.onMeasure applies the new height.
            scrollView.getLayoutParams().height=Math.max(dp(96),Math.min(scrollView.getMeasuredHeight(),maxHeight-fixed)); scrollView.forceLayout();
            super.onMeasure(w,h);
        }
    }

    // Drags outside the scroll area, multi-touch and unfocused touches cancel the children's touch
    @Override public boolean dispatchTouchEvent(MotionEvent e){
        // A new gesture clears the abort and scroll flags and records the start point that the
        // slop distance is measured from.
        int a=e.getActionMasked(); if(a==MotionEvent.ACTION_DOWN){ touchAborted=false; scrollingInside=false; downX=e.getX(); downY=e.getY(); }
        boolean past=Math.hypot(e.getX()-downX,e.getY()-downY)>ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // A second pointer or an unfocused window sends the children a cancel copy of the event
        // and swallows the gesture.
        if(a==MotionEvent.ACTION_POINTER_DOWN||e.getPointerCount()>1||!windowFocused){ MotionEvent c=MotionEvent.obtain(e); c.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(c); c.recycle(); touchAborted=true; return true; }
        if(touchAborted) return true;
        // Only a move past slop that started inside a ScrollView able to scroll either way hands
        // the gesture to normal dispatch for the rest of its life.
        if(past && a==MotionEvent.ACTION_MOVE && scrollView!=null && (scrollView.canScrollVertically(1)||scrollView.canScrollVertically(-1))){ Rect r=new Rect(); scrollView.getHitRect(r); if(r.contains((int)downX,(int)downY)) scrollingInside=true; }
        if(scrollingInside) return super.dispatchTouchEvent(e);
        // Any other drag past slop, including a release far from the start, cancels the children
        // so the button under the finger does not get a click.
        if(past && (a==MotionEvent.ACTION_MOVE||a==MotionEvent.ACTION_UP)){ MotionEvent c=MotionEvent.obtain(e); c.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(c); c.recycle(); touchAborted=true; return true; }
        return super.dispatchTouchEvent(e);
    }

    public void rebuild(){
        // Clamping keeps stage consistent with the state; for example, stage 3 with slot 3 below 0
        // falls back to 2, and an empty document mask returns to 0.
        if(state().optInt(0)==0 && stage>0){ stage=0; showingOriginal=false; }
        if(stage>1 && state().optInt(2)<0) stage=1; if(stage>2 && state().optInt(3)<0) stage=2; if(stage==5 && state().optInt(7)!=1) stage=4;
        // Skip the rebuild when nothing shown has changed
        String key=state()+":"+session.isInteractive()+":"+stage+":"+showingOriginal+":"+windowFocused;
        // The key holds the state's text form, and the reference check also redraws when the store
        // hands back a different array with the same text.
        if(key.equals(lastKey) && lastState==state()) return;
        // Raising generation here makes every listener bound in the previous build inert before
        // the new ones are created.
        lastKey=key; lastState=state(); generation++; removeAllViews(); setPadding(dp(8),dp(4),dp(8),dp(4)); setBackgroundColor(0xFFFFFAED);
        String[] names={"看图找线索","我有一个建议","说说理由","把线索连起来","听听小熊怎么说","再把想法说清楚"};
        // The header shows the one-based step; for example, stage 3 reads 4 / 6 followed by the
        // fourth name.
        addView(createText((stage+1)+" / 6  "+names[stage],14),new LayoutParams(MATCH_PARENT,scaledDp(30)));

        scrollView=new ScrollView(getContext()); scrollView.setTag("pr332-scroll"); scrollView.setFillViewport(false);
        LinearLayout content=new LinearLayout(getContext()); content.setOrientation(VERTICAL);
        scrollView.addView(content,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Uses the same dp heights as onMeasure: 270 normally, or 230 or 185 with large fonts
        // depending on width.
        int viewportHeight=isLargeFont()?(narrow?185:230):270;
        addView(scrollView,new LayoutParams(MATCH_PARENT,dp(viewportHeight)));

        if(showingOriginal){
            View t=createText(originalText(),17); t.setTag("pr332-original"); content.addView(t,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        } else if(stage==0) addSourcesStage(content);
        else if(stage==1) addChoiceStage(content,0);
        else if(stage==2) addChoiceStage(content,1);
        else if(stage==3) addEvidenceStage(content);
        else if(stage==5) addChoiceStage(content,2);
        else addPeerSceneStage(content);

        LinearLayout bar=new LinearLayout(getContext());
        // At stage 0 the back button reads the scenario aloud and returns without rebuilding;
        // elsewhere it leaves the original text or steps back one stage. It is enabled by focus
        // and the store's interactivity rather than by canInteract.
        bar.addView(createButton(showingOriginal?"返回图画":(stage==0?"听故事":"上一步"),"pr332-back",()->{ session.cancelPending(); if(showingOriginal) showingOriginal=false; else { if(stage==0){ session.stateStore.speak(session.data.optString("scenario")); return;} stage--; } lastKey=""; rebuild(); },windowFocused&&session.stateStore.isInteractive()),new LayoutParams(0,MATCH_PARENT,1));
        // The next button takes twice the back button's width.
        nextButton=createButton(stageLabel(),"pr332-next",this::advance,canAdvance()); bar.addView(nextButton,new LayoutParams(0,MATCH_PARENT,2));
        LayoutParams bp=new LayoutParams(MATCH_PARENT,scaledDp(44)); bp.topMargin=dp(6);
        addView(bar,bp);
    }

    /**
     * Stages below 4 simply step forward. Stage 4 asks the session for the draft, then the
     * question, and moves to 5 only after both, while stage 5 rebuilds only when submitResponses
     * returns true.
     */
    public void advance(){
        if(!canAdvance()) return;
        if(showingOriginal){ showingOriginal=false; rebuild(); return; }
        if(stage<4){ stage++; rebuild(); return; }
        if(stage==4){ if(state().optInt(6)==0) session.beginDraft(); else if(state().optInt(7)==0) session.askQuestion(); else { stage=5; rebuild(); } return; }
        if(session.submitResponses()) rebuild();
    }

    /**
     * Each stage needs its own slot filled: all documents read, a proposal, a reason, a complete
     * selection at 3 and 4, and at 5 a response with slot 8 still 0.
     */
    public boolean canAdvance(){ if(!canInteract()) return false; if(showingOriginal) return true; JSONArray s=state(); if(stage==0) return s.optInt(0)==ProposalDraftView.allDocumentsMask(session.data); if(stage==1) return s.optInt(2)>=0; if(stage==2) return s.optInt(3)>=0; if(stage==3) return ProposalDraftView.isSelectionComplete(session.data,s); if(stage==4) return ProposalDraftView.isSelectionComplete(session.data,s); return s.optInt(5)>=0 && s.optInt(8)==0; }
    public String stageLabel(){
        if(showingOriginal) return "回到图画";
        // Shown while the session is busy but the store is interactive, replacing the stage label.
        if(!session.isInteractive() && session.stateStore.isInteractive()) return "小熊正在听…";
        if(stage==0) return "想个建议"; if(stage==1) return "说说理由"; if(stage==2) return "找出线索"; if(stage==3) return "讲给小熊";
        // Stage 4 labels follow the same slot 6, then slot 7 order that advance uses.
        if(stage==4) return state().optInt(6)==0?"预演一次":state().optInt(7)==0?"听小熊追问":"我来回答";
        return state().optInt(8)==1?"已经记下了":"保存我的建议";
    }

    public void addSourcesStage(LinearLayout p){ JSONArray sources=vd.optJSONArray("sources");
        LinearLayout cards=new LinearLayout(getContext());
        // Each source button shows a check once its bit in slot 0 is set, so mask 5 marks sources
        // 1 and 3. It is highlighted when its index is the one in slot 1.
        for(int i=0;i<sources.length();i++){ int idx=i; View b=createButton((idx+1)+((state().optInt(0)&(1<<idx))!=0?" ✓":""),"pr-source:"+idx,()->session.selectDocument(idx),canInteract()); b.setBackground(cardBackground(state().optInt(1)==idx)); b.setContentDescription(sources.optJSONObject(idx).optString("title")); cards.addView(b,new LayoutParams(0,scaledDp(36),1)); }
        p.addView(cards);
        int selected=state().optInt(1);
        // With no source selected, only the first source's scene and a prompt are shown.
        if(selected<0){ p.addView(createSceneImage(sources.optJSONObject(0).optInt("scene")),new LayoutParams(MATCH_PARENT,dp(isLargeFont()?95:145))); p.addView(createText("点上面的图卡，听听线索",16)); return; }
        JSONObject source=sources.optJSONObject(selected); JSONObject document=session.data.optJSONArray("documents").optJSONObject(selected); View picture;
        JSONObject plan=document.optJSONObject("layout");
        // These source kinds get a status card when there is no valid room plan.
        boolean schedule=source.optString("kind").equals("trial")||source.optString("kind").equals("venue")||source.optString("kind").equals("participants")||source.optString("kind").equals("notice")||source.optString("kind").equals("delay");
        if(plan!=null&&RoomPlanView.isValidPlan(plan)) picture=new RoomPlanView(getContext(),plan);
        else if(schedule) picture=new StatusCardView(getContext(),source); else picture=createSceneImage(source.optInt("scene"));
        // Material results replace whichever picture was chosen above.
        if(document.optJSONArray("materialResults")!=null) picture=new WaterFoldView(getContext(),document.optJSONArray("materialResults"),source.optBoolean("showCosts"),-1);
        picture.setTag("pr332-source-picture");
        // Water-fold views size themselves; other pictures get 130dp, or 95dp with large fonts.
        int pictureHeight=picture instanceof WaterFoldView?((WaterFoldView)picture).preferredHeight():dp(isLargeFont()?95:130);
        p.addView(picture,new LayoutParams(MATCH_PARENT,pictureHeight));
        View facts=createText(joinLines(source.optJSONArray("facts")),16); facts.setTag("pr332-facts"); p.addView(facts);
        LinearLayout row=new LinearLayout(getContext());
        row.addView(createButton("再听一次","pr332-listen-source",()->session.selectDocument(selected),canInteract()),new LayoutParams(0,scaledDp(42),1));
        row.addView(createButton("完整线索","pr332-read",()->{showingOriginal=true; rebuild();},canInteract()),new LayoutParams(0,scaledDp(42),1)); p.addView(row);
    }

    public void addChoiceStage(LinearLayout p,int kind){ String key=kind==0?"proposals":(kind==1?"reasons":"responses"), labels=kind==0?"proposalLabels":(kind==1?"reasonLabels":"responseLabels"); String tag=kind==0?"pr-proposal:":(kind==1?"pr-reason:":"pr-response:");
        // kind 0, 1 and 2 map to proposals, reasons and responses, and to state slots 2, 3 and 5;
        // card art comes from the choiceScenes entry at the same kind.
        JSONArray values=session.data.optJSONArray(key), lbs=vd.optJSONArray(labels), scenes=vd.optJSONArray("choiceScenes").optJSONArray(kind); int selected=state().optInt(kind==0?2:(kind==1?3:5));
        LinearLayout cards=new LinearLayout(getContext());
        for(int i=0;i<values.length();i++){ final int id=i; LinearLayout c=new LinearLayout(getContext()); c.setOrientation(VERTICAL); c.setTag(tag+i); c.setSelected(selected==i); c.setBackground(cardBackground(selected==i));
            // Card 1 uses document 2's layout and every other card uses document 1's. A valid plan
            // is drawn on every proposal card but only on the first two cards of the other kinds.
            JSONObject plan=session.data.optJSONArray("documents").optJSONObject(i==1?2:1).optJSONObject("layout");
            View art=plan!=null&&RoomPlanView.isValidPlan(plan)&&(kind==0||i<2)?new RoomPlanView(getContext(),plan):createSceneImage(scenes.optInt(i));
            JSONArray choiceMaterials=vd.optJSONArray("choiceMaterials");
            // With no choiceMaterials, or a group index below 0, the art stays as it is. Otherwise
            // a water-fold view for that group replaces it, showing costs when a budget of 0 or
            // more is set.
            int materialGroup=choiceMaterials==null?-1:choiceMaterials.optJSONArray(kind).optInt(i,-1);
            if(materialGroup>=0) art=new WaterFoldView(getContext(), session.data.optJSONArray("documents").optJSONObject(1).optJSONArray("materialResults"), vd.optInt("budget",-1)>=0, materialGroup);
            c.addView(art,new LayoutParams(MATCH_PARENT,dp(isLargeFont()?30:76)));
            c.addView(createText(lbs.optString(i),isLargeFont()?13:15),new LayoutParams(MATCH_PARENT,WRAP_CONTENT));
            c.setContentDescription(values.optString(i)+"，点图选择并收听"); bindClick(c,()-> { if(kind==0) session.selectProposal(id); else if(kind==1) session.selectReason(id); else session.selectResponse(id); },canInteract());
            // The children are hidden from accessibility so the card is read as one item using its
            // description.
            for(int j=0;j<c.getChildCount();j++) c.getChildAt(j).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams lp=new LayoutParams(0,WRAP_CONTENT,1); lp.setMargins(dp(2),0,dp(2),0); cards.addView(c,lp); }
        // The listen and full-text buttons appear only after a choice has been made.
        p.addView(cards); if(selected<0){ p.addView(createText("点图选一句，先听听怎么说",15)); return; }
        LinearLayout row=new LinearLayout(getContext());
        row.addView(createButton("听这一句","pr332-listen-choice",()->session.stateStore.speak(values.optString(selected)),canInteract()),new LayoutParams(0,scaledDp(36),1));
        row.addView(createButton("完整说法","pr332-read",()->{showingOriginal=true; rebuild();},canInteract()),new LayoutParams(0,scaledDp(36),1));
        p.addView(row);
    }

    public void addEvidenceStage(LinearLayout p){ JSONArray sources=vd.optJSONArray("sources"); int mask=state().optInt(4); LinearLayout g=new LinearLayout(getContext());
        // Each source is one bit of slot 4; tapping toggles it through the session, and the
        // description says whether it is linked.
        for(int i=0;i<sources.length();i++){ final int j=i; JSONObject s=sources.optJSONObject(i); boolean on=(mask&(1<<j))!=0; LinearLayout c=new LinearLayout(getContext()); c.setOrientation(VERTICAL); c.setTag("pr-evidence:"+j); c.setSelected(on); c.setBackground(cardBackground(on)); c.addView(createSceneImage(s.optInt("scene")),new LayoutParams(MATCH_PARENT,dp(isLargeFont()?48:90))); c.addView(createText(s.optString("title")+(on?" ✓":""),15),new LayoutParams(MATCH_PARENT,WRAP_CONTENT)); c.setContentDescription(session.data.optJSONArray("documents").optJSONObject(j).optString("text")+(on?"，已连线":"，未连线")); bindClick(c,()->session.toggleDocument(j),canInteract()); LayoutParams lp=new LayoutParams(0,WRAP_CONTENT,1); lp.setMargins(dp(2),0,dp(2),0); g.addView(c,lp); }
        // This button jumps back to stage 0 without changing the state.
        p.addView(g); p.addView(createText("哪些线索支持你的建议？点图连起来。",16)); p.addView(createButton("再看线索","pr332-sources",()->{stage=0; rebuild();},canInteract()),new LayoutParams(MATCH_PARENT,scaledDp(42)));
    }

    /**
     * The text and tag depend on slot 7 first, then slot 6, and peerScene falls back to 3. The
     * replay button appears only after the question has been asked.
     */
    public void addPeerSceneStage(LinearLayout p){ p.addView(createSceneImage(vd.optInt("peerScene",3)),new LayoutParams(MATCH_PARENT,dp(isLargeFont()?90:145))); View t=createText(state().optInt(7)==1?session.data.optString("peerQuestion"):(state().optInt(6)==1?"建议准备好了，听听小熊的想法":"先把建议和理由讲给小熊听"),17); t.setTag(state().optInt(7)==1?"pr-question-text":"pr-draft"); p.addView(t); if(state().optInt(7)==1) p.addView(createButton("再听追问","pr332-listen-question",()->session.stateStore.speak(session.data.optString("peerQuestion")),canInteract()),new LayoutParams(MATCH_PARENT,scaledDp(42))); p.addView(createButton("看看我的建议","pr332-read",()->{showingOriginal=true; rebuild();},canInteract()),new LayoutParams(MATCH_PARENT,scaledDp(42))); }

    /**
     * Stage 0 gives the selected document or the scenario, and stages 1, 2 and 5 give the chosen
     * sentence or a prompt. Stages 3 and 4 give the session's draft text.
     */
    public String originalText(){ if(stage==0){ int s=state().optInt(1); return s<0?session.data.optString("scenario"):session.data.optJSONArray("documents").optJSONObject(s).optString("text"); } if(stage==1||stage==2||stage==5){ int s=state().optInt(stage==1?2:(stage==2?3:5)); return s<0?"先点图选择一句":session.data.optJSONArray(stage==1?"proposals":(stage==2?"reasons":"responses")).optString(s); } return session.buildDraftText(); }
    public boolean canInteract(){ return windowFocused && session.isInteractive(); }
    /**
     * Font scale only enlarges: base 44 at scale 1.5 gives dp(66), while scale 0.85 keeps dp(44).
     */
    public int scaledDp(int base){ return dp(base*Math.max(1f,getResources().getConfiguration().fontScale)); }
    /**
     * At a font scale of 1.3 or above, picture and scroll heights shrink to leave room for text.
     */
    public boolean isLargeFont(){ return getResources().getConfiguration().fontScale>=1.3f; }
    /**
     * Read on every call, so each method sees whatever array the store holds at that moment.
     */
    public JSONArray state(){ return session.stateStore.values(); }
    public TextView createText(String text,int size){ LabelTextView v=new LabelTextView(getContext()); v.setText(text); v.setTextSize(size); v.setTextColor(0xFF423B2C); v.setGravity(Gravity.CENTER); v.setPadding(dp(5),dp(4),dp(5),dp(4)); return v; }
    /**
     * Selected cards get a green fill and a 2dp border, and the ripple layer shows touches over
     * either look.
     */
    public Drawable cardBackground(boolean selected){ GradientDrawable b=new GradientDrawable(); b.setColor(selected?0xFFD9EBC8:0xFFF3ECD8); b.setCornerRadius(dp(15)); b.setStroke(dp(selected?2:1),selected?0xFF527E51:0xFFDBCFAD); return new RippleDrawable(ColorStateList.valueOf(0x22527E51),b,null); }
    public TextView createButton(String text,String tag,java.lang.Runnable action,boolean enabled){ TextView b=createText(text,16); b.setTag(tag); b.setBackground(cardBackground(false)); bindClick(b,action,enabled); return b; }
    // Clicks only count while the board is unchanged since binding
    public void bindClick(View v,java.lang.Runnable action,boolean enabled){ int expected=generation; JSONArray stateAtBinding=state(); v.setEnabled(enabled); v.setFocusable(true); v.setAlpha(enabled?1f:0.45f); v.setOnClickListener(ignored->{ if(expected==generation&&stateAtBinding==state()&&windowFocused&&session.stateStore.isInteractive()){ action.run(); rebuild(); } }); }
    /**
     * Art is looked up by the prefix plus the scene number, with v332:scene: as the default
     * prefix.
     */
    public ImageView createSceneImage(int scene){ ImageView v=new ImageView(getContext()); v.setScaleType(ImageView.ScaleType.FIT_CENTER); String prefix=vd.optString("artPrefix","v332:scene:"); v.setImageDrawable(new ResourceDrawable(getContext(),prefix+scene)); v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); return v; }
    /**
     * A null array gives an empty string; items are joined with newlines and no trailing one.
     */
    public static String joinLines(JSONArray array){ StringBuilder out=new StringBuilder(); if(array!=null) for(int i=0;i<array.length();i++){ if(i>0) out.append('\n'); out.append(array.optString(i)); } return out.toString(); }
    /**
     * Converts dp to pixels with rounding; for example, 15dp at density 2.5 gives 37.5, which
     * rounds to 38px.
     */
    public int dp(float value){ return Math.round(value*getResources().getDisplayMetrics().density); }
}
