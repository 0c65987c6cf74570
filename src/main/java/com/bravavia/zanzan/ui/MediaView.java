/*
 * Draws and drives one interactive stage in either of two setups. With a LeafSession it shows two
 * leaf tiles, lens tabs and two answer buttons; with a ReadingView it shows document, choice and
 * evidence-link tiles, switched by three tabs. Both setups read their progress from a JSON state
 * array (getStateValues), owned by the session's game or by the reading view's listener. refresh()
 * recomputes visibility, enablement, selection and text from that array after each accepted click.
 * Children sit on a 320dp-wide design grid that onMeasure scales to the view width and centres
 * with ox, so onMeasure must run before onLayout.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaView
        extends ViewGroup {
    /**
     * Non-null only in the leaf setup. Most methods branch on whether it is null to choose between
     * the leaf and reading behaviour.
     */
    public final LeafSession session;
    /**
     * Non-null only in the reading setup. Through the two-argument constructors, exactly one of
     * session and items is set.
     */
    public final ReadingView items;
    /**
     * Leaf setup: session.config; reading setup: items.data. Question, sourceNote, documents,
     * choices and requiredRead are read from here.
     */
    public final JSONObject content;
    /**
     * Holds the topic, the document and choice captions, and, in the reading setup, the leaves
     * array that item() reads.
     */
    public final JSONObject visual;
    /**
     * Keyed by "resourceKey:variant", so each variant keeps its own drawable with its own colour
     * filter or crop.
     */
    public final Map<String, Drawable> drawableCache = new HashMap<>();
    /**
     * Kept in registration order. findTouchedView returns the first enabled, visible hit, so
     * earlier controls win where their enlarged 48dp boxes overlap.
     */
    public final ArrayList<View> touchables = new ArrayList<>();
    public final TextView[] tabs = new TextView[3];
    public final TextView[] answerButtons = new TextView[2];
    public final OptionTile[] leafTiles = new OptionTile[2];
    public final OptionTile[] documentTiles = new OptionTile[2];
    public final OptionTile[] choiceTiles = new OptionTile[3];
    public final OptionTile[] linkTiles = new OptionTile[2];
    public final TextView questionLabel;
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final TextView fullTextLabel;
    public final TextView captionLabel;
    public final TextView hintLabel;
    public final SceneView scene;
    public final float density;
    /**
     * Reading setup tab: 0 documents, 1 choices, 2 evidence links. The leaf setup uses the
     * session's lens instead, but mode still feeds touchKey.
     */
    public int mode;
    public boolean detached;
    public boolean unfocused;
    /**
     * When true, refresh hides the tiles, labels and scene and shows only fullTextLabel, besides
     * the tabs and icon buttons.
     */
    public boolean expanded;
    /**
     * Pixel offset added to every child's left so the scaled 320dp grid is centred; it goes
     * negative when the grid is wider than the view.
     */
    public float ox;
    /**
     * Pointer position at ACTION_DOWN, used for the touch-slop test on ACTION_MOVE.
     */
    public float ox0;
    public float oy0;
    /**
     * leafHeight, txt, btn, ch and tot are computed in onMeasure and only consumed by onLayout.
     */
    public float leafHeight;
    public float txt;
    public float btn;
    public float ch;
    public float tot;
    /**
     * Press tracking: the pressed child, its pointer id (-1 when idle), the state snapshot taken
     * at the down, and whether the finger moved past slop.
     */
    public View tp;
    public int tpid = -1;
    public String tkey = "";
    public boolean mv;
    public float scale = 1.0f;

    public MediaView(Context context, LeafSession session) {
        this(context, session, null, session.config);
    }

    public MediaView(Context context, ReadingView items) {
        this(context, null, items, items.data);
    }

    public MediaView(Context context, LeafSession session, ReadingView items, JSONObject content) {
        super(context);
        this.session = session;
        this.items = items;
        this.content = content;
        this.visual = content.optJSONObject("visualNature369");
        this.density = this.getResources().getDisplayMetrics().density;
        this.setTag("nature369-stage");
        this.setBackgroundColor(-1303);
        // Reopens on the evidence-link tab when a choice (entry 2) is already recorded; otherwise
        // starts on the documents tab.
        this.mode = items != null && this.getStateValues().optInt(2) >= 0 ? 2 : 0;
        for (int i = 0; i < 3; ++i) {
            String label = this.session != null ? (new String[]{"\u539f\u56fe", "\u8f6e\u5ed3", "\u653e\u5927"})[i]
                    : (new String[]{"\u8d44\u6599", "\u5224\u65ad", "\u4f9d\u636e"})[i];
            int index = i;
            // Every tab click collapses the full text first. In the leaf setup the index becomes
            // the session's lens; in the reading setup it becomes mode.
            this.tabs[i] = this.newAnswerButton(context, label, "n369-tab:" + i, () -> {
                this.expanded = false;
                if (this.session != null) {
                    this.session.setLens(index);
                    return;
                }
                this.mode = index;
            });
        }
        this.hearButton = this.addIconButton(context, ForestActionIcon.ForestAction.HEAR, "\u542c\u5f53\u524d\u8d44\u6599", "n369-hear", () -> {
            if (this.session != null) {
                this.session.game.speak(this.content.optString("sourceNote"));
                return;
            }
            // On the choices tab with a choice recorded, shows that choice's full sentence as a
            // message. Otherwise it re-selects the focused document, falling back to document 0
            // when entry 0 is negative.
            if (this.mode == 1 && this.getStateValues().optInt(2) >= 0) {
                this.items.listener.showMessage(this.content.optJSONArray("choices").optString(this.getStateValues().optInt(2)));
                return;
            }
            this.items.selectDocument(Math.max(0, this.getStateValues().optInt(0)));
        });
        this.readButton = this.addIconButton(context, ForestActionIcon.ForestAction.READ, "\u67e5\u770b\u6216\u6536\u8d77\u5b8c\u6574\u8bf4\u660e", "n369-original", () -> {
            // Focuses document 0 first when none is focused, so the expanded view has a chosen
            // document behind it, then toggles expansion.
            if (this.items != null && this.getStateValues().optInt(0) < 0) {
                this.items.selectDocument(0);
            }
            this.expanded ^= true;
        });
        this.questionLabel = this.newLabel(context, 14);
        this.questionLabel.setGravity(Gravity.CENTER);
        this.addView(this.questionLabel);
        this.captionLabel = this.newLabel(context, 13);
        this.captionLabel.setGravity(Gravity.CENTER);
        this.addView(this.captionLabel);
        this.hintLabel = this.newLabel(context, 12);
        this.hintLabel.setGravity(Gravity.CENTER);
        this.addView(this.hintLabel);
        this.fullTextLabel = this.newLabel(context, 15);
        this.fullTextLabel.setGravity(Gravity.TOP | Gravity.START);
        this.fullTextLabel.setPadding(this.px(8.0f), this.px(8.0f), this.px(8.0f), this.px(8.0f));
        this.addView(this.fullTextLabel);
        this.scene = new SceneView(context);
        this.scene.setTag("n369-scene");
        this.addView(this.scene);
        // Tiles for both setups are created here, but each lambda dereferences only session or
        // only items. refresh keeps the tiles of the other setup invisible and disabled so those
        // lambdas never run.
        for (int i = 0; i < 2; ++i) {
            int index = i;
            this.leafTiles[i] = new OptionTile(context, 0, i);
            this.addView(this.leafTiles[i]);
            this.bindClick(this.leafTiles[i], () -> this.session.inspectLeaf(index));
            this.documentTiles[i] = new OptionTile(context, 1, i);
            this.addView(this.documentTiles[i]);
            this.bindClick(this.documentTiles[i], () -> this.items.selectDocument(index));
            this.linkTiles[i] = new OptionTile(context, 3, i);
            this.addView(this.linkTiles[i]);
            this.bindClick(this.linkTiles[i], () -> this.items.toggleEvidence(index));
            this.answerButtons[i] = this.newAnswerButton(context, i == 0 ? "\u4e00\u6837" : "\u4e0d\u4e00\u6837", "n369-answer:" + i, () -> this.session.submitAnswer(index));
        }
        for (int i = 0; i < 3; ++i) {
            int index = i;
            this.choiceTiles[i] = new OptionTile(context, 2, i);
            this.addView(this.choiceTiles[i]);
            this.bindClick(this.choiceTiles[i], () -> this.items.selectChoice(index));
        }
        // Runs only after every child exists, because refresh touches all of them.
        this.refresh();
    }

    /**
     * x and w are design dp and go through dp(); y and h arrive already in pixels. Touchable
     * children grow to at least 48dp (unscaled px), extending right and down from the same
     * top-left. Example at density 2, scale 0.8: a 50dp-wide icon becomes 80px and is raised to
     * 96px.
     */
    public final void layoutChild(View v, float x, float y, float w, float h) {
        int W = Math.round(dp(w));
        int H = Math.round(h);
        if (this.touchables.contains(v)) {
            W = Math.max(W, px(48.0f));
            H = Math.max(H, px(48.0f));
        }
        int L = Math.round(this.ox + dp(x));
        int T = Math.round(y);
        // EXACTLY specs give each child exactly the computed box.
        v.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(H, MeasureSpec.EXACTLY));
        v.layout(L, T, L + W, T + H);
    }

    /**
     * Centres text horizontally on cx with ty as the baseline. Size uses sp(), so drawn labels
     * scale with the view width.
     */
    public final void drawLabel(Canvas cv, String t, float cx, float ty, float sp) {
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        pt.setColor(-11256541);
        pt.setTextSize(this.sp(sp));
        pt.setTextAlign(Paint.Align.CENTER);
        pt.setTypeface(Typeface.DEFAULT_BOLD);
        cv.drawText(t, cx, ty, pt);
    }

    public final String getTopic() {
        return this.visual.optString("topic");
    }

    /**
     * The drawing is chosen by the topic string and i. detail with i==2, or sample with i>0, gives
     * a 2x2 grid of leaves. records gives a cast icon. table gives a pair whose variant falls 2,
     * 1, 0 as i goes 0, 1, 2. saved gives a plain pair, with "?" for i==1. Any other topic gives
     * one leaf, with "?" in some cases.
     */
    public final void drawTopicIcon(Canvas cv, int i, RectF r) {
        String tp = this.getTopic();
        if (((tp.equals("detail") && i == 2) || (tp.equals("sample") && i > 0))) {
            int k;
            for (k = 0; k < 4; ++k) {
                float w = r.width() / 2.0f;
                float h = r.height() / 2.0f;
                // For sample with i==1 all four cells show leaf 1; otherwise the cells alternate
                // leaf 0, 1, 0, 1 in row order.
                int v = tp.equals("sample") && i == 1 ? 1 : k % 2;
                float x = r.left + (float) (k % 2) * w;
                float y = r.top + (float) (k / 2) * h;
                this.drawLeaf(cv, v, new RectF(x, y, x + w, y + h), 0);
            }
            return;
        }
        if (tp.equals("records")) {
            this.drawIcon(cv, i == 1 ? "v363:cast:1" : "v363:cast:0", r, 0);
            return;
        }
        if (tp.equals("table")) {
            this.drawPair(cv, r, i == 0 ? 2 : (i == 1 ? 1 : 0));
            return;
        }
        if (tp.equals("saved")) {
            this.drawPair(cv, r, 0);
            if (i != 1) return;
            this.drawLabel(cv, "?", r.centerX(), r.centerY() + this.dp(9.0f), 21.0f);
            return;
        }
        // The fallback reaches sample only with i==0, since sample with i>0 returned above; so for
        // sample it always adds the "?".
        this.drawLeaf(cv, 1, r, tp.equals("detail") ? 2 : 0);
        if ((tp.equals("detail") && i == 1) || (tp.equals("limits") && i == 0) || tp.equals("sample")) {
            this.drawLabel(cv, "?", r.right - this.dp(9.0f), r.top + this.dp(19.0f), 20.0f);
        }
    }

    /**
     * i picks the leaf entry from item(); v is the drawIcon variant (0 plain, 1 tinted, 2
     * cropped).
     */
    public final void drawLeaf(Canvas c, int i, RectF r, int v) {
        this.drawIcon(c, this.leafKind(this.item(i)), r, v);
    }

    /**
     * A long outline takes priority over a toothed edge; every other combination maps to the base
     * key.
     */
    public final String leafKind(JSONObject leaf) {
        if (leaf.optString("outline").equals("long")) {
            return "v369:2";
        }
        if (leaf.optString("edge").equals("toothed")) {
            return "v369:1";
        }
        return "v369:0";
    }

    public final void drawPair(Canvas c, RectF r, int v) {
        this.drawLeaf(c, 0, new RectF(r.left, r.top, r.centerX() - this.dp(3.0f), r.bottom), v);
        this.drawLeaf(c, 1, new RectF(r.centerX() + this.dp(3.0f), r.top, r.right, r.bottom), v);
    }

    /**
     * Looks up the drawable in the cache first, so resources are created once per key and variant.
     */
    public final void drawIcon(Canvas cv, String s, RectF r, int v) {
        String key = s + ":" + v;
        Drawable d = this.drawableCache.get(key);
        if (d == null) {
            ResourceDrawable rd = new ResourceDrawable(this.getContext(), s);
            d = rd;
            if (v == 2) {
                ResourceDrawable cropped = rd.withBackground(-1303);
                cropped.setCrop(new JSONArray(s.equals("v369:2") ? Arrays.asList(0.69, 0.4, 0.91, 0.505) : Arrays.asList(0.78, 0.38, 1.0, 0.55)));
            }
            // SRC_IN keeps the icon's alpha shape but paints it a single colour.
            if (v == 1) {
                rd.setColorFilter(new PorterDuffColorFilter(-12161712, PorterDuff.Mode.SRC_IN));
            }
            this.drawableCache.put(key, d);
        }
        // Bounds are reset on every call because one cached drawable is shared by tiles and the
        // scene at different sizes.
        d.setBounds(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
        d.draw(cv);
    }

    /**
     * Ignores scale: used for touch minimums, padding, corner radius and stroke widths, which
     * should not shrink on narrow views.
     */
    public final int px(float v) {
        return Math.round(v * this.density);
    }

    /**
     * Includes scale, so design-grid sizes grow or shrink with the view width.
     */
    public final float dp(float v) {
        return v * this.density * this.scale;
    }

    public final float sp(float v) {
        return v * this.getResources().getDisplayMetrics().scaledDensity * this.scale;
    }

    /**
     * setTextSize(float) takes sp without this.scale, so TextView labels do not follow the
     * width-based scaling that drawn text does.
     */
    public final TextView newLabel(Context c, int sp) {
        TextView v = new TextView(c);
        v.setTextSize((float) sp);
        v.setTextColor(-11256541);
        v.setIncludeFontPadding(false);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setPadding(0, 0, 0, 0);
        v.setBackgroundColor(0);
        return v;
    }

    /**
     * Uses the label's own paint and removes its horizontal padding, so the result matches what
     * the TextView will wrap. The width is clamped to at least 1px for StaticLayout.
     */
    public final float measureTextViewHeight(TextView v, String s, float w) {
        return StaticLayout.Builder.obtain((CharSequence) s, 0, s.length(), v.getPaint(), Math.max(1, Math.round(w) - v.getPaddingLeft() - v.getPaddingRight())).setIncludePad(false).build().getHeight() + v.getPaddingTop() + v.getPaddingBottom();
    }

    /**
     * Mirrors OptionTile's bold, sp()-sized text. For a 148dp leaf tile, dp(148-8) equals the
     * tile's getWidth()-dp(8) text width.
     */
    public final float measureTextHeight(String s, float sp, float w) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setTextSize(this.sp(sp));
        p.setTypeface(Typeface.DEFAULT_BOLD);
        return StaticLayout.Builder.obtain((CharSequence) s, 0, s.length(), p, Math.max(1, Math.round(this.dp(w - 8.0f)))).setIncludePad(false).build().getHeight();
    }

    /**
     * A press is allowed only while attached, while the window has focus, and while the owning
     * session or reading view reports itself interactive.
     */
    public final boolean canInteract() {
        return !this.detached && !this.unfocused && (this.session != null ? this.session.isInteractive() : this.items.isInteractive());
    }

    /**
     * Entries as used here. Leaf setup: 0 viewed-leaf bitmask, 1 lens, 2 answer. Reading setup: 0
     * focused document (negative for none), 1 read-document bitmask, 2 chosen choice (negative for
     * none), 3 linked-evidence bitmask.
     */
    public final JSONArray getStateValues() {
        return this.session != null ? this.session.game.values() : this.items.listener.values();
    }

    /**
     * Leaf setup reads leaves from content; reading setup reads them from visual.
     */
    public final JSONObject item(int i) {
        return (this.session != null ? this.content : this.visual).optJSONArray("leaves").optJSONObject(i);
    }

    public final String documentCaption(int i) {
        return this.visual.optJSONArray("documentCaptions").optString(i);
    }

    public final String choiceCaption(int i) {
        return this.visual.optJSONArray("choiceCaptions").optString(i);
    }

    /**
     * Right and bottom edges are exclusive, and non-visible views never match.
     */
    public final boolean hitTest(View v, float x, float y) {
        return v.getVisibility() == View.VISIBLE && x >= (float) v.getLeft() && x < (float) v.getRight() && y >= (float) v.getTop() && y < (float) v.getBottom();
    }

    public final View findTouchedView(float x, float y) {
        ArrayList<View> views = this.touchables;
        int count = views.size();
        int index = 0;
        while (index < count) {
            View v = views.get(index);
            if (v.isEnabled() && this.hitTest(v, x, y)) {
                return v;
            }
            ++index;
        }
        return null;
    }

    /**
     * Unpresses the view and resets all press-tracking fields to idle.
     */
    public void clearPress() {
        if (this.tp != null) {
            this.tp.setPressed(false);
        }
        this.tp = null;
        this.tpid = -1;
        this.mv = false;
    }

    // Snapshot of the shown state; a press is cancelled when it changes.
    public final String touchKey() {
        // The whole JSON array string is included, so a change to any state entry, the tab or
        // expansion alters the key.
        return this.getStateValues() + ":" + this.mode + ":" + this.expanded;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.detached = false;
        // Re-enables controls after a re-attach, since detached made canInteract false.
        this.refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        this.detached = true;
        // Drops the press before detaching so no child stays drawn as pressed.
        this.clearPress();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus blocks interaction and cancels any press; refresh then dims and disables
        // the controls.
        this.unfocused = !hasFocus;
        if (!hasFocus) {
            this.clearPress();
        }
        this.refresh();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Claims a gesture only when its down lands on an enabled, visible touchable while
        // interaction is allowed. The rest of that gesture then comes to onTouchEvent, not to the
        // child. Other downs pass through to children.
        return e.getActionMasked() == MotionEvent.ACTION_DOWN && this.canInteract() && this.findTouchedView(e.getX(), e.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        // CANCEL and a second finger going down both abort the press, as does losing
        // interactivity mid-gesture.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || !this.canInteract()) {
            this.clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            this.clearPress();
            // Returning false when nothing was hit lets the down go elsewhere, and no press
            // starts.
            this.tp = this.findTouchedView(e.getX(), e.getY());
            if (this.tp == null) {
                return false;
            }
            this.tpid = e.getPointerId(0);
            this.ox0 = e.getX();
            this.oy0 = e.getY();
            this.tkey = this.touchKey();
            this.tp.setPressed(true);
            return true;
        }
        // Events after the press was cleared, or whose first pointer is not the one that pressed,
        // are ignored.
        if (this.tpid < 0 || e.getPointerId(0) != this.tpid) {
            return false;
        }
        // If the state, tab or expansion changed since the down, the press is dropped so the
        // release cannot click a control whose meaning changed.
        if (!this.tkey.equals(this.touchKey())) {
            this.clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Once past slop the press is cancelled for the rest of the gesture; moving back onto
            // the view does not restore it.
            if (Math.hypot(e.getX() - this.ox0, e.getY() - this.oy0) > (double) ViewConfiguration.get(this.getContext()).getScaledTouchSlop()) {
                this.mv = true;
                this.tp.setPressed(false);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View v = this.tp;
            // A click needs no slop move and a release inside the same child. The press is cleared
            // before performClick so its refresh sees an idle press.
            boolean inside = !this.mv && this.hitTest(v, e.getX(), e.getY());
            this.clearPress();
            if (inside) {
                v.performClick();
            }
        }
        return true;
    }

    /**
     * performClick can also arrive outside this touch path, such as from accessibility actions, so
     * the listener repeats the interactivity, enabled and visible checks before running the action
     * and refreshing.
     */
    public final void bindClick(View v, Runnable action) {
        this.touchables.add(v);
        v.setFocusable(true);
        v.setOnClickListener(clicked -> {
            if (this.canInteract() && v.isEnabled() && v.getVisibility() == View.VISIBLE) {
                action.run();
                this.refresh();
            }
        });
    }

    public final ImageButton addIconButton(Context c, ForestActionIcon.ForestAction kind, String desc, String tag, Runnable action) {
        ImageButton b = new ImageButton(c);
        b.setBackgroundColor(0);
        b.setImageDrawable(new ForestActionIcon(c, kind));
        b.setPadding(0, 0, 0, 0);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setContentDescription(desc);
        b.setTag(tag);
        this.addView(b);
        this.bindClick(b, action);
        return b;
    }

    public final TextView newAnswerButton(Context c, String t, String tag, Runnable action) {
        TextView v = this.newLabel(c, 13);
        v.setText(t);
        v.setGravity(Gravity.CENTER);
        v.setTag(tag);
        // StateListDrawable uses the first matching state set, so entries go in priority order
        // with the empty set last as the fallback. Entry 1 gets a thicker, darker stroke.
        StateListDrawable d = new StateListDrawable();
        int[][] states = new int[][]{new int[]{16842919}, new int[]{16842913}, new int[]{16842908}, new int[0]};
        int[] fills = new int[]{-2365234, -1576490, -1380132, -783};
        int i = 0;
        while (i < states.length) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(fills[i]);
            bg.setCornerRadius((float) this.px(12.0f));
            bg.setStroke(this.px(i == 1 ? 2.0f : 1.0f), i == 1 ? -11369374 : -2766695);
            d.addState(states[i], (Drawable) bg);
            ++i;
        }
        v.setBackground((Drawable) d);
        this.addView((View) v);
        this.bindClick((View) v, action);
        return v;
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // Example at density 3: w=1080 gives scale 1080/960 = 1.125 and ox = 0. w=600 gives 0.625,
        // clamped to 0.8, so dp(320)=768 and ox=-84.
        this.scale = Math.max(0.8f, Math.min(1.45f, (float) w / (320.0f * this.density)));
        this.ox = ((float) w - this.dp(320.0f)) / 2.0f;
        boolean leaf = this.session != null;
        this.leafHeight = this.dp(156.0f);
        // The reading setup measures the tab-2 prompt, the only mode in which questionLabel is
        // shown there.
        this.btn = Math.max(this.dp(48.0f), this.measureTextViewHeight(this.questionLabel, leaf ? this.content.optString("question") : "哪些资料支持你的判断？", this.dp(304.0f)) + this.dp(6.0f));
        this.txt = this.dp(48.0f);
        this.ch = this.dp(70.0f);
        float note = 0.0f;
        if (leaf) {
            for (int i = 0; i < 2; ++i) {
                // Each leaf label starts at 129dp in OptionTile, so the tile needs that plus the
                // taller name plus an 8dp margin.
                this.leafHeight = Math.max(this.leafHeight, this.dp(129.0f) + this.measureTextHeight(this.item(i).optString("name"), 11.0f, 148.0f) + this.dp(8.0f));
            }
            note = this.measureTextViewHeight(this.fullTextLabel, this.content.optString("sourceNote"), this.dp(304.0f));
            // Sums the header and gaps, the tiles, the question and the 52dp answer row, with room
            // for the bottom hint.
            this.tot = this.dp(192.0f) + this.leafHeight + this.btn;
        } else {
            for (int i = 0; i < 2; ++i) {
                // captionLabel shows either a document or a choice caption, so txt takes the
                // tallest of all five.
                this.txt = Math.max(this.txt, this.measureTextViewHeight(this.captionLabel, this.documentCaption(i), this.dp(304.0f)) + this.dp(8.0f));
                note = Math.max(note, this.measureTextViewHeight(this.fullTextLabel, this.content.optJSONArray("documents").optJSONObject(i).optString("text"), this.dp(304.0f)));
            }
            for (int i = 0; i < 3; ++i) {
                this.ch = Math.max(this.ch, this.measureTextHeight(this.choiceCaption(i), 12.0f, 210.0f) + this.dp(18.0f));
                this.txt = Math.max(this.txt, this.measureTextViewHeight(this.captionLabel, this.choiceCaption(i), this.dp(304.0f)) + this.dp(8.0f));
                note = Math.max(note, this.measureTextViewHeight(this.fullTextLabel, this.content.optJSONArray("choices").optString(i), this.dp(304.0f)));
            }
            // pair sizes the documents and links layout; one sizes the three stacked choices.
            // Taking the maximum keeps the height the same across tabs.
            float pair = this.dp(363.0f) + this.btn + this.txt;
            float one = this.dp(78.0f) + this.btn + (this.ch + this.dp(7.0f)) * 3.0f + this.dp(45.0f);
            this.tot = Math.max(pair, one);
        }
        // fullTextLabel starts at 65dp and is tot-74dp tall, so this keeps the longest full text
        // inside it when expanded.
        this.tot = Math.max(this.tot, this.dp(75.0f) + note);
        this.setMeasuredDimension(w, View.resolveSize(Math.round(this.tot), hSpec));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        float y;
        int i2;
        for (i2 = 0; i2 < 3; ++i2) {
            // Tabs sit at 8, 67 and 126 design dp, each 54dp wide.
            this.layoutChild(this.tabs[i2], i2 * 59 + 8, this.dp(4.0f), 54.0f, this.dp(48.0f));
        }
        this.layoutChild(this.hearButton, 199.0f, this.dp(3.0f), 50.0f, this.dp(50.0f));
        this.layoutChild(this.readButton, 260.0f, this.dp(3.0f), 50.0f, this.dp(50.0f));
        this.layoutChild(this.fullTextLabel, 8.0f, this.dp(65.0f), 304.0f, this.tot - this.dp(74.0f));
        if (this.session != null) {
            for (i2 = 0; i2 < 2; ++i2) {
                // Two 148dp columns at 8dp and 164dp with an 8dp gutter.
                this.layoutChild(this.leafTiles[i2], i2 * 156 + 8, this.dp(64.0f), 148.0f, this.leafHeight);
            }
            this.layoutChild(this.questionLabel, 8.0f, this.dp(72.0f) + this.leafHeight, 304.0f, this.btn);
            for (i2 = 0; i2 < 2; ++i2) {
                this.layoutChild(this.answerButtons[i2], i2 * 156 + 8, this.dp(78.0f) + this.leafHeight + this.btn, 148.0f, this.dp(52.0f));
            }
        } else {
            this.layoutChild(this.questionLabel, 8.0f, this.dp(61.0f), 304.0f, this.btn);
            // questionLabel is visible only on tab 2, so only there the tiles move down by its
            // height.
            y = this.dp(68.0f) + (this.mode == 2 ? this.btn : 0.0f);
            for (i2 = 0; i2 < 2; ++i2) {
                float x = i2 * 156 + 8;
                this.layoutChild(this.documentTiles[i2], x, y, 148.0f, this.dp(62.0f));
                // Link tiles go below the scene and caption area, which ends at y+174dp+txt.
                this.layoutChild(this.linkTiles[i2], x, y + this.dp(174.0f) + this.txt, 148.0f, this.dp(66.0f));
            }
            // On tab 0 the scene sits under the document tiles; on tab 2 it starts at y and is
            // taller, since document tiles are hidden.
            this.layoutChild(this.scene, 8.0f, y + this.dp(this.mode == 0 ? 69.0f : 0.0f), 304.0f, this.dp(this.mode == 0 ? 128.0f : 166.0f));
            this.layoutChild(this.captionLabel, 8.0f, y + this.dp(this.mode == 0 ? 202.0f : 168.0f), 304.0f, this.txt);
            for (i2 = 0; i2 < 3; ++i2) {
                // Choices stack from y with a 7dp gap between tiles.
                this.layoutChild(this.choiceTiles[i2], 8.0f, y + (float) i2 * (this.ch + this.dp(7.0f)), 304.0f, this.ch);
            }
        }
        // The hint is pinned 39dp above the measured bottom in both setups.
        this.layoutChild(this.hintLabel, 8.0f, this.tot - this.dp(39.0f), 304.0f, this.dp(35.0f));
    }

    public void refresh() {
        int i;
        // Drops a live press if interaction was lost or the snapshot no longer matches, before the
        // controls change under it.
        if (this.tpid >= 0 && (!this.canInteract() || !this.tkey.equals(this.touchKey()))) {
            this.clearPress();
        }
        JSONArray state = this.getStateValues();
        boolean live = this.canInteract();
        boolean leaf = this.session != null;
        // Leaf setup: both viewed bits set (3). Reading setup: every bit in requiredRead is
        // present in the read bitmask. Example: requiredRead 3 with read mask 1 gives false.
        boolean enough = leaf ? state.optInt(0) == 3 : (state.optInt(1) & this.content.optInt("requiredRead")) == this.content.optInt("requiredRead");
        for (i = 0; i < 3; ++i) {
            // The leaf setup enables all tabs. The reading setup gates tab 1 on enough reading and
            // tab 2 on a recorded choice.
            this.applyState(this.tabs[i], true, live && (leaf || i == 0 || i == 1 && enough || i == 2 && state.optInt(2) >= 0));
            // No tab appears selected while the full text is expanded.
            this.tabs[i].setSelected(!this.expanded && (leaf ? state.optInt(1) == i : this.mode == i));
        }
        this.applyState(this.hearButton, true, live);
        this.applyState(this.readButton, true, live);
        for (i = 0; i < 2; ++i) {
            boolean chosen;
            this.applyState(this.leafTiles[i], leaf && !this.expanded, live);
            this.leafTiles[i].setSelected(leaf && (state.optInt(0) & 1 << i) != 0);
            if (leaf) {
                this.leafTiles[i].setContentDescription(this.item(i).optString("description") + ((state.optInt(0) & 1 << i) != 0 ? " 已查看" : ""));
            }
            this.applyState(this.documentTiles[i], !leaf && !this.expanded && this.mode == 0, live);
            // A link tile is usable only after a choice exists and its document's read bit is set.
            this.applyState(this.linkTiles[i], !leaf && !this.expanded && this.mode == 2, live && state.optInt(2) >= 0 && (state.optInt(1) & 1 << i) != 0);
            if (!leaf) {
                JSONObject document = this.content.optJSONArray("documents").optJSONObject(i);
                String title = document.optString("title");
                this.documentTiles[i].setContentDescription(title + ((state.optInt(1) & 1 << i) != 0 ? " 已查看" : ""));
                this.documentTiles[i].setSelected(state.optInt(0) == i);
                this.linkTiles[i].setContentDescription("依据：" + title + ((state.optInt(3) & 1 << i) != 0 ? " 已连接" : ""));
                this.linkTiles[i].setSelected((state.optInt(3) & 1 << i) != 0);
            }
            this.leafTiles[i].invalidate();
            this.documentTiles[i].invalidate();
            this.linkTiles[i].invalidate();
            // Answer buttons stay disabled until LeafSession.matchesAxis accepts the content and
            // state.
            chosen = leaf && LeafSession.matchesAxis(this.content, state);
            this.applyState(this.answerButtons[i], leaf && !this.expanded, live && chosen);
            this.answerButtons[i].setSelected(leaf && state.optInt(2) == i);
        }
        for (i = 0; i < 3; ++i) {
            this.applyState(this.choiceTiles[i], !leaf && !this.expanded && this.mode == 1, live && enough);
            if (!leaf) {
                this.choiceTiles[i].setContentDescription(this.content.optJSONArray("choices").optString(i));
                this.choiceTiles[i].setSelected(state.optInt(2) == i);
            }
            this.choiceTiles[i].invalidate();
        }
        this.questionLabel.setText((CharSequence) (leaf ? this.content.optString("question") : (this.mode == 0 ? "点资料图卡，看一看、听一听" : (this.mode == 1 ? "选一个有依据的判断" : "哪些资料支持你的判断？"))));
        this.applyState(this.questionLabel, !this.expanded && (leaf || this.mode == 2), true);
        this.captionLabel.setText((CharSequence) (leaf ? this.content.optString("sourceNote") : (this.mode == 0 ? (state.optInt(0) < 0 ? "先打开两张资料图卡" : this.documentCaption(state.optInt(0))) : (this.mode == 2 ? (state.optInt(2) < 0 ? "先选择一个判断" : this.choiceCaption(state.optInt(2))) : ""))));
        this.applyState(this.captionLabel, !leaf && !this.expanded && this.mode != 1, true);
        this.hintLabel.setText((CharSequence) (leaf ? (state.optInt(0) == 3 ? "已看两张图，" : "点两张叶片，") + "选视图后比较" : (this.mode == 0 ? "两张资料都看过，再选判断" : (this.mode == 1 ? "点选判断，可以听完整句子" : Integer.bitCount(state.optInt(3)) + " / 2 条依据已连接"))));
        this.applyState(this.hintLabel, !this.expanded, true);
        this.applyState(this.scene, !leaf && !this.expanded && this.mode != 1, true);
        this.scene.invalidate();
        // Shows the chosen choice's sentence on tab 1; otherwise the focused document's text, with
        // document 0 when none is focused.
        this.fullTextLabel.setText((CharSequence) (leaf ? this.content.optString("sourceNote") : (this.mode == 1 && state.optInt(2) >= 0 ? this.content.optJSONArray("choices").optString(state.optInt(2)) : this.content.optJSONArray("documents").optJSONObject(Math.max(0, state.optInt(0))).optString("text"))));
        this.applyState(this.fullTextLabel, this.expanded, true);
        // Tab, expansion and text changes move children and change measured heights, so a new
        // measure and layout is requested.
        this.requestLayout();
    }

    /**
     * INVISIBLE keeps each child's bounds. Alpha follows interactive alone, so visible but locked
     * controls draw dimmed, and hidden ones stay disabled.
     */
    public final void applyState(View v, boolean visible, boolean interactive) {
        v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        v.setEnabled(visible && interactive);
        v.setAlpha(interactive ? 1.0f : 0.45f);
    }

    /**
     * Kind 0 leaf, 1 document, 2 choice, 3 link; index is the position within that group and also
     * selects its data.
     */
    public final class OptionTile
            extends View {
        public final int kind;
        public final int index;
        public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final TextPaint t = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Rebuilt on every draw from the current label and width.
         */
        public StaticLayout l;
        public float y;

        public OptionTile(Context c, int kind, int index) {
            super(c);
            this.kind = kind;
            this.index = index;
            this.setTag("n369-" + new String[]{"leaf", "document", "choice", "link"}[kind] + ":" + index);
        }

        @Override
        public void onDraw(Canvas cv) {
            String label;
            float sp = 12.0f;
            float width;
            this.p.setStyle(Paint.Style.FILL);
            // Fill priority is pressed, then selected, then default; the stroke reflects only
            // selection.
            this.p.setColor(this.isPressed() ? -2364975 : (this.isSelected() ? -1182761 : -782));
            cv.drawRoundRect(MediaView.this.dp(1.0f), MediaView.this.dp(1.0f), (float)this.getWidth() - MediaView.this.dp(1.0f), (float)this.getHeight() - MediaView.this.dp(1.0f), MediaView.this.dp(12.0f), MediaView.this.dp(12.0f), this.p);
            this.p.setStyle(Paint.Style.STROKE);
            this.p.setColor(this.isSelected() ? -11827101 : -2766695);
            this.p.setStrokeWidth(MediaView.this.dp(this.isSelected() ? 2.0f : 1.0f));
            cv.drawRoundRect(MediaView.this.dp(1.0f), MediaView.this.dp(1.0f), (float)this.getWidth() - MediaView.this.dp(1.0f), (float)this.getHeight() - MediaView.this.dp(1.0f), MediaView.this.dp(12.0f), MediaView.this.dp(12.0f), this.p);
            this.p.setStyle(Paint.Style.FILL);
            float x = MediaView.this.dp(4.0f);
            float w = (float)this.getWidth() - MediaView.this.dp(8.0f);
            if (this.kind == 0) {
                // The image variant is state entry 1, so in the leaf setup the lens tab changes
                // how both leaves are drawn.
                MediaView.this.drawLeaf(cv, this.index, new RectF(MediaView.this.dp(8.0f), MediaView.this.dp(7.0f), (float)this.getWidth() - MediaView.this.dp(8.0f), MediaView.this.dp(122.0f)), MediaView.this.getStateValues().optInt(1));
                label = MediaView.this.item(this.index).optString("name");
                this.y = MediaView.this.dp(129.0f);
                // A dot marks leaves whose viewed bit is set.
                if ((MediaView.this.getStateValues().optInt(0) & 1 << this.index) != 0) {
                    this.p.setColor(-11239582);
                    cv.drawCircle((float)this.getWidth() - MediaView.this.dp(13.0f), MediaView.this.dp(13.0f), MediaView.this.dp(4.0f), this.p);
                }
                sp = 11.0f;
            } else if (this.kind == 1 || this.kind == 3) {
                // Documents and links share an icon column 4dp to 44dp wide; text starts at 47dp.
                if (MediaView.this.getTopic().equals("records") && this.index == 0) {
                    MediaView.this.drawIcon(cv, "v363:cast:0", new RectF(MediaView.this.dp(3.0f), MediaView.this.dp(8.0f), MediaView.this.dp(24.0f), (float)this.getHeight() - MediaView.this.dp(8.0f)), 0);
                    MediaView.this.drawIcon(cv, "v363:cast:1", new RectF(MediaView.this.dp(23.0f), MediaView.this.dp(8.0f), MediaView.this.dp(44.0f), (float)this.getHeight() - MediaView.this.dp(8.0f)), 0);
                } else {
                    MediaView.this.drawPair(cv, new RectF(MediaView.this.dp(4.0f), MediaView.this.dp(8.0f), MediaView.this.dp(44.0f), (float)this.getHeight() - MediaView.this.dp(8.0f)), MediaView.this.getTopic().equals("table") ? (this.index == 0 ? 1 : 2) : 0);
                }
                label = MediaView.this.content.optJSONArray("documents").optJSONObject(this.index).optString("title");
                x = MediaView.this.dp(47.0f);
                w = (float)this.getWidth() - x - MediaView.this.dp(6.0f);
                this.y = MediaView.this.dp(8.0f);
                if (this.kind == 3 && this.isSelected()) {
                    this.p.setColor(-11238812);
                    cv.drawCircle((float)this.getWidth() - MediaView.this.dp(9.0f), (float)this.getHeight() - MediaView.this.dp(9.0f), MediaView.this.dp(4.0f), this.p);
                }
                sp = 11.0f;
            } else {
                MediaView.this.drawTopicIcon(cv, this.index, new RectF(MediaView.this.dp(5.0f), MediaView.this.dp(6.0f), MediaView.this.dp(81.0f), (float)this.getHeight() - MediaView.this.dp(6.0f)));
                label = MediaView.this.choiceCaption(this.index);
                x = MediaView.this.dp(88.0f);
                w = (float)this.getWidth() - x - MediaView.this.dp(8.0f);
                this.y = MediaView.this.dp(9.0f);
            }
            this.t.setColor(-11256541);
            this.t.setTypeface(Typeface.DEFAULT_BOLD);
            this.t.setTextSize(MediaView.this.sp(sp));
            // Leaf names are centred under the image; other kinds are start-aligned.
            this.l = StaticLayout.Builder.obtain((CharSequence)label, 0, label.length(), this.t, Math.max(1, Math.round(w))).setAlignment(this.kind == 0 ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build();
            int save = cv.save();
            cv.translate(x, this.y);
            this.l.draw(cv);
            cv.restoreToCount(save);
        }
    }

    /**
     * Illustration area for the reading setup, drawn from the current tab, focused document and
     * chosen choice.
     */
    public final class SceneView
            extends View {
        @Override
        public void onDraw(Canvas cv) {
            float w = this.getWidth();
            float h = this.getHeight();
            // Draws nothing in the leaf setup.
            if (MediaView.this.items == null) {
                return;
            }
            JSONArray state = MediaView.this.getStateValues();
            int focused = state.optInt(0);
            // On the links tab it shows the chosen judgement's topic icon, or nothing when no
            // choice exists.
            if (MediaView.this.mode == 2) {
                if (MediaView.this.getStateValues().optInt(2) >= 0) {
                    MediaView.this.drawTopicIcon(cv, MediaView.this.getStateValues().optInt(2), new RectF(w * 0.27f, 0.0f, w * 0.73f, h));
                }
                return;
            }
            // With no focused document a placeholder icon is shown.
            if (focused < 0) {
                MediaView.this.drawIcon(cv, "v369:3", new RectF(w * 0.28f, 0.0f, w * 0.72f, h), 0);
                return;
            }
            String tp = MediaView.this.getTopic();
            if (tp.equals("records") && focused == 0) {
                MediaView.this.drawIcon(cv, "v363:cast:0", new RectF(w * 0.02f, 0.0f, w * 0.37f, h * 0.75f), 0);
                MediaView.this.drawIcon(cv, "v363:cast:1", new RectF(w * 0.62f, 0.0f, w * 0.97f, h * 0.75f), 0);
                MediaView.this.drawLabel(cv, "\u90fd\u5149\u6ed1", w * 0.2f, h * 0.92f, 12.0f);
                MediaView.this.drawLabel(cv, "\u4e59\u6709\u952f\u9f7f", w * 0.8f, h * 0.92f, 12.0f);
                return;
            }
            // table: variant 1 for document 0, else 2. detail: variant 2 for document 0, else 0.
            // Any other topic: 0.
            int kind = tp.equals("table") ? (focused == 0 ? 1 : 2) : (tp.equals("detail") && focused == 0 ? 2 : 0);
            MediaView.this.drawPair(cv, new RectF(w * 0.14f, 0.0f, w * 0.86f, 0.86f * h), kind);
            if (focused == 1 && (tp.equals("detail") || tp.equals("limits"))) {
                MediaView.this.drawLabel(cv, tp.equals("limits") ? "\u89e6\u611f\uff1f \u6c14\u5473\uff1f \u540d\u5b57\uff1f" : "\u89e6\u611f\uff1f \u6c14\u5473\uff1f", w / 2.0f, h * 0.97f, 12.0f);
                return;
            }
            if (tp.equals("sample") && focused == 1) {
                MediaView.this.drawLabel(cv, "\u66f4\u591a\u6837\u672c\uff1f", w / 2.0f, h * 0.97f, 12.0f);
                return;
            }
            if (tp.equals("saved")) {
                MediaView.this.drawLabel(cv, "\u540c\u4e00\u5f20\u65e7\u56fe", w / 2.0f, h * 0.97f, 12.0f);
                return;
            }
            MediaView.this.drawLabel(cv, "\u7532", w * 0.3f, h * 0.97f, 12.0f);
            MediaView.this.drawLabel(cv, "\u4e59", w * 0.7f, h * 0.97f, 12.0f);
        }

        public SceneView(Context c) {
            super(c);
        }
    }
}
