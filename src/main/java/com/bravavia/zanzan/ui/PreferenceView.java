/*
 * Runs a two-option preference game whose whole state is a three-number JSON array held by the
 * host: the recorded option, the bin holding the player's token, and the companion choice, each -1
 * or 0..1. resolveStage maps that array to stages 0 through 3. Each user action builds a new array
 * and hands it to host.saveState instead of changing views directly. refresh rebuilds the children
 * from the host's current values, or delegates to a ToyChoicePanel when the config asks for that
 * variant. The player's token can be tapped or dragged onto a bin, and dispatchDraw paints the
 * dragged token above the children.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Preference game view; the host provides state and callbacks. */
@SuppressLint("ViewConstructor")
public final class PreferenceView extends LinearLayout {
  /**
   * Supplies and stores the state array; the view calls values() afresh on each use rather than
   * caching the array.
   */
  public interface PreferenceHost {
    JSONArray values();

    boolean saveState(JSONArray nextValues);

    boolean isEnabled();

    void speak(String text, boolean interrupt);

    void playAudio(String key);
  }

  public final JSONObject config;
  public final PreferenceHost host;
  public final LinearLayout container;
  public final Drawable dragIcon;
  /**
   * Bin views from the latest non-visual build, indexed by option, used by binAt for drop hit
   * testing; entries are null when no bins were built.
   */
  public final LinearLayout[] bins = new LinearLayout[2];
  /**
   * Holds the values-plus-enabled string that the last build came from; an equal key skips the
   * rebuild.
   */
  public String stateKey = "";
  public View myTokenView;
  public boolean dragging;
  /**
   * Marks an active token gesture; -1 means none, and MOVE or UP events without a preceding DOWN
   * are swallowed.
   */
  public int pointerId = -1;
  /**
   * Raw screen coordinates of the DOWN event, used for the touch-slop test.
   */
  public float downX;
  public float downY;
  /**
   * Latest raw screen position of the finger, converted to view coordinates in dispatchDraw.
   */
  public float touchX;
  public float touchY;
  public ToyChoicePanel visualView;

  public PreferenceView(Context context, JSONObject gameDefinition, PreferenceHost gameHost) {
    super(context);
    config = gameDefinition;
    host = gameHost;
    setOrientation(VERTICAL);
    setClipChildren(false);
    setClipToPadding(false);
    GradientDrawable panel = new GradientDrawable();
    panel.setColor(resolveColor(R.color.zz_guided_paper));
    panel.setCornerRadius(dimenPx(R.dimen.zz_game_gap) * 2);
    setBackground(panel);
    int outer = dimenPx(R.dimen.zz_game_gap);
    setPadding(outer, outer, outer, outer);

    container = new LinearLayout(context);
    container.setOrientation(VERTICAL);
    container.setClipChildren(false);
    addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    dragIcon = new TokenDrawable(false);
    refresh();
  }

  /**
   * Stage 0 means no option is recorded, 1 that the token is not in the recorded option's bin, 2
   * that a companion answer is pending, and 3 that the game is done. With companion on, [1,0,-1]
   * is stage 1, [1,1,-1] is stage 2 and [1,1,0] is stage 3; without companion, [1,1,-1] is already
   * stage 3. It does not validate the array; isComplete pairs it with isValidState.
   */
  public static int resolveStage(JSONObject config, JSONArray values) {
    int record = values.optInt(0);
    if (record < 0) {
      return 0;
    }
    int token = values.optInt(1);
    if (token != record) {
      return 1;
    }
    if (!config.optBoolean("companion")) {
      return 3;
    }
    return values.optInt(2) == 0 ? 3 : 2;
  }

  public static boolean isComplete(JSONObject config, JSONArray values) {
    return isValidState(config, values) && resolveStage(config, values) == 3;
  }

  /**
   * Accepts exactly three whole numbers in -1..1, so 0.5 or 2 fail. The slots must also agree:
   * with no record both others are -1, without companion the companion slot stays -1, and a
   * companion value needs the token in the recorded bin. So [0,1,1] is invalid but [0,1,-1] is
   * valid.
   */
  public static boolean isValidState(JSONObject config, JSONArray values) {
    if (values == null || values.length() != 3) {
      return false;
    }
    for (int index = 0; index < 3; index++) {
      Object item = values.opt(index);
      if (!(item instanceof Number) || ((Number) item).doubleValue() != ((Number) item).intValue()
          || values.optInt(index) < -1 || values.optInt(index) > 1) {
        return false;
      }
    }
    int record = values.optInt(0);
    int token = values.optInt(1);
    int companion = values.optInt(2);
    if (record < 0) {
      return token == -1 && companion == -1;
    }
    if (!config.optBoolean("companion")) {
      return companion == -1;
    }
    return token == record || companion == -1;
  }

