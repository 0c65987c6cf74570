/*
 * Shows a music board made of one picture view and a set of tap targets, both driven by the
 * current node's "visual337" JSON, plus a replay button. rebuild() throws away and recreates the
 * targets whenever session values, interactivity or focus change. onMeasure and onLayout place
 * each target from the fractional "box" of its JSON entry. Taps go through bindAction, which
 * remembers the revision and values at bind time and ignores clicks once either has moved on.
 * Focus loss and detach cancel the scene through the shared state.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.widget.TextViewCompat;

/** Music board. One directly drawn graphic surface; all text remains as native Android text. */
public final class MusicStageView extends ViewGroup implements IndexCheck {
  /**
   * Source of session values, the current node, playback status and actions.
   */
  public final SceneLayout state;
  public final BoardPictureView pictureView;
  /**
   * Kept index-aligned with targetData; measure and layout read box i for view i.
   */
  public final ArrayList<View> targetViews = new ArrayList<>();
  public final ArrayList<JSONObject> targetData = new ArrayList<>();
  public final TextView replayButton;
  /**
   * maxWidth of Integer.MAX_VALUE means no bound on board height; revision rises on each rebuild
   * or reset and voids handlers bound before it.
   */
  public int maxWidth = Integer.MAX_VALUE, boardHeight, revision;
  /**
   * lastKey and lastValues let rebuild skip work when nothing visible has changed.
   */
  public float downX, downY; public boolean touchCancelled; public String lastKey=""; public JSONArray lastValues; public boolean hasFocus=true;

