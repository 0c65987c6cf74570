/*
 * Draws a turn-taking bridge-building panel and lets the player place the next tile through one
 * button. The host reports play state (playable, partner's turn, current step, animation
 * progress), and the JSON config gives the step total and a color list. refresh() reads both to
 * set the status text, the button's tile image and its enabled state, and BridgeCanvas redraws the
 * bridge from the same values on every draw. dispatchTouchEvent filters touches so a click fires
 * only when a press starts and ends on the button within the same step. accepts() takes a height
 * cap that onMeasure uses to choose between a stacked layout and a compact side-by-side layout.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

public final class BridgeView extends ViewGroup implements IndexCheck {
    /**
     * The panel polls these values on every refresh, draw and touch and never caches them. After
     * its state changes, the host must call refresh() for the status text and button state to
     * follow.
     */
    public interface BridgeHost {
        boolean isPlayable();
        float getProgress();
        boolean isPartnerTurn();
        int getCurrentStep();
        void onPlaceRequested();
    }


    public final JSONObject config;
    public final BridgeHost host;
    public final TextView titleView;
    public final TextView statusView;
    public final TextView hintView;
    public final BridgeCanvas canvasView;
    public final ImageButton placeButton;
    public final Drawable[] tileDrawables = new Drawable[9]; /* 0-1 drawn at both ends, 2-7 bridge tiles picked by color, 8 river. */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path clipPath = new Path();
    /**
     * Kept in step by onWindowFocusChanged. While it is false, isPlaceEnabled returns false, so a
     * press can neither start nor complete while another window has focus.
     */
    public boolean windowFocused = true;
    public boolean pressed;
    /**
     * Holds the step captured at ACTION_DOWN, or -1 when no press is active. A later event that
     * finds a different current step cancels the press, so a step that moves on mid-press cannot
     * be placed twice.
     */
    public int pressedIndex = -1;
    /**
     * Integer.MAX_VALUE means no cap, and with no cap onMeasure always picks the non-compact
     * layout.
     */
    public int maxHeight = Integer.MAX_VALUE;
    public float downX;
    public float downY;
    /**
     * onMeasure writes this and onLayout reads it, so layout relies on the choice made by the most
     * recent measure pass.
     */
    public boolean compactLayout;

    public BridgeView(Context context, JSONObject config, BridgeHost host) {
        super(context);
        this.config = config;
        this.host = host;
        setTag("bridge219-panel");
        setWillNotDraw(false);
        ResourceDrawable.preload(context, config);
        // Slots 0-7 are filled by appending the index to the bridge key, and the river sprite goes
        // into slot 8.
        for (int i = 0; i < 8; i++) tileDrawables[i] = new ResourceDrawable(context, "v219:bridge:" + i);
        tileDrawables[8] = new ResourceDrawable(context, "v219:river:0");
        titleView = createLabel("\u8f6e\u6d41\u642d\u5c0f\u6865", 20);
        statusView = createLabel("", 18);
        hintView = createLabel("\u653e\u4e00\u5757", 16);
        canvasView = new BridgeCanvas(); canvasView.setTag("gd-bridge"); addView(canvasView);
        placeButton = new ImageButton(context); placeButton.setTag("gd-place");
        placeButton.setContentDescription(context.getString(R.string.zz_bridge_place_access));
        placeButton.setBackgroundColor(Color.TRANSPARENT);
        placeButton.setPadding(dp(12), dp(6), dp(12), dp(6));
        placeButton.setScaleType(ImageView.ScaleType.FIT_CENTER); placeButton.setFocusable(true);
        // The enabled state is checked again at click time, because performClick, including clicks
        // from accessibility services, can reach this listener without passing through
        // dispatchTouchEvent.
        placeButton.setOnClickListener(v -> { if (isPlaceEnabled()) this.host.onPlaceRequested(); });
        addView(placeButton);
        // The title and hint labels are children but stay hidden, and onMeasure and onLayout never
        // measure or place them.
        titleView.setVisibility(GONE);
        hintView.setVisibility(GONE);
        refresh();
    }

    /**
     * Placing is allowed only while all four conditions hold. For example, with total 6, step 6
     * disables placing even on the player's turn.
     */
    public boolean isPlaceEnabled() {
        return windowFocused && host.isPlayable() && !host.isPartnerTurn()
                && host.getCurrentStep() < config.optInt("total");
    }

    public void resetPress() { pressed = false; pressedIndex = -1; placeButton.setPressed(false); placeButton.setScaleX(1f); placeButton.setScaleY(1f); invalidate(); }

    public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * The panel handles every touch itself instead of passing it to its children, so the button
     * responds only through this filter. A cancel, a second pointer or a disabled state drops any
     * press and consumes the event.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();
        boolean insidePlace = x >= placeButton.getLeft() && x < placeButton.getRight()
                && y >= placeButton.getTop() && y < placeButton.getBottom();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1 || !isPlaceEnabled()) { resetPress(); return true; }
        if (action == MotionEvent.ACTION_DOWN) {
            // The step is recorded only when the press lands on the enabled button. Returning
            // false on a miss means the rest of that gesture is not delivered here.
            resetPress(); pressed = insidePlace && placeButton.isEnabled(); pressedIndex = pressed ? host.getCurrentStep() : -1;
            downX = x; downY = y; placeButton.setPressed(pressed); placeButton.setScaleX(pressed ? 0.96f : 1f);
            placeButton.setScaleY(pressed ? 0.96f : 1f); invalidate(); return pressed;
        }
        // If the step has changed since ACTION_DOWN, for example because the partner placed a
        // tile, the press is aborted.
        if (pressedIndex != host.getCurrentStep()) { resetPress(); return true; }
        // A move beyond the system touch slop cancels the press. With a slop of 24 px, a drag of
        // (18, 18) measures about 25.5 px and cancels.
        if (action == MotionEvent.ACTION_MOVE && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { resetPress(); return true; }
        boolean shouldClick = pressed;
        if (action == MotionEvent.ACTION_UP) {
            // The click fires only if the press began on the enabled button and the finger is
            // still inside its bounds on release. resetPress runs before the click so the listener
            // sees cleared press state.
            boolean activate = shouldClick && insidePlace && placeButton.isEnabled();
            resetPress();
            if (activate) placeButton.performClick();
            return true;
        }
        // Any other event, such as a small move, is consumed only while a press is active.
        return shouldClick;
    }

    /**
     * Treats a zero or negative cap as no cap. Returns false when nothing changed. Otherwise it
     * forces layout on this view and on each ancestor up to and including the nearest ScrollView,
     * so the new cap applies on the next layout pass.
     */
    @Override public boolean accepts(int maxHeight) {
        int next = maxHeight > 0 ? maxHeight : Integer.MAX_VALUE;
        if (next == this.maxHeight) return false;
        this.maxHeight = next; forceLayout();
        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
            ((View) parent).forceLayout(); if (parent instanceof ScrollView) break;
        }
        return true;
    }

    public void refresh() {
        // A press left from an earlier step, or one made while disabled, is cleared before the
        // display is resynced.
        if (!isPlaceEnabled() || pressedIndex != host.getCurrentStep()) resetPress();
        int step = host.getCurrentStep();
        boolean finished = step >= config.optInt("total");
        boolean partner = host.isPartnerTurn();
        statusView.setText(finished ? R.string.zz_bridge_finished
                : partner ? R.string.zz_bridge_partner_turn : R.string.zz_bridge_child_turn);
        // The step is clamped to the last slot so the index stays valid after finishing. For
        // example, total 8 and step 8 show the tile for step 7.
        placeButton.setImageDrawable(tileDrawables[tileIndexFor(Math.min(step, config.optInt("total") - 1))]);
        placeButton.setEnabled(isPlaceEnabled());
        placeButton.setAlpha(placeButton.isEnabled() ? 1f : 0.35f);
        canvasView.invalidate();
        invalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        // Paints the panel background and a rounded plate under the transparent button, colored
        // pressed, ready or waiting. It runs before children draw, so the plate sits beneath the
        // button image.
        canvas.drawColor(0xfffffaec);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getContext().getColor(pressed ? R.color.zz_bridge_pressed
                : placeButton.isEnabled() ? R.color.zz_bridge_ready : R.color.zz_bridge_waiting));
        canvas.drawRoundRect(placeButton.getLeft(), placeButton.getTop(), placeButton.getRight(), placeButton.getBottom(), dp(18), dp(18), paint);
    }

    /**
     * The button gets fixed resource sizes, and the status text gets the header width that
     * remains. If the cap leaves under 180dp for the board below the header, the compact layout is
     * used. For example, a 48dp header and a 220dp cap leave 220 - 48 - 16 = 156dp, so the layout
     * is compact.
     */
    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), gap = dp(8);
        int actionWidth = getResources().getDimensionPixelSize(R.dimen.zz_bridge_action_width);
        int actionHeight = getResources().getDimensionPixelSize(R.dimen.zz_bridge_action_height);
        measureExactly(placeButton, actionWidth, actionHeight);
        statusView.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width - actionWidth - gap * 3), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int headerHeight =Math.max(actionHeight, statusView.getMeasuredHeight());
        int contentWidth = width - gap * 2;
        int maxBoard = Math.min(contentWidth, getResources().getDimensionPixelSize(
                width < dp(600) ? R.dimen.zz_bridge_board_phone : R.dimen.zz_bridge_board_large));
        compactLayout = maxHeight - headerHeight - gap * 2 < dp(180);
        statusView.setMaxLines(compactLayout ? 3 : 2);
        if (compactLayout) {
            int statusWidth = actionWidth + gap;
            statusView.measure(MeasureSpec.makeMeasureSpec(statusWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The compact board is square, limited by the width left beside the status column and
            // by the cap. It is at least 96dp unless the width forces it smaller.
            int board = Math.min(width - statusWidth - gap *3,Math.max(dp(96), maxHeight - gap*2));
            measureExactly(canvasView, board, board);
            // The height is the taller of the board and the status-plus-button column, plus one
            // gap above and one below.
            setMeasuredDimension(width,Math.max(board,statusView.getMeasuredHeight()
                    + actionHeight + gap) + gap * 2);
            return;
        }
        // The normal board is square, limited by the phone or large-screen size (chosen at 600dp
        // width) and by the height left under the header, and at least 96dp unless maxBoard is
        // smaller.
        int board = Math.min(maxBoard,
                Math.max(dp(96), maxHeight - headerHeight - gap * 2));
        measureExactly(canvasView, board, board);
        setMeasuredDimension(width, headerHeight + canvasView.getMeasuredHeight() + gap * 2);
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // When compact, the board sits at the left, vertically centered, and the status and button
        // are stacked as one centered block against the right edge. Otherwise the status and
        // button each center within the header row, and the board centers horizontally beneath it.
        int gap = dp(8), headerHeight = Math.max(placeButton.getMeasuredHeight(), statusView.getMeasuredHeight());
        if (compactLayout) {
            layoutAt(canvasView, gap, (getHeight() - canvasView.getMeasuredHeight()) / 2);
            int actionTop = (getHeight() - statusView.getMeasuredHeight()
                    - placeButton.getMeasuredHeight() - gap) / 2;
            layoutAt(statusView, getWidth() - gap - statusView.getMeasuredWidth(), actionTop);
            layoutAt(placeButton, getWidth() - gap - placeButton.getMeasuredWidth(),
                    actionTop + statusView.getMeasuredHeight() + gap);
            return;
        }
        layoutAt(statusView, gap, (headerHeight - statusView.getMeasuredHeight()) / 2);
        layoutAt(placeButton, getWidth() - gap - placeButton.getMeasuredWidth(),
                (headerHeight - placeButton.getMeasuredHeight()) / 2);
        layoutAt(canvasView, (getWidth() - canvasView.getMeasuredWidth()) / 2, headerHeight + gap);
    }
    /**
     * Sizes are clamped to at least 1 px, so a negative width left over in tight space never
     * reaches a measure spec.
     */
    public void measureExactly(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }
    public void layoutAt(View view, int x, int y) {
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    /**
     * Losing focus clears any press, and refresh() then disables the button through windowFocused.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); windowFocused = hasWindowFocus; resetPress(); refresh(); }

    /**
     * Each label is added as a child of this panel at creation.
     */
    public TextView createLabel(String text, int sp) {
        TextView label = new TextView(getContext()); label.setText(text); label.setTextSize(sp);
        label.setTextColor(0xff354b32); label.setGravity(Gravity.CENTER); label.setMaxLines(2);
        label.setIncludeFontPadding(false); addView(label); return label;
    }

    /**
     * The colors repeat every six steps, and the entry read is shifted by 2 into the bridge-tile
     * slots. For example, step 7 reads colors[1], and a value of 3 there selects tile index 5.
     */
    public int tileIndexFor(int step) { return config.optJSONArray("colors").optInt(step % 6) + 2; }

    public void drawTile(Canvas canvas, int index, RectF rect) {
        Drawable drawable = tileDrawables[index];
        // These drawables are shared and drawn at many positions, so their previous bounds are
        // saved and restored around each draw.
        Rect original = new Rect(drawable.getBounds());
        drawable.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        drawable.draw(canvas); drawable.setBounds(original);
    }

    @Override public void onDetachedFromWindow() { resetPress(); super.onDetachedFromWindow(); }
    /**
     * Paints the river, the two rails, placed tiles, dashed empty slots, the two end tiles, a ring
     * on the side whose turn it is, and the partner's tile gliding into place.
     */
    public final class BridgeCanvas extends View {
        public BridgeCanvas() { super(BridgeView.this.getContext()); }

        @Override public void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Clips everything to the same 18dp rounded corners as the plate behind the button.
            int save = canvas.save(); clipPath.rewind();
            clipPath.addRoundRect(new RectF(0, 0, w, h), dp(18), dp(18), Path.Direction.CW);
            canvas.clipPath(clipPath); drawTile(canvas, 8, new RectF(0, 0, w, h));
            int total = config.optInt("total"), step = host.getCurrentStep();float left = w * .16f,right = w*.84f;
            // The slots span 16% to 84% of the width, split evenly among total, and each slot is
            // 2.1 slot widths tall. For example, width 500 and total 10 give a slot width of 34
            // and a height of 71.4.
            float dx = (right-left) /total, y = h * .42f, bottom = y + dx * 2.1f; paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(5)); paint.setColor(0xff795231); canvas.drawLine(left-dp(7),y+dp(10),right+dp(7),y+dp(10), paint);
            canvas.drawLine(left-dp(7),bottom-dp(10),right+dp(7),bottom-dp(10), paint); paint.setStyle(Paint.Style.FILL);
            for (int i=0;i<total;i++) {
                RectF rect = new RectF(left+i*dx,y,left+(i+1)*dx,bottom);
                if (i<step) drawTile(canvas,tileIndexFor(i),rect);
                else { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(i==step?2:1));
                    paint.setColor(i==step?0xfffff0b5:0x88fff6dc);paint.setPathEffect(new DashPathEffect(new float[]
                            {dp(5),dp(5)},0));canvas.drawRoundRect(rect,dp(6),dp(6),paint); paint.setPathEffect(null);
                    paint.setStyle(Paint.Style.FILL); }
            }
            boolean partner = host.isPartnerTurn(), finished = step>=total;float buildingY=h*.33f,buildingTop=h*.08f;
            drawTile(canvas,0,new RectF(w*.01f,buildingTop,w*.22f,buildingTop+buildingY));
            drawTile(canvas,1,new RectF(w*.78f,buildingTop,w*.99f,buildingTop+buildingY));
            // The ring sits at the right end (89% of width) on the partner's turn and at the left
            // end (11%) otherwise, and is hidden once finished.
            if(!finished){float face=w*(partner?.89f:.11f);paint.setColor(0xfffff2bd);paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3));canvas.drawOval(face-w*.1f,h*.065f,face+w*.1f,h*.43f,paint);paint.setStyle(Paint.Style.FILL);}
            // Progress is clamped to 0..1 and moves the tile from 75% width and 40% height toward
            // the center of the current slot, growing from half to full size. At p = 0.5 the tile
            // is halfway there at 75% size.
            if(partner&&!finished&&host.isPlayable()){float p=Math.max(0f,Math.min(1f,host.getProgress()));float sx=w*.75f;
                float startx=sx+((left+(step+.5f)*dx)-sx)*p,sy=h*.4f+(((y+bottom)/2f)-h*.4f)*p,pieceScale=.5f+p*.5f;
                drawTile(canvas,tileIndexFor(step),new RectF(startx-dx*pieceScale/2,sy-(bottom-y)*pieceScale/2,startx+dx*pieceScale/2,sy+(bottom-y)*pieceScale/2));
                // Redraws about every 32 ms while the view is visible and focused, so the
                // animation follows getProgress without a timer of its own.
                if(isAttachedToWindow()&&hasWindowFocus()&&isShown())postInvalidateDelayed(32);}
            canvas.restoreToCount(save);
        }
    }
}
