/*
 * Static helpers that regroup the labels of a vertical LinearLayout into horizontal rows.
 * pairIntoRow moves a choice label and its listen label into a new row placed where the choice
 * was. In that row the choice takes the spare width and the listen label becomes a square,
 * icon-only button. addJoyCompanionRow appends a row with a sprite-drawing view before a label.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class ChoiceRowLayouts {

  /** Places a sound action on its choice's trailing side in a shared row. */
  public static void pairIntoRow(TextView choice, TextView listen) {
    // Both labels must share one LinearLayout parent; otherwise nothing is changed.
    if (choice.getParent() != listen.getParent()
        || !(choice.getParent() instanceof LinearLayout)) {
      return;
    }
    LinearLayout column = (LinearLayout) choice.getParent();
    // The position is read before the removals so the row can be inserted where the choice was.
    int index = column.indexOfChild(choice);
    column.removeView(choice);
    column.removeView(listen);
    LinearLayout row = new LinearLayout(column.getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBaselineAligned(false);
    column.addView(row, index, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Half the gap goes on each side, so the margins of neighbouring rows add up to one full gap.
    int margin = column.getResources().getDimensionPixelSize(R.dimen.zz_game_gap) / 2;
    LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    choiceParams.setMargins(margin, margin, margin, margin);
    row.addView(choice, choiceParams);
    choice.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    int inset = column.getResources().getDimensionPixelSize(R.dimen.zz_fs_choice_inset);
    choice.setPaddingRelative(inset, choice.getPaddingTop(), inset, choice.getPaddingBottom());
    int touch = column.getResources().getDimensionPixelSize(R.dimen.zz_play_action);
    LinearLayout.LayoutParams listenParams = new LinearLayout.LayoutParams(touch, touch);
    listenParams.setMargins(0, margin, margin, margin);
    row.addView(listen, listenParams);
    // The spoken name joins the listen text and the choice text before the visible text is
    // cleared.
    listen.setContentDescription(listen.getText() + " · " + choice.getText());
    listen.setText("");
    listen.setPadding(0, 0, 0, 0);
    listen.setGravity(Gravity.CENTER);
    Drawable sound = column.getContext().getDrawable(R.drawable.zz_game_sound_on);
    // The icon is half the touch size and the top padding centres it, e.g. 48 px gives a 24 px
    // icon with 12 px above it.
    int icon = touch / 2;
    sound.setBounds(0, 0, icon, icon);
    listen.setCompoundDrawables(null, sound, null, null);
    listen.setPadding(0, (touch - icon) / 2, 0, 0);
    listen.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  /** Adds a decorative companion beside the label. */
  public static void addJoyCompanionRow(LinearLayout column, TextView label, final int index) {
    LinearLayout row = new LinearLayout(column.getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBaselineAligned(false);
    int size = column.getResources().getDimensionPixelSize(R.dimen.zz_joy_companion);
    View companion = new View(column.getContext()) {
      public final SpriteRenderer sprites = new SpriteRenderer(getContext());
      @Override public void onDraw(Canvas canvas) {
        // Draws the sprite at the given index, centred and scaled to the view's height.
        sprites.drawSprite(canvas, index, getWidth() / 2f, getHeight() / 2f, getHeight());
      }
    };
    companion.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The companion is three quarters as wide as it is tall, e.g. a 64 px size gives 48 by 64 px.
    row.addView(companion, new LinearLayout.LayoutParams(size * 3 / 4, size));
    label.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    // The label must not have a parent yet, since addView rejects a view that already has one.
    row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    column.addView(row, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }
}
