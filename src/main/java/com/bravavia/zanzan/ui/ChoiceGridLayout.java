/*
 * Builds one tappable card for each option of a JSON choice component, with a picture above a
 * label, and arranges the cards in a grid of equal-size cells. The constructor creates the cards
 * and routes clicks to a listener, which both gates and receives the selection. Static helpers
 * compute the next selection and look up per-option actions. Measuring picks a column count from
 * the width and the limit set through accepts, sizes each label, and then fits the rows into that
 * limit between a minimum and a maximum row height. Layout reuses the gap stored during measure,
 * so measure must run first.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Through accepts, a parent passes a limit that onMeasure divides among the rows; a value of 0 or
 * less means no limit.
 */
public final class ChoiceGridLayout extends ViewGroup implements IndexCheck {
    public final float density;
    /**
     * Used as the vertical budget for rows despite its name; Integer.MAX_VALUE gives every row the
     * maximum card height.
     */
    public int maxWidth = Integer.MAX_VALUE;
    public int gap;
    /**
     * Taken from a slide flag; it changes the label source, text size, label height and column
     * rule.
     */
    public final boolean labelMode;

    /**
     * isChoiceEnabled gates each tap, and onChoiceSelected receives the option string, not its
     * index.
     */
    public interface ChoiceListener { boolean isChoiceEnabled(int index); void onChoiceSelected(String label); }

