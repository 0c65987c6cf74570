/*
 * Shows one geometry puzzle as an Android panel where the player selects shapes, rotates and
 * inspects them, and then either sorts each shape into a yes/no bin or builds a four-bit rule. All
 * progress lives in the host's integer array: each action copies that array, changes one slot and
 * hands it to saveState, and rebuildViews rebuilds the child views from whatever the host now
 * holds. ShapeInfo derives side, angle and parallel facts from a shape's points; checkPredicate
 * and matchesSolution compare those facts with the puzzle's target. When the puzzle sets
 * visualGeometry359, a GeometryPanel replaces the built views and is refreshed instead.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// State array: [0] selected shape, [1] quarter turns, [2] inspected-shape bit mask, [3] rule bit mask,
// [4] rules tested flag, [5] rules editable flag, [6 + shape] chosen bin per shape.
@SuppressLint("ViewConstructor")
public final class GeometryLabModule extends LinearLayout {
    /**
     * Owns the state array; isActive gates every action below, and testRules shows its repair
     * message only when saveState returns true.
     */
    public interface GeometryHost {
        JSONArray values();
        boolean isActive();
        boolean saveState(JSONArray next);
        void showMessage(String message,boolean error);
        void recordEvent(String message);
    }
    public final JSONObject puzzle;
    public final GeometryHost host;
    /**
     * Holds the state text and active flag from the last build, so rebuildViews skips work when
     * neither has changed.
     */
    public String lastStateKey="";
    public GeometryPanel rulePanel;
    public GeometryLabModule(Context context,JSONObject puzzle,GeometryHost host){
        super(context);this.puzzle=puzzle;this.host=host;setOrientation(VERTICAL);int gap=getGap();setPadding(gap,gap,gap,gap);
        android.graphics.drawable.GradientDrawable board=new android.graphics.drawable.GradientDrawable();
        board.setColor(context.getColor(R.color.zz_guided_paper));board.setCornerRadius(gap*2);setBackground(board);
        // In panel mode the padding is dropped and rebuildViews only refreshes the panel, so no
        // buttons or board are created here.
        if(puzzle.optBoolean("visualGeometry359")){
            setPadding(0,0,0,0);
            rulePanel=new GeometryPanel(context,this);
            addView(rulePanel,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        }
        rebuildViews();
    }

    /**
     * Example: three shapes need nine entries, a selected shape of 0 to 2, an inspected mask below
     * 8, a rule mask of 0 to 15 and 0/1 flags; more than eight shapes is rejected outright.
     */
    public static boolean isValidState(JSONObject puzzle,JSONArray state){
        int shapeCount=puzzle.optJSONArray("shapes").length();
        if(state==null||state.length()!=shapeCount+6||shapeCount<1||shapeCount>8)return false;
        for(int index=0;index<state.length();index++){
            Object value=state.opt(index);
            // Comparing the double with its int cast rejects fractions such as 1.5 and numbers
            // outside int range.
            if(!(value instanceof Number)||((Number)value).doubleValue()!=((Number)value).intValue())return false;
        }
        if(state.optInt(0)<0||state.optInt(0)>=shapeCount||state.optInt(1)<0||state.optInt(1)>3
                ||state.optInt(2)<0||state.optInt(2)>=(1<<shapeCount)||state.optInt(3)<0||state.optInt(3)>15
                ||state.optInt(4)<0||state.optInt(4)>1||state.optInt(5)<0||state.optInt(5)>1)return false;
        // Bin slots accept -1, 0 or 1, though chooseBin only writes 0 or 1.
        for(int index=6;index<state.length();index++)if(state.optInt(index)<-1||state.optInt(index)>1)return false;
        return true;
    }

    /**
     * Both modes first require every shape to be inspected; rule mode then checks the flags and
     * rule mask, and bin mode checks each bin against checkPredicate.
     */
    public static boolean matchesSolution(JSONObject puzzle,JSONArray state){
        if(!isValidState(puzzle,state))return false;
        JSONArray shapes=puzzle.optJSONArray("shapes");
        // With three shapes, the inspected mask must be 7 (binary 111).
        if(state.optInt(2)!=(1<<shapes.length())-1)return false;
        if("rule".equals(puzzle.optString("mode"))){
            // The tested and editable flags must both be 1, and bit 0 is forced on before
            // comparing, so masks 6 and 7 both match a targetRule of 7.
            if(state.optInt(4)!=1||state.optInt(5)!=1||(state.optInt(3)|1)!=puzzle.optInt("targetRule"))return false;
            for(int index=0;index<shapes.length();index++){
                ShapeInfo info=new ShapeInfo(shapes.optJSONObject(index));
                // Every shape's match under the player's mask must agree with the puzzle's
                // predicate, so a mask that is correct on the target alone is not enough.
                if(info.matchesMask(state.optInt(3))!=checkPredicate(puzzle,shapes.optJSONObject(index)))return false;
            }
            return true;
        }
        for(int index=0;index<shapes.length();index++){
            boolean correct=checkPredicate(puzzle,shapes.optJSONObject(index));
            // A shape meeting the predicate must sit in bin 1, and any other shape in bin 0.
            if(state.optInt(index+6)!=(correct?1:0))return false;
        }
        return true;
    }

    public final int getGap(){return getResources().getDimensionPixelSize(R.dimen.zz_game_gap);}
    public final JSONArray copyState(){return PlayLabWorkshopView.copyArray(host.values());}
    public void rebuildViews(){
        if(rulePanel!=null){rulePanel.refresh();return;}
        // The active flag is part of the key because it changes whether buttons are enabled, even
        // when the values stay the same.
        String stateKey=host.values()+":"+host.isActive();
        if(stateKey.equals(lastStateKey))return;
        lastStateKey=stateKey;
        removeAllViews();JSONArray shapes=puzzle.optJSONArray("shapes");JSONArray state=host.values();
        // Shape buttons are laid out three per row, so seven shapes give rows of 3, 3 and 1; the
        // currently selected one is marked.
        for(int start=0;start<shapes.length();start+=3){LinearLayout picker=addRow();for(int index=start;index<Math.min(start+3,shapes.length());index++){final int shapeIndex=index;addButton(getContext().getString(R.string.zz_geometry_item,index+1),"geometry-shape:"+index,picker,()->selectShape(shapeIndex)).setSelected(state.optInt(0)==index);}}
        BoardDrawView board=new BoardDrawView();board.setTag("geometry-board");board.setContentDescription(getContext().getString(R.string.zz_geometry_item,state.optInt(0)+1));addView(board,new LayoutParams(LayoutParams.MATCH_PARENT,getResources().getDimensionPixelSize(R.dimen.zz_geometry_board)));
        LinearLayout actions=addRow();addButton(getContext().getString(R.string.zz_geometry_inspect),"geometry-inspect",actions,this::markInspected);addButton(getContext().getString(R.string.zz_geometry_rotate),"geometry-rotate",actions,this::rotate);
        int selectedMask=1<<state.optInt(0);
        // Facts appear only once the selected shape's inspected bit is set; triangle puzzles show
        // just the side count and the open or closed state, while other puzzles add angle,
        // parallel and equal-side details.
        if((state.optInt(2)&selectedMask)!=0){ShapeInfo shape=new ShapeInfo(shapes.optJSONObject(state.optInt(0)));String facts=getContext().getString(R.string.zz_geometry_facts,shape.sideCount,getContext().getString(shape.closed?R.string.zz_geometry_closed:R.string.zz_geometry_open));if(!"triangle".equals(puzzle.optString("predicate")))facts+=getContext().getString(R.string.zz_geometry_attributes,shape.rightAngleCount,shape.parallelPairCount,getContext().getString(shape.equalSides?R.string.zz_geometry_equal:R.string.zz_geometry_unequal));addView(createLabel(facts),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));}
        // Rule mode shows four rule toggles in a 2×2 grid, where button i maps to mask bit i and
        // is enabled only while the editable flag is set; otherwise the yes/no bins for the
        // selected shape are built instead.
        if(isRuleMode()){String[] rules=getResources().getStringArray(R.array.zz_geometry_rules);for(int index=0;index<4;index+=2){LinearLayout row=addRow();for(int ruleIndex=index;ruleIndex<index+2;ruleIndex++){final int rule=ruleIndex;TextView button=addButton(rules[ruleIndex],"geometry-rule:"+ruleIndex,row,()->toggleRule(rule));button.setSelected((state.optInt(3)&(1<<ruleIndex))!=0);button.setEnabled(host.isActive()&&state.optInt(5)==1);}}
        LinearLayout test=addRow();addButton(getContext().getString(R.string.zz_geometry_test),"geometry-test",test,this::testRules);
        // After a test, one line per shape reports whether the current mask agrees with the
        // predicate, using the same comparison as matchesSolution.
        if(state.optInt(4)==1){for(int index=0;index<shapes.length();index++){boolean ok=new ShapeInfo(shapes.optJSONObject(index)).matchesMask(state.optInt(3))==checkPredicate(puzzle,shapes.optJSONObject(index));addView(createLabel(getContext().getString(ok?R.string.zz_geometry_rule_ok:R.string.zz_geometry_rule_mismatch,index+1)),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));}}
        }else{LinearLayout bins=addRow();for(int index=0;index<2;index++){final int bin=index;TextView button=addButton(getContext().getString(index==1?R.string.zz_geometry_yes:R.string.zz_geometry_no),"geometry-bin:"+index,bins,()->chooseBin(bin));button.setSelected(state.optInt(state.optInt(0)+6)==index);}}
    }
    public final LinearLayout addRow(){LinearLayout row=new LinearLayout(getContext());row.setBaselineAligned(false);addView(row,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));return row;}
    /**
     * Buttons share each row equally by weight, and every button starts disabled when the host is
     * inactive.
     */
    public final TextView addButton(String text,String tag,LinearLayout row,Runnable action){TextView button=createLabel(text);button.setTag(tag);button.setFocusable(true);button.setEnabled(host.isActive());button.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_geometry_touch));button.setBackground(new SelectionCardDrawable(button,false));button.setOnClickListener(view->action.run());LayoutParams params=new LayoutParams(0,LayoutParams.WRAP_CONTENT,1f);params.setMargins(getGap()/2,getGap()/2,getGap()/2,getGap()/2);row.addView(button,params);return button;}
    public final TextView createLabel(String text){TextView label=new TextView(getContext());label.setText(text);label.setGravity(Gravity.CENTER);label.setTextColor(getContext().getColor(R.color.zz_guided_ink));label.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.zz_geometry_text));label.setPadding(getGap(),getGap(),getGap(),getGap());return label;}
    public final boolean isRuleMode(){return "rule".equals(puzzle.optString("mode"));}
    /**
     * Shows the puzzle's repair text as an error and also logs it through the host.
     */
    public void reportRepair(){String message=puzzle.optString("repair");host.showMessage(message,true);host.recordEvent(message);}
    /**
     * Panel mode has its own goal text; getPlainPrompt always returns the ordinary prompt.
     */
    public String getPrompt(){return puzzle.optBoolean("visualGeometry359")?puzzle.optString("visualGoal359"):puzzle.optString("prompt");}
    public String getPlainPrompt(){return puzzle.optString("prompt");}
    /**
     * Choosing a shape resets the quarter turns to 0, so each shape starts at its own angle.
     */
    public void selectShape(int index){if(!host.isActive()||index<0||index>=puzzle.optJSONArray("shapes").length())return;JSONArray state=copyState();putValue(state,0,index);putValue(state,1,0);host.saveState(state);}
    /**
     * Turns wrap around, so 3 becomes 0.
     */
    public void rotate(){if(!host.isActive())return;JSONArray state=copyState();putValue(state,1,(state.optInt(1)+1)%4);host.saveState(state);}
    /**
     * Sets the bit of the selected shape, for example shape 2 ORs in 4.
     */
    public void markInspected(){if(!host.isActive())return;JSONArray state=copyState();int shape=state.optInt(0);putValue(state,2,state.optInt(2)|(1<<shape));host.saveState(state);}
    /**
     * Sorting a shape into a bin is refused with the repair message until that shape has been
     * inspected.
     */
    public void chooseBin(int value){if(!host.isActive()||isRuleMode()||value<0||value>1)return;JSONArray state=copyState();int shape=state.optInt(0);if((state.optInt(2)&(1<<shape))==0){reportRepair();return;}putValue(state,6+shape,value);host.saveState(state);}
    /**
     * Flipping a bit also clears the tested flag, so the player must test again before
     * matchesSolution can succeed.
     */
    public void toggleRule(int bit){if(!host.isActive()||!isRuleMode()||bit<0||bit>3)return;JSONArray state=copyState();if(state.optInt(5)==0){reportRepair();return;}putValue(state,3,state.optInt(3)^(1<<bit));putValue(state,4,0);host.saveState(state);}
    /**
     * The test needs all shapes inspected; it always sets the tested flag but sets the editable
     * flag only when some shape disagrees, so rule toggles stay locked until one test has failed.
     */
    public void testRules(){if(!host.isActive()||!isRuleMode())return;JSONArray state=copyState();JSONArray shapes=puzzle.optJSONArray("shapes");if(state.optInt(2)!=(1<<shapes.length())-1){reportRepair();return;}boolean repair=false;for(int index=0;index<shapes.length();index++){ShapeInfo info=new ShapeInfo(shapes.optJSONObject(index));repair|=info.matchesMask(state.optInt(3))!=checkPredicate(puzzle,shapes.optJSONObject(index));}putValue(state,4,1);if(repair)putValue(state,5,1);if(host.saveState(state)&&repair){host.showMessage(puzzle.optString("ruleRepair"),true);host.recordEvent(puzzle.optString("ruleRepair"));}}
    /**
     * For predicates other than parallel, right or triangle, the puzzle's targetRule mask decides
     * instead.
     */
    public static boolean checkPredicate(JSONObject puzzle,JSONObject shape){
        ShapeInfo info=new ShapeInfo(shape);
        switch(puzzle.optString("predicate")){
            case "parallel":return info.parallel;
            case "right":return info.rightAngled;
            case "triangle":return info.closed&&info.sideCount==3;
            default:return info.matchesMask(puzzle.optInt("targetRule"));
        }
    }
    /**
     * Converts the checked JSONException from indexed put into an unchecked exception so that
     * callers need no try block.
     */
    public static void putValue(JSONArray array,int index,int value){try{array.put(index,value);}catch(JSONException error){throw new IllegalStateException(error);}}
    public static final class ShapeInfo{
        public int sideCount;
        public boolean closed;
        public boolean rightAngled;
        public boolean equalSides;
        public boolean parallel;
        public int rightAngleCount;
        public int parallelPairCount;
        public boolean axisAligned;
        public ShapeInfo(JSONObject shape){
            JSONArray points=shape.optJSONArray("points");
            // An open path with n points has n-1 sides; rightAngled and parallel can be true only
            // for closed four-point shapes, and equalSides starts true and may only be cleared.
            int count=points.length();closed=shape.optBoolean("closed");sideCount=closed?count:count-1;rightAngled=closed&&count==4;equalSides=true;parallel=closed&&count==4;
            double firstLength=-1;
            for(int index=0;index<sideCount;index++){
                JSONArray start=points.optJSONArray(index),end=points.optJSONArray((index+1)%count);
                // The length here is squared, so the 0.003 tolerance below applies to squared
                // lengths.
                double vx=end.optDouble(0)-start.optDouble(0),vy=end.optDouble(1)-start.optDouble(1),length=vx*vx+vy*vy;
                // The first side sets the reference, and each later side must match it.
                if(firstLength<0)firstLength=length; else equalSides&=Math.abs(length-firstLength)<0.003;
                if(closed&&count==4){
                    JSONArray next=points.optJSONArray((index+2)%count);
                    double nx=next.optDouble(0)-end.optDouble(0),ny=next.optDouble(1)-end.optDouble(1);
                    // A dot product near zero means the next side is perpendicular; all four
                    // corners must pass.
                    rightAngled&=Math.abs(vx*nx+vy*ny)<0.003;
                    JSONArray oppositeEnd=points.optJSONArray((index+3)%count);
                    double ox=oppositeEnd.optDouble(0)-next.optDouble(0),oy=oppositeEnd.optDouble(1)-next.optDouble(1);
                    // This compares side i with side i+2, the opposite side; a cross product near
                    // zero means they are parallel, so both pairs must pass and the shape must be
                    // a parallelogram.
                    parallel&=Math.abs(vx*oy-vy*ox)<0.003;
                }
            }
            int rightCount=0,parallelCount=0;
            if(closed){
                for(int index=0;index<count;index++){
                    JSONArray p=points.optJSONArray(index),q=points.optJSONArray((index+1)%count),r=points.optJSONArray((index+2)%count);
                    double ax=q.optDouble(0)-p.optDouble(0),ay=q.optDouble(1)-p.optDouble(1);
                    double bx=r.optDouble(0)-q.optDouble(0),by=r.optDouble(1)-q.optDouble(1);
                    // Counts every corner of any closed shape whose adjacent sides have a
                    // near-zero dot product, so a square counts 4.
                    if(Math.abs(ax*bx+ay*by)<0.003)rightCount++;
                    // Only the first two sides are checked against their opposite sides, which
                    // covers each opposite pair once, so the count runs from 0 to 2; a trapezoid
                    // gives 1.
                    if(count==4&&index<2){JSONArray s=points.optJSONArray((index+3)%count);double cx=s.optDouble(0)-r.optDouble(0),cy=s.optDouble(1)-r.optDouble(1);if(Math.abs(ax*cy-ay*cx)<0.003)parallelCount++;}
                }
            }
            // Uses the shape's own angle only, so the player's quarter turns never change
            // axisAligned.
            rightAngleCount=rightCount;parallelPairCount=parallelCount;axisAligned=shape.optInt("angle")%90==0;
        }
        public boolean matchesMask(int rule){
            // Bits mean: 1 for closed with four sides, 2 for right-angled, 4 for equal sides and 8
            // for axis-aligned; a clear bit imposes nothing, so mask 0 matches every shape and
            // mask 5 matches a square.
            return ((rule&1)==0||(closed&&sideCount==4))
                    &&((rule&2)==0||rightAngled)
                    &&((rule&4)==0||equalSides)
                    &&((rule&8)==0||axisAligned);
        }
    }
    /**
     * Redraws from the host's current values each time, so it always shows the selected shape with
     * its current turns.
     */
    public final class BoardDrawView extends View{
        public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        public BoardDrawView(){super(GeometryLabModule.this.getContext());}
        @Override public void onDraw(Canvas canvas){
            super.onDraw(canvas);JSONObject shape=puzzle.optJSONArray("shapes").optJSONObject(host.values().optInt(0));JSONArray points=shape.optJSONArray("points");
            // Points are multiplied by 34% of the view's shorter side and drawn around the centre,
            // so a point at (1,0) lands just over a third of the way out.
            float size=Math.min(getWidth(),getHeight())*.34f;
            // Rotation is the shape's angle plus 90 degrees per quarter turn, and gold dots mark
            // the vertices once the shape has been inspected.
            canvas.save();canvas.translate(getWidth()/2f,getHeight()/2f);canvas.rotate(shape.optInt("angle")+host.values().optInt(1)*90);Path path=new Path();for(int index=0;index<points.length();index++){float x=(float)points.optJSONArray(index).optDouble(0)*size,y=(float)points.optJSONArray(index).optDouble(1)*size;if(index==0)path.moveTo(x,y);else path.lineTo(x,y);}if(shape.optBoolean("closed"))path.close();paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(getGap()*.7f);paint.setStrokeJoin(Paint.Join.ROUND);paint.setStrokeCap(Paint.Cap.ROUND);paint.setColor(getContext().getColor(R.color.zz_guided_green));canvas.drawPath(path,paint);if((host.values().optInt(2)&(1<<host.values().optInt(0)))!=0){paint.setStyle(Paint.Style.FILL);paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));for(int index=0;index<points.length();index++)canvas.drawCircle((float)points.optJSONArray(index).optDouble(0)*size,(float)points.optJSONArray(index).optDouble(1)*size,getGap()*.5f,paint);}canvas.restore();
        }
    }
}
