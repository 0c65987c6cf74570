/*
 * Builds a screen's header and shows modal dialogs. setupHeader fills the header's art, texts and
 * buttons. It then posts a layout pass that runs once the header has a width, and again on every
 * width change. That pass measures the rules link and the nav title, decides whether the title
 * drops below the button row, and sizes the copy block, the header height and the art. showDialog
 * wraps given content in a shared dialog frame and caps its height at 80% of the screen;
 * showTextDialog feeds it a styled message.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class GcViewUtils {

  /**
   * Clamps the level to 0..6 before indexing, so -3 maps to the level 0 drawable and 9 to level 6,
   * and no int can index out of bounds.
   */
  public static int getLevelDrawableRes(int level) {
    int index = Math.max(0, Math.min(level, 6));
    int[]
        resources = {
          R.drawable.zz_gc_level_0,
          R.drawable.zz_gc_level_1,
          R.drawable.zz_gc_level_2,
          R.drawable.zz_gc_level_3,
          R.drawable.zz_gc_level_4,
          R.drawable.zz_gc_level_5,
          R.drawable.zz_gc_level_6,
        };
    return resources[index];
  }

  public static void setupHeader(
      ZzBaseActivity activity,
      int artRes,
      int navTitleRes,
      int titleRes,
      int subtitleRes,
      int rulesRes,
      Runnable rules) {
    // The activity layout must contain gc_header with every child id looked up below, since each
    // result is used without a null check.
    View header = activity.findViewById(R.id.gc_header);
    ImageView art = header.findViewById(R.id.gc_art);
    art.setImageResource(artRes);
    ((TextView) header.findViewById(R.id.gc_title)).setText(titleRes);
    ((TextView) header.findViewById(R.id.gc_subtitle)).setText(subtitleRes);
    ((TextView) header.findViewById(R.id.gc_nav_title)).setText(navTitleRes);
    TextView rulesView = header.findViewById(R.id.gc_rules);
    rulesView.setText(rulesRes);
    // The rules callback runs on every tap of the rules text, so it must be non-null.
    rulesView.setOnClickListener(view -> rules.run());
    View back = header.findViewById(R.id.btn_back);
    back.setBackgroundResource(R.drawable.zz_gc_button);
    back.setOnClickListener(view -> activity.finish());
    View navigation = header.findViewById(R.id.gc_nav);
    // The navigation row takes the top inset here, and the same getTopInset value is added to the
    // copy margin and hero height so content stays below it.
    activity.applyTopInset(navigation);
    View copy = header.findViewById(R.id.gc_copy);
    FrameLayout.LayoutParams initialCopyParams =
        (FrameLayout.LayoutParams) copy.getLayoutParams();
    // Provisional margin used until the header has a width; the layout pass may raise it.
    initialCopyParams.topMargin =
        activity.getResources().getDimensionPixelSize(R.dimen.zz_gc_copy_top) + activity.getTopInset();
    copy.setLayoutParams(initialCopyParams);
    // Sizes the header parts for the current width; narrow screens get the phone layout.
    Runnable layoutHeader =
        () -> {
          int width = header.getWidth();
          // Before the first layout the width is 0. The pass quits, and the width change from 0
          // makes the listener post it again.
          if (width == 0) {
            return;
          }
          float density = activity.getResources().getDisplayMetrics().density;
          float dp = width / density;
          // For example, 1080 px at density 3 is 360 dp, which picks the phone layout.
          boolean phone = dp < 600f;
          int content = width - activity.getResources().getDimensionPixelSize(R.dimen.zz_gc_side) * 2;
          TextView navTitle = header.findViewById(R.id.gc_nav_title);
          int touch = activity.getResources().getDimensionPixelSize(R.dimen.zz_gc_touch);
          // Rules text may use the content width minus one touch target (the back button side) and
          // a 16 dp gap, never less than 1 px.
          int rulesLimit = Math.max(1, content - touch - dpToPx(activity, 16f));
          rulesView.setMaxWidth(rulesLimit);
          rulesView.measure(
              View.MeasureSpec.makeMeasureSpec(rulesLimit, View.MeasureSpec.AT_MOST),
              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
          // The width left for a centered title reserves the wider of touch and rules on both
          // sides. For example, content 1000, touch 144, rules 300 and 16 dp = 48 give 1000 - 600
          // - 48 = 352.
          int centered =
              content
                  - Math.max(touch, rulesView.getMeasuredWidth()) * 2
                  - dpToPx(activity, 16f);
          // Resets the limit left by an earlier pass so the measure returns the title's natural
          // one-line width.
          navTitle.setMaxWidth(Integer.MAX_VALUE);
          navTitle.measure(
              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
          // A title wider than the centered room moves below the row at full content width, offset
          // by the taller of touch and rules plus 8 dp.
          boolean wrap = navTitle.getMeasuredWidth() > centered;
          navTitle.setMaxWidth(Math.max(1, wrap ? content : centered));
          FrameLayout.LayoutParams navTitleParams =
              (FrameLayout.LayoutParams) navTitle.getLayoutParams();
          navTitleParams.gravity = wrap ? Gravity.CENTER_HORIZONTAL | Gravity.TOP : Gravity.CENTER;
          navTitleParams.topMargin =
              wrap
                  ? Math.max(touch, rulesView.getMeasuredHeight()) + dpToPx(activity, 8f)
                  : 0;
          navTitle.setLayoutParams(navTitleParams);
          // Measures the row at content width to get its height, including a wrapped title, before
          // the real layout runs.
          navigation.measure(
              View.MeasureSpec.makeMeasureSpec(content, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
          FrameLayout.LayoutParams copyParams = (FrameLayout.LayoutParams) copy.getLayoutParams();
          // Copy starts at the larger of the base offset plus inset and the row height plus 24 dp.
          int copyTop =
              Math.max(
                  activity.getResources().getDimensionPixelSize(R.dimen.zz_gc_copy_top)
                      + activity.getTopInset(),
                  navigation.getMeasuredHeight() + dpToPx(activity, 24f));
          // Params are only reassigned when the value changed, avoiding needless layout requests.
          if (copyParams.topMargin != copyTop) {
            copyParams.topMargin = copyTop;
            copy.setLayoutParams(copyParams);
          }
          // For example, 1080 px at density 3 gives min(626, 1290) = 626 px.
          int copyWidth = Math.min(Math.round(width * 0.58f), dpToPx(activity, 430f));
          if (copyParams.width != copyWidth) {
            copyParams.width = copyWidth;
            copy.setLayoutParams(copyParams);
          }
          copy.measure(
              View.MeasureSpec.makeMeasureSpec(copyWidth, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
          // Header height is tall enough for the copy plus 42 dp (phone) or 64 dp of bottom room,
          // and never below the hero dimension plus inset.
          int heroHeight =
              Math.max(
                  activity.getResources().getDimensionPixelSize(R.dimen.zz_gc_hero)
                      + activity.getTopInset(),
                  copyParams.topMargin
                      + copy.getMeasuredHeight()
                      + dpToPx(activity, phone ? 42f : 64f));
          ViewGroup.LayoutParams headerParams = header.getLayoutParams();
          if (headerParams.height != heroHeight) {
            headerParams.height = heroHeight;
            header.setLayoutParams(headerParams);
          }
          ViewGroup.LayoutParams artParams = art.getLayoutParams();
          // On phones the art is 45% of the width tall and stretched; wider screens crop it to
          // fill the whole hero height.
          int artHeight = phone ? Math.round(width * 0.45f) : heroHeight;
          if (artParams.height != artHeight) {
            artParams.height = artHeight;
            art.setLayoutParams(artParams);
          }
          art.setScaleType(
              phone ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
          View phoneFade = header.findViewById(R.id.gc_phone_fade);
          phoneFade.setVisibility(phone ? View.VISIBLE : View.GONE);
          if (phone) {
            FrameLayout.LayoutParams fadeParams =
                (FrameLayout.LayoutParams) phoneFade.getLayoutParams();
            // For example, hero 1200 and art 486 give a margin of 713 px.
            fadeParams.topMargin = heroHeight - artHeight - 1;
            phoneFade.setLayoutParams(fadeParams);
          }
        };
    // Lay out again whenever the header width changes.
    header.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          // Only width changes post a new pass, so the height changes this pass makes don't
          // trigger it again.
          if (right - left != oldRight - oldLeft) {
            header.post(layoutHeader);
          }
        });
    // Posted so the first pass runs after the pending layout gives the header a size.
    header.post(layoutHeader);
  }

  /**
   * For example, 16 dp at density 2.625 is 42 px after rounding.
   */
  public static int dpToPx(Context context, float dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  public static Dialog showDialog(ZzBaseActivity activity, CharSequence title, View content) {
    Dialog dialog = new Dialog(activity);
    // Inflated without a parent; the content is attached below at full width and natural height.
    View root = activity.getLayoutInflater().inflate(R.layout.zz_gc_dialog, null);
    ((TextView) root.findViewById(R.id.gc_dialog_title)).setText(title);
    ((FrameLayout) root.findViewById(R.id.gc_dialog_body))
        .addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    root.findViewById(R.id.gc_dialog_close).setOnClickListener(view -> dialog.dismiss());
    dialog.setContentView(root);
    dialog.setCanceledOnTouchOutside(true);
    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background lets the inflated frame draw its own shape, with the area
      // behind it dimmed by 40%.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.40f);
      window.setGravity(Gravity.CENTER);
    }
    // On a finishing or destroyed activity the dialog is built but returned without being shown.
    if (!activity.isFinishing() && !activity.isDestroyed()) {
      dialog.show();
      if (window != null) {
        // Width is 640 dp, or the screen width minus 32 dp if that is smaller. For example, 1080
        // px at density 3 gives min(1920, 984) = 984.
        int width =
            Math.min(
                dpToPx(activity, 640f),
                activity.getResources().getDisplayMetrics().widthPixels - dpToPx(activity, 32f));
        int maxHeight =
            Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.80f);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Measured by hand at the final width to learn the natural height before the window lays
        // it out.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Cap the dialog height by shrinking the scrolling area.
        if (root.getMeasuredHeight() > maxHeight) {
          View scroll = root.findViewById(R.id.gc_dialog_scroll);
          // Chrome is everything outside the scroll area; the scroll area gets the rest of the
          // cap, at least 96 dp. For example, screen height 2400 gives a cap of 1920; a measured
          // 2500 with scroll 2200 gives chrome 300 and scroll 1620.
          int chrome = root.getMeasuredHeight() - scroll.getMeasuredHeight();
          ViewGroup.LayoutParams scrollParams = scroll.getLayoutParams();
          scrollParams.height = Math.max(dpToPx(activity, 96f), maxHeight - chrome);
          scroll.setLayoutParams(scrollParams);
        }
        // Applied again so the window sizes itself after any scroll height change.
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
    }
    return dialog;
  }

  public static Dialog showTextDialog(
      ZzBaseActivity activity, CharSequence title, CharSequence message) {
    // The style is passed as the default style resource, so it supplies the text appearance.
    TextView body = new TextView(activity, null, 0, R.style.ZzGcText);
    body.setText(message);
    // Adds 6 dp between lines and keeps the normal line height multiplier of 1.
    body.setLineSpacing(dpToPx(activity, 6f), 1f);
    return showDialog(activity, title, body);
  }
}