  public MusicStageView(Context context, SceneLayout state) {
    super(context); this.state = state; setTag("music337-board");
    // Clipping to the outline trims children to the 22dp rounded corners.
    GradientDrawable board = new GradientDrawable(); board.setColor(0xFFFFFAED); board.setCornerRadius(dp(22)); board.setStroke(dp(1), 0xFFDDD4B1); setBackground(board); setClipToOutline(true);
    pictureView = new BoardPictureView(context); pictureView.setTag("music337-picture"); pictureView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); addView(pictureView);
    // rebuild runs last because it binds replayButton, which must already exist.
    replayButton = createLabel("再听一遍", 15); replayButton.setTag("music337-replay"); replayButton.setBackground(createButtonBackground()); addView(replayButton); rebuild();
  }

  /** Cancels the gesture on multi-touch, movement beyond touch slop, or while the board is not interactive. */
  @Override public boolean dispatchTouchEvent(android.view.MotionEvent event){ int action = event.getActionMasked(); if (action==android.view.MotionEvent.ACTION_DOWN){touchCancelled=false;downX=event.getX();downY=event.getY();} if (action==android.view.MotionEvent.ACTION_CANCEL || action==android.view.MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount()>1 || !isInteractive() || ((action==android.view.MotionEvent.ACTION_MOVE||action==android.view.MotionEvent.ACTION_UP)&&Math.hypot(event.getX()-downX,event.getY()-downY)>ViewConfiguration.get(getContext()).getScaledTouchSlop())){ android.view.MotionEvent cancel=android.view.MotionEvent.obtain(event); cancel.setAction(android.view.MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle(); touchCancelled=true; return true;} return touchCancelled || super.dispatchTouchEvent(event); }

  /** Sets the size bound used for the board height. Returns true only when it changed and a relayout was requested. */
  @Override public boolean accepts(int width){ if (width <= 0) width = Integer.MAX_VALUE; if (width == maxWidth) return false; maxWidth = width; LayoutRequester.forceLayoutUpTree(this); return true; }

  /**
   * Interactive only while this view and the window have focus, the session allows input, and no
   * audio is playing.
   */
  public boolean isInteractive(){return hasFocus&&state.windowFocused&&state.session.isInteractive()&&!state.isPlaying();}
  /**
   * A click runs the action only if the revision and the values object are unchanged since
   * binding. For example, a handler bound at revision 4 is ignored after resetPressed moves it to
   * 5. Enabled state and alpha are fixed at bind time, so a later rebuild must rebind to refresh
   * them.
   */
  public void bindAction(View view, Runnable action){ final int boundRevision=revision; final JSONArray boundValues=state.session.values(); view.setFocusable(true); view.setClickable(true); view.setEnabled(isInteractive()); view.setAlpha(isInteractive()?1f:.55f); view.setOnClickListener(item->{ if(isInteractive()&&boundRevision==revision&&boundValues==state.session.values()){action.run(); rebuild();}}); }
  /**
   * Clearing lastKey forces the next rebuild, and touchCancelled swallows the rest of the current
   * gesture.
   */
  public void resetPressed(){revision++;touchCancelled=true;lastKey="";for(View v:targetViews)v.setPressed(false);replayButton.setPressed(false);}
  /**
   * Rounds to whole pixels, e.g. 22dp at density 2.625 is 57.75, giving 58.
   */
  public int dp(float value){return Math.round(value * getResources().getDisplayMetrics().density);}

  public static void drawTonesOf(MusicStageView view, Canvas canvas, JSONArray tones, float x, float y, float width, float height){ view.drawTones(canvas,tones,x,y,width,height); }

  /**
   * Lays tones on a 5000 ms timeline across width. Each bar starts at the elapsed ms plus gap of
   * earlier tones, is bottom-aligned, and is at least 3dp in each direction. Its height is
   * gain/0.65 of the area. Example: width 500, height 100, tone {ms 1000, gap 250, gain .325}
   * gives a bar at x 0, 100 wide and 50 tall; the next starts at 1250 ms, x 125.
   */
  public final void drawTones(Canvas canvas, JSONArray tones, float x, float y, float width, float height){ if(tones==null)return; Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); paint.setColor(0xFF3A866F); float time=0; for(int i=0;i<tones.length();i++){JSONObject tone=tones.optJSONObject(i); float left=x+time*width/5000f, toneWidth=Math.max(dp(3),tone.optInt("ms")*width/5000f), toneHeight=Math.max(dp(3),(float)tone.optDouble("gain")*height/.65f); canvas.drawRoundRect(left,y+height-toneHeight,left+toneWidth,y+height,dp(2),dp(2),paint); time+=tone.optInt("ms")+tone.optInt("gap");} }

  public Drawable createButtonBackground(){ GradientDrawable shape=new GradientDrawable(); shape.setColor(0xFFFFFDF4); shape.setCornerRadius(dp(14)); shape.setStroke(dp(1),0xFFB6C9A3); return new RippleDrawable(ColorStateList.valueOf(0x44358266),shape,null); }

  /**
   * Never below 1, so label heights only grow with larger fonts.
   */
  public float fontScale(){ return Math.max(1f,getResources().getConfiguration().fontScale); }
  /**
   * Text passes through state.fillNames, and labels wrap to at most two lines.
   */
  public TextView createLabel(String text, int size){ TextView view=new AppCompatTextView(getContext()); view.setText(state.fillNames(text)); view.setBackgroundColor(Color.TRANSPARENT); view.setTextColor(0xFF3F513A); view.setTextSize(size); view.setGravity(Gravity.CENTER); view.setMaxLines(2); view.setPadding(dp(5),dp(3),dp(5),dp(3)); return view; }

  public void rebuild(){
    // The key mixes the values' text with interactivity and focus, so a focus or playback change
    // alone triggers a rebuild.
    String key=state.session.values()+":"+isInteractive()+":"+hasFocus;
    // A skip needs both an equal key and the very same values object. Otherwise the revision bump
    // voids old handlers before the old targets are removed.
    if(key.equals(lastKey)&&lastValues==state.session.values())return; lastKey=key; lastValues=state.session.values(); revision++; for(View view:targetViews)removeView(view); targetViews.clear(); targetData.clear(); JSONObject card=state.currentNode(); JSONObject visual=card.optJSONObject("visual337"); JSONArray targets=visual.optJSONArray("targets");
    // An action of -1 marks a target that only shows text.
    if(targets!=null)for(int i=0;i<targets.length();i++){JSONObject target=targets.optJSONObject(i); int action=target.optInt("action",-1); View view;
      // The waveform takes the space left over after a label row of 48dp times fontScale.
      if(target.has("beats")){LinearLayout mini=new LinearLayout(getContext());mini.setOrientation(LinearLayout.VERTICAL);mini.setGravity(Gravity.CENTER);WaveformView waveform=new WaveformView(getContext(),target.optJSONArray("beats"));waveform.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);mini.addView(waveform,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));TextView label=createLabel(target.optString("text"),14);label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);mini.addView(label,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48*fontScale())));view=mini;}
      else if(target.has("asset")||target.has("assets")){LinearLayout layer=new LinearLayout(getContext());layer.setOrientation(LinearLayout.VERTICAL);layer.setGravity(Gravity.CENTER);LinearLayout strip=new LinearLayout(getContext());strip.setOrientation(LinearLayout.HORIZONTAL);JSONArray assets=target.optJSONArray("assets");if(assets==null)assets=new JSONArray().put(target.optString("asset"));for(int assetIndex=0;assetIndex<assets.length();assetIndex++){ImageView icon=new ImageView(getContext());icon.setScaleType(ImageView.ScaleType.FIT_CENTER);icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);icon.setImageDrawable(new ResourceDrawable(getContext(),assets.optString(assetIndex)));strip.addView(icon,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));}layer.addView(strip,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));String text=target.optString("label");if(!text.isEmpty()){TextView label=createLabel(text,14);label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);layer.addView(label,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48*fontScale())));}view=layer;}
      else{TextView label=createLabel(target.optString("text"),target.optBoolean("glyph")?32:14);if(target.optBoolean("glyph"))TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label,14,32,1,2);view=label;}
      // By default a target gets a card background unless it has a single "asset"; an "assets"
      // list alone still gets one.
      if(target.optBoolean("card",!target.has("asset")))view.setBackground(createButtonBackground()); view.setTag(action>=0?"sc178-action:"+action:"music337-text:"+i);
      // Action targets announce the optional meaning plus the option label, joined by a fullwidth
      // comma. Text-only targets are made accessibility-visible with their own text.
      if(action>=0){JSONObject option=card.optJSONArray("actions").optJSONObject(action);String meaning=target.optString("meaning");view.setContentDescription(state.fillNames((meaning.isEmpty()?"":meaning+"，")+option.optString("label")));bindAction(view,()->state.performAction(action));}else{view.setContentDescription(state.fillNames(target.optString("text")));view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);}
      // Appending to both lists together keeps the index pairing onMeasure and onLayout rely on.
      targetViews.add(view); targetData.add(target); addView(view); }
    // The replay button is rebound each time so its handler carries the new revision.
    replayButton.setText(state.isPlaying()?"正在听…":"再听一遍"); bindAction(replayButton,state::playMusicAudio); pictureView.invalidate(); requestLayout(); }

  /**
   * Both focus flags are updated before the forced rebuild so the new enabled states reflect the
   * change; losing focus also cancels through the state.
   */
  @Override public void onWindowFocusChanged(boolean focus){this.hasFocus=focus;state.windowFocused=focus;if(!focus)state.cancelAndRefresh();lastKey="";rebuild();super.onWindowFocusChanged(focus);}
  @Override public void onDetachedFromWindow(){state.cancelAndRefresh();super.onDetachedFromWindow();}

  /**
   * Board height is 310dp, or 215dp when font scale exceeds 1.3. With a width bound it becomes
   * maxWidth minus 58dp, but never under 144dp and never above that base; at density 1 and
   * maxWidth 300 it is min(310, max(144, 242)) = 242. Targets take box[2] and box[3] fractions, at
   * least 48dp each. Text grows to its measured height, and layouts grow to their labels' heights
   * plus 32dp.
   */
  @Override public void onMeasure(int widthSpec,int heightSpec){int width=MeasureSpec.getSize(widthSpec);boardHeight=dp(fontScale()>1.3f?215:310);if(maxWidth!=Integer.MAX_VALUE)boardHeight=Math.min(boardHeight,Math.max(dp(144),maxWidth-dp(58)));pictureView.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(boardHeight,MeasureSpec.EXACTLY));for(int i=0;i<targetViews.size();i++){JSONArray box=targetData.get(i).optJSONArray("box");int w=Math.max(dp(48),Math.round(width*(float)box.optDouble(2)));int h=Math.max(dp(48),Math.round(boardHeight*(float)box.optDouble(3)));View view=targetViews.get(i);if(view instanceof TextView){view.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));h=Math.max(h,view.getMeasuredHeight());}else if(view instanceof LinearLayout){LinearLayout label=(LinearLayout)view;int labels=0;for(int j=0;j<label.getChildCount();j++){View child=label.getChildAt(j);if(child instanceof TextView){child.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));child.getLayoutParams().height=child.getMeasuredHeight();labels+=child.getMeasuredHeight();}}h=Math.max(h,labels+dp(32));}view.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));}replayButton.measure(MeasureSpec.makeMeasureSpec(width-dp(24),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(dp(48),MeasureSpec.EXACTLY));setMeasuredDimension(width,boardHeight+replayButton.getMeasuredHeight()+dp(10));}
  /**
   * x comes from box[0]; y from box[1] is capped so the view's bottom stays at or above the
   * board's bottom edge.
   */
  @Override public void onLayout(boolean changed,int left,int top,int right,int bottom){pictureView.layout(0,0,getWidth(),boardHeight);for(int i=0;i<targetViews.size();i++){View view=targetViews.get(i);JSONArray box=targetData.get(i).optJSONArray("box");int x=Math.round(getWidth()*(float)box.optDouble(0)),y=Math.min(boardHeight-view.getMeasuredHeight(),Math.round(boardHeight*(float)box.optDouble(1)));view.layout(x,y,x+view.getMeasuredWidth(),y+view.getMeasuredHeight());}replayButton.layout(dp(12),boardHeight+dp(4),getWidth()-dp(12),boardHeight+dp(4)+replayButton.getMeasuredHeight());}

  /**
   * Draws pictures, cached by asset name so each is created once. It also draws rhythm bars
   * through drawTones, up to the "dots" count of dots at 20% steps along 85% height, and, with
   * "soundslots", a gold line at 28% height with four circles at 18, 39, 60 and 81% of width.
   */
  public final class BoardPictureView extends View { public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); public final HashMap<String,Drawable> pictureCache=new HashMap<>(); public BoardPictureView(Context context){super(context);} @Override public void onDraw(Canvas canvas){JSONObject visual=state.currentNode().optJSONObject("visual337");JSONArray pictures=visual.optJSONArray("pictures");if(pictures!=null)for(int i=0;i<pictures.length();i++){JSONObject item=pictures.optJSONObject(i);String asset=item.optString("asset");Drawable picture=pictureCache.get(asset);if(picture==null){picture=new ResourceDrawable(getContext(),asset);pictureCache.put(asset,picture);}JSONArray box=item.optJSONArray("box");int left=Math.round(getWidth()*(float)box.optDouble(0)),top=Math.round(getHeight()*(float)box.optDouble(1));picture.setBounds(left,top,left+Math.round(getWidth()*(float)box.optDouble(2)),top+Math.round(getHeight()*(float)box.optDouble(3)));picture.draw(canvas);}JSONArray rhythms=visual.optJSONArray("rhythms");if(rhythms!=null)for(int i=0;i<rhythms.length();i++){JSONObject item=rhythms.optJSONObject(i);JSONArray box=item.optJSONArray("box");drawTonesOf(MusicStageView.this,canvas,item.optJSONArray("tones"),getWidth()*(float)box.optDouble(0),getHeight()*(float)box.optDouble(1),getWidth()*(float)box.optDouble(2),getHeight()*(float)box.optDouble(3));}int dots=visual.optInt("dots");paint.setColor(0xFF44856B);for(int i=0;i<dots;i++)canvas.drawCircle(getWidth()*(.2f+i*.2f),getHeight()*.85f,dp(7),paint);if(visual.optBoolean("soundslots")){paint.setColor(0xFFE4BD62);paint.setStrokeWidth(dp(3));float y=getHeight()*.28f;canvas.drawLine(getWidth()*.13f,y,getWidth()*.87f,y,paint);for(int i=0;i<4;i++)canvas.drawCircle(getWidth()*(.18f+i*.21f),y,dp(6),paint);}}}
  /**
   * Splits its height into equal rows, one per beat, with 8dp side insets and 4dp left below each.
   * Two beats at 100px give rows at 0 and 50, each 46 tall.
   */
  public final class WaveformView extends View { public final JSONArray beats; public WaveformView(Context context,JSONArray beats){super(context);this.beats=beats;} @Override public void onDraw(Canvas canvas){for(int i=0;i<beats.length();i++)drawTonesOf(MusicStageView.this,canvas,beats.optJSONArray(i),dp(8),(float)(getHeight()*i)/beats.length(),getWidth()-dp(16),getHeight()/(float)beats.length()-dp(4));}}
}
