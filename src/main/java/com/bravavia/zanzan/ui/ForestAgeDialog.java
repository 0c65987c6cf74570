/*
 * Builds a dialog that lists, for one topic, a focus line and a guide text for every age group,
 * with the given age's row highlighted. Three parallel tables map a topic's index to its icon and
 * to the string arrays that hold the per-age texts. showAgeDialog inflates one row per age key and
 * caps the window height. After the first layout it scrolls so that the highlighted row is
 * visible.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class ForestAgeDialog {
  /**
   * All three tables are indexed by topic.index and must keep the same twelve-entry order; an
   * index past the end throws ArrayIndexOutOfBoundsException.
   */
  public static final int[] TOPIC_ICONS = {
    R.drawable.zz_topic_words,
    R.drawable.zz_topic_math,
    R.drawable.zz_topic_english,
    R.drawable.zz_topic_science,
    R.drawable.zz_topic_imagination,
    R.drawable.zz_topic_safety,
    R.drawable.zz_forest_domain_attention,
    R.drawable.zz_forest_domain_spatial,
    R.drawable.zz_topic_emotion,
    R.drawable.zz_forest_domain_social,
    R.drawable.zz_forest_domain_music,
    R.drawable.zz_forest_domain_movement
  };
  public static final int[] FOCUS_ARRAYS = {
    R.array.zz_forest_focus_language,
    R.array.zz_forest_focus_math,
    R.array.zz_forest_focus_english,
    R.array.zz_forest_focus_science,
    R.array.zz_forest_focus_logic,
    R.array.zz_forest_focus_life,
    R.array.zz_forest_focus_attention,
    R.array.zz_forest_focus_spatial,
    R.array.zz_forest_focus_emotion,
    R.array.zz_forest_focus_social,
    R.array.zz_forest_focus_music,
    R.array.zz_forest_focus_movement
  };
  public static final int[] GUIDE_ARRAYS = {
    R.array.zz_forest_guide_language,
    R.array.zz_forest_guide_math,
    R.array.zz_forest_guide_english,
    R.array.zz_forest_guide_science,
    R.array.zz_forest_guide_logic,
    R.array.zz_forest_guide_life,
    R.array.zz_forest_guide_attention,
    R.array.zz_forest_guide_spatial,
    R.array.zz_forest_guide_emotion,
    R.array.zz_forest_guide_social,
    R.array.zz_forest_guide_music,
    R.array.zz_forest_guide_movement
  };

  public static int getTopicIcon(ForestCatalog.Domain topic) {
    return TOPIC_ICONS[topic.index];
  }

  /**
   * ageIndex selects an entry of the topic's string array, so each array needs at least one entry
   * per age key.
   */
  public static String getFocusText(Context context, ForestCatalog.Domain topic, int ageIndex) {
    return context.getResources().getStringArray(FOCUS_ARRAYS[topic.index])[ageIndex];
  }

  public static String getGuideText(Context context, ForestCatalog.Domain topic, int ageIndex) {
    return context.getResources().getStringArray(GUIDE_ARRAYS[topic.index])[ageIndex];
  }

  public static CustomDialog showAgeDialog(Context context, ForestCatalog.Domain topic, int ageIndex) {
    CustomDialog dialog = new CustomDialog(context);
    View view = LayoutInflater.from(context).inflate(R.layout.zz_forest_age_dialog, null);
    ((TextView) view.findViewById(R.id.forest_age_title))
        .setText(context.getString(R.string.zz_forest_age_title, topic.getName()));
    LinearLayout rows = view.findViewById(R.id.forest_age_rows);
    for (int index = 0; index < AgeGroups.ageKeys.length; index++) {
      View row = LayoutInflater.from(context).inflate(R.layout.zz_forest_age_row, rows, false);
      // The selected state and a distinct label string mark the current age; the other rows use
      // the plain label format.
      row.setSelected(index == ageIndex);
      ((TextView) row.findViewById(R.id.forest_age_label))
          .setText(
              context.getString(
                  index == ageIndex ? R.string.zz_forest_age_current : R.string.zz_forest_age_label,
                  AgeGroups.ageKeys[index]));
      ((TextView) row.findViewById(R.id.forest_age_focus))
          .setText(getFocusText(context, topic, index));
      ((TextView) row.findViewById(R.id.forest_age_body))
          .setText(getGuideText(context, topic, index));
      rows.addView(row);
    }
    view.findViewById(R.id.forest_age_back).setOnClickListener(v -> dialog.dismiss());
    view.findViewById(R.id.forest_age_close).setOnClickListener(v -> dialog.dismiss());
    dialog.useCustomView(view);
    dialog.show();
    // The layout is set after show, keeping the window's current width and changing only its
    // height.
    if (dialog.getWindow() != null) {
      // The height is the smaller of the guide dimension and 85% of the screen. On a 2000 px
      // screen, a 1200 px dimension wins, while an 1800 px dimension is cut to 1700.
      int maxHeight =
          Math.min(
              context.getResources().getDimensionPixelSize(R.dimen.zz_teaching_guide_max_height),
              (int) (context.getResources().getDisplayMetrics().heightPixels * 0.85f));
      dialog.getWindow().setLayout(dialog.getWindow().getAttributes().width, maxHeight);
    }
    ScrollView scrollView = view.findViewById(R.id.forest_age_scroll);
    scrollView
        .getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // Removing the listener first makes the scroll run once, on the first layout pass,
                // rather than on every later pass.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Assumes ageIndex names an existing row; that row's bounds are then mapped into
                // the scroll view's coordinates.
                View selected = rows.getChildAt(ageIndex);
                Rect bounds = new Rect();
                selected.getDrawingRect(bounds);
                scrollView.offsetDescendantRectToMyCoords(selected, bounds);
                // Scrolls only when the row ends below the visible height, and then puts its top
                // at the top edge.
                if (bounds.bottom > scrollView.getHeight()) {
                  scrollView.scrollTo(0, Math.max(0, bounds.top));
                }
              }
            });
    return dialog;
  }
}