    /**
     * A missing options array throws NullPointerException here; in label mode labels267 must also
     * exist, supplying the visible text while the option string stays the content description and
     * the selected value.
     */
    public ChoiceGridLayout(Context context, JSONObject slide, JSONObject component, JSONArray selected, int key, ChoiceListener listener) {
        super(context); labelMode = slide.optBoolean("visualSelf267"); density = getResources().getDisplayMetrics().density; setTag("sf-choices");
        JSONArray options = component.optJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            final int index = i; final String label = options.optString(i);
            LinearLayout card = new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setTag("sf-choice:"+i); card.setContentDescription(label); card.setFocusable(true); card.setClickable(true); card.setPadding(toPixels(7),toPixels(7),toPixels(7),toPixels(7)); card.setBackground(new ButtonBackground(card,false));
            // Zero height with weight 1 gives the picture all the height the label leaves.
            ImageView art = new ImageView(context); art.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); art.setImageDrawable(new StepPictureDrawable(context,slide,component,i,selected,key)); art.setScaleType(ImageView.ScaleType.FIT_CENTER); card.addView(art,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));
            TextView text = new TextView(context); text.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context,R.font.zz_misans_medium)); text.setText(labelMode?component.optJSONArray("labels267").optString(i):label); text.setTextSize(labelMode?14:16); text.setTextColor(context.getColor(R.color.zz_guided_ink)); text.setGravity(Gravity.CENTER); text.setMaxLines(2); text.setIncludeFontPadding(false); text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Height grows with font scale above 1: label mode is 32 dp plus 20 per unit over 1,
            // so scale 1.5 gives 42 dp; otherwise 42 dp times scale gives 63 dp. onMeasure later
            // replaces this height.
            card.addView(text,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,toPixels(labelMode?32+(Math.max(1f,getResources().getConfiguration().fontScale)-1f)*20:42*Math.max(1f,getResources().getConfiguration().fontScale))));
            card.setOnClickListener(v -> { if(v.isEnabled()&&listener.isChoiceEnabled(index))listener.onChoiceSelected(label); }); addView(card,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
    /**
     * Returns an empty string when there is no actions array or the index is negative; optString
     * also returns an empty string past the end.
     */
    public static String getAction(JSONObject component,int index){ JSONArray actions=component.optJSONArray("actions"); return actions!=null&&index>=0?actions.optString(index):""; }
    private int toPixels(float dp){return Math.round(dp*density);}
    // In multiple mode a non-exclusive choice is toggled and exclusive options are dropped; otherwise the choice replaces the selection.
    public static JSONArray toggleSelection(JSONObject component,JSONArray current,int choice){if(choice<0||choice>=component.optJSONArray("options").length())throw new IllegalArgumentException("Invalid personal choice");JSONArray next=new JSONArray();boolean toggle=component.optBoolean("multiple")&&!SelfLabWorkshopView.isExclusiveOption(component,choice);if(!toggle){next.put(choice);return next;}boolean removed=false;for(int i=0;current!=null&&i<current.length();i++){int value=current.optInt(i);if(value==choice)removed=true;else if(!SelfLabWorkshopView.isExclusiveOption(component,value))next.put(value);}if(!removed)next.put(choice);return next;}
    /**
     * Two columns, or three from 420 dp wide, when there are at most four cards, the limit is at
     * least 330 dp, or the width is under 240 dp; label mode always takes two then. Otherwise
     * three. The count is capped at one per 76 dp and kept at least 1. For example, 300 dp wide,
     * six cards and a 200 dp limit give min(3, 300/76=3) = 3.
     */
    public final int columnCount(int width){if(labelMode&&(getChildCount()<=4||maxWidth>=toPixels(330)||width<toPixels(240)))return 2;int count=width>=toPixels(420)?3:2;return Math.max(1,Math.min(getChildCount()<=4||maxWidth>=toPixels(330)||width<toPixels(240)?count:3,width/Math.max(1,toPixels(76))));}
    // Returns true when the limit changed and a new layout was requested.
    @Override public boolean accepts(int width){int next=width>0?width:Integer.MAX_VALUE;if(next==maxWidth)return false;maxWidth=next;LayoutRequester.forceLayoutUpTree(this);return true;}
    /**
     * Row height is the limit after gaps split evenly across rows, clamped to the card maximum and
     * raised to fit the tallest label plus padding plus 36 dp (28 when the limit is under 300 dp),
     * so tall labels can overflow the limit. For example, 360 dp wide in two columns with a 6 dp
     * gap gives cards (360-18)/2 = 171 dp wide; six cards make 3 rows, and a 300 dp limit gives
     * (300-24)/3 = 92 dp per row.
     */
    @Override public void onMeasure(int widthSpec,int heightSpec){int width=MeasureSpec.getSize(widthSpec),columns=columnCount(width),roomyGap=width>=toPixels(600)&&maxWidth>=toPixels(600)?getResources().getDimensionPixelSize(R.dimen.zz_forest_roomy_card_gap):toPixels(6),cardWidth=(width-(columns+1)*roomyGap)/columns,rows=(getChildCount()+columns-1)/columns,minHeight=toPixels(64),cramped=maxWidth<toPixels(300)?1:0;gap=roomyGap;boolean roomy=width>=toPixels(600)&&maxWidth>=toPixels(600);for(int i=0;i<getChildCount();i++){LinearLayout card=(LinearLayout)getChildAt(i);TextView text=(TextView)card.getChildAt(1);card.setPadding(toPixels(cramped!=0?4:7),toPixels(cramped!=0?4:7),toPixels(cramped!=0?4:7),toPixels(cramped!=0?4:7));text.setBackgroundColor(Color.TRANSPARENT);text.setMaxLines(Integer.MAX_VALUE);text.setTextSize(TypedValue.COMPLEX_UNIT_PX,roomy?getResources().getDimension(R.dimen.zz_forest_roomy_card_text):(cramped!=0?13:(labelMode?14:16))*getResources().getDisplayMetrics().scaledDensity);text.measure(MeasureSpec.makeMeasureSpec(Math.max(1,cardWidth-card.getPaddingLeft()-card.getPaddingRight()),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));text.getLayoutParams().height=text.getMeasuredHeight();minHeight=Math.max(minHeight,text.getMeasuredHeight()+card.getPaddingTop()+card.getPaddingBottom()+toPixels(cramped!=0?28:36));}int maxHeight=roomy?getResources().getDimensionPixelSize(R.dimen.zz_forest_roomy_choice_height):toPixels(labelMode?116:158),preferred=maxWidth==Integer.MAX_VALUE?maxHeight:(maxWidth-(rows+1)*roomyGap)/Math.max(1,rows);int rowHeight=Math.max(minHeight,Math.min(maxHeight,preferred));for(int i=0;i<getChildCount();i++)getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cardWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(rowHeight,MeasureSpec.EXACTLY));setMeasuredDimension(width,gap+rows*(rowHeight+roomyGap));}
    /**
     * Cards fill row by row; with three columns, index 4 sits in column 1 of row 1, one gap in
     * from each edge.
     */
    @Override public void onLayout(boolean changed,int left,int top,int right,int bottom){int columns=columnCount(getWidth()),margin=gap;for(int i=0;i<getChildCount();i++){View child=getChildAt(i);int x=margin+(i%columns)*(child.getMeasuredWidth()+margin),y=margin+(i/columns)*(child.getMeasuredHeight()+margin);child.layout(x,y,x+child.getMeasuredWidth(),y+child.getMeasuredHeight());}}
}
