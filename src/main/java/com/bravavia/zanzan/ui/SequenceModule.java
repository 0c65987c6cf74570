/*
 * A panel where the user orders four cars of lengths 0 to 3 into four slots, while the StageHost
 * owns the seat array and performs every move. For each slot, values() gives the car length it
 * holds, or a negative number if the slot is empty. Slot rows show the seated cars, and the
 * waiting row for a length appears only while no slot holds that length. One tap selects a car and
 * a second tap swaps or places it through swapSlots; refreshState then redraws everything from the
 * host's array.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SequenceModule extends ActionPanelLayout {
    /**
     * isReady gates interaction through isActionable, and swapSlots returns whether the move
     * happened, which decides whether the selection is cleared.
     */
    public interface StageHost {
        boolean isReady();
        JSONArray values();
        boolean swapSlots(int fromSlot, int toSlot);
        void speakPrompt(String text);
    }

    public final JSONObject data;
    public final StageHost host;
    /**
     * Indexed by slot position, while waitSlots is indexed by car length.
     */
    public final SlotView[] slots = new SlotView[4];
    public final SlotView[] waitSlots = new SlotView[4];
    public final TextView titleText;
    public final TextView explanationText;
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final ImageButton removeButton;
    public final LinearLayout waitContainer;
    /**
     * refreshState compares this by identity to notice when the host hands back a new array.
     */
    public JSONArray lastSeats;
    /**
     * Holds the selected car's length (0 to 3), not a slot position; -1 means nothing is selected.
     */
    public int selectedIndex = -1;
    public boolean expanded;

    public SequenceModule(Context context, JSONObject data, StageHost host) {
        super(context);
        this.data = data;
        this.host = host;
        setTag("train372-stage");
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        titleText = createLabel("选车厢，再选位置", 13);
        header.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听排序要求", "t372-hear",
                () -> host.speakPrompt(data.optString("prompt")));
        readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整排序要求", "t372-read",
                () -> {
                    expanded = !expanded;
                });
        header.addView(hearButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        header.addView(readButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        explanationText = createLabel(data.optString("prompt") + "\n" + data.optString("explanation"), 15);
        addView(explanationText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (int i = 0; i < 4; i++) {
            int index = i;
            slots[i] = new SlotView(context, index, false);
            slots[i].setTag("t372-slot:" + index);
            slots[i].setFocusable(true);
            slots[i].setOnClickListener(_v -> {
                if (!canInteract()) {
                    return;
                }
                // optInt yields 0 when the entry is missing or is not a number.
                int slotValue = host.values().optInt(index);
                // Example with seats [2, -1, 0, 1] and nothing selected: tapping slot 0 selects
                // length 2, while tapping slot 1 selects nothing because it is empty.
                if (selectedIndex < 0) {
                    if (slotValue >= 0) {
                        selectedIndex = slotValue;
                    }
                } else if (selectedIndex == slotValue || host.swapSlots(index, selectedIndex)) {
                    selectedIndex = -1;
                }
                refreshState();
            });
            // Rows shrink from 60 dp to 52 dp when the font scale is above 1.2, for example at
            // 1.3.
            float height = getResources().getConfiguration().fontScale > 1.2f ? 52 : 60;
            addView(slots[i], new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(height)));
        }
        waitContainer = new LinearLayout(context);
        waitContainer.setOrientation(LinearLayout.VERTICAL);
        waitContainer.setBaselineAligned(false);
        addView(waitContainer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (int i = 0; i < 4; i++) {
            int index = i;
            waitSlots[i] = new SlotView(context, index, true);
            waitSlots[i].setTag("t372-wait:" + index);
            waitSlots[i].setFocusable(true);
            waitSlots[i].setOnClickListener(_v -> {
                if (!canInteract()) {
                    return;
                }
                selectedIndex = index;
                refreshState();
            });
            float height = getResources().getConfiguration().fontScale > 1.2f ? 52 : 60;
            waitContainer.addView(waitSlots[i], new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(height)));
        }
        removeButton = createActionButton(ForestActionIcon.ForestAction.TAKE_BLOCK, "取回选中的车厢", "t372-remove",
                () -> {
                    // Searches the slots for the selected car and asks the host to move it out,
                    // passing -1 as the target; the search stops at the first hit even when the
                    // swap is refused.
                    for (int slot = 0; slot < 4; slot++) {
                        if (host.values().optInt(slot) == selectedIndex) {
                            if (host.swapSlots(slot, -1)) {
                                selectedIndex = -1;
                            }
                            return;
                        }
                    }
                });
        removeButton.setContentDescription("取回选中的车厢");
        header.addView(removeButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        refreshState();
    }

    @Override public boolean isActionable() { return host != null && host.isReady(); }
    @Override public Object currentState() { return host.values(); }

    @Override public void refreshState() {
        JSONArray seats = host.values();
        // A different array instance means the host changed the seats, so a stale selection is
        // dropped.
        if (lastSeats != seats) {
            selectedIndex = -1;
            lastSeats = seats;
        }
        explanationText.setVisibility(expanded ? VISIBLE : GONE);
        String[] names = new String[] {"最短车厢", "第二种长度车厢", "第三种长度车厢", "最长车厢"};
        boolean hasWaiting = false;
        for (int slot = 0; slot < 4; slot++) {
            int length = seats.optInt(slot);
            slots[slot].setVisibility(expanded ? GONE : VISIBLE);
            slots[slot].setEnabled(canInteract());
            // A slot shows as selected when it holds the selected car; empty slots, with negative
            // lengths, never match.
            slots[slot].setSelected(length >= 0 && selectedIndex == length);
            slots[slot].setContentDescription("第" + (slot + 1) + "个位置，"
                    + (length < 0 ? "空位" : names[length])
                    + (selectedIndex >= 0 ? "，点这里交换或放入" : "，点选车厢"));
            slots[slot].invalidate();
            // A car is still waiting while no slot holds it.
            boolean placed = false;
            // Here slot also stands for a car length: with seats [2, -1, 0, 1], lengths 0, 1 and 2
            // are placed, so only waiting row 3 stays visible and hasWaiting becomes true.
            for (int other = 0; other < 4; other++) {
                placed |= seats.optInt(other) == slot;
            }
            waitSlots[slot].setVisibility(expanded || placed ? GONE : VISIBLE);
            waitSlots[slot].setEnabled(canInteract());
            waitSlots[slot].setSelected(selectedIndex == slot);
            waitSlots[slot].setContentDescription("待放车厢，长度种类" + (slot + 1));
            waitSlots[slot].invalidate();
            hasWaiting |= !placed;
        }
        waitContainer.setVisibility(!expanded && hasWaiting ? VISIBLE : GONE);
        removeButton.setVisibility(VISIBLE);
        // The take-back button stays visible but works only while a car is selected and the panel
        // is collapsed.
        removeButton.setEnabled(canInteract() && !expanded && selectedIndex >= 0);
        titleText.setText(selectedIndex < 0 ? "选车厢，再选位置" : "点另一个位置交换");
        hearButton.setEnabled(canInteract());
        readButton.setEnabled(canInteract());
    }

    /**
     * Draws one row: a waiting row always shows the car whose length equals its index, and a slot
     * row shows whatever the host's array holds for its slot position.
     */
    public final class SlotView extends View {
        public final int index;
        public final boolean waiting;
        public final Drawable[] icons = new Drawable[4];
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public SlotView(Context context, int index, boolean waiting) {
            super(context);
            this.index = index;
            this.waiting = waiting;
            for (int length = 0; length < 4; length++) {
                icons[length] = new ResourceDrawable(context, "v372:t:" + length);
            }
            setBackground(buildStateBackground());
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Read on every draw, so a slot row reflects the host's current array without keeping
            // its own copy.
            int length = waiting ? index : host.values().optInt(index);
            float width = getWidth();
            float height = getHeight();
            float left = dpToPx(32);
            float right = width - dpToPx(7);
            paint.setColor(0xffb8a479);
            paint.setStrokeWidth(dpToPx(1));
            canvas.drawLine(left, height - dpToPx(7), right, height - dpToPx(7), paint);
            if (!waiting) {
                paint.setTextSize(dpToPx(13));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(0xff6c593e);
                canvas.drawText(String.valueOf(index + 1), dpToPx(15), height * 0.58f, paint);
                paint.setColor(0xff698065);
                canvas.drawLine(left, dpToPx(4), left, height - dpToPx(4), paint);
            }
            if (length < 0) {
                paint.setColor(0xffc4b895);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1));
                canvas.drawRoundRect(left + dpToPx(5), dpToPx(11), right - dpToPx(6), height - dpToPx(13), dpToPx(7), dpToPx(7), paint);
                paint.setStyle(Paint.Style.FILL);
                return;
            }
            int[] widths = new int[] {490, 680, 950, 1230};
            // The car height is capped by the row height and by the span divided by 5.65, and each
            // width keeps the ratio widths[length] : 217. For example, with a 565 px span and a
            // tall row the height is 100 px, so the longest car is 1230 x 100 / 217, about 567 px
            // wide, and the shortest is about 226 px.
            float artworkHeight = Math.min(height - dpToPx(14), (right - left) / 5.65f);
            float artworkWidth = widths[length] * artworkHeight / 217f;
            // The car's bottom sits 8 dp above the row bottom, just above the baseline drawn at 7
            // dp.
            float top = height - dpToPx(8) - artworkHeight;
            icons[length].setBounds(Math.round(left), Math.round(top),
                    Math.round(left + artworkWidth), Math.round(top + artworkHeight));
            icons[length].draw(canvas);
        }

    }
}
