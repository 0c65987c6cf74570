package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;

import com.bravavia.zanzan.R;

import androidx.core.graphics.Insets;

import androidx.core.widget.TextViewCompat;

/**
 * Styling and inset handling for the world screen.
 */
public final class WorldViewStyler {

    /**
     * Applies the page backgrounds and tints the world toolbar buttons.
     * @return whether the dark theme is active.
     */
    public static boolean styleWorldScreen(Activity activity) {
        // The album page drawable goes on the root. The parent gets its own drawable only when it
        // is an AvatarFrame.
        View root = activity.findViewById(R.id.zz_world_root);
        root.setBackground(new AlbumPageDrawable(activity, false));
        if (root.getParent() instanceof AvatarFrame) {
            ((View) root.getParent()).setBackground(new SceneArtDrawable(activity));
        }
        // Both buttons take the same ink colour. Each id must resolve to an ImageButton in the
        // activity, or the cast or the call fails.
        int[] buttons = {R.id.zz_world_back, R.id.zz_world_map};
        for (int button : buttons) {
            ((ImageButton) activity.findViewById(button))
                    .setImageTintList(ColorStateList.valueOf(activity.getColor(R.color.zz_album_wood_ink)));
        }
        return ThemeHelper.isDarkNow(activity);
    }

    /**
     * Pads the header with the top inset and the root with the side and bottom insets.
     */
    public static void applyWindowInsets(Activity activity) {
        View root = activity.findViewById(R.id.zz_world_root);
        View header = activity.findViewById(R.id.zz_world_header);
        // The top value pads only the header, and the side and bottom values pad only the root, so
        // no edge is padded twice. The root's top padding is always 0, and so is the header's
        // bottom padding. Each dispatch replaces the previous values rather than adding to them.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            header.setPadding(header.getPaddingLeft(), bars.top, header.getPaddingRight(), 0);
            view.setPadding(bars.left, 0, bars.right, bars.bottom);
            return windowInsets;
        });
        androidx.core.view.ViewCompat.requestApplyInsets(root);
    }

    /** Gives the text view with the given id a fixed, vertically centred line height, if it exists. */
    public static void styleTextLine(View view, int id, int lineHeight) {
        TextView text = view.findViewById(id);
        if (text == null) return;
        // With the font padding removed, the line height set below decides the height of a single
        // line.
        text.setIncludeFontPadding(false);
        int height = text.getResources().getDimensionPixelSize(lineHeight);
        TextViewCompat.setLineHeight(text, height);
        // The minimum height equals the line height, so an empty or short text still keeps the
        // full line height.
        text.setMinHeight(height);
        text.setGravity(Gravity.CENTER_VERTICAL);
    }

    /** Applies the line heights for the given style; other styles are left unchanged. */
    public static void applyLineStyle(View view, int style) {
        // Only styles 7, 8, 9, 10 and 12 change anything. Style 12 sets only the name line.
        switch (style) {
            case 7 -> {
                styleTextLine(view, R.id.zz_world_name, R.dimen.zz_album_spec_action_line);
                styleTextLine(view, R.id.zz_world_sub, R.dimen.zz_album_spec_resume_line);
            }
            case 8 -> {
                styleTextLine(view, R.id.zz_world_name, R.dimen.zz_album_spec_heading_line);
                styleTextLine(view, R.id.zz_world_sub, R.dimen.zz_album_spec_body_line);
            }
            case 9 -> {
                styleTextLine(view, R.id.zz_world_name, R.dimen.zz_album_spec_episode_line);
                styleTextLine(view, R.id.zz_world_sub, R.dimen.zz_album_spec_episode_meta_line);
            }
            case 10 -> {
                styleTextLine(view, R.id.zz_world_name, R.dimen.zz_album_spec_title_line);
                styleTextLine(view, R.id.zz_world_sub, R.dimen.zz_album_spec_meta_line);
            }
            case 12 -> styleTextLine(view, R.id.zz_world_name, R.dimen.zz_album_spec_heading_line);
        }
    }
}
