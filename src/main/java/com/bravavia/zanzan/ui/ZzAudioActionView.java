/*
 * Draws a text view's top compound drawable and its label as one vertically centred block, icon
 * above text, in place of the default compound-drawable layout. Without a top drawable it falls
 * back to normal drawing. The play control gets a larger icon and its own tint.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

/** 音频动作组件：图标和文字作为一组居中绘制。 */
public final class ZzAudioActionView extends AppCompatTextView {

    public ZzAudioActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable icon = getCompoundDrawables()[1];
        if (icon == null) {
            super.onDraw(canvas);
            return;
        }
        int iconSize = getResources().getDimensionPixelSize(getId() == R.id.audio_play
                ? R.dimen.zz_audio_main_icon : R.dimen.zz_audio_action_icon);
        String label = getText().toString();
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        // An empty label adds neither text height nor gap, so the icon alone is centred.
        float textHeight = label.isEmpty() ? 0f : metrics.descent - metrics.ascent;
        float gap = label.isEmpty() ? 0f : getResources().getDimension(R.dimen.zz_audio_action_gap);
        // Example: height 100, icon 48, gap 8 and text 20 give top = (100-48-8-20)/2 = 12.
        float top = (getHeight() - iconSize - gap - textHeight) / 2f;
        // Save and restore confine the translation to the icon, so the text is drawn in view
        // coordinates.
        int restore = canvas.save();
        canvas.translate((getWidth() - iconSize) / 2f, top);
        icon.setBounds(0, 0, iconSize, iconSize);
        icon.setTint(getContext().getColor(getId() == R.id.audio_play
                ? R.color.zz_audio_main_ink : R.color.zz_scene_link));
        icon.draw(canvas);
        canvas.restoreToCount(restore);

        if (!label.isEmpty()) {
            getPaint().setColor(getCurrentTextColor());
            getPaint().setTextAlign(Paint.Align.CENTER);
            // Ascent is negative, so subtracting it moves the baseline down and puts the top of
            // the text just below the gap.
            canvas.drawText(label, getWidth() / 2f, top + iconSize + gap - metrics.ascent, getPaint());
            // Puts the alignment of the view's own paint back, because it was changed only for
            // this centred draw.
            getPaint().setTextAlign(Paint.Align.LEFT);
        }
    }
}
