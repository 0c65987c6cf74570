/*
 * Places a title and a kind label either side by side or stacked. onMeasure chooses the mode and
 * stores it in stacked, and onLayout reads it. The label is measured first, so the width left for
 * the title can be computed from what remains.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/** 标题行：世界名与类型标签并排，空间不足或字体放大时改为上下排列。 */
public final class ZzAlbumTitleRow extends FrameLayout {

    /**
     * True when the label sits below the title; it is only meaningful after onMeasure has run.
     */
    public boolean stacked;

    public ZzAlbumTitleRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int gap = getResources().getDimensionPixelSize(R.dimen.zz_album_spec_gap_8);
        View title = findViewById(R.id.zz_world_name);
        View kind = findViewById(R.id.zz_album_kind);
        title.layout(0, 0, title.getMeasuredWidth(), title.getMeasuredHeight());
        int kindLeft = stacked ? 0 : title.getMeasuredWidth() + gap;
        // Side by side, the label is centred vertically against the row height; stacked, it starts
        // one gap below the title.
        int kindTop = stacked ? title.getMeasuredHeight() + gap : (getMeasuredHeight() - kind.getMeasuredHeight()) / 2;
        kind.layout(kindLeft, kindTop, kindLeft + kind.getMeasuredWidth(), kindTop + kind.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int gap = getResources().getDimensionPixelSize(R.dimen.zz_album_spec_gap_8);
        TextView title = findViewById(R.id.zz_world_name);
        View kind = findViewById(R.id.zz_album_kind);
        kind.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Stacks when the font scale exceeds 1.2 or when the unwrapped title text plus the gap and
        // the label is wider than the row; e.g. width 300, label 80 and gap 8 leave 212 px for the
        // title text.
        stacked = getResources().getConfiguration().fontScale > 1.2f
                || title.getPaint().measureText(title.getText().toString()) + gap
                        + kind.getMeasuredWidth() > width;
        // A stacked title takes the full width exactly; side by side it may use at most the width
        // left after the label and gap.
        int titleWidth = stacked ? width : width - kind.getMeasuredWidth() - gap;
        title.measure(
                MeasureSpec.makeMeasureSpec(titleWidth, stacked ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Stacked height adds both children and the gap; side by side the taller child sets the
        // row height.
        int height = stacked
                ? title.getMeasuredHeight() + gap + kind.getMeasuredHeight()
                : Math.max(title.getMeasuredHeight(), kind.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }
}