  /**
   * Stage 1 names the recorded option in a formatted prompt; other stages read stageDisplay at the
   * stage index.
   */
  public String stageText() {
    int stage = resolveStage(config, host.values());
    if (stage == 1) {
      int record = host.values().optInt(0);
      return getContext().getString(R.string.zz_preference_record_for, optionText(record));
    }
    return config.optJSONArray("stageDisplay").optString(stage);
  }

  /**
   * Stage 1 picks the recordSpeech entry for the recorded option, so each option can have its own
   * prompt; other stages index stageSpeech by stage.
   */
  public String currentSpeech() {
    int stage = resolveStage(config, host.values());
    if (stage == 1) {
      return config.optJSONArray("recordSpeech").optString(host.values().optInt(0));
    }
    return config.optJSONArray("stageSpeech").optString(stage);
  }

  public void speakCurrent() {
    // Speaks the line with interrupt set, then passes the same text to playAudio as its key.
    host.speak(currentSpeech(), true);
    host.playAudio(currentSpeech());
  }

  /** Speaks and plays the configured line stored under the given key. */
  public final void playCue(String key) {
    String line = config.optString(key);
    host.speak(line, true);
    host.playAudio(line);
  }

  /**
   * Recording an option resets the token and companion slots to -1, which moves the game to stage
   * 1. Out-of-range options and a disabled host are ignored.
   */
  public void chooseOption(int option) {
    if (host.isEnabled() && option >= 0 && option <= 1) {
      JSONArray next = new JSONArray().put(option).put(-1).put(-1);
      host.saveState(next);
    }
  }

  /**
   * Acts only in stage 1 and returns whether the host accepted the new state. The companion slot
   * is also reset to -1, so in a companion game a bin that matches the record leads to stage 2.
   */
  public boolean chooseRecordBin(int bin) {
    if (!host.isEnabled() || resolveStage(config, host.values()) != 1 || bin < 0
        || bin > 1) {
      return false;
    }
    JSONArray next = PlayLabWorkshopView.copyArray(host.values());
    try {
      next.put(1, bin);
      next.put(2, -1);
    } catch (JSONException impossible) {
      return false;
    }
    boolean saved = host.saveState(next);
    if (saved && bin != host.values().optInt(0)) {
      /* A bin other than the recorded option plays the repair cue. */
      playCue("recordRepair");
    }
    return saved;
  }

  /**
   * Acts only in stage 2. Selection 0 writes 0, which resolveStage treats as complete. Selection 1
   * keeps the stage at 2 and plays the repair cue, so the player must choose again.
   */
  public void setCompanionChoice(int selection) {
    if (!host.isEnabled() || resolveStage(config, host.values()) != 2
        || selection < 0 || selection > 1) {
      return;
    }
    JSONArray next = PlayLabWorkshopView.copyArray(host.values());
    try {
      next.put(2, selection);
    } catch (JSONException impossible) {
      return;
    }
    if (host.saveState(next) && selection != 0) {
      /* Only a non-owner choice plays the repair cue. */
      playCue("ownerRepair");
    }
  }

  /**
   * Setting every slot to -1 returns to stage 0, where both options are offered again.
   */
  public void clearChoice() {
    if (!host.isEnabled()) {
      return;
    }
    host.saveState(new JSONArray().put(-1).put(-1).put(-1));
  }

