/*
 * Follows one or two fingers along polylines taken from a game's JSON, in coordinates normalized
 * to the view size, and draws those paths with an optional fold animation and posed figure.
 * handleTouch claims a lane when a finger lands near a track's first point and feeds each move to
 * advanceTrack, which steps the lane's point index or sets cancelled. On lift, handleTouch asks
 * isGestureComplete, then runs the success or failure callback. The touch path writes the public
 * state that drawGesture reads, and reset clears it before every new ACTION_DOWN.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PathGestureTracker {
    public final View view;
    /**
     * One Paint is reused for every shape, so each step sets the style, color, width, alpha or
     * path effect it needs and puts alpha back to 255 and the path effect back to null afterwards.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final FigureRenderer poseRenderer;
    /**
     * gesture is the "gesture182" object taken on the last ACTION_DOWN and is null after reset.
     * Once cancelled is set, only reset clears it. progress is the 0 to 1 share of the first track
     * covered, which drawing uses to blend the pose and pick the fold frame.
     */
    public JSONObject gesture; public boolean engaged, cancelled; public float progress;
    /**
     * Lane 0 follows "path" and lane 1 follows "second". A pointer id of -1 marks a free lane. A
     * frame index is the next point to reach, so it equals the track length once every point is
     * passed. holdStartTime is the uptime at which all lanes rested on their ends, or 0.
     */
    public int[] pointerIds = new int[]{-1,-1}; public int[] frameIndices = new int[]{0,0}; public float[] touchX = new float[2], touchY = new float[2]; public long touchStartTime, holdStartTime;
    public PathGestureTracker(View view){ this.view=view; poseRenderer=new FigureRenderer(view.getContext()); }
    public int resolveColor(int resource){ return view.getContext().getColor(resource); }
    /**
     * Engaged is checked before gesture is read, because gesture is null after reset. With holdMs
     * 500 and a hold begun at uptime 1000, a call at 1400 returns false and a call at 1500 returns
     * true.
     */
    public boolean isGestureComplete(){
        if(cancelled||!engaged)return false;
        int lines=gesture.has("second")?2:1;
        for(int i=0;i<lines;i++){
            if(pointerIds[i]<0||frameIndices[i]<getTrack(i).length())return false;
        }
        long requiredHold=gesture.optLong("holdMs",0);
        return requiredHold==0 || holdStartTime>0 && SystemClock.uptimeMillis()-holdStartTime>=requiredHold;
    }
    /**
     * Distance in normalized units, so (0.5, 0.5) to [0.8, 0.9] gives 0.5. Because x is scaled by
     * width and y by height, a fixed radius covers more pixels along the view's longer side.
     */
    public float distanceTo(float x,float y,JSONArray point){ return (float)Math.hypot(x-point.optDouble(0),y-point.optDouble(1)); }
    /**
     * Draws in teaching mode, with the "pose188" figure and solid lines. A false teaching flag or
     * "visualStage188" switches drawGesture to a managed style scaled by min(density, shorter side
     * / 300); density 3 on a 600 by 900 view gives 2. The managed style draws thin lines over a
     * paper-colored underlay, a ring as the touch marker, and a hold arc that requests frames
     * until it is full. Points at or past a lane's frame index are drawn at alpha 90.
     */
    public void draw(Canvas canvas, JSONObject game){ drawGesture(canvas,game,true); }
    // Paths are stored in normalized coordinates and scaled to the view size when drawn.
    public void drawGesture(android.graphics.Canvas canvas, org.json.JSONObject game, boolean teaching){ JSONObject geometry = game.optJSONObject("gesture182"); float width=view.getWidth(), height=view.getHeight(); JSONArray stable188 = game.optJSONArray("pose188"); if(teaching&&stable188!=null){ float[] landmarks188 = new float[5]; for(int index=0;index<5;index++)landmarks188[index]=(float)stable188.optDouble(index); poseRenderer.drawBody(canvas, width*.50f,height*.32f,Math.min(width*.35f,height*.44f),landmarks188); } if(geometry==null)return; if(game.has("fold182")) drawFold(canvas, game.optJSONObject("fold182"), engaged?progress:0f, width,height); if(teaching&&geometry.has("pose")){ JSONArray target=geometry.optJSONArray("pose"); float[] animatedPose=new float[]{-.33f,.65f,.33f,.65f,0}; JSONArray from=geometry.optJSONArray("fromPose188"); if(from!=null) for(int i=0;i<5;i++)animatedPose[i]=(float)from.optDouble(i); float blend=engaged?progress:0f; for(int i=0;i<5;i++)animatedPose[i]+=(target.optDouble(i)-animatedPose[i])*blend; poseRenderer.drawBody(canvas,width*.50f,height*.32f,Math.min(width*.35f,height*.44f),animatedPose); } boolean managedGame=!teaching||game.optBoolean("visualStage188",false); float density=view.getResources().getDisplayMetrics().density; float scale=managedGame?Math.min(density,Math.min(width,height)/300f):density; for(int lineIndex=0;lineIndex<(geometry.has("second")?2:1);lineIndex++){ JSONArray line=geometry.optJSONArray(lineIndex==0?"path":"second"); paint.setColor(resolveColor(lineIndex==0? R.color.zz_fg_green:R.color.zz_sort_yellow)); paint.setStrokeWidth(scale*(managedGame?2:4)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); Path path=new Path(); for(int pointIndex=0;pointIndex<line.length();pointIndex++){ JSONArray point=line.optJSONArray(pointIndex); float x=(float)point.optDouble(0)*width,y=(float)point.optDouble(1)*height; if(pointIndex==0)path.moveTo(x,y); else path.lineTo(x,y);} if(!teaching)paint.setPathEffect(new android.graphics.DashPathEffect(new float[]{scale*5,scale*5},0)); if(managedGame){ int ink=paint.getColor(); paint.setColor(resolveColor(R.color.zz_game_paper)); paint.setStrokeWidth(scale*5); canvas.drawPath(path,paint); paint.setColor(ink); paint.setStrokeWidth(scale*(managedGame?2:4)); } canvas.drawPath(path,paint); paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL); for(int pointIndex=0;pointIndex<line.length();pointIndex++){ JSONArray point=line.optJSONArray(pointIndex); paint.setAlpha(pointIndex>=frameIndices[lineIndex]?90:255); canvas.drawCircle((float)point.optDouble(0)*width,(float)point.optDouble(1)*height,(pointIndex==0||pointIndex==line.length()-1?(managedGame?8:12):(managedGame?2:4))*scale,paint);} paint.setAlpha(255); if(engaged&&pointerIds[lineIndex]>=0){ if(managedGame){paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2*scale); paint.setAlpha(190);} canvas.drawCircle(touchX[lineIndex]*width,touchY[lineIndex]*height,14*scale,paint); paint.setStyle(Paint.Style.FILL); paint.setAlpha(255);} if(managedGame&&engaged&&holdStartTime>0&&geometry.optLong("holdMs",0)>0){JSONArray last=line.optJSONArray(line.length()-1);float x=(float)last.optDouble(0)*width,y=(float)last.optDouble(1)*height,radius=20*scale;float progress=Math.min(1f,(float)(SystemClock.uptimeMillis()-holdStartTime)/geometry.optLong("holdMs"));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(3*scale);canvas.drawArc(x-radius,y-radius,x+radius,y+radius,-90,360*progress,false,paint);paint.setStyle(Paint.Style.FILL);if(progress<1&&view.isAttachedToWindow())view.postInvalidateOnAnimation();} } }
    /**
     * A fixed "frame" overrides the animation. Otherwise the frame is round((count - 1) *
     * progress), clamped, so five frames at progress 0.6 pick frame 2. Each quad is scaled by the
     * shorter view side around (0.5, 0.39), which keeps its proportions, and its label sits at the
     * mean of its four corners.
     */
    public void drawFold(Canvas canvas,JSONObject fold,float animationProgress,float width,float height){ JSONArray frames=fold.optJSONArray("frames"); if(frames==null)return; int requestedFrame=fold.has("frame")?fold.optInt("frame"):Math.round((frames.length()-1)*animationProgress); JSONArray shapes=frames.optJSONArray(Math.max(0,Math.min(frames.length()-1,requestedFrame))); for(int index=0;index<shapes.length();index++){ JSONObject shape=shapes.optJSONObject(index); JSONArray points=shape.optJSONArray("points"); Path path=new Path(); float centerX=0,centerY=0; for(int pointIndex=0;pointIndex<4;pointIndex++){ JSONArray point=points.optJSONArray(pointIndex); float scale=Math.min(width,height); float x=width*.50f+((float)point.optDouble(0)-.50f)*scale,y=height*.39f+((float)point.optDouble(1)-.39f)*scale; centerX+=x; centerY+=y; if(pointIndex==0)path.moveTo(x,y); else path.lineTo(x,y); } path.close(); paint.setStyle(Paint.Style.FILL); paint.setColor(Color.parseColor(shape.optString("color"))); canvas.drawPath(path,paint); paint.setColor(resolveColor(R.color.zz_game_ink)); paint.setStrokeWidth(view.getResources().getDisplayMetrics().density); paint.setStyle(Paint.Style.STROKE); canvas.drawPath(path,paint); paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(view.getResources().getDimension(R.dimen.zz_sc181_hotspot_text)); canvas.drawText(shape.optString("label"),centerX/4,centerY/4,paint); } }
    // Advances along the track when near the next point and cancels if the touch strays too far from the current segment.
    public void advanceTrack(int lineIndex,float x,float y){JSONArray line=getTrack(lineIndex);touchX[lineIndex]=x;touchY[lineIndex]=y;float radius=(float)gesture.optDouble("radius",.12);if(frameIndices[lineIndex]<line.length()){JSONArray next=line.optJSONArray(frameIndices[lineIndex]);JSONArray previous=line.optJSONArray(frameIndices[lineIndex]-1);float segmentLength=distanceTo((float)previous.optDouble(0),(float)previous.optDouble(1),next);float nearLimit=Math.min(radius,Math.max(.018f,segmentLength*.42f));if(distanceTo(x,y,next)<nearLimit)frameIndices[lineIndex]++;}int from=Math.max(0,frameIndices[lineIndex]-1),to=Math.min(line.length()-1,frameIndices[lineIndex]);JSONArray start=line.optJSONArray(from),end=line.optJSONArray(to);float ax=(float)start.optDouble(0),ay=(float)start.optDouble(1),dx=(float)end.optDouble(0)-ax,dy=(float)end.optDouble(1)-ay,px=x-ax,py=y-ay;float amount=Math.max(0,Math.min(1,(px*dx+py*dy)/Math.max(.00001f,dx*dx+dy*dy)));double off=Math.hypot(px-dx*amount,py-dy*amount);if(off>radius*1.65f)cancelled=true;progress=Math.max(0,Math.min(1,(frameIndices[0]-1+amount)/Math.max(1,getTrack(0).length()-1)));}
    public JSONArray getTrack(int lineIndex){ return gesture.optJSONArray(lineIndex==0?"path":"second"); }
    /**
     * gesture becomes null here, so track lookups must wait for the next ACTION_DOWN. Invalidating
     * redraws the paths without progress marks.
     */
    public void reset(){ gesture=null; engaged=false; cancelled=false;pointerIds[1]=pointerIds[0]=-1;frameIndices[1]=frameIndices[0]=0; progress=0;holdStartTime=0; view.invalidate(); }
    /**
     * The frame index starts at 1 because advanceTrack treats point index - 1 as the current
     * segment's start. A touch advances once it is within min(radius, max(0.018, 0.42 * segment
     * length)) of the next point, so a 0.2 segment with radius 0.12 needs 0.084. The trace is
     * cancelled when the touch is more than 1.65 * radius off the segment. On a five-point first
     * track at index 3 with half the segment done, progress is (2 + 0.5) / 4 = 0.625.
     */
    public boolean tryClaimPointer(int lineIndex,int pointerId,float x,float y){ JSONArray line=getTrack(lineIndex); if(line==null||distanceTo(x,y,line.optJSONArray(0))>gesture.optDouble("radius",.12))return false; pointerIds[lineIndex]=pointerId; touchX[lineIndex]=x; touchY[lineIndex]=y; frameIndices[lineIndex]=1; return true; }
    /**
     * Returns false only when there is no "gesture182". Engaging a lane stops the parent from
     * intercepting the trace. A second finger must claim the free lane or the trace is cancelled.
     * While only one of two lanes is held, that finger must stay within 0.07 of its start.
     * "sync182" cancels the trace when the lanes' fractions differ by more than 0.36. Lifting any
     * finger ends the gesture, and completion is read before reset.
     */
    public boolean handleTouch(MotionEvent event,JSONObject game,boolean interactive,Runnable onComplete,Runnable onInvalidGesture){ JSONObject geometry = game.optJSONObject("gesture182"); if(geometry==null)return false; int action=event.getActionMasked(); float width=view.getWidth(),height=view.getHeight(); if(!interactive){ reset(); view.getParent().requestDisallowInterceptTouchEvent(false); return true; } if(action==MotionEvent.ACTION_DOWN){ reset(); gesture=geometry; touchStartTime=event.getEventTime(); int preferredLane=0; if(game.optBoolean("visualMotor312")&&gesture.has("second")&&this.distanceTo(event.getX()/width,event.getY()/height,getTrack(1).optJSONArray(0))<this.distanceTo(event.getX()/width,event.getY()/height,getTrack(0).optJSONArray(0)))preferredLane=1; engaged=tryClaimPointer(preferredLane,event.getPointerId(0),event.getX()/width,event.getY()/height); if(!engaged&&gesture.has("second"))engaged=tryClaimPointer(1-preferredLane,event.getPointerId(0),event.getX()/width,event.getY()/height); view.getParent().requestDisallowInterceptTouchEvent(engaged); view.invalidate(); return true; } if(!engaged)return true; if(action==MotionEvent.ACTION_CANCEL){reset();view.getParent().requestDisallowInterceptTouchEvent(false);return true;} if(action==MotionEvent.ACTION_POINTER_DOWN){int index=event.getActionIndex(),lane=pointerIds[0]<0?0:1;if(!gesture.has("second")||pointerIds[lane]>=0||!tryClaimPointer(lane,event.getPointerId(index),event.getX(index)/width,event.getY(index)/height))cancelled=true;view.getParent().requestDisallowInterceptTouchEvent(!cancelled);} if(action==MotionEvent.ACTION_MOVE||action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){ for(int lane=0;lane<2;lane++){int pointerId=pointerIds[lane]; if(pointerId<0)continue; int index=event.findPointerIndex(pointerId); if(index<0){cancelled=true;continue;} advanceTrack(lane,event.getX(index)/width,event.getY(index)/height);} if(gesture.has("second")&&(pointerIds[0]<0||pointerIds[1]<0)) for(int lane=0;lane<2;lane++) if(pointerIds[lane]>=0&&distanceTo(touchX[lane],touchY[lane],getTrack(lane).optJSONArray(0))>.07f)cancelled=true; if(gesture.optBoolean("sync182")&&Math.abs((frameIndices[0]-1f)/Math.max(1,getTrack(0).length()-1)-(frameIndices[1]-1f)/Math.max(1,getTrack(1).length()-1))>.36f)cancelled=true; boolean ready=!cancelled; for(int lane=0;lane<(gesture.has("second")?2:1);lane++)ready&=pointerIds[lane]>=0&&frameIndices[lane]>=getTrack(lane).length()&&distanceTo(touchX[lane],touchY[lane],getTrack(lane).optJSONArray(getTrack(lane).length()-1))<=gesture.optDouble("radius",.12); if(ready){if(holdStartTime==0)holdStartTime=SystemClock.uptimeMillis();}else holdStartTime=0; } if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){boolean complete=isGestureComplete();reset();view.getParent().requestDisallowInterceptTouchEvent(false);if(complete){view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);onComplete.run();}else onInvalidGesture.run();view.performClick();} view.invalidate(); return true; }
}
