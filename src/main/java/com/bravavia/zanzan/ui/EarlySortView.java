/*
 * Builds the early sorting mini-game panel from a state array owned by the host. The panel holds
 * rows of tappable piece, rule and bin cards, plus either a trial board or a HandsSortView when
 * the config flag visualHands230 is set. Handlers never edit state in place: each copies
 * host.values(), changes slots in the copy and offers it through host.tryCommit, and rebuild lays
 * out from whatever host.values() returns. Trials animate a piece for 1100 ms and then set its
 * revealed bit. runToken and identity checks against the starting array drop any result whose run
 * was reset or whose state changed meanwhile. Static helpers validate and score a state.
 */
package com.bravavia.zanzan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class EarlySortView extends LinearLayout {
  /**
   * All state reads and writes go through the host. values() is the current state array, tryCommit
   * offers a replacement and reports whether it was taken, and speak and speakFlush voice prompts.
   */
  public interface EarlySortHost {
    boolean isInteractive();

    JSONArray values();

    boolean tryCommit(JSONArray values);

    void speak(String text);

    void speakFlush(String text, boolean addFinalPeriod);

    boolean isAllowed(int first, int second);

    int valueAt(int index);

    boolean tryCommitAt(JSONArray values, int index, int value);

    int countAt(int index);
  }

  public final JSONObject config;
  public final EarlySortHost host;
  /**
   * Used only by the hands path: startTrial schedules the 1100 ms trial on it, and resetState
   * stops it.
   */
  public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
  public HandsSortView handsView;
  public ValueAnimator animator;
  /**
   * State array a hands-path trial started from; rebuild resets the run if the host has since
   * moved to a different array object.
   */
  public JSONArray pendingState;
  public boolean animating;
  /**
   * Generation counter bumped by startTrial and resetState; finishTrial and applyProgress ignore
   * callbacks carrying an older token.
   */
  public int runToken;
  public BoardView boardView;
  /**
   * Trial progress from 0 to 1, which BoardView uses as the fraction of travel and of rotation.
   */
  public float progress;
  /**
   * Key from the last non-hands rebuild, so relayout is skipped while the state text and
   * interactivity are unchanged.
   */
  public String stateKey = "";

  /**
   * rebuild runs during construction, so host.values() must already be usable here.
   */
  public EarlySortView(Context context, JSONObject config, EarlySortHost host) {
    super(context);
    this.config = config;
    this.host = host;
    setOrientation(VERTICAL);
    setPadding(getGap(), getGap(), getGap(), getGap());
    var background = new GradientDrawable();
    background.setColor(context.getColor(R.color.zz_guided_paper));
    background.setCornerRadius(getGap() * 2f);
    setBackground(background);
    rebuild();
  }

  public void rebuild() {
    // The hands path leaves layout to HandsSortView and refreshes it on every call, with no
    // state-key cache.
    if (config.optBoolean("visualHands230")) {
      // This is an identity comparison, not a content comparison, so any new array from the host
      // cancels a trial that is still running.
      if (animating && host.values() != pendingState) {
        resetState();
      }
      if (handsView == null) {
        removeAllViews();
        handsView = new HandsSortView(getContext(), this);
        addView(handsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
      handsView.refresh();
      return;
    }
    // The key uses the array's JSON text, so an equal but new array does not force a relayout,
    // unlike the identity checks used for trials.
    var key = host.values() + ":" + host.isInteractive();
    if (key.equals(stateKey)) {
      return;
    }
    // A relayout cancels any running trial before the old views are discarded.
    resetState();
    stateKey = key;
    removeAllViews();
    var values = host.values();
    if (usesOwnMode()) {
      var mode = newRow();
      var modeLabels = getResources().getStringArray(R.array.zz_early_sort_rules);
      for (var index = 0; index < 2; index++) {
        var rule = index;
        var button = addButton(modeLabels[index], "early-rule:" + index, mode, () -> onRuleClick(rule));
        setPieceIcon(button, index + 6);
        button.setSelected(values.optInt(2) == index);
        var started = false;
        // Rule choice locks once any placement slot from index 4 onward holds 0 or 1, matching the
        // check in onRuleClick.
        for (var sortIndex = 4; sortIndex < values.length(); sortIndex += 1) {
          started |= values.optInt(sortIndex) >= 0;
        }
        button.setEnabled(host.isInteractive() && !started);
      }
    }
    // Own mode shows two pieces until stage flag slot 3 becomes 1. For example, values
    // [0,0,1,0,...] give options 2 and a single row; otherwise there are two rows of two.
    var options = usesOwnMode() && values.optInt(3) == 0 ? 2 : 4;
    for (var index = 0; index < options; index += 2) {
      var row = newRow();
      for (var piece = index; piece < Math.min(index + 2, options); piece += 1) {
        var kind = config.optJSONArray("sortObjects").optInt(piece);
        // A placement of -1 means the piece is still unsorted.
        var label = resolveString(values.optInt(piece + 4) < 0 ? R.string.zz_early_sort_pick : R.string.zz_early_sort_placed);
        var value = piece;
        var button = addButton(label, "early-piece:" + piece, row, () -> onPieceClick(value));
        setPieceIcon(button, kind);
        button.setSelected(values.optInt(0) == piece);
        button.setContentDescription(getResources().getStringArray(R.array.zz_early_sort_names)[kind]);
      }
    }
    if (!usesOwnMode()) {
      // The trial board and push button exist only outside own mode, where a piece must be
      // revealed before it can be sorted.
      boardView = new BoardView();
      boardView.setTag("early-board");
      boardView.setContentDescription(resolveString(R.string.zz_early_sort_trial));
      addView(boardView, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.zz_early_sort_board)));
      addButton(resolveString(R.string.zz_early_sort_push), "early-observe", newRow(), this::startTrial);
    }
    if (values.optInt(2) >= 0) {
      var row = newRow();
      for (var index = 0; index < 2; index += 1) {
        var bin = index;
        // Own mode with rule 1 sorts by colour, so it uses colour labels and the two-piece icons 4
        // and 5. Own rule 0 uses shapes, and non-own mode uses outcomes with icons 0 and 1.
        var own = usesOwnMode() && values.optInt(2) == 1;
        var labels = getResources().getStringArray(own ? R.array.zz_early_sort_colors : usesOwnMode() ? R.array.zz_early_sort_shapes : R.array.zz_early_sort_outcomes);
        var button = addButton(labels[index], "early-bin:" + index, row, () -> onBinClick(bin));
        setPieceIcon(button, own ? index + 4 : index);
        // A bin is highlighted when the selected piece's placement slot, 4 plus its index, equals
        // that bin.
        button.setSelected(values.optInt(values.optInt(0) + 4) == index);
      }
    }
  }

  /**
   * Bumping runToken and cancelling the animator stops a pending finishTrial from committing.
   */
  public void resetState() {
    scheduler.stop();
    if (handsView != null) {
      handsView.clearPress();
    }
    runToken += 1;
    animating = false;
    if (animator != null) {
      animator.cancel();
      animator = null;
    }
    progress = 0;
  }

  @Override
  public void onDetachedFromWindow() {
    // Stops any trial so that no callback touches the view after it leaves the window.
    resetState();
    super.onDetachedFromWindow();
  }

  public void startTrial() {
    // Own mode has no trials, and a second push during a trial is ignored through canInteract.
    if (!canInteract() || usesOwnMode()) {
      return;
    }
    animating = true;
    progress = 0;
    // The token and starting array are captured so finishTrial can tell whether this run is still
    // current.
    var token = ++runToken;
    var from = host.values();
    var index = from.optInt(0);
    if (config.optBoolean("visualHands230")) {
      pendingState = from;
      // pendingState is set before this rebuild, so the identity check in rebuild does not reset
      // the new run.
      rebuild();
      scheduler.schedule(1100, new RouteProgressConsumer(this, token, from), () -> {
        finishTrial(token, from, index);
        rebuild();
      });
      return;
    }
    // Without a window, or with animations off, the trial completes at once with progress 1.
    if (isAttachedToWindow() && PanelHelper.areAnimationsEnabled()) {
      animator = ValueAnimator.ofFloat(0, 1);
      animator.setDuration(1100);
      animator.addUpdateListener(value -> {
        progress = (float) value.getAnimatedValue();
        if (boardView != null) {
          boardView.invalidate();
        }
      });
      // cancel() reports both cancel and end, and the flag keeps a cancelled run from finishing.
      animator.addListener(new AnimatorListenerAdapter() {
        public boolean cancelled;

        @Override
        public void onAnimationCancel(Animator value) {
          cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator value) {
          if (!cancelled) {
            finishTrial(token, from, index);
          }
        }
      });
      animator.start();
    } else {
      progress = 1;
      finishTrial(token, from, index);
    }
  }

  /**
   * Completes a trial only when its token is current. It then sets the piece's revealed bit and
   * voices trialSpeech.
   */
  public final void finishTrial(int token, JSONArray from, int index) {
    if (token != runToken) {
      return;
    }
    animating = false;
    animator = null;
    // animating is already cleared, so a state change during the trial simply abandons the result
    // without a commit.
    if (!host.isInteractive() || host.values() != from) {
      return;
    }
    var next = PlayLabWorkshopView.copyArray(host.values());
    putValue(next, 1, next.optInt(1) | (1 << index));
    // A piece that was already revealed is announced again without a new commit.
    if ((from.optInt(1) & (1 << index)) == 0 && !host.tryCommit(next)) {
      return;
    }
    // trialSpeech is chosen by the piece kind's parity: even kinds are the round pieces drawPiece
    // draws, and odd kinds are the square ones.
    host.speak(config.optJSONArray("trialSpeech").optString(config.optJSONArray("sortObjects").optInt(index) % 2));
    if (boardView != null) {
      boardView.invalidate();
    }
  }

  public boolean canInteract() {
    return host.isInteractive() && !animating;
  }

  public boolean isAnimating() {
    return animating;
  }

  public JSONArray copyValues() {
    return PlayLabWorkshopView.copyArray(host.values());
  }

  public void onPieceClick(int index) {
    // In own mode's first stage only pieces 0 and 1 are shown, so taps on 2 or 3 are ignored.
    if (!canInteract() || index < 0 || index >= 4 || usesOwnMode() && host.values().optInt(3) == 0 && index >= 2) {
      return;
    }
    var next = PlayLabWorkshopView.copyArray(host.values());
    putValue(next, 0, index);
    host.tryCommit(next);
  }

  public void onBinClick(int bin) {
    if (!canInteract() || bin < 0 || bin > 1) {
      return;
    }
    var next = PlayLabWorkshopView.copyArray(host.values());
    var piece = next.optInt(0);
    // A bin tap gets the repair prompt instead of a commit before a rule exists, or in non-own
    // mode before a trial has revealed the selected piece.
    if (next.optInt(2) < 0 || !usesOwnMode() && (next.optInt(1) & (1 << piece)) == 0) {
      speakRepair();
      return;
    }
    putValue(next, piece + 4, bin);
    // Own mode's first stage ends once pieces 0 and 1 sit in the bins the rule demands. The stage
    // flag is set in the same commit, which brings in the other two pieces.
    var ownDone = usesOwnMode() && next.optInt(3) == 0
        && next.optInt(4) == pieceValue(config.optJSONArray("sortObjects").optInt(0), next.optInt(2))
        && next.optInt(5) == pieceValue(config.optJSONArray("sortObjects").optInt(1), next.optInt(2));
    if (ownDone) {
      putValue(next, 3, 1);
    }
    // continueSpeech plays only if the host accepted the commit.
    if (host.tryCommit(next) && ownDone) {
      host.speak(config.optString("continueSpeech"));
    }
  }

  public void onRuleClick(int rule) {
    if (!canInteract() || !usesOwnMode() || rule < 0 || rule > 1) {
      return;
    }
    var next = PlayLabWorkshopView.copyArray(host.values());
    // The rule can change only while every placement is still -1.
    for (var index = 4; index < next.length(); index += 1) {
      if (next.optInt(index) >= 0) {
        speakRepair();
        return;
      }
    }
    putValue(next, 2, rule);
    if (host.tryCommit(next)) {
      host.speak(config.optJSONArray("ruleSpeech").optString(rule));
    }
  }

  public boolean usesOwnMode() {
    return isOwnMode(config);
  }

  public int getGap() {
    return getResources().getDimensionPixelSize(R.dimen.zz_game_gap);
  }

  /**
   * Buttons start disabled when the host is not interactive. Each one is an equal-weight cell in
   * its row.
   */
  public TextView addButton(String label, String id, LinearLayout parent, Runnable action) {
    var button = createLabel(label);
    button.setTag(id);
    button.setFocusable(true);
    button.setEnabled(host.isInteractive());
    button.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_early_sort_touch));
    button.setBackground(new SelectionCardDrawable(button, false));
    button.setOnClickListener(ignored -> action.run());
    var params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    params.setMargins(getGap() / 2, getGap() / 2, getGap() / 2, getGap() / 2);
    parent.addView(button, params);
    return button;
  }

  public LinearLayout newRow() {
    var row = new LinearLayout(getContext());
    row.setBaselineAligned(false);
    addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return row;
  }

  public TextView createLabel(String label) {
    var text = new TextView(getContext());
    text.setText(label);
    text.setGravity(Gravity.CENTER);
    text.setTextColor(getContext().getColor(R.color.zz_guided_ink));
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_early_sort_text));
    text.setPadding(getGap(), getGap(), getGap(), getGap());
    return text;
  }

  public void setPieceIcon(TextView button, int kind) {
    Drawable icon = new PieceDrawable(kind);
    var size = getResources().getDimensionPixelSize(R.dimen.zz_early_sort_piece);
    icon.setBounds(0, 0, size, size);
    button.setCompoundDrawables(null, icon, null, null);
  }

  public String resolveString(int resource) {
    return getContext().getString(resource);
  }

  public void speakRepair() {
    // Once an own-mode rule is chosen the hint is continueSpeech; otherwise it is the repair line.
    var prompt = config.optString(usesOwnMode() && host.values().optInt(2) >= 0 ? "continueSpeech" : "repair");
    host.speakFlush(prompt, true);
    host.speak(prompt);
  }

  public float getProgress() {
    return progress;
  }

  public String getPromptText() {
    return config.optString("prompt");
  }

  public String getSpokenPrompt() {
    return getPromptText();
  }

  public static boolean isOwnMode(JSONObject config) {
    return "own".equals(config.optString("mode"));
  }

  /**
   * Rule 0 sorts by kind parity and rule 1 by kind / 2. Kind 3 goes to bin 1 under both rules,
   * while kind 2 goes to bin 0 under rule 0 and bin 1 under rule 1.
   */
  public static int pieceValue(int sortedValue, int rule) {
    return rule == 0 ? sortedValue % 2 : sortedValue / 2;
  }

  /**
   * JSONArray.put throws a checked exception, which is rethrown unchecked so callers need no
   * throws clause.
   */
  public static void putValue(JSONArray next, int index, int value) {
    try {
      next.put(index, value);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  // values: [selected piece, revealed mask, rule, stage flag, placement per piece...]
  public static boolean isValidState(JSONObject config, JSONArray values) {
    // A valid state needs exactly four sort objects and eight entries; a null array fails here.
    var layout = config.optJSONArray("sortObjects").length();
    if (values == null || layout != 4 || values.length() != layout + 4) {
      return false;
    }
    for (var index = 0; index < values.length(); index += 1) {
      var value = values.opt(index);
      // Every entry must be a whole number, so 1.5 or a string fails even where optInt would
      // coerce it.
      if (!(value instanceof Number number) || number.doubleValue() != number.intValue()) {
        return false;
      }
    }
    // Allowed ranges: selection 0 to 3, mask 0 to 15, rule -1 to 1 in own mode but exactly 0
    // otherwise, stage flag 0 or 1, placements -1 to 1.
    return values.optInt(0) >= 0 && values.optInt(0) < layout
        && values.optInt(1) >= 0 && values.optInt(1) < (1 << layout)
        && values.optInt(2) >= (isOwnMode(config) ? -1 : 0)
        && values.optInt(2) <= (isOwnMode(config) ? 1 : 0)
        && values.optInt(3) >= 0 && values.optInt(3) <= 1
        && IntStream.range(4, values.length()).allMatch(index -> {
          var value = values.optInt(index);
          return value >= -1 && value <= 1;
        });
  }

  public static boolean isSolved(JSONObject config, JSONArray values) {
    if (!isValidState(config, values) || values.optInt(2) < 0) {
      return false;
    }
    var sorted = config.optJSONArray("sortObjects");
    // Own mode is done only once the stage flag is 1; other modes need all four revealed bits,
    // that is mask 15.
    if (isOwnMode(config) ? values.optInt(3) != 1 : values.optInt(1) != (1 << sorted.length()) - 1) {
      return false;
    }
    // Each placement must equal pieceValue; for example, sortObjects [0,3,1,2] under rule 0 need
    // placements 0, 1, 1, 0.
    return IntStream.range(0, sorted.length())
        .allMatch(index -> values.optInt(index + 4) == pieceValue(sorted.optInt(index), values.optInt(2)));
  }

  /**
   * Hands-path counterpart of the animator update. It applies the same token, interactivity and
   * array-identity checks, then redraws the hands board instead of BoardView.
   */
  public static void applyProgress(EarlySortView view, int token, JSONArray state, Float size) {
    if (token == view.runToken && view.host.isInteractive() && view.host.values() == state) {
      view.progress = size;
      if (view.handsView != null) {
        view.handsView.invalidateBoard();
      }
    }
  }

  public static boolean isAnimatingOf(EarlySortView view) {
    return view.animating;
  }

  public static float getProgressOf(EarlySortView view) {
    return view.progress;
  }

  public static void finishTrialFrom(EarlySortView view, int token, JSONArray state, int index) {
    view.finishTrial(token, state, index);
  }

  /**
   * Draws the selected piece on a rail. Once revealed, the piece slides right and, if it is round,
   * spins as progress runs.
   */
  public final class BoardView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public BoardView() {
      super(EarlySortView.this.getContext());
    }

    @Override
    public void onDraw(Canvas canvas) {
      var values = host.values();
      var type = config.optJSONArray("sortObjects").optInt(values.optInt(0));
      // The static value is 1 if the selected piece was revealed and 0 otherwise; during a trial,
      // progress replaces it.
      var revealed = (values.optInt(1) & (1 << values.optInt(0))) != 0 ? 1 : 0f;
      if (isAnimatingOf(EarlySortView.this)) {
        revealed = getProgressOf(EarlySortView.this);
      }
      // For example, a 1000 by 200 board gives size 110 and margin 77. A round piece then travels
      // (1000 - 154) * 0.8 = 676.8 to x 753.8, while a square one moves only 67.7.
      var size = Math.min(getHeight() * 0.55f, getWidth() * 0.18f);
      var margin = size * 0.7f;
      var slotX = (getWidth() - 1.4f * size) * (type % 2 == 0 ? 0.8f : 0.08f);
      paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
      paint.setStrokeWidth(getGap() / 2f);
      canvas.drawLine(margin, getHeight() * 0.76f, getWidth() - margin, getHeight() * 0.76f, paint);
      if (revealed > 0) {
        // A faded copy at the start point marks where the moving piece came from.
        canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 80);
        drawPiece(canvas, paint, type, margin, getHeight() * 0.5f, size, 0);
        canvas.restore();
      }
      // Rotation reaches 260 degrees at progress 1, but drawPiece applies it only to even kinds.
      drawPiece(canvas, paint, type, margin + slotX * revealed, getHeight() * 0.5f, size, revealed * 260);
    }
  }

  /**
   * kind / 2 picks red or yellow, and kind parity picks a round piece with a stem or a square
   * tile. The paint is shared, so its shader and style are reset before returning.
   */
  public void drawPiece(Canvas canvas, Paint paint, int type, float x, float y, float size, float rotation) {
    var main = getContext().getColor(type / 2 == 0 ? R.color.zz_sort_red : R.color.zz_sort_yellow);
    canvas.save();
    canvas.translate(x, y);
    if (type % 2 == 0) {
      canvas.rotate(rotation);
      paint.setShader(new RadialGradient(-size * 0.25f, -size * 0.3f, size, new int[]{0xffffffff, main}, new float[]{0, 0.72f}, Shader.TileMode.CLAMP));
      canvas.drawCircle(0, 0, size * 0.42f, paint);
      paint.setShader(null);
      paint.setColor(getContext().getColor(R.color.zz_guided_ink));
      paint.setStrokeWidth(size * 0.065f);
      canvas.drawLine(0, -size * 0.28f, 0, -size * 0.13f, paint);
    } else {
      paint.setColor(main);
      canvas.drawRoundRect(-size * 0.4f, -size * 0.4f, size * 0.4f, size * 0.4f, size * 0.08f, size * 0.08f, paint);
      paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
      paint.setStrokeWidth(size * 0.045f);
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawRoundRect(-size * 0.4f, -size * 0.4f, size * 0.4f, size * 0.4f, size * 0.08f, size * 0.08f, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.argb(100, 255, 255, 255));
      canvas.drawRect(-size * 0.3f, -size * 0.32f, size * 0.3f, -size * 0.2f, paint);
    }
    canvas.restore();
  }

  /**
   * Kinds 0 to 3 draw a single piece. Kinds 4 to 7 draw two pieces side by side for rule and bin
   * icons: 4 and 6 show kinds 0 and 1, 5 shows 2 and 3, and 7 shows 0 and 2.
   */
  public final class PieceDrawable extends Drawable {
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final int kind;

    public PieceDrawable(int kind) {
      this.kind = kind;
    }

    @Override
    public void draw(Canvas canvas) {
      if (kind < 4) {
        drawPiece(canvas, fill, kind, getBounds().centerX(), getBounds().centerY(), getBounds().height() * 0.85f, 0);
        return;
      }
      var size = getBounds().height() * 0.48f;
      var centerX = getBounds().centerX();
      var centerY = getBounds().centerY();
      drawPiece(canvas, fill, kind == 5 ? 2 : 0, centerX - size * 0.48f, centerY, size, 0);
      drawPiece(canvas, fill, kind == 5 ? 3 : kind == 7 ? 2 : 1, centerX + size * 0.48f, centerY, size, 0);
    }

    @Override
    public void setAlpha(int alpha) {
      fill.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
      fill.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }
}