  public void refresh() {
    // The visual variant builds its panel once and then forwards every refresh to it, bypassing
    // the state-key check below.
    if (config.optBoolean("visualPreference229")) {
      if (visualView == null) {
        container.removeAllViews();
        visualView = new ToyChoicePanel(getContext(), this);
        container.addView(visualView, new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));
      }
      visualView.refresh();
      return;
    }
    // The rebuild is skipped when neither the values nor the enabled flag changed. Because
    // resetDrag runs only on a rebuild, a redundant refresh does not cancel a drag in progress.
    String key = host.values().toString() + ":" + host.isEnabled();
    if (key.equals(stateKey)) {
      return;
    }
    stateKey = key;
    resetDrag();
    container.removeAllViews();
    /* Drop the bin and token references of the previous build so hit testing only sees
     * current children. */
    bins[0] = null;
    bins[1] = null;
    myTokenView = null;
    int stage = resolveStage(config, host.values());
    // Stage 0 offers the two options as tappable pictures that record the choice through
    // chooseOption.
    if (stage == 0) {
      LinearLayout choices = addRow(container);
      for (int index = 0; index < 2; index++) {
        final int choice = index;
        ObjectChoiceView item = new ObjectChoiceView(getContext(), labelAt(index), pictureAt(index), 112);
        item.setTag("preference-choice:" + choice);
        item.setContentDescription(optionText(choice));
        item.setOnClickListener(clicked -> chooseOption(choice));
        addWeighted(choices, item);
      }
      // Book games add a listen button under each option; it plays that option's entry from
      // previews.
      if (config.optBoolean("books")) {
        LinearLayout listen = addRow(container);
        for (int index = 0; index < 2; index++) {
          final int book = index;
          LinearLayout bookRow = new LinearLayout(getContext());
          bookRow.setOrientation(VERTICAL);
          addWeighted(listen, bookRow);
          ImageButton preview = new ImageButton(getContext());
          preview.setTag("preference-preview:" + book);
          preview.setContentDescription(getContext().getString(
              R.string.zz_preference_listen_book, optionText(book)));
          preview.setImageDrawable(new ForestActionIcon(getContext(), ForestActionIcon.ForestAction.HEAR));
          preview.setBackgroundColor(Color.TRANSPARENT);
          int inset = dimenPx(R.dimen.zz_game_gap) / 2;
          preview.setPadding(inset, inset, inset, inset);
          preview.setOnClickListener(clicked -> {
            if (host.isEnabled()) {
              host.playAudio(config.optJSONArray("previews").optString(book));
            }
          });
          LayoutParams params = new LayoutParams(dimenPx(R.dimen.zz_preference_touch), dimenPx(R.dimen.zz_preference_touch));
          params.gravity = Gravity.CENTER_HORIZONTAL;
          bookRow.addView(preview, params);
        }
      }
    } else {
      // Later stages show one bin per option and highlight the bin of the recorded option.
      LinearLayout binRow = addRow(container);
      for (int index = 0; index < 2; index++) {
        final int bin = index;
        LinearLayout binView = new LinearLayout(getContext());
        binView.setOrientation(VERTICAL);
        binView.setGravity(Gravity.CENTER_HORIZONTAL);
        binView.setBackground(new ButtonBackground(binView, false));
        binView.setTag("preference-bin:" + bin);
        binView.setFocusable(true);
        binView.setClickable(true);
        binView.setSelected(host.values().optInt(0) == index);
        binView.setContentDescription(getContext().getString(R.string.zz_preference_bin, optionText(bin)));
        binView.setOnClickListener(clicked -> chooseRecordBin(bin));
        bins[bin] = binView;
        addWeighted(binRow, binView);

        ImageView picture = new ImageView(getContext());
        picture.setImageDrawable(pictureAt(bin));
        picture.setContentDescription(null);
        picture.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        binView.addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT,
            dimenPx(R.dimen.zz_preference_option_art)));
        TextView label = createLabel(labelAt(index));
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        binView.addView(label, new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));
        // The player's token is placed inside whichever bin slot 1 names.
        int state = host.values().optInt(1);
        if (state == bin) {
          myTokenView = createTokenButton(false);
          binView.addView(myTokenView, new LayoutParams(LayoutParams.MATCH_PARENT,
              LayoutParams.WRAP_CONTENT));
        }
        // The companion's token appears in its configured bin from stage 2 onward.
        if (stage >= 2 && config.optBoolean("companion")
            && bin == config.optInt("companionChoice")) {
          binView.addView(createTokenButton(true), new LayoutParams(LayoutParams.MATCH_PARENT,
              LayoutParams.WRAP_CONTENT));
        }
        // Two children means only the picture and label were added, so neither token is here. The
        // placeholder gives the bin a touch-sized height.
        if (binView.getChildCount() == 2) {
          TextView empty = createLabel(getContext().getString(R.string.zz_preference_empty));
          empty.setMinHeight(dimenPx(R.dimen.zz_preference_touch));
          empty.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
          binView.addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT,
              LayoutParams.WRAP_CONTENT));
        }
      }
      // While no bin is chosen, the token waits in a tray below the bins.
      if (host.values().optInt(1) < 0) {
        myTokenView = createTokenButton(false);
        LayoutParams tokenParams = new LayoutParams(dimenPx(R.dimen.zz_preference_tray),
            LayoutParams.WRAP_CONTENT);
        tokenParams.gravity = Gravity.CENTER_HORIZONTAL;
        tokenParams.topMargin = dimenPx(R.dimen.zz_game_gap);
        container.addView(myTokenView, tokenParams);
      }
      if (stage == 3) {
        TextView success = createLabel(config.optString("success"));
        success.setTag("preference-summary");
        container.addView(success, new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));
      }
      addActionRow(getContext().getString(R.string.zz_preference_change),
          "preference-change", container, this::clearChoice);
    }
    // Applied last so every child created above, including the tokens and the action row, follows
    // the host's enabled flag.
    setEnabledDeep(container, host.isEnabled());
  }

  /**
   * While dragging, the token art is drawn over all children, centred on the finger. A raw touch
   * at (500, 800), with this view at screen (100, 300) and 48 px art, gives bounds (376, 476, 424,
   * 524).
   */
  @Override public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (dragging) {
      int[] origin = new int[2];
      getLocationOnScreen(origin);
      int size = dimenPx(R.dimen.zz_preference_token_art);
      float centerX = touchX - origin[0];
      float centerY = touchY - origin[1];
      dragIcon.setBounds(Math.round(centerX - size / 2f), Math.round(centerY - size / 2f),
          Math.round(centerX + size / 2f), Math.round(centerY + size / 2f));
      dragIcon.draw(canvas);
    }
  }

  public final TextView createLabel(String text) {
    TextView label = new TextView(getContext());
    label.setText(text);
    label.setGravity(Gravity.CENTER);
    label.setTextColor(resolveColor(R.color.zz_guided_ink));
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
        .getDimension(R.dimen.zz_preference_label));
    label.setIncludeFontPadding(false);
    int padding = dimenPx(R.dimen.zz_game_gap);
    label.setPadding(padding, padding, padding, padding);
    return label;
  }

  public final LinearLayout addRow(LinearLayout parent) {
    LinearLayout row = new LinearLayout(getContext());
    row.setBaselineAligned(false);
    parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return row;
  }

  public final void addWeighted(LinearLayout row, View child) {
    // Zero width with weight 1 splits the row evenly between its children.
    LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
    int margin = dimenPx(R.dimen.zz_game_gap) / 2;
    params.setMargins(margin, margin, margin, margin);
    row.addView(child, params);
  }

  public final TextView addActionRow(String text, String tag, LinearLayout parent, Runnable action) {
    TextView row = createLabel(text);
    row.setTag(tag);
    row.setMinHeight(dimenPx(R.dimen.zz_preference_touch));
    row.setFocusable(true);
    row.setBackground(new ButtonBackground(row, false));
    // The host check runs at click time, so clicks are ignored while the host is disabled.
    row.setOnClickListener(clicked -> {
      if (host.isEnabled()) {
        action.run();
      }
    });
    parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return row;
  }

  /**
   * Returns false outside stage 1 or while disabled, so the token's ordinary click listener
   * handles the touch instead.
   */
  public final boolean onTokenTouch(View view, android.view.MotionEvent event) {
    if (!host.isEnabled() || resolveStage(config, host.values()) != 1) {
      return false;
    }
    /* The token can also be placed by a click; dragging is an additional touch path. */
    switch (event.getActionMasked()) {
      case android.view.MotionEvent.ACTION_DOWN -> {
        pointerId = event.getPointerId(0);
        downX = event.getRawX();
        downY = event.getRawY();
        touchX = downX;
        touchY = downY;
        // Asks ancestors such as scrolling containers not to take over the gesture before the drag
        // threshold is reached.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
      }
      case android.view.MotionEvent.ACTION_MOVE -> {
        if (pointerId < 0) {
          return true;
        }
        touchX = event.getRawX();
        touchY = event.getRawY();
        // A drag starts only when the finger travels beyond the system touch slop. With a slop of
        // 16 px, a move of (10, 10) is about 14.1 px and still counts as a tap.
        if (!dragging && Math.hypot(touchX - downX, touchY - downY)
            > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
          dragging = true;
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (dragging) {
          // Dims the real token while its copy follows the finger in dispatchDraw.
          view.setAlpha(0.35f);
          invalidate();
        }
        return true;
      }
      case android.view.MotionEvent.ACTION_UP -> {
        if (pointerId < 0) {
          return true;
        }
        boolean wasDragging = dragging;
        // The drop bin is found before resetDrag clears the gesture. resetDrag runs before any
        // state change, so the drag overlay and the token's alpha are cleared whatever happens
        // next.
        int droppedBin = binAt(event.getRawX(), event.getRawY());
        resetDrag();
        if (wasDragging) {
          if (droppedBin >= 0) {
            chooseRecordBin(droppedBin);
          } else {
            playCue("dropRepair");
          }
        } else {
          // A touch that never passed the slop counts as a tap and goes to the click listener.
          view.performClick();
        }
        return true;
      }
      // A second finger cancels the gesture instead of letting two pointers drive one drag.
      case android.view.MotionEvent.ACTION_CANCEL, android.view.MotionEvent.ACTION_POINTER_DOWN -> {
        resetDrag();
        return true;
      }
      default -> {
        return false;
      }
    }
  }

  /**
   * refresh also calls this before rebuilding, so no drag state survives a change of views.
   */
  public void resetDrag() {
    /* Reset the visual panel's own gesture too. */
    if (visualView != null) {
      visualView.clearTouch();
    }
    dragging = false;
    pointerId = -1;
    if (myTokenView != null) {
      myTokenView.setAlpha(1f);
    }
    if (getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(false);
    }
    invalidate();
  }

  /**
   * The other token belongs to the companion and gets no drag handling. In stage 2, tapping either
   * token answers the companion question, with the player's own token meaning 0 and the other
   * meaning 1. In other stages only the player's token reacts, replaying the current prompt
   * without interrupting speech.
   */
  public final TextView createTokenButton(boolean other) {
    TextView token = createLabel(getContext().getString(other
        ? R.string.zz_preference_other_token : R.string.zz_preference_my_token));
    token.setTag(other ? "preference-other" : "preference-token");
    token.setBackground(new ButtonBackground(token, false));
    Drawable art = new TokenDrawable(other);
    int size = dimenPx(R.dimen.zz_preference_token_art);
    art.setBounds(0, 0, size, size);
    token.setCompoundDrawables(null, art, null, null);
    token.setMinHeight(dimenPx(R.dimen.zz_preference_touch));
    token.setFocusable(true);
    token.setContentDescription(getContext().getString(other
        ? R.string.zz_preference_other_description : R.string.zz_preference_my_description));
    token.setOnClickListener(clicked -> {
      if (!host.isEnabled()) {
        return;
      }
      if (resolveStage(config, host.values()) == 2) {
        setCompanionChoice(other ? 1 : 0);
      } else if (!other) {
        host.speak(currentSpeech(), false);
        host.playAudio(currentSpeech());
      }
    });
    if (!other) {
      token.setOnTouchListener(this::onTokenTouch);
    }
    return token;
  }

  /**
   * Tests screen coordinates against each built bin's on-screen rectangle, with left and top edges
   * inclusive and right and bottom exclusive. Returns -1 when the point is outside every bin or no
   * bins exist.
   */
  public final int binAt(float rawX, float rawY) {
    int[] origin = new int[2];
    for (int index = 0; index < bins.length; index++) {
      if (bins[index] == null) {
        continue;
      }
      bins[index].getLocationOnScreen(origin);
      if (rawX >= origin[0] && rawX < origin[0] + bins[index].getWidth()
          && rawY >= origin[1] && rawY < origin[1] + bins[index].getHeight()) {
        return index;
      }
    }
    return -1;
  }

  public final String labelAt(int index) {
    JSONArray labels = config.optJSONArray("labels");
    // Without a labels array, the option name doubles as the label.
    return labels == null ? optionText(index) : labels.optString(index);
  }

  public final String optionText(int index) {
    return config.optJSONArray("options").optString(index);
  }

  /**
   * Book games draw the named picture on a BookDrawable cover instead of looking up an icon.
   */
  public final Drawable pictureAt(int index) {
    String iconName = config.optJSONArray("pictures").optString(index);
    if (config.optBoolean("books")) {
      return new BookDrawable(iconName);
    }
    /* An option without a picture fails fast. */
    Drawable icon = ChoiceDrawables.createIcon(getContext(), iconName);
    if (icon == null) {
      throw new IllegalArgumentException("Missing preference picture: " + iconName);
    }
    return icon;
  }

  public final int dimenPx(int resource) {
    return getResources().getDimensionPixelSize(resource);
  }

  public final int resolveColor(int resource) {
    return getContext().getColor(resource);
  }

  /**
   * Static form used by the inner drawables through PreferenceView.this.
   */
  public static int colorOf(PreferenceView view, int resource) {
    return view.resolveColor(resource);
  }

  /**
   * Recurses through every descendant, so nested rows, bins and tokens are disabled too, not just
   * the container.
   */
  public final void setEnabledDeep(View view, boolean enabled) {
    view.setEnabled(enabled);
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) {
        setEnabledDeep(group.getChildAt(index), enabled);
      }
    }
  }

  /**
   * Draws the player's token as an outlined gold star, or the companion's as a filled circle under
   * an animal picture inset by 3 px.
   */
  public final class TokenDrawable extends Drawable {
    public final boolean selected;
    public final Drawable icon;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public TokenDrawable(boolean selected) {
      this.selected = selected;
      icon = selected ? new AnimalDrawable(getContext(), "\u5c0f\u5154") : null;
    }

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      float centerX = bounds.exactCenterX();
      float centerY = bounds.exactCenterY();
      // The radius is 46% of the shorter side. For 48 px bounds, the outer points sit 22.08 px out
      // and the inner points 11.04 px, with a 1.55 px outline.
      float outer = Math.min(bounds.width(), bounds.height()) * 0.46f;
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(colorOf(PreferenceView.this, selected
          ? R.color.zz_choice_selection_fill : R.color.zz_fg_gold));
      if (selected) {
        canvas.drawCircle(centerX, centerY, outer, paint);
        icon.setBounds(bounds.left + 3, bounds.top + 3, bounds.right - 3, bounds.bottom - 3);
        icon.draw(canvas);
        return;
      }
      Path star = new Path();
      // Ten vertices alternate between the outer and inner radius every 36 degrees, starting
      // straight up, which gives a five-pointed star.
      for (int index = 0; index < 10; index++) {
        double angle = -Math.PI / 2 + index * Math.PI / 5;
        float radius = index % 2 == 0 ? outer : outer * 0.5f;
        float x = centerX + (float) Math.cos(angle) * radius;
        float y = centerY + (float) Math.sin(angle) * radius;
        if (index == 0) {
          star.moveTo(x, y);
        } else {
          star.lineTo(x, y);
        }
      }
      star.close();
      canvas.drawPath(star, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(outer * 0.07f);
      paint.setColor(colorOf(PreferenceView.this, R.color.zz_ps_gold_dark));
      canvas.drawPath(star, paint);
      paint.setStyle(Paint.Style.FILL);
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /**
   * Layers a dark back cover, paper pages, a coloured front cover, a green spine strip and the
   * picture, each sized as a fraction of the bounds so the book scales to any size.
   */
  public final class BookDrawable extends Drawable {
    public final Drawable picture;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public BookDrawable(String iconName) {
      picture = new AnimalDrawable(getContext(), iconName);
    }

    @Override public void draw(Canvas canvas) {
      Rect b = getBounds();
      float width = b.width();
      float height = b.height();
      paint.setColor(colorOf(PreferenceView.this, R.color.zz_ps_gold_dark));
      canvas.drawRoundRect(b.left + width * 0.1f, b.top + height * 0.05f, b.right - width * 0.1f,
          b.bottom - height * 0.03f, width * 0.06f, width * 0.06f, paint);
      paint.setColor(colorOf(PreferenceView.this, R.color.zz_guided_paper));
      canvas.drawRoundRect(b.left + width * 0.15f, b.top + height * 0.07f,
          b.right - width * 0.07f, b.bottom - height * 0.08f, width * 0.05f, width * 0.05f, paint);
      paint.setColor(colorOf(PreferenceView.this, R.color.zz_choice_selection_fill));
      canvas.drawRoundRect(b.left + width * 0.13f, b.top, b.right - width * 0.1f,
          b.bottom - height * 0.15f, width * 0.06f, width * 0.06f, paint);
      paint.setColor(colorOf(PreferenceView.this, R.color.zz_fg_green));
      canvas.drawRect(b.left + width * 0.13f, b.top + height * 0.06f, b.left + width * 0.21f,
          b.bottom - height * 0.2f, paint);
      // The picture sits right of the spine; for 100 px square bounds it spans x 25..85 and y
      // 6..80.
      picture.setBounds(Math.round(b.left + width * 0.25f), Math.round(b.top + height * 0.06f),
          Math.round(b.right - width * 0.15f), Math.round(b.bottom - height * 0.2f));
      picture.draw(canvas);
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
