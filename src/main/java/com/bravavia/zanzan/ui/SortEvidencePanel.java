/*
 * Fills an evidence screen for one item of a sorting round: three feature lines, the rule
 * description, and up to two condition lines with yes, no or unknown answers. The constructor adds
 * the line views once and wires the back button, and bindItem rebinds them for any item. The
 * static helpers read rule JSON in which "attribute" names one key, "not" has one condition "a",
 * and other ops have "a" and "b", each a [featureKey, valueIndex] array.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SortEvidencePanel {
  public final View root;
  public final TextView[] featureViews = new TextView[3];
  public final TextView[] conditionViews = new TextView[2];

  /**
   * Appends three feature lines and two condition lines to the root's containers; bindItem indexes
   * exactly these counts.
   */
  public SortEvidencePanel(View root, DragController host, Runnable exit) {
    this.root = root;
    for (int i = 0; i < 3; i++) {
      featureViews[i] = addLine((LinearLayout) root.findViewById(R.id.se_features));
    }
    for (int i = 0; i < 2; i++) {
      conditionViews[i] = addLine((LinearLayout) root.findViewById(R.id.se_conditions));
    }
    Button exitButton = (Button) root.findViewById(R.id.se_back);
    host.styleButtonView(exitButton);
    exitButton.setOnClickListener(v -> exit.run());
  }

  /**
   * The title shows the 1-based item number. A feature line is marked selected, and wrapped in the
   * relevant-format string, when the rule reads that feature.
   */
  public void bindItem(JSONObject round, int index) {
    Context context = root.getContext();
    JSONObject rule = round.optJSONObject("rule");
    JSONObject item = round.optJSONArray("items").optJSONObject(index);
    ((TextView) root.findViewById(R.id.se_title)).setText(context.getString(R.string.zz_se_title, index + 1));
    ((ImageView) root.findViewById(R.id.se_art)).setImageDrawable(
        new GameSaver.PieceDrawable(context, item));
    for (int slot = 0; slot < 3; slot++) {
      boolean relevant = usesFeature(rule, featureKeys[slot]);
      String line = context.getString(R.string.zz_se_feature,
          featureName(context, featureKeys[slot]),
          featureValueName(context, featureKeys[slot],
              item.optInt(featureKeys[slot], -1)));
      featureViews[slot].setText(relevant ? context.getString(R.string.zz_se_relevant, line) : line);
      featureViews[slot].setSelected(relevant);
    }
    ((TextView) root.findViewById(R.id.se_guide)).setText(describeRule(context, rule));
    boolean direct = "attribute".equals(rule.optString("op"));
    // Shows no condition lines for "attribute", one for "not", and two for every other op.
    int visible = direct ? 0 : "not".equals(rule.optString("op")) ? 1 : 2;
    for (int i = 0; i < 2; i++) {
      conditionViews[i].setVisibility(i < visible ? View.VISIBLE : View.GONE);
      if (i < visible) {
        JSONArray condition = rule.optJSONArray(i == 0 ? "a" : "b");
        // -1 shows the unknown text, 1 yes, and 0 no.
        int answer = evaluateCondition(item, condition);
        conditionViews[i].setText(context.getString(
            R.string.zz_se_condition,
            i + 1,
            describeFeatureValue(context, condition),
            answer < 0
                ? context.getString(R.string.zz_se_unknown)
                : answer == 1 ? context.getString(R.string.zz_se_yes)
                    : context.getString(R.string.zz_se_no)));
      }
    }
    // The unknown hint appears only for a round with three bins and a compound rule.
    root.findViewById(R.id.se_unknown).setVisibility(
        round.optJSONArray("bins").length() == 3 && !direct ? View.VISIBLE : View.GONE);
  }

  public static final String[] featureKeys = {"color", "shape", "size"};
  public static final int[] featureArrayIds = {
      R.array.zz_sort_colors, R.array.zz_sort_shapes, R.array.zz_sort_sizes
  };

  public static TextView addLine(LinearLayout parent) {
    TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(
        R.layout.zz_sort_evidence_line, parent, false);
    parent.addView(view);
    return view;
  }

  /**
   * True when a round keeps exactly the previous round's items (compared as JSON text) but its
   * rule text differs; index 0 has no predecessor and returns false.
   */
  public static boolean isRuleChanged(JSONObject puzzle, int index) {
    if (index < 1) return false;
    JSONObject before = puzzle.optJSONArray("rounds").optJSONObject(index - 1);
    JSONObject after = puzzle.optJSONArray("rounds").optJSONObject(index);
    return before.optJSONArray("items").toString().equals(after.optJSONArray("items").toString())
        && !before.optJSONObject("rule").toString().equals(after.optJSONObject("rule").toString());
  }

  /**
   * An unrecognised op throws IllegalArgumentException carrying the rule JSON.
   */
  public static String describeRule(Context context, JSONObject rule) {
    switch (rule.optString("op")) {
      case "attribute": return context.getString(R.string.zz_se_attribute, featureName(context, rule.optString("key")));
      case "and": return context.getString(R.string.zz_se_and);
      case "or": return context.getString(R.string.zz_se_or);
      case "xor": return context.getString(R.string.zz_se_xor);
      case "not": return context.getString(R.string.zz_se_not);
      case "implies": return context.getString(R.string.zz_se_implies);
      case "grid": return context.getString(R.string.zz_se_grid);
      default: throw new IllegalArgumentException(rule.toString());
    }
  }

  /**
   * Unknown keys throw instead of returning -1, so the array lookups that use the result never get
   * a negative index.
   */
  public static int featureIndex(String key) {
    for (int i = 0; i < featureKeys.length; i++) {
      if (featureKeys[i].equals(key)) return i;
    }
    throw new IllegalArgumentException(key);
  }

  /**
   * condition[1] indexes that feature's name array; size names are wrapped in an extra format
   * string.
   */
  public static String describeFeatureValue(Context context, JSONArray condition) {
    String value = featureValueName(context, condition.optString(0), condition.optInt(1));
    return "size".equals(condition.optString(0))
        ? context.getString(R.string.zz_se_size_object, value)
        : value;
  }

  public static String featureName(Context context, String key) {
    return context.getResources().getStringArray(R.array.zz_se_features)[featureIndex(key)];
  }

  /**
   * Joins the used feature names in featureKeys order, so a rule over shape and color yields
   * pair(color, shape); the result is empty when no feature is used.
   */
  public static String describeFeatures(Context context, JSONObject rule) {
    String result = "";
    for (String key : featureKeys) {
      if (!usesFeature(rule, key)) continue;
      result = result.isEmpty() ? featureName(context, key)
          : context.getString(R.string.zz_se_pair, result, featureName(context, key));
    }
    return result;
  }

  /**
   * For a "not" rule, condition "b" is never read.
   */
  public static boolean usesFeature(JSONObject rule, String key) {
    if ("attribute".equals(rule.optString("op"))) return key.equals(rule.optString("key"));
    return key.equals(rule.optJSONArray("a").optString(0))
        || (!"not".equals(rule.optString("op"))
            && key.equals(rule.optJSONArray("b").optString(0)));
  }

  /** Returns -1 if the item lacks the feature, 1 if it matches the condition, 0 otherwise. */
  public static int evaluateCondition(JSONObject item, JSONArray condition) {
    // A missing key and a stored negative value both read as -1, meaning unknown.
    int actual = item.optInt(condition.optString(0), -1);
    return actual < 0 ? -1 : actual == condition.optInt(1) ? 1 : 0;
  }

  /**
   * Negative or out-of-range values, including -1 for a missing feature, fall back to the unknown
   * string.
   */
  public static String featureValueName(Context context, String key, int value) {
    String[] names = context.getResources().getStringArray(featureArrayIds[featureIndex(key)]);
    return value >= 0 && value < names.length ? names[value]
        : context.getString(R.string.zz_sort_unknown);
  }
}
