/*
 * Shows a sorting round in which the player moves object cards into labelled bins by dragging them
 * or by tapping a card and then a bin, and lets a selected card's text be heard or shown. The host
 * passes a controller that owns the round state: this view asks it for the state JSON, whose
 * "values" array gives each card's bin or a negative number when the card is unplaced, and for the
 * selected card, and sends it every placement, selection and speech request. After each action,
 * refresh rebuilds enabled flags, selection, accessibility text and button labels from that state.
 * All touches are handled in the parent's dispatchTouchEvent rather than by the children, and any
 * change in the state key during a gesture cancels it.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lays out a grid of CardItem children, then BinView children in two columns, then the text line
 * and a row with the two buttons; it is also the target for the drag coach hint.
 */
public final class ClassifyView extends ViewGroup implements ViewCoachHint.HintTarget{
    /**
     * state() must supply "values" (card index to bin index) and "roundPassed". getSelectedIndex()
     * is negative when no card is selected. getOffset() is read only while speaking, and a
     * non-negative value picks the bin to highlight.
     */
    public interface ClassifyController { JSONObject state(); boolean placeCard(int card,int bin); boolean selectCard(int card); void speakCard(int card); void stop(); boolean isSpeaking(); float getOffset(); int getSelectedIndex(); boolean isReady(); }
    // Sprite rectangles inside the 1254x1254 object sheet.
    public final JSONObject data; public final ClassifyController controller; public String lastStateKey; public final DragAutoScroller dragger; public final float density=getResources().getDisplayMetrics().density; public final int paperColor,inkColor,accentColor,lineColor; public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); public final CardItem[] cards; public final BinView[] bins; public final TextView factView; public final TextView hearButton; public final TextView removeButton; public final Drawable[] icons; public View pressedView; public int pointerId=-1,dragIndex=-1; public boolean dragging,detached; public int hoverBin=-1,droppedBin=-1; public long feedbackUntil; public float downX,downY,touchX,touchY; public boolean windowFocused=true; public int columns,cardHeight,binHeight,factHeight; public static Bitmap spriteSheet; public static final int[][] spriteBounds={{85,199,606,520},{778,86,1106,609},{162,688,537,1161},{695,815,1187,1103}};

    /**
     * Takes a payload that already passed isValidPayload; the card and bin child arrays are sized
     * from it once and never rebuilt.
     */
    public ClassifyView(Context context,JSONObject payload,ClassifyController ctrl){
        // The sprite sheet is static, so it is decoded for the first instance only and then
        // shared. The DragAutoScroller callback stores the point it reports as the finger position
        // and recomputes the hovered bin, so the drag ghost and highlight stay under the finger.
        super(context);data=payload;controller=ctrl;paperColor=context.getColor(R.color.zz_feeling_paper);inkColor=context.getColor(R.color.zz_feeling_ink);accentColor=context.getColor(R.color.zz_feeling_accent);lineColor=context.getColor(R.color.zz_feeling_line);if(spriteSheet==null)spriteSheet=BitmapFactory.decodeResource(getResources(),R.drawable.zz_classify_objects_v36);setTag("classify-scene");setWillNotDraw(false);setClipChildren(false);dragger=new DragAutoScroller(this,(x,y)->{touchX=x;touchY=y;hoverBin=binIndexAt(x,y);invalidate();});
        // Expects a payload that passed isValidPayload; a missing cards array throws here. Three
        // keys use sheet sprites 0 to 2, and every other key uses CardDrawable. Sprite 3 is
        // kept for bins.
        JSONArray cardSpecs=payload.optJSONArray("cards");cards=new CardItem[cardSpecs.length()];icons=new Drawable[cardSpecs.length()];for(int index=0;index<cards.length;index++){String key=cardSpecs.optJSONObject(index).optString("key");icons[index]=key.equals("carp")?new IconDrawable(0):key.equals("sunflower")?new IconDrawable(1):key.equals("bean")?new IconDrawable(2):new CardDrawable(context,key);cards[index]=new CardItem(context,index);cards[index].setTag("bi-card:"+index);cards[index].setFocusable(true);int cardIndex=index;cards[index].setOnClickListener(view->{if(canInteract()){controller.selectCard(cardIndex);refresh();}});ViewCoachHint.setGesture(cards[index],"drag");addView(cards[index]);}
        // Tapping a bin places the currently selected card there; with no selection the click does
        // nothing here, and dispatchTouchEvent handles a tap on a card inside the bin instead.
        JSONArray binSpecs=payload.optJSONArray("bins");bins=new BinView[binSpecs.length()];for(int index=0;index<bins.length;index++){bins[index]=new BinView(context,index);bins[index].setTag("bi-dest:"+index);bins[index].setFocusable(true);int binIndex=index;bins[index].setOnClickListener(view->{if(canInteract()&&controller.getSelectedIndex()>=0)tryDrop(controller.getSelectedIndex(),binIndex);});addView(bins[index]);}
        // The text label is a polite live region, so screen readers announce each new text. The
        // hear button stops speech when it is running and otherwise speaks the selected card, and
        // the remove button sends bin -1 for that card.
        factView=createLabel();factView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);factView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.zz_classify_fact));factView.setTag("bi-fact");factView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);addView(factView);hearButton=createLabel();hearButton.setTag("bi-hear");hearButton.setFocusable(true);hearButton.setOnClickListener(view->{if(controller.isSpeaking())controller.stop();else if(canInteract()&&controller.getSelectedIndex()>=0)controller.speakCard(controller.getSelectedIndex());});addView(hearButton);removeButton=createLabel();removeButton.setText(R.string.zz_classify_return);removeButton.setTag("bi-remove");removeButton.setFocusable(true);removeButton.setOnClickListener(view->{if(canInteract()&&controller.getSelectedIndex()>=0)tryDrop(controller.getSelectedIndex(),-1);});addView(removeButton);refresh();
    }

    // Accepts only classify rounds with known object keys and a complete, in-range solution.
    public static boolean isValidPayload(JSONObject p){if(p==null||!"classify".equals(p.optString("kind"))||p.optBoolean("visualClassify263")||p.optBoolean("visualBio199"))return false;JSONArray cards=p.optJSONArray("cards"),bins=p.optJSONArray("bins"),solution=p.optJSONArray("solution");if(cards==null||cards.length()<1||cards.length()>6||bins==null||bins.length()<2||bins.length()>4||solution==null||solution.length()!=cards.length())return false;for(int i=0;i<cards.length();i++){String key=cards.optJSONObject(i).optString("key");if(!Arrays.asList("bat","sunflower","penguin","sparrow","goldfish","tree","whale","bee","carp","ant","spider","bean","duck","tarantula","rabbit","butterfly").contains(key)||solution.optInt(i,-1)<0||solution.optInt(i)>=bins.length())return false;}return true;}
    /**
     * hitTest uses half-open bounds in this view's coordinates and skips hidden or disabled
     * children, so cards disabled by refresh cannot start a gesture. canInteract requires window
     * focus, attachment and a ready controller. measureExactly clamps only the width to at least
     * 1.
     */
    private int toPx(float dp){return Math.round(dp*density);} private boolean canInteract(){return windowFocused&&!detached&&controller.isReady();} private void measureExactly(View child,int width,int height){child.measure(MeasureSpec.makeMeasureSpec(Math.max(1,width),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));} private String stateKey(){return controller.state().toString()+":"+controller.getSelectedIndex();} private boolean hitTest(View child,float x,float y){return child.getVisibility()==VISIBLE&&child.isEnabled()&&x>=child.getLeft()&&x<child.getRight()&&y>=child.getTop()&&y<child.getBottom();} private String getCardName(int index){return data.optJSONArray("cards").optJSONObject(index).optString("name");} private void layoutAt(View child,int left,int top){child.layout(left,top,left+child.getMeasuredWidth(),top+child.getMeasuredHeight());} private JSONArray readPlacedValues(){return controller.state().optJSONArray("values");}

    /**
     * Cancels the current gesture and clears lastStateKey, so refresh has no stale key to compare.
     * It also lets the parent intercept touches again. The drop highlight fields are left as they
     * are, so a glow still fades on its own timer.
     */
    public void reset(){dragger.stop();if(pressedView!=null){pressedView.setPressed(false);pressedView.invalidate();}pressedView=null;pointerId=-1;hoverBin=-1;dragIndex=-1;dragging=false;lastStateKey=null;if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(false);invalidate();}
    /**
     * Returns the first enabled, visible bin containing the point in this view's coordinates, or
     * -1.
     */
    public final int binIndexAt(float x,float y){for(int i=0;i<bins.length;i++)if(hitTest(bins[i],x,y))return i;return -1;}

    /**
     * Draws the paper card inset 2dp, with an accent outline while the view is pressed, selected
     * or focused. The paint is shared with the bin highlight and the card dot, so the style is set
     * back to FILL afterwards.
     */
    public final void drawFrame(Canvas canvas,View target){paint.setColor(paperColor);paint.setStyle(Paint.Style.FILL);canvas.drawRoundRect(toPx(2),toPx(2),target.getWidth()-toPx(2),target.getHeight()-toPx(2),toPx(16),toPx(16),paint);if(target.isPressed()||target.isSelected()||target.isFocused()){paint.setColor(accentColor);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(toPx(3));canvas.drawRoundRect(toPx(3),toPx(3),target.getWidth()-toPx(3),target.getHeight()-toPx(3),toPx(14),toPx(14),paint);paint.setStyle(Paint.Style.FILL);}}
    /**
     * Gives every label the shared ink colour, size, padding and rounded paper background; BinView
     * and CardItem then replace the background with transparent and trim the padding.
     */
    public final TextView createLabel(){TextView label=new TextView(getContext());label.setGravity(Gravity.CENTER);label.setIncludeFontPadding(false);label.setTextColor(inkColor);label.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.zz_classify_label));label.setPadding(toPx(8),toPx(6),toPx(8),toPx(6));GradientDrawable background=new GradientDrawable();background.setColor(paperColor);background.setCornerRadius(toPx(12));label.setBackground(background);return label;}
    /**
     * The same drawable for a card is drawn in the card, in a bin slot and as the drag ghost, so
     * alpha is set back to 255 after each draw, leaving a dimmed card from affecting the other
     * places.
     */
    public final void drawIcon(Canvas canvas,int iconIndex,RectF bounds,int alpha){Drawable icon=icons[iconIndex];icon.setBounds(Math.round(bounds.left),Math.round(bounds.top),Math.round(bounds.right),Math.round(bounds.bottom));icon.setAlpha(alpha);icon.draw(canvas);icon.setAlpha(255);}
    // A bin of -1 takes the card back out of its bin.
    public final void tryDrop(int card,int bin){if(!canInteract())return;if(controller.placeCard(card,bin)){droppedBin=bin;feedbackUntil=SystemClock.uptimeMillis()+650;}refresh();}

    /**
     * A changed state key cancels a gesture in progress, and losing interactivity always cancels
     * it. Each bin's spoken description lists its name and then the names of the cards in it,
     * joined with a full-width comma. The text is set only when it differs, so the live region is
     * not updated without a change. Remove is enabled only when the selected card is in a bin, and
     * disabled buttons are drawn at half alpha.
     */
    public void refresh(){if(canInteract()&&lastStateKey!=null&&!lastStateKey.equals(stateKey()))reset();else if(!canInteract())reset();int selectedIndex=controller.getSelectedIndex();for(int i=0;i<cards.length;i++){cards[i].setEnabled(canInteract());cards[i].setSelected(selectedIndex==i);cards[i].setContentDescription(getCardName(i)+getContext().getString(R.string.zz_classify_object_access));cards[i].invalidate();}for(BinView bin:bins){bin.setEnabled(canInteract());StringBuilder content=new StringBuilder(data.optJSONArray("bins").optString(bin.index));for(int i=0;i<cards.length;i++)if(readPlacedValues().optInt(i)==bin.index)content.append("，").append(getCardName(i));bin.setContentDescription(content+getContext().getString(R.string.zz_classify_basket_access));bin.invalidate();}String fact=selectedIndex>=0?data.optJSONArray("cards").optJSONObject(selectedIndex).optString("speech"):getContext().getString(R.string.zz_classify_fact_empty);if(!fact.contentEquals(factView.getText()))factView.setText(fact);hearButton.setText(controller.isSpeaking()?R.string.zz_classify_stop:R.string.zz_classify_hear);hearButton.setEnabled(windowFocused&&(controller.isSpeaking()||(canInteract()&&selectedIndex>=0)));removeButton.setEnabled(canInteract()&&selectedIndex>=0&&readPlacedValues().optInt(selectedIndex)>=0);hearButton.setAlpha(hearButton.isEnabled()?1f:.5f);removeButton.setAlpha(removeButton.isEnabled()?1f:.5f);invalidate();}

    /**
     * The drag ghost, a 72dp icon centred on the finger, is drawn after the children so it sits
     * above cards and bins.
     */
    @Override public void dispatchDraw(Canvas canvas){super.dispatchDraw(canvas);if(dragging&&dragIndex>=0){float size=toPx(72);drawIcon(canvas,dragIndex,new RectF(touchX-size/2f,touchY-size/2f,touchX+size/2f,touchY+size/2f),255);}}

    /**
     * On down, the first hit wins in this order: cards, then bins, where the card under the finger
     * in a bin becomes the drag card, then the two buttons. Only a card lets the parent stop
     * intercepting at once. Later events are ignored unless a pointer is tracked. A second
     * pointer, another pointer id, focus loss, a state change, or loss of interactivity cancels
     * the gesture, except that loss of interactivity keeps a hear press so speech can still be
     * stopped. A move past the touch slop turns a card press into a drag and cancels any other
     * press. On up, the values are copied before reset clears them. A drag dropped on a bin places
     * the card, a drag released over any card returns it with bin -1, and a drop elsewhere does
     * nothing. A tap within the slop on a card inside a bin selects it when nothing is selected,
     * and otherwise runs the pressed view's click.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev){int action=ev.getActionMasked();float x=ev.getX(),y=ev.getY();if(action==MotionEvent.ACTION_DOWN){reset();if(!windowFocused)return false;for(CardItem card:cards)if(hitTest(card,x,y)){pressedView=card;dragIndex=card.index;break;}if(pressedView==null)for(BinView bin:bins)if(hitTest(bin,x,y)){pressedView=bin;dragIndex=bin.cardIndexAt(x-bin.getLeft(),y-bin.getTop());break;}if(pressedView==null)for(View button:new View[]{hearButton,removeButton})if(hitTest(button,x,y)){pressedView=button;break;}if(pressedView==null)return false;pointerId=ev.getPointerId(0);lastStateKey=stateKey();touchX=downX=x;touchY=downY=y;pressedView.setPressed(true);pressedView.invalidate();if(dragIndex>=0&&getParent()!=null)getParent().requestDisallowInterceptTouchEvent(true);return true;}if(pointerId<0)return false;if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN||ev.getPointerCount()!=1||ev.getPointerId(0)!=pointerId||!windowFocused||!stateKey().equals(lastStateKey)||(!canInteract()&&pressedView!=hearButton)){reset();return true;}if(action==MotionEvent.ACTION_MOVE){touchX=x;touchY=y;if(Math.hypot(x-downX,y-downY)>ViewConfiguration.get(getContext()).getScaledTouchSlop()){pressedView.setPressed(false);pressedView.invalidate();if(dragIndex<0){reset();return true;}dragging=true;if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(true);dragger.trackTouch(touchX,touchY);hoverBin=binIndexAt(touchX,touchY);}invalidate();return true;}if(action==MotionEvent.ACTION_UP){View pressed=pressedView;int card=dragIndex;int bin=binIndexAt(x,y);boolean wasDragging=dragging;boolean click=hitTest(pressedView,x,y)&&Math.hypot(x-downX,y-downY)<=ViewConfiguration.get(getContext()).getScaledTouchSlop();boolean releasedOverObject=false;for(CardItem view:cards)releasedOverObject|=hitTest(view,x,y);reset();if(wasDragging&&canInteract()){if(bin>=0)tryDrop(card,bin);else if(releasedOverObject)tryDrop(card,-1);}else if(click){if(pressed instanceof BinView&&card>=0&&controller.getSelectedIndex()<0&&canInteract()){controller.selectCard(card);refresh();}else pressed.performClick();}return true;}return true;}

    /**
     * One drop target. It draws its label, the bin sprite and the cards placed in it, and maps
     * touches back to those cards.
     */
    public final class BinView extends ViewGroup {
        /**
         * Every bin uses sprite 3 of the sheet.
         */
        public final IconDrawable icon=new IconDrawable(3); public final int index; public final TextView label;
        /**
         * Takes the bin text from the payload's bins array at the same index.
         */
        public BinView(Context context,int index){super(context);this.index=index;setWillNotDraw(false);label=createLabel();label.setText(data.optJSONArray("bins").optString(index));label.setPadding(toPx(3),toPx(3),toPx(3),toPx(3));label.setBackgroundColor(Color.TRANSPARENT);addView(label);}
        /**
         * Checks slots from the last one drawn back to the first and returns that slot's card
         * index, or -1 on empty space; x and y are in this bin's coordinates.
         */
        public int cardIndexAt(float x,float y){ArrayList<Integer> placed=getPlacedCards();for(int slot=placed.size()-1;slot>=0;slot--)if(slotBounds(slot,placed.size()).contains(x,y))return placed.get(slot);return -1;}
        /**
         * One or two cards use that many columns, and more cards use two columns with as many rows
         * as needed. Each slot is the largest square centred in its cell. For 3 cards in a
         * 200px-wide bin at density 1: 2 columns and 2 rows, cellWidth is (200-12)/2 = 94, and
         * slot 2 sits in column 0, row 1 with its centre x at 6+0.5*94 = 53.
         */
        public RectF slotBounds(int slot,int total){int columns=total<=2?Math.max(1,total):2;int rows=(total+columns-1)/columns;float cellWidth=(getWidth()-toPx(12))/(float)columns;float topY=label.getBottom()+toPx(4);float cellHeight=(getHeight()-topY-toPx(10))/Math.max(1f,rows);float size=Math.min(cellWidth,cellHeight);float cx=toPx(6)+(slot%columns+.5f)*cellWidth;float cy=topY+(slot/columns+.5f)*cellHeight;return new RectF(cx-size/2,cy-size/2,cx+size/2,cy+size/2);}
        /**
         * Reads the state again on each call, so the order follows card index and the result
         * always matches the current values.
         */
        public final ArrayList<Integer> getPlacedCards(){ArrayList<Integer> placed=new ArrayList<>();for(int i=0;i<cards.length;i++)if(readPlacedValues().optInt(i)==index)placed.add(i);return placed;}
        /**
         * Takes the size the parent gives; only the label is measured, to find where the sprite
         * area begins.
         */
        @Override public void onMeasure(int width,int height){int parentWidth=MeasureSpec.getSize(width);label.measure(MeasureSpec.makeMeasureSpec(parentWidth-toPx(8),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));setMeasuredDimension(parentWidth,MeasureSpec.getSize(height));}
        @Override public void onLayout(boolean changed,int left,int top,int right,int bottom){label.layout(toPx(4),toPx(2),getWidth()-toPx(4),toPx(2)+label.getMeasuredHeight());}
        /**
         * The outline is shown when the bin is under a dragged card, within 650ms of a successful
         * drop into it, during speech when the offset maps to it, or on every bin once roundPassed
         * is set. The offset is scaled by the bin count and clamped: with 4 bins, 0.6 gives bin 2
         * and 1.0 gives bin 3. While the drop glow is on, it redraws every 40ms so it turns off
         * when the time runs out without any other event.
         */
        @Override public void onDraw(Canvas canvas){drawFrame(canvas,this);icon.setBounds(toPx(4),label.getBottom(),getWidth()-toPx(4),getHeight()-toPx(3));icon.draw(canvas);ArrayList<Integer> placed=getPlacedCards();for(int i=0;i<placed.size();i++)drawIcon(canvas,placed.get(i),slotBounds(i,placed.size()),255);boolean victory=controller.state().optBoolean("roundPassed"),dropGlow=droppedBin==index&&SystemClock.uptimeMillis()<feedbackUntil;boolean audioHover=controller.isSpeaking()&&controller.getOffset()>=0&&index==Math.min(bins.length-1,(int)(controller.getOffset()*bins.length));if(hoverBin==index||dropGlow||audioHover||victory){paint.setColor(accentColor);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(toPx(3));canvas.drawRoundRect(toPx(2),toPx(2),getWidth()-toPx(2),getHeight()-toPx(2),toPx(14),toPx(14),paint);paint.setStyle(Paint.Style.FILL);if(dropGlow)postInvalidateDelayed(40);}}
    }

    /**
     * One object card. It shows the icon above its name, which is anchored to the bottom.
     */
    public final class CardItem extends ViewGroup {
        public final int index; public final TextView label;
        public CardItem(Context context,int index){super(context);this.index=index;setWillNotDraw(false);label=createLabel();label.setText(getCardName(index));label.setBackgroundColor(Color.TRANSPARENT);label.setPadding(toPx(3),0,toPx(3),toPx(3));addView(label);}
        @Override public void onMeasure(int width,int height){int parentWidth=MeasureSpec.getSize(width),parentHeight=MeasureSpec.getSize(height);label.measure(MeasureSpec.makeMeasureSpec(parentWidth-toPx(8),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));setMeasuredDimension(parentWidth,parentHeight);}
        /**
         * The label sits 3dp above the bottom edge, and onDraw sizes the icon to the space above
         * it.
         */
        @Override public void onLayout(boolean changed,int left,int top,int right,int bottom){label.layout(toPx(4),getHeight()-label.getMeasuredHeight()-toPx(3),getWidth()-toPx(4),getHeight()-toPx(3));}
        /**
         * The icon fits between 5dp from the top and 8dp above the label, and within the width
         * less 14dp. A card already in a bin is drawn at alpha 85 with an accent dot near the
         * top-right corner; an unplaced card is drawn fully opaque.
         */
        @Override public void onDraw(Canvas canvas){drawFrame(canvas,this);float size=Math.min(getWidth()-toPx(14),label.getTop()-toPx(8));drawIcon(canvas,index,new RectF((getWidth()-size)/2f,toPx(5),(getWidth()+size)/2f,toPx(5)+size),readPlacedValues().optInt(index)<0?255:85);if(readPlacedValues().optInt(index)>=0){paint.setColor(accentColor);canvas.drawCircle(getWidth()-toPx(12),toPx(12),toPx(3),paint);}}
    }

    /**
     * Draws one rectangle of the shared sprite sheet; the paint here is its own, separate from the
     * view's paint.
     */
    public final class IconDrawable extends Drawable { public final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG); public final int spriteIndex; public IconDrawable(int spriteIndex){this.spriteIndex=spriteIndex;}
        /**
         * Scales the sheet coordinates to the decoded bitmap size, then fits the rectangle inside
         * the bounds keeping its aspect ratio, centred. If the bitmap is 1254px wide, the first
         * rectangle is 521x321; in 100x100 bounds the scale is min(100/521, 100/321) ≈ 0.192,
         * giving about 100x62.
         */
        @Override public void draw(Canvas canvas){if(spriteSheet==null)return;int[] bounds=spriteBounds[spriteIndex];int sourceWidth=spriteSheet.getWidth(),sourceHeight=spriteSheet.getHeight();Rect source=new Rect(Math.round(bounds[0]*sourceWidth/1254f),Math.round(bounds[1]*sourceHeight/1254f),Math.round(bounds[2]*sourceWidth/1254f),Math.round(bounds[3]*sourceHeight/1254f));Rect target=getBounds();float scale=Math.min(target.width()/(float)source.width(),target.height()/(float)source.height());float w=source.width()*scale,h=source.height()*scale;canvas.drawBitmap(spriteSheet,source,new RectF(target.exactCenterX()-w/2,target.exactCenterY()-h/2,target.exactCenterX()+w/2,target.exactCenterY()+h/2),paint);}
        @Override public void setAlpha(int alpha){paint.setAlpha(alpha);}@Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }

    /**
     * Of the hint callbacks, only getView and getLeadPoint compute a value here; the rest pass
     * this view to TouchUtils.
     */
    @Override public boolean isActive(){return TouchUtils.isLongPress(this);}
    @Override public PointF getOffset(){return TouchUtils.getStartPoint(this);}
    /**
     * Points at 75% across and 72% down the hinted card, or returns (0,0) when no card is offered.
     */
    @Override public PointF getLeadPoint(){View view=getView();return view==null?new PointF():new PointF(view.getWidth()*.75f,view.getHeight()*.72f);}
    @Override public PointF getPointAt(float progress){return TouchUtils.getPoint(this,progress);}
    /**
     * Returns no card while interaction is off; otherwise returns the first card not yet in a bin,
     * or the first card once all are placed.
     */
    @Override public View getView(){if(!canInteract())return null;for(CardItem card:cards)if(readPlacedValues().optInt(card.index)<0)return card;return cards[0];}
    @Override public boolean isAnimated(){return TouchUtils.isPressed(this);}
    @Override public void perform(){TouchUtils.clearGesture(this);}
    @Override public PointF getTrailPoint(float distance){return TouchUtils.getOffset(this,distance);}
    /**
     * Clears the detached flag before refresh, so canInteract can turn true again after
     * reattaching.
     */
    @Override public void onAttachedToWindow(){super.onAttachedToWindow();detached=false;refresh();}
    /**
     * Losing focus cancels the gesture and stops any speech; refresh then disables the controls,
     * and regaining focus enables them.
     */
    @Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);windowFocused=focus;if(!focus){reset();if(controller.isSpeaking())controller.stop();}refresh();}
    /**
     * detached is set before reset so that nothing started during teardown sees the view as
     * interactive.
     */
    @Override public void onDetachedFromWindow(){detached=true;reset();super.onDetachedFromWindow();}
    /**
     * The width is the spec size whatever the mode. Cards use 3 columns at 360dp or wider,
     * otherwise 2, and all share the tallest height, at least 94dp. Bins are half the width and at
     * least 142dp tall, or tall enough for every card in 2-column slots of 48dp per row: with 6
     * cards that is 16+3*48 = 160dp plus the label. The text height is the tallest of every card's
     * speech and the empty text, so changing the selection never changes the layout. Both buttons
     * share a height of at least 48dp.
     */
    @Override public void onMeasure(int width,int height){int parentWidth=MeasureSpec.getSize(width),gap=toPx(8);columns=parentWidth>=toPx(360)?3:2;cardHeight=toPx(94);int cardWidth=(parentWidth-(columns-1)*gap)/columns;for(CardItem card:cards){card.label.measure(MeasureSpec.makeMeasureSpec(cardWidth-toPx(8),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));cardHeight=Math.max(cardHeight,toPx(68)+card.label.getMeasuredHeight());}for(CardItem card:cards)measureExactly(card,cardWidth,cardHeight);int binColumns=2,binWidth=(parentWidth-gap)/2;binHeight=toPx(142);for(BinView bin:bins){bin.label.measure(MeasureSpec.makeMeasureSpec(binWidth-toPx(8),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));binHeight=Math.max(binHeight,toPx(Math.max(110,16+((cards.length+1)/2)*48))+bin.label.getMeasuredHeight());}for(BinView bin:bins)measureExactly(bin,binWidth,binHeight);factHeight=0;for(int i=-1;i<cards.length;i++){String spoken=i<0?getContext().getString(R.string.zz_classify_fact_empty):data.optJSONArray("cards").optJSONObject(i).optString("speech");StaticLayout layout=StaticLayout.Builder.obtain(spoken,0,spoken.length(),factView.getPaint(),Math.max(1,parentWidth-factView.getPaddingLeft()-factView.getPaddingRight())).setIncludePad(false).build();factHeight=Math.max(factHeight,layout.getHeight()+factView.getPaddingTop()+factView.getPaddingBottom());}measureExactly(factView,parentWidth,factHeight);int buttonHeight=toPx(48);for(TextView button:new TextView[]{hearButton,removeButton}){button.measure(MeasureSpec.makeMeasureSpec(binWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));buttonHeight=Math.max(buttonHeight,button.getMeasuredHeight());}measureExactly(hearButton,binWidth,buttonHeight);measureExactly(removeButton,binWidth,buttonHeight);setMeasuredDimension(parentWidth,((cards.length+columns-1)/columns)*(cardHeight+gap)+((bins.length+binColumns-1)/binColumns)*(binHeight+gap)+factHeight+gap+buttonHeight+gap);}
    /**
     * Places the children in the same order and with the same row heights and 8dp gaps used in
     * onMeasure: cards row by row, bins in two columns, then full-width text, then hear on the
     * left with remove after it.
     */
    @Override public void onLayout(boolean changed,int left,int top,int right,int bottom){int gap=toPx(8);for(int i=0;i<cards.length;i++){View child=cards[i];layoutAt(child,(i%columns)*(child.getMeasuredWidth()+gap),(i/columns)*(cardHeight+gap));}int top2=((cards.length+columns-1)/columns)*(cardHeight+gap);for(int i=0;i<bins.length;i++){View child=bins[i];layoutAt(child,(i%2)*(child.getMeasuredWidth()+gap),top2+(i/2)*(binHeight+gap));}top2+=((bins.length+1)/2)*(binHeight+gap);layoutAt(factView,0,top2);top2+=factHeight+gap;layoutAt(hearButton,0,top2);layoutAt(removeButton,hearButton.getMeasuredWidth()+gap,top2);}
}
