/*
 * Boots the app inside Robolectric from the command line and reports what a user would see. It
 * builds a launch intent from system properties, runs the resulting activity through its setup,
 * and then advances the main looper in 100 ms steps until the settle time is used up. After that
 * it prints the visible view tree of the activity and of any dialog that is showing, along with
 * the next activity the screen started. Finally it draws the window, with the dialog over a dimmed
 * screen, into a bitmap and writes it out as a PNG.
 */
package com.bravavia.zanzan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host here, Robolectric, as a user meets it: the application from the
 * manifest, then the launcher activity or the one named by {@code -Dactivity=<class>} with
 * {@code -Dextras=key=value;key=int:1;key=bool:true;key=long:2}. The main looper runs until the
 * screen settles ({@code -Dsettle=<seconds>}, default 3); then the visible views with their text
 * are printed and the window is saved as a PNG ({@code -Dpng=<file>}, default
 * target/launcher/<activity>.png). Not a test: surefire's default includes don't match it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

  @Test
  public void launch() throws Exception {
    // An empty name means launcher mode, which adds the launcher category and starts the splash
    // screen.
    String name = System.getProperty("activity", "");
    Intent intent = new Intent(Intent.ACTION_MAIN);
    if (name.isEmpty()) {
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      name = "com.bravavia.zanzan.ui.ZzSplashActivity";
    }
    // A bare class name gets the ui package prepended, so "ZzHomeActivity" becomes
    // com.bravavia.zanzan.ui.ZzHomeActivity; a name that already contains a dot is used unchanged.
    if (!name.contains(".")) name = "com.bravavia.zanzan.ui." + name;
    putExtras(intent, System.getProperty("extras", ""));
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    // The settle time is given in seconds and may be fractional, so "1.5" becomes 1500 ms.
    long settleMs = (long) (Double.parseDouble(System.getProperty("settle", "3")) * 1000);
    // Each pass moves the looper clock forward 100 ms and also sleeps 100 ms of real time, which
    // lets work on background threads finish and post back. The total rounds up to a multiple of
    // 100 ms, so 1500 ms takes 15 passes and 50 ms takes one.
    for (long waited = 0; waited < settleMs; waited += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
    // Runs any tasks that are due now without moving the clock further.
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("== screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
    View decor = activity.getWindow().getDecorView();
    print(decor, "  ");
    // The latest dialog may already be dismissed, so it is only printed and drawn while
    // isShowing() is true.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("== dialog: " + dialog.getClass().getName());
      print(dialog.getWindow().getDecorView(), "  ");
    }
    // peekNextStartedActivity leaves the intent in the queue instead of consuming it.
    Intent next = shadowOf(activity).peekNextStartedActivity();
    if (next != null) System.out.println("== started next: " + next + " extras=" + next.getExtras());

    int width = activity.getResources().getDisplayMetrics().widthPixels;
    int height = activity.getResources().getDisplayMetrics().heightPixels;
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    draw(decor, canvas, width, height, false);
    if (dialog != null && dialog.isShowing()) {
      // A translucent black fill over the drawn screen stands in for the dim behind a dialog.
      canvas.drawColor(0x66000000);
      // Only a positive width is an explicit pixel size; MATCH_PARENT and WRAP_CONTENT are
      // negative, so in those cases the full screen width is used. An explicit width is capped to
      // the screen.
      int windowWidth = dialog.getWindow().getAttributes().width;   // the width the dialog sets for its window, if any
      draw(dialog.getWindow().getDecorView(), canvas, windowWidth > 0 ? Math.min(windowWidth, width) : width, height, true);
    }
    File png = new File(System.getProperty("png", "target/launcher/" + type.getSimpleName() + ".png"));
    // Resolving to an absolute path first gives even a bare name such as "out.png" a non-null
    // parent directory to create.
    png.getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== window saved: " + png.getAbsolutePath());
  }

  /**
   * Reads extras written as key=value pairs separated by ";". A pair with no "=", or with "="
   * first, is skipped, so an empty property adds nothing. Keys are trimmed but values are not. The
   * int:, long: and bool: prefixes choose the type, and a bad number throws NumberFormatException.
   * For example, "n=int:4;s=x" puts the int 4 and the string "x".
   */
  private static void putExtras(Intent intent, String extras) {
    for (String pair : extras.split(";")) {
      int eq = pair.indexOf('=');
      if (eq <= 0) continue;
      String key = pair.substring(0, eq).trim();
      String value = pair.substring(eq + 1);
      if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
      else if (value.startsWith("long:")) intent.putExtra(key, Long.parseLong(value.substring(5)));
      else if (value.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
      else intent.putExtra(key, value);
    }
  }

  /**
   * For the activity (wrap false), both dimensions are measured EXACTLY so the decor fills the
   * screen. For a dialog, the height is AT_MOST, and the width is EXACTLY when it is narrower than
   * the canvas. The view is then centred on the canvas; for example, a 300 px dialog on a 720 px
   * canvas gets left = (720 - 300) / 2 = 210.
   */
  private static void draw(View view, Canvas canvas, int width, int height, boolean wrap) {
    int spec = wrap ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
    int screen = canvas.getWidth();
    view.measure(View.MeasureSpec.makeMeasureSpec(width, wrap && width < screen ? View.MeasureSpec.EXACTLY : spec), View.MeasureSpec.makeMeasureSpec(height, spec));
    int left = (screen - view.getMeasuredWidth()) / 2;
    int top = (height - view.getMeasuredHeight()) / 2;
    view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    // view.draw paints in the view's own coordinates, so the translate places it on the canvas and
    // restore removes the offset for later draws.
    canvas.save();
    canvas.translate(left, top);
    view.draw(canvas);
    canvas.restore();
  }

  /**
   * A view that is not VISIBLE is skipped together with its whole subtree. Each level of depth
   * adds two spaces of indent.
   */
  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
    if (view.getId() != View.NO_ID) {
      try {
        // An id that has no resource entry makes the name lookup throw, so the raw number is
        // printed instead.
        line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
      } catch (RuntimeException ignored) {
        line.append(" #").append(view.getId());
      }
    }
    // A TextView with text shows that text; any other view, or an empty TextView, shows its
    // content description if it has one.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      line.append(" \"").append(((TextView) view).getText()).append('"');
    } else if (view.getContentDescription() != null) {
      line.append(" [").append(view.getContentDescription()).append(']');
    }
    System.out.println(line);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
    }
  }
}
