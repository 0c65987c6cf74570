/*
 * Runs a branching scene game as a vertical layout whose current node is never stored:
 * endNodeIndex recomputes it on demand by replaying the session's recorded action indices through
 * the config's "nodes" array. refresh() picks one presentation from config flags (a dedicated
 * stage view, a scene panel that adopts the board, or the default board with caption and button
 * grid) and rebuilds only when the values, interactivity or playing state changes. A tap goes
 * through performAction's gates, may play action audio first, and then applyChoice appends the
 * index and commits it through the session. Audio callbacks compare playToken so that a reset or a
 * newer playback discards older results, and onMeasure shrinks the board and any IndexCheck
 * children to fit availableHeight.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the node-based scene game.
 * Each recorded value is an action index; the current node is recomputed by
 * replaying those values from the first node.
 */
@SuppressLint("ViewConstructor")
public final class SceneLayout extends LinearLayout implements IndexCheck {
    /**
     * The game's JSON definition. It is read on every refresh, measure, draw and tap, so flags
     * such as "visualStage183" are checked at each use rather than cached in fields.
     */
    public final JSONObject config;
    /**
     * Holds the recorded values, interactivity, speech and commits. Every node lookup in this
     * class replays session.values() rather than keeping its own copy of the path.
     */
    public final EarlySortView.EarlySortHost session;
    /**
     * Plays action audio with a completion callback. resetAll stops it, and its pause length sets
     * the period of the bear sway in BoardView.onDraw.
     */
    public ToneSynthesizer.SequencePlayback audio;
    /**
     * The scene canvas. It stays at child 0 of boardHost unless scene-panel mode detaches it and
     * hands it to the panel.
     */
    public final BoardView board;
    /**
     * Frame around the board. Its children from index 1 on are picture buttons and spot hotspots
     * that carry their action index as a tag, and its onLayout places them.
     */
    public final FrameLayout boardHost;
    public final TextView captionView;
    public final LinearLayout actionsRow;
    /**
     * Each stage field from here down stays null until refresh selects its config flag; the stage
     * then replaces all children and is reused afterwards. performAction, resetAll and
     * fitMinHeight test these fields against null to tell which mode is running.
     */
    public ActionStageView pathEnd;
    public NarrativeStageView narrativeView;
    public SocialStageView socialStage;
    public SpatialStageView spatialStage;
    public RotationStageView rotationStage;
    public FoldStageView foldStage;
    public StructureStageView structureStage;
    public MapStageView mapStage;
    public SafetyStageView safetyStage;
    public MarketStageView marketStage;
    public DiscoveryStageView discoveryStage;
    public LanguageStageView languageStage;
    public RosterStageView rosterStage;
    public MusicStageView musicBoard;
    public LanguageAudioStageView languageBoard;
    public ScenePanelView scenePanel;
    /**
     * Incremented for each new playback and by resetAll. A completion callback that carries an
     * older token returns without doing anything.
     */
    public int playToken;
    /**
     * True from the moment action audio starts until its callback or resetAll runs. While it is
     * set, buttons are disabled and performAction refuses every tap.
     */
    public boolean playing;
    /**
     * Set only for the duration of a gesture-triggered performAction. This is what stops a plain
     * tap from running the action of a node that has "gesture182".
     */
    public boolean gestureActive;
    /**
     * Updated only for the focus-dependent modes listed in onWindowFocusChanged. It starts true so
     * those modes accept input before the first focus event arrives.
     */
    public boolean windowFocused = true;
    /**
     * Height granted through accepts(). MAX_VALUE means unconstrained, and accepts turns 0 or a
     * negative value into MAX_VALUE.
     */
    public int availableHeight = Integer.MAX_VALUE;
    /**
     * Cap on the board host's height, computed in onMeasure and read by boardHost's own onMeasure.
     * It is reset to MAX_VALUE at the start of every measure pass.
     */
    public int heightLimit = Integer.MAX_VALUE;
    /**
     * Key of the last rendered state. refresh returns early while the key is unchanged, so every
     * path that must force a rebuild clears it to "".
     */
    public String lastState = "";
    /**
     * The name after cleanName, so it is never empty; fillNames depends on that when it reads the
     * first and last code points.
     */
    public final String babyName;

    /**
     * The values string captured when playback starts. refresh and onChoiceDone compare it with
     * the current values to detect that the path changed while audio was playing.
     */
    public String playedValues;

    /** Invoked right before an action's audio starts playing. */
    public Runnable beforePlay = () -> {};

    /**
     * Builds the default view tree in a fixed order: the board inside boardHost, then the caption,
     * then the actions row. The final refresh() may replace all of it at once with a stage view.
     */
    public SceneLayout(Context context, JSONObject config, EarlySortView.EarlySortHost session) {
        super(context);
        this.config = config;
        this.session = session;
        this.audio = new ToneSynthesizer.SequencePlayer(context);
        this.babyName = cleanName(SessionManager.getBabyName());
        setOrientation(VERTICAL);
        // Default and panel modes keep this padding; most stage modes reset it to zero when they
        // take over.
        setPadding(gap(), gap(), gap(), gap());
        board = new BoardView();
        board.setTag("sc178-board");
        // The host overrides layout and measuring so overlay buttons sit at positions authored as
        // fractions of the board, and so the board's height follows the stage flags and
        // heightLimit.
        boardHost = new FrameLayout(context) {
            @Override public void onLayout(boolean changed, int l, int t, int right, int bottom) {
                super.onLayout(changed, l, t, right, bottom);
                // Layout rereads the current node, so overlays follow the node that refresh last
                // built them for.
                JSONArray actions = currentNode().optJSONArray("actions");
                // Starts at 1 because child 0 is the board, which super.onLayout has already sized
                // to fill the host.
                for (int i = 1; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // refresh stores the action index under this id tag on every overlay child, so
                    // the tag is always present here.
                    int actionIndex = (Integer) child.getTag(R.id.workshop_check);
                    JSONObject action = actions.optJSONObject(actionIndex);
                    JSONObject pic = action.optJSONObject("picture183");
                    if (pic != null) {
                        // Picture buttons take a fraction of the host (defaults w 0.32, h 0.55),
                        // clamped between the touch size and the host size. Example: on a 1000x600
                        // host with the defaults and a smaller touch size, cw = 320 and ch = 330.
                        int cw = Math.min(getWidth(), Math.max(dimenPx(R.dimen.zz_sc178_touch),
                            (int) (pic.optDouble("w", 0.32) * getWidth())));
                        int ch = Math.min(getHeight(), Math.max(dimenPx(R.dimen.zz_sc178_touch),
                            (int) (pic.optDouble("h", 0.55) * getHeight())));
                        // Centres the picture on the fractional x, y (defaults 0.5, 0.55), then
                        // clamps it inside the host. Example: x 0.95 on a 1000-wide host with cw
                        // 320 gives 950 - 160 = 790, which is clamped to 1000 - 320 = 680.
                        int left = Math.max(0, Math.min(getWidth() - cw,
                            (int) (pic.optDouble("x", 0.5) * getWidth()) - cw / 2));
                        int top = Math.max(0, Math.min(getHeight() - ch,
                            (int) (pic.optDouble("y", 0.55) * getHeight()) - ch / 2));
                        child.layout(left, top, left + cw, top + ch);
                        continue;
                    }
                    // Every other overlay is a spot hotspot: a square of the touch size centred on
                    // the action's "spot" fractions.
                    JSONObject spot = action.optJSONObject("spot");
                    int size = dimenPx(R.dimen.zz_sc178_touch);
                    // Square scenes map spot coordinates into the centred square.
                    int px, py;
                    {
                        JSONObject node2 = currentNode();
                        // Matches the centred-square translation in BoardView.onDraw so hotspots
                        // line up with the drawn items. Example: 1000x600 gives shorter 600, offX
                        // 200 and offY 0, so spot x 0.5 maps to 200 + 300 = 500.
                        if (node2.optBoolean("squareScene180")) {
                            int shorter = Math.min(getWidth(), getHeight());
                            int offX = (getWidth() - shorter) / 2;
                            int offY = (getHeight() - shorter) / 2;
                            px = offX + (int) (spot.optDouble("x") * shorter);
                            py = offY + (int) (spot.optDouble("y") * shorter);
                        } else {
                            px = (int) (spot.optDouble("x") * getWidth());
                            py = (int) (spot.optDouble("y") * getHeight());
                        }
                    }
                    // Clamping keeps the whole square on the host. A spot at (0, 0) gets left =
                    // top = 0 instead of half the square lying off the edge.
                    int left = Math.max(0, Math.min(getWidth() - size, px - size / 2));
                    int top = Math.max(0, Math.min(getHeight() - size, py - size / 2));
                    child.layout(left, top, left + size, top + size);
                }
            }

            // Without the stage flag, an active heightLimit forces exactly that height; otherwise
            // the parent's spec passes through unchanged.
            @Override public void onMeasure(int widthSpec, int heightSpec) {
                if (config.optBoolean("visualStage183")) {
                    int width = MeasureSpec.getSize(widthSpec);
                    // Stage boards take two thirds of the width, clamped between the board
                    // dimension and twice that. Example: with a 300px dimension, width 900 gives
                    // 600, which clamps to 600, and width 300 gives 200, which rises to 300.
                    int height = Math.max(dimenPx(R.dimen.zz_sc178_board),
                        Math.min(dimenPx(R.dimen.zz_sc178_board) * 2, width * 2 / 3));
                    // Material boards use a fixed density-based height that depends on font scale.
                    if (config.optBoolean("visualMaterial296")) {
                        float density = getResources().getDisplayMetrics().density;
                        float fontScale = getResources().getConfiguration().fontScale;
                        // Uses 250dp when the font scale is above 1.2 and 290dp otherwise. At
                        // density 2 that is 500px or 580px.
                        height = Math.round((fontScale > 1.2f ? 250 : 290) * density);
                    }
                    // Both stage heights are still capped by heightLimit; the cap changes nothing
                    // while it is MAX_VALUE.
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        Math.min(height, heightLimitOf(SceneLayout.this)), MeasureSpec.EXACTLY));
                } else if (heightLimitOf(SceneLayout.this) != Integer.MAX_VALUE)
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        heightLimitOf(SceneLayout.this), MeasureSpec.EXACTLY));
                else super.onMeasure(widthSpec, heightSpec);
            }
        };
        // The board must be added first, because the onLayout loop skips child 0 as the board.
        boardHost.addView(board, new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This height is only the initial request; the host's onMeasure replaces it with an
        // EXACTLY spec whenever a stage flag or heightLimit applies.
        addView(boardHost, new LayoutParams(LayoutParams.MATCH_PARENT,
            dimenPx(R.dimen.zz_sc178_board)));
        // Starts empty; refresh sets the text for each node and hides the caption when it matches
        // the spoken prompt.
        captionView = createLabel("");
        captionView.setTag("sc178-caption");
        addView(captionView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Holds horizontal rows of grid buttons, which refresh rebuilds for each node.
        actionsRow = new LinearLayout(context);
        actionsRow.setOrientation(VERTICAL);
        actionsRow.setGravity(Gravity.CENTER);
        addView(actionsRow, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The first build may immediately replace these children with a stage view chosen by the
        // config.
        refresh();
    }

    /**
     * Replays the recorded action indices from the first node and returns the
     * node reached, or -1 if the path is invalid.
     */
    public static int endNodeIndex(JSONObject config, JSONArray values) {
        // A null array or a path longer than 96 steps is rejected outright. An empty array is
        // valid and returns node 0.
        if (values == null || values.length() > 96) return -1;
        JSONArray nodes = config.optJSONArray("nodes");
        if (nodes == null || nodes.length() == 0) return -1;
        int node = 0;
        for (int i = 0; i < values.length(); i++) {
            Object raw = values.opt(i);
            // Each value must be a Number with no fractional part. For example 2 passes, while 1.5
            // and the string "1" both return -1.
            if (!(raw instanceof Number)
                    || ((Number) raw).doubleValue() != ((Number) raw).intValue())
                return -1;
            JSONObject current = nodes.optJSONObject(node);
            // A terminal node ends the path, so any further value after reaching one makes the
            // whole path invalid.
            if (current == null || current.optBoolean("terminal")) return -1;
            JSONArray actions = current.optJSONArray("actions");
            int action = values.optInt(i);
            if (actions == null || action < 0 || action >= actions.length()) return -1;
            // The target must lie strictly after the current node and inside the array. This keeps
            // replay forward-only and finite, and a missing "to" (default -1) fails. Example: with
            // 5 nodes, at node 2 the targets 3 and 4 pass, while 2, 1 or 5 return -1.
            int target = actions.optJSONObject(action).optInt("to", -1);
            if (target <= node || target >= nodes.length()) return -1;
            node = target;
        }
        // The index of the node the path ends on, which can be a terminal or a non-terminal node.
        return node;
    }

    /** Rejects unknown nodes/actions. */
    public static boolean isValidPath(JSONObject config, JSONArray values) {
        return endNodeIndex(config, values) >= 0;
    }

    /**
     * True only for a valid path whose final node is flagged "terminal".
     */
    public static boolean isTerminalPath(JSONObject config, JSONArray values) {
        int node = endNodeIndex(config, values);
        return node >= 0 && config.optJSONArray("nodes").optJSONObject(node).optBoolean("terminal");
    }

    /**
     * Trims the input; null, empty, or one specific placeholder name becomes a fixed default name,
     * so the result is never empty.
     */
    public static String cleanName(String raw) {
        String name = raw == null ? "" : raw.trim();
        return name.isEmpty() || name.equals("我的宝贝") ? "赞赞" : name;
    }

    /**
     * Uses the node's "prompt", falling back to the config-wide "displayPrompt".
     */
    public String getPrompt() {
        return currentNode().optString("prompt", config.optString("displayPrompt"));
    }

    /**
     * Replays the whole path on every call, at most 96 steps. applyChoice commits only paths that
     * isValidPath accepts, which keeps this index within the nodes array.
     */
    public JSONObject currentNode() {
        return config.optJSONArray("nodes").optJSONObject(endNodeIndex(config, session.values()));
    }

    public void refresh() {
        // If the values changed since playback began, stops the playback first. resetAll also
        // clears lastState, so the rebuild below is not skipped.
        if (playing && !session.values().toString().equals(playedValues)) resetAll();
        // The state key looks like "[0,2]:true:false". Anything outside it that affects the view,
        // such as window focus or a finished playback, must clear lastState to take effect.
        String state = session.values() + ":" + session.isInteractive() + ":" + playing;
        if (state.equals(lastState)) return;
        // Modes are checked in this fixed order and the first true flag wins. Each stage branch
        // records the state, creates its stage once (clearing children and padding), and then asks
        // it to refresh its state.
        if (config.optBoolean("visualRoster383")) {
            lastState = state;
            if (rosterStage == null) {
                // Removing all children also drops boardHost, the caption and actionsRow, so the
                // stage must draw everything itself from here on.
                removeAllViews();
                setPadding(0, 0, 0, 0);
                rosterStage = new RosterStageView(getContext(), this);
                addView(rosterStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            rosterStage.refreshState();
            return;
        }
        if (config.optBoolean("visualLanguage382")) {
            lastState = state;
            if (languageStage == null) {
                removeAllViews();
                setPadding(0, 0, 0, 0);
                languageStage = new LanguageStageView(getContext(), this);
                addView(languageStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            languageStage.refreshState();
            return;
        }
        if (config.optBoolean("visualDiscovery381")) {
            lastState = state;
            if (discoveryStage == null) {
                removeAllViews();
                setPadding(0, 0, 0, 0);
                discoveryStage = new DiscoveryStageView(getContext(), this);
                addView(discoveryStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            discoveryStage.refreshState();
            return;
        }
        if (config.optBoolean("visualMarket380")) {
            lastState = state;
            if (marketStage == null) {
                removeAllViews();
                setPadding(0, 0, 0, 0);
                marketStage = new MarketStageView(getContext(), this);
                addView(marketStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            marketStage.refreshState();
            return;
        }
        if (config.optBoolean("visualSafety379")) {
            lastState = state;
            if (safetyStage == null) {
                removeAllViews();
                setPadding(0, 0, 0, 0);
                safetyStage = new SafetyStageView(getContext(), this);
                addView(safetyStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            safetyStage.refreshState();
            return;
        }
        if (config.optBoolean("visualMap378")) {
            lastState = state;
            if (mapStage == null) {
                removeAllViews();
                setPadding(0, 0, 0, 0);
                mapStage = new MapStageView(getContext(), this);
                addView(mapStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            mapStage.refreshState();
            return;
        }
        if (config.optBoolean("visualStructure377")) {
            lastState = state;
            if (structureStage == null) {
                removeAllViews();
                setPadding(0, 0, 0, 0);
                structureStage = new StructureStageView(getContext(), this);
                addView(structureStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            structureStage.refreshState();
            return;
        }
        if (config.optBoolean("visualFold376")) {
            lastState = state;
            if (foldStage == null) {
                removeAllViews();
                setPadding(0, 0, 0, 0);
                foldStage = new FoldStageView(getContext(), this);
                addView(foldStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            foldStage.refreshState();
            return;
        }
        if (config.optBoolean("visualRotation375")) {
            lastState = state;
            if (rotationStage == null) {
                removeAllViews();
                setPadding(0, 0, 0, 0);
                rotationStage = new RotationStageView(getContext(), this);
                addView(rotationStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            rotationStage.refreshState();
            return;
        }
        if (config.optBoolean("visualSpatial374")) {
            lastState = state;
            if (spatialStage == null) {
                removeAllViews();
                setPadding(0, 0, 0, 0);
                spatialStage = new SpatialStageView(getContext(), this);
                addView(spatialStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            spatialStage.refreshState();
            return;
        }
        if (config.optBoolean("visualSocial373")) {
            lastState = state;
            if (socialStage == null) {
                removeAllViews();
                setPadding(0, 0, 0, 0);
                socialStage = new SocialStageView(getContext(), this);
                addView(socialStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            socialStage.refreshState();
            return;
        }
        // The music and audio-language boards keep the layout's padding, unlike the stages above,
        // and are driven through rebuild().
        if (config.optBoolean("visualMusic337")) {
            lastState = state;
            if (musicBoard == null) {
                removeAllViews();
                musicBoard = new MusicStageView(getContext(), this);
                addView(musicBoard, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            musicBoard.rebuild();
            return;
        }
        if (config.optBoolean("visualLanguage336")) {
            lastState = state;
            if (languageBoard == null) {
                removeAllViews();
                languageBoard = new LanguageAudioStageView(getContext(), this);
                addView(languageBoard, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            languageBoard.rebuild();
            return;
        }
        // In scene-panel mode the board is moved from boardHost into a panel. The panel type comes
        // from further flags, the first match wins, and ScenePanelView is the fallback.
        if (config.optBoolean("visualSpatial306")) {
            lastState = state;
            if (scenePanel == null) {
                removeAllViews();
                // The panel hosts the board itself, so detach it from the board host first.
                boardHost.removeView(board);
                // Order matters: with both "visualStructure347" and "visualMath345" set, the
                // structure panel is the one created.
                if (config.optBoolean("visualStructure347"))
                    scenePanel = new StructureSpatialView(getContext(), this, board);
                else if (config.optBoolean("visualMath345"))
                    scenePanel = new MathSpatialView(getContext(), this, board);
                else if (config.optBoolean("visualMotor314"))
                    scenePanel = new MotorRendererA(getContext(), this, board);
                else if (config.optBoolean("visualMotor313"))
                    scenePanel = new ActionPanelView(getContext(), this, board);
                else if (config.optBoolean("visualMotor312"))
                    scenePanel = new MotorRendererC(getContext(), this, board);
                else if (config.optBoolean("visualMotor311"))
                    scenePanel = new FeelingsMotorPanelView(getContext(), this, board);
                else if (config.optBoolean("visualMotor310"))
                    scenePanel = new BasePanelView(getContext(), this, board);
                else if (config.optBoolean("visualLanguage309"))
                    scenePanel = new LanguageSpatialView(getContext(), this, board);
                else if (config.optBoolean("visualNature308"))
                    scenePanel = new NaturePanel(getContext(), this, board);
                else if (config.optBoolean("visualConstruction307"))
                    scenePanel = new ConstructionPanel(getContext(), this, board);
                else
                    scenePanel = new ScenePanelView(getContext(), this, board);
                addView(scenePanel, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            // refreshActions runs on every state change, not just when the panel is first created.
            scenePanel.refreshActions();
            return;
        }
        // The action and narrative stages keep the padding and are updated through refresh().
        if (config.optBoolean("visualAction201")) {
            lastState = state;
            if (pathEnd == null) {
                removeAllViews();
                pathEnd = new ActionStageView(getContext(), this);
                addView(pathEnd, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            pathEnd.refresh();
            return;
        }
        if (config.optBoolean("visualNarrative198")) {
            lastState = state;
            if (narrativeView == null) {
                removeAllViews();
                narrativeView = new NarrativeStageView(getContext(), this);
                addView(narrativeView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            narrativeView.refresh();
            return;
        }
        // Default mode: from here the board overlays, caption and grid are rebuilt from scratch
        // for the current node.
        lastState = state;
        // Clears any half-finished gesture and the applyChoice fade so the new node starts at full
        // opacity.
        board.gestureTracker.reset();
        board.animate().cancel();
        board.setAlpha(1f);
        board.invalidate();
        actionsRow.removeAllViews();
        // Removes the previous node's overlay buttons but keeps the board at index 0.
        if (boardHost.getChildCount() > 1)
            boardHost.removeViews(1, boardHost.getChildCount() - 1);
        JSONObject node = currentNode();
        // The caption falls back to the prompt, and fillNames runs only on the displayed text; the
        // visibility test compares the raw strings.
        String prompt = node.optString("caption", node.optString("prompt"));
        // The caption is only shown when it differs from the spoken prompt.
        captionView.setText(fillNames(prompt));
        // Example: a node with only a "prompt" hides the caption, while a node whose "caption"
        // differs from its prompt shows it.
        captionView.setVisibility(prompt.equals(node.optString("prompt")) ? GONE : VISIBLE);
        JSONArray actions = node.optJSONArray("actions");
        // Nodes without an "actions" array, such as a terminal node, show just the board and
        // caption.
        if (actions == null) return;
        // The column count looks at all actions, including hidden, picture and spot ones. Example:
        // 4 actions give rows of 2; 3 actions give one row of 3.
        int columns = actions.length() > 3 ? 2 : 3;
        int cellCount = 0;
        LinearLayout currentRow = null;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            // Hidden actions get no view but keep their place in the numbering, so every tag below
            // holds the real index i.
            if (action.optBoolean("hidden180")) continue;
            // Picture actions are image buttons placed on the board.
            JSONObject pic = action.optJSONObject("picture183");
            if (pic != null) {
                // While audio plays, the picture wobbles by up to 3 degrees on a sine of uptime
                // divided by 150ms, a cycle of about 942ms.
                AppCompatImageButton button = new AppCompatImageButton(getContext()) {
                    @Override public void onDraw(Canvas canvas) {
                        canvas.save();
                        if (playing && PanelHelper.areAnimationsEnabled()) {
                            float angle = (float) Math.sin(SystemClock.uptimeMillis() / 150.0) * 3f;
                            canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
                        }
                        super.onDraw(canvas);
                        canvas.restore();
                        // Requests frames only while playing and attached; the refresh after
                        // playback builds new buttons, and the animation stops.
                        if (playing && PanelHelper.areAnimationsEnabled() && isAttachedToWindow())
                            postInvalidateOnAnimation();
                    }
                };
                // The string tag names the button. The id tag holds the action index that
                // boardHost.onLayout uses to find its picture placement.
                button.setTag("sc178-action:" + i);
                button.setTag(R.id.workshop_check, i);
                Drawable artwork = board.createDrawable(pic.optString("art"));
                // Only ResourceDrawable artwork takes the "crop183" array; other artwork is shown
                // whole.
                if (artwork instanceof ResourceDrawable)
                    ((ResourceDrawable) artwork).setCrop(pic.optJSONArray("crop183"));
                button.setImageDrawable(artwork);
                button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                button.setPadding(gap(), gap(), gap(), gap());
                // The white oval limits the ripple to a circle behind the picture, tinted with a
                // translucent colour.
                android.graphics.drawable.ShapeDrawable mask = new android.graphics.drawable.ShapeDrawable(
                    new android.graphics.drawable.shapes.OvalShape());
                mask.getPaint().setColor(Color.WHITE);
                button.setBackground(new android.graphics.drawable.RippleDrawable(
                    android.content.res.ColorStateList.valueOf(0x553C9278), null, mask));
                button.setContentDescription(fillNames(action.optString("label")));
                button.setFocusable(true);
                // Disabled while playing or non-interactive, and dimmed to 0.72 alpha during
                // playback.
                button.setEnabled(session.isInteractive() && !playing);
                button.setAlpha(playing ? .72f : 1f);
                // The path the button was built for, captured by both listeners so that taps on a
                // later path can be told apart.
                final String renderedValues = session.values().toString();
                final int idx = i;
                button.setOnClickListener(v -> {
                    // Material boards ignore clicks rendered for an older path.
                    if (config.optBoolean("visualMaterial296")
                            && !renderedValues.equals(session.values().toString()))
                        return;
                    performAction(idx);
                });
                // Material boards only accept a clean single-finger tap that stays within the slop.
                if (config.optBoolean("visualMaterial296")) {
                    // The listener returns true for every event, so the click listener runs only
                    // through performClick after a tap that passed the checks below.
                    button.setOnTouchListener(new View.OnTouchListener() {
                        private boolean armed;
                        private float startX;
                        private float startY;

                        @Override
                        public boolean onTouch(View view, MotionEvent e) {
                            int masked = e.getActionMasked();
                            // Losing interactivity, a changed path, a cancel, or any second finger
                            // disarms the press and swallows the event. It cannot be re-armed
                            // until the next ACTION_DOWN.
                            if (!session.isInteractive()
                                    || !renderedValues.equals(session.values().toString())
                                    || masked == MotionEvent.ACTION_CANCEL
                                    || masked == MotionEvent.ACTION_POINTER_DOWN
                                    || e.getPointerCount() != 1) {
                                armed = false;
                                view.setPressed(false);
                                return true;
                            }
                            if (masked == MotionEvent.ACTION_DOWN) {
                                armed = true;
                                startX = e.getX();
                                startY = e.getY();
                                view.setPressed(true);
                            } else if (masked == MotionEvent.ACTION_MOVE && Math.hypot(
                                    e.getX() - startX, e.getY() - startY) > ViewConfiguration.get(
                                        getContext()).getScaledTouchSlop()) {
                                // Moving farther than the scaled touch slop from the down point
                                // disarms the press. Example: with a slop of 16px, a move of (10,
                                // 13) is about 16.4px and disarms it.
                                armed = false;
                                view.setPressed(false);
                            } else if (masked == MotionEvent.ACTION_UP) {
                                // The press counts only if it is still armed and the finger lifts
                                // inside the view's bounds.
                                boolean tap = armed && e.getX() >= 0 && e.getY() >= 0
                                    && e.getX() < view.getWidth()
                                    && e.getY() < view.getHeight();
                                armed = false;
                                view.setPressed(false);
                                if (tap) view.performClick();
                            }
                            return true;
                        }
                    });
                }
                // The touch-size params are only a placeholder; boardHost.onLayout sets the real
                // bounds from "picture183".
                boardHost.addView(button, new FrameLayout.LayoutParams(
                    dimenPx(R.dimen.zz_sc178_touch), dimenPx(R.dimen.zz_sc178_touch)));
                continue;
            }
            // Text actions become labelled buttons in the grid, or hotspots when they have a
            // "spot".
            TextView button = createLabel(action.optString("label"));
            button.setTag("sc178-action:" + i);
            button.setMinHeight(dimenPx(R.dimen.zz_sc178_touch));
            button.setFocusable(true);
            button.setEnabled(session.isInteractive() && !playing);
            button.setBackground(new ButtonBackground(button, false));
            // Optional icon above the label.
            String actionArt = action.optString("art");
            // setCompoundDrawables uses the drawable's bounds as they are, so the icon is given an
            // explicit square of the icon dimension first.
            if (!actionArt.isEmpty()) {
                Drawable icon = board.createDrawable(actionArt);
                int sz = dimenPx(R.dimen.zz_sc178_icon);
                icon.setBounds(0, 0, sz, sz);
                button.setCompoundDrawables(null, icon, null, null);
            }
            final int idx = i;
            button.setOnClickListener(v -> performAction(idx));
            // A spot action is a hotspot placed on the board instead of a grid button.
            if (action.has("spot")) {
                // A hotspot drops the button background and icon, shows the "mark" text (default
                // "＋"), and moves the label into the content description.
                button.setBackgroundResource(R.drawable.zz_scene179_spot);
                button.setText(action.optString("mark", "＋"));
                button.setContentDescription(fillNames(action.optString("label")));
                button.setCompoundDrawables(null, null, null, null);
                // boardHost.onLayout reads this index to look up the action's "spot" coordinates.
                button.setTag(R.id.workshop_check, i);
                // "spotLabel181" replaces the mark with a single line of smaller text and halves
                // the padding.
                if (action.has("spotLabel181")) {
                    button.setText(fillNames(action.optString("spotLabel181")));
                    button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.zz_sc181_hotspot_text));
                    button.setPadding(gap() / 2, gap() / 2, gap() / 2, gap() / 2);
                    button.setMaxLines(1);
                }
                // Overlays use a fixed touch-size square, centred by boardHost.onLayout.
                boardHost.addView(button, new FrameLayout.LayoutParams(
                    dimenPx(R.dimen.zz_sc178_touch), dimenPx(R.dimen.zz_sc178_touch)));
            } else {
                // Equal-weight cells, a new row every `columns` buttons.
                LayoutParams cellParams = new LayoutParams(0, WRAP_CONTENT, 1f);
                cellParams.setMargins(gap() / 2, gap() / 2, gap() / 2, gap() / 2);
                // Starts a new row each time the grid-cell count is a multiple of columns.
                // Example: with 2 columns, cells 0, 2 and 4 each begin a row.
                if (cellCount++ % columns == 0) {
                    currentRow = new LinearLayout(getContext());
                    currentRow.setGravity(Gravity.CENTER);
                    actionsRow.addView(currentRow, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
                // Cells have weight 1 and zero width, so the buttons in a row share its width
                // equally.
                currentRow.addView(button, cellParams);
            }
        }
    }

    /** Replays the latest audio authored along the current path, or speaks the prompt if there is none. */
    public void playLanguageAudio() {
        // Works only in the two language modes, and only while interactive, focused and not
        // already playing.
        if ((!config.optBoolean("visualLanguage336") && !config.optBoolean("visualLanguage382"))
                || !session.isInteractive() || !windowFocused || playing) return;
        // The default clip is the first node's first action's "audio180", which is what plays on
        // an empty path.
        JSONArray firstActions = config.optJSONArray("nodes")
            .optJSONObject(0).optJSONArray("actions");
        JSONArray audio = firstActions == null ? null : firstActions.optJSONObject(0).optJSONArray("audio180");
        JSONArray values = session.values();
        int node = 0;
        // Walks the recorded path and keeps the last "audio180" met along it. Example: values [1,
        // 0], where node 0 action 1 has clip A and leads to node 3, and node 3 action 0 has no
        // clip: clip A plays.
        for (int i = 0; i < values.length(); i++) {
            JSONObject current = config.optJSONArray("nodes").optJSONObject(node).optJSONArray("actions")
                .optJSONObject(values.optInt(i));
            if (current.has("audio180")) audio = current.optJSONArray("audio180");
            node = current.optInt("to");
        }
        if (audio != null) {
            // Same start sequence as in performAction: the hook runs, the flags are set, the
            // values are captured, a new token is issued, and a forced refresh disables the
            // buttons before play begins.
            beforePlay.run();
            playing = true;
            playedValues = session.values().toString();
            final int immediateToken = ++playToken;
            lastState = "";
            refresh();
            this.audio.play(audio, succeeded -> onReplyDone(this, immediateToken, succeeded));
            return;
        }
        // With no clip anywhere, speaks the first action's reply, or the prompt when there are no
        // first actions.
        session.speak(firstActions == null ? getPrompt()
            : firstActions.optJSONObject(0).optString("reply", getPrompt()));
    }


    /**
     * Mirrors playLanguageAudio for the music flag; its completion goes to onFlagDone.
     */
    public void playMusicAudio() {
        if (!config.optBoolean("visualMusic337") || !session.isInteractive() || !windowFocused || playing) return;
        JSONArray firstActions = config.optJSONArray("nodes")
            .optJSONObject(0).optJSONArray("actions");
        JSONArray audio = firstActions == null ? null : firstActions.optJSONObject(0).optJSONArray("audio180");
        JSONArray values = session.values();
        int node = 0;
        for (int i = 0; i < values.length(); i++) {
            JSONObject current = config.optJSONArray("nodes").optJSONObject(node).optJSONArray("actions")
                .optJSONObject(values.optInt(i));
            if (current.has("audio180")) audio = current.optJSONArray("audio180");
            node = current.optInt("to");
        }
        if (audio != null) {
            beforePlay.run();
            playing = true;
            playedValues = session.values().toString();
            final int immediateToken = ++playToken;
            lastState = "";
            refresh();
            this.audio.play(audio, succeeded -> onFlagDone(this, immediateToken, succeeded));
            return;
        }
        if (firstActions != null) {
            session.speak(firstActions.optJSONObject(0).optString("reply", getPrompt()));
        } else {
            session.speak(getPrompt());
        }
    }

    /** Reserves the height of the tallest node prompt so the caption doesn't resize between nodes. */
    public void fitMinHeight(TextView caption, int width) {
        // Runs only when one of the listed stage views exists; otherwise the caption's minimum
        // height is left as it is.
        if (pathEnd == null && narrativeView == null && socialStage == null
                && spatialStage == null && rotationStage == null && foldStage == null
                && structureStage == null && mapStage == null && safetyStage == null
                && marketStage == null && discoveryStage == null && languageStage == null)
            return;
        // Width for text layout after compound padding, kept at least 1 so building the layout
        // always gets a positive width.
        int measuredWidth = Math.max(1, width - caption.getCompoundPaddingLeft()
            - caption.getCompoundPaddingRight());
        int tallest = 0;
        JSONArray scenes = config.optJSONArray("nodes");
        for (int i = 0; scenes != null && i < scenes.length(); i++) {
            JSONObject node = scenes.optJSONObject(i);
            // Uses the same prompt choice as getShortPrompt: "shortPrompt183" first, then
            // "shortPrompt198" in narrative mode, then "prompt".
            String prompt = node.optString("shortPrompt183", config.optBoolean("visualNarrative198")
                ? node.optString("shortPrompt198", node.optString("prompt")) : node.optString("prompt"));
            // Measure the text as it is rendered, with names filled in.
            prompt = fillNames(prompt);
            // Adds the top and bottom compound padding so the minimum covers the whole caption
            // box, not just the text.
            tallest = Math.max(tallest, TextMeasurer.buildLayout(caption, prompt, measuredWidth).getHeight()
                + caption.getCompoundPaddingTop() + caption.getCompoundPaddingBottom());
        }
        // setMinHeight requests a new layout, so it is called only when the value actually
        // changes.
        if (caption.getMinHeight() != tallest)
            caption.setMinHeight(tallest);
    }

    /** Fills the child-name placeholders. */
    public String fillNames(String text) {
        // {first} and {last} are whole code points, so a character outside the BMP is not split.
        // Example: a three-character name ABC gives first A and last C; with a one-character name
        // they are the same.
        String full = babyName;
        String first = new String(Character.toChars(full.codePointAt(0)));
        String last = new String(Character.toChars(full.codePointBefore(full.length())));
        // Takes the first of five candidates that matches neither the first nor the last
        // character. Since at most two are excluded, {other} always differs from both.
        String other = "木";
        for (String candidate : new String[] {"木", "水", "日", "山", "人"})
            if (!candidate.equals(first) && !candidate.equals(last)) {
                other = candidate;
                break;
            }
        // Only these four placeholders are replaced; any other brace text stays as it is.
        return text.replace("{name}", full).replace("{first}", first)
            .replace("{last}", last).replace("{other}", other);
    }

    /**
     * Shared styling for the caption and grid buttons. The text passes through fillNames here, so
     * callers give the raw authored string.
     */
    public TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(fillNames(text));
        label.setTextColor(color(R.color.zz_game_ink));
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(R.dimen.zz_sc178_text));
        label.setGravity(Gravity.CENTER);
        label.setPadding(gap(), gap(), gap(), gap());
        return label;
    }

    @Override public boolean accepts(int height) {
        // A height of zero or less means unconstrained, which is how onMeasure resets IndexCheck
        // children with accepts(0).
        if (height <= 0) height = Integer.MAX_VALUE;
        // Returns false when nothing changed, so onMeasure skips a redundant measure pass.
        if (height == availableHeight) return false;
        availableHeight = height;
        // Stores the new height and forces layout up the tree so the board and children are
        // measured against it.
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Validates the next route without mutating the original array before the
     * commit check. Returns false for stale taps rather than throwing.
     */
    public boolean performAction(int index) {
        // Checks run in order and each returns false without side effects: stages that are busy
        // animating or resolving refuse the tap first.
        if (!session.isInteractive() || (socialStage != null && socialStage.animating)) return false;
        if (spatialStage != null && spatialStage.resolving) return false;
        if (rotationStage != null && rotationStage.animating) return false;
        if (structureStage != null && structureStage.animating) return false;
        if (mapStage != null && mapStage.animating) return false;
        if (safetyStage != null && safetyStage.animating) return false;
        if (marketStage != null && marketStage.busy) return false;
        if (discoveryStage != null && discoveryStage.busy) return false;
        if (languageStage != null && languageStage.animating) return false;
        if (rosterStage != null && rosterStage.animating) return false;
        // These boards only accept actions while the window has focus.
        if ((config.optBoolean("visualSocial373")
                || config.optBoolean("visualSpatial374")
                || config.optBoolean("visualRotation375")
                || config.optBoolean("visualFold376")
                || config.optBoolean("visualStructure377")
                || config.optBoolean("visualMap378")
                || config.optBoolean("visualSafety379")
                || config.optBoolean("visualMarket380")
                || config.optBoolean("visualDiscovery381")
                || config.optBoolean("visualLanguage382")
                || config.optBoolean("visualRoster383")
                || config.optBoolean("visualMusic337")
                || config.optBoolean("visualLanguage336")
                || config.optBoolean("visualHelp305")
                || config.optBoolean("visualSpatial306"))
                && !windowFocused) return false;
        // Panels refuse new actions while a transition is running.
        if (scenePanel != null && scenePanel.isTransitioning()) return false;
        if (playing) return false;
        // A terminal node accepts no actions.
        if (currentNode().optBoolean("terminal")) return false;
        // Nodes with a gesture accept their action only from performGestureAt or the board's
        // gesture callback, which set gestureActive.
        if (currentNode().has("gesture182") && !gestureActive) return false;
        JSONArray actions = currentNode().optJSONArray("actions");
        // An index from an outdated view may fall outside the current node's actions, so it is
        // refused quietly.
        if (index < 0 || index >= actions.length()) {
            return false;
        }
        JSONObject action = actions.optJSONObject(index);
        // A "to" below zero, or missing, marks a wrong choice: the repair text is spoken and the
        // path does not change.
        if (action.optInt("to", -1) < 0) {
            // Wrong choice: show and speak the repair text.
            String reply = action.optString("reply", config.optString("repair"));
            // Math and structure boards flush a short hint (with a default) and then queue the
            // full reply; the other boards flush the reply itself and then queue it again.
            session.speakFlush(config.optBoolean("visualMath345")
                || config.optBoolean("visualStructure347")
                ? action.optString("shortReply345", "再看图，试试看") : reply, true);
            session.speak(reply);
            return false;
        }
        // Animated panel actions go to the panel, which runs the transition and handles the commit
        // itself.
        if (scenePanel != null && action.has("animation306")) {
            return scenePanel.startTransition(index, action);
        }
        // Picks one of the listed alternative actions at random.
        if (action.optBoolean("randomPair180")) {
            JSONArray pair = action.optJSONArray("randomAlternatives180");
            // Draws one index from "randomAlternatives180" and applies that action with its own
            // reply. Example: [2, 3] applies action 2 or action 3, each half the time; the drawn
            // action's audio is not played.
            int chosen = pair.optInt(new Random().nextInt(pair.length()));
            return applyChoice(chosen, actions.optJSONObject(chosen));
        }
        JSONArray audio = action.optJSONArray("audio180");
        // With a clip, the commit is deferred to onChoiceDone. The method returns true once
        // playback starts, even though nothing has been committed yet.
        if (audio != null) {
            beforePlay.run();
            playing = true;
            // Snapshot the values so the callback can drop a reply for a path that changed meanwhile.
            playedValues = session.values().toString();
            final int immediateToken = ++playToken;
            lastState = "";
            refresh();
            this.audio.play(audio, succeeded -> onChoiceDone(this, immediateToken, index, action, succeeded));
            return true;
        }
        // No clip, so the choice is committed at once.
        return applyChoice(index, action);
    }

    public final boolean applyChoice(int index, JSONObject action) {
        // The candidate path is built from copyArray's result and not from session.values()
        // itself; the session sees it only through tryCommit.
        JSONArray next = PlayLabWorkshopView.copyArray(session.values());
        next.put(index);
        // The full new path must pass replay validation and then be accepted by the session; if
        // either fails, nothing below runs.
        if (!isValidPath(config, next) || !session.tryCommit(next)) {
            return false;
        }
        // Refreshing first makes currentNode() the new node, so the fallback reply reads the new
        // node's "speech" or prompt.
        refresh();
        String reply = action.optString("reply", currentNode().optString("speech", getPrompt()));
        // Math and structure boards flush a short fixed feedback phrase (with a default); the
        // others flush the reply.
        session.speakFlush(config.optBoolean("visualMath345")
            || config.optBoolean("visualStructure347")
            ? action.optString("feedback345", "选好啦")
            : reply, false);
        // Quiet actions give haptic feedback instead of speech.
        if (!action.optBoolean("quiet180")) session.speak(reply);
        // Quiet actions give haptic feedback instead of the spoken reply.
        if (action.optBoolean("quiet180")) performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        // In default and panel modes the board fades from 0.55 to full opacity over 220ms after a
        // commit; the stage-style modes listed here skip it.
        if (!config.optBoolean("visualSocial373")
                && !config.optBoolean("visualSpatial374")
                && !config.optBoolean("visualRotation375")
                && !config.optBoolean("visualFold376")
                && !config.optBoolean("visualStructure377")
                && !config.optBoolean("visualMap378")
                && !config.optBoolean("visualSafety379")
                && !config.optBoolean("visualMarket380")
                && !config.optBoolean("visualDiscovery381")
                && !config.optBoolean("visualLanguage382")
                && !config.optBoolean("visualRoster383")
                && !config.optBoolean("visualStage183")
                && !config.optBoolean("visualNarrative198")
                && !config.optBoolean("visualAction201")) {
            board.animate().cancel();
            board.setAlpha(.55f);
            board.animate().alpha(1f).setDuration(220).start();
        }
        return true;
    }

    /**
     * Cancels animations in each stage that exists and clears any gesture. Raising the token makes
     * in-flight audio callbacks return early. It does not call refresh; it only clears lastState
     * so the next refresh rebuilds.
     */
    public void resetAll() {
        if (rosterStage != null) rosterStage.resetAnimation();
        if (languageStage != null) languageStage.reset();
        if (discoveryStage != null) discoveryStage.cancelAction();
        if (marketStage != null) marketStage.cancelAction();
        if (safetyStage != null) safetyStage.reset();
        if (mapStage != null) mapStage.resetAnimation();
        if (structureStage != null) structureStage.resetAnimation();
        if (foldStage != null) foldStage.reset();
        if (rotationStage != null) rotationStage.reset();
        if (spatialStage != null) spatialStage.cancelAction();
        if (socialStage != null) socialStage.reset();
        if (musicBoard != null) musicBoard.resetPressed();
        if (languageBoard != null) languageBoard.reset();
        if (scenePanel != null) scenePanel.cancelTransition();
        if (pathEnd != null) pathEnd.resetPress();
        if (narrativeView != null) narrativeView.resetPressedState();
        board.gestureTracker.reset();
        gestureActive = false;
        playToken++;
        playing = false;
        audio.stop();
        lastState = "";
        board.animate().cancel();
        board.setAlpha(1f);
    }

    public boolean isPlaying() { return playing; }
    /**
     * Flushes the prompt and then queues it again through speak.
     */
    public void speakPrompt() {
        session.speakFlush(getPrompt(), true);
        session.speak(getPrompt());
    }

    /**
     * Does nothing unless audio is playing; then it stops the audio and rebuilds with enabled
     * buttons.
     */
    public void cancelAndRefresh() {
        if (playing) { resetAll(); refresh(); }
    }

    /** Commits the action only while the path it was rendered for is still current. */
    public boolean commitIfCurrent(int index, JSONObject action, String renderedValues) {
        // The rendered-values string must still equal the current path, and the window must be
        // focused; otherwise the commit is dropped and false returned.
        if (session.isInteractive() && windowFocused && renderedValues.equals(session.values().toString()))
            return applyChoice(index, action);
        return false;
    }

    /** Runs the current node's gesture action if {@code node} is still the current node. */
    public boolean performGestureAt(int node) {
        // The caller's node must still be the current one. gestureActive is set only during this
        // call, and the finally block clears it even if performAction throws.
        if (session.isInteractive() && !playing && node == endNodeIndex(config, session.values())
                && currentNode().has("gesture182")) {
            gestureActive = true;
            try {
                // Runs the action index named in the node's "gesture182" object.
                return performAction(currentNode().optJSONObject("gesture182").optInt("action"));
            } finally {
                gestureActive = false;
            }
        }
        return false;
    }

    /**
     * "shortPrompt183" first, then in narrative mode "shortPrompt198", and finally the full
     * prompt.
     */
    public String getShortPrompt() {
        return currentNode().optString("shortPrompt183", config.optBoolean("visualNarrative198")
            ? currentNode().optString("shortPrompt198", getPrompt()) : getPrompt());
    }

    public int color(int id) { return getContext().getColor(id); }

    /**
     * Detaching resets playback, which raises the token, so a clip that finishes later changes
     * nothing.
     */
    @Override public void onDetachedFromWindow() {
        resetAll();
        super.onDetachedFromWindow();
    }

    /**
     * Completion for language clips, static so that it takes the layout as o. A token mismatch
     * means the playback was reset or superseded.
     */
    static void onReplyDone(SceneLayout o, int token, Boolean succeeded) {
        // A cancelled or superseded reply is dropped.
        if (token != o.playToken) return;
        o.playing = false;
        o.lastState = "";
        // The failure message is spoken only while interactive; refresh then rebuilds with enabled
        // buttons because lastState was cleared.
        if (!succeeded && o.session.isInteractive()) {
            o.session.speakFlush(o.getContext().getString(R.string.zz_st_sound_fail), true);
        }
        o.refresh();
    }

    /**
     * Same completion as onReplyDone, used for music clips.
     */
    static void onFlagDone(SceneLayout o, int token, Boolean claimed) {
        if (token != o.playToken) return;
        o.playing = false;
        o.lastState = "";
        if (!claimed && o.session.isInteractive()) {
            o.session.speakFlush(o.getContext().getString(R.string.zz_st_sound_fail), true);
        }
        o.refresh();
    }

    /**
     * Completion for action clips. The deferred commit happens here, and only for the playback
     * that is still current.
     */
    static void onChoiceDone(SceneLayout o, int token, int index, JSONObject action, Boolean committed) {
        if (token != o.playToken) return;
        o.playing = false;
        o.lastState = "";
        // Drop the reply if the path changed while it was playing.
        if (!o.session.isInteractive() || !o.playedValues.equals(o.session.values().toString()))
            { o.refresh(); return; }
        // On successful playback, commits the action; if that commit is refused, refresh still
        // runs so the buttons come back enabled.
        if (committed) {
            if (!o.applyChoice(index, action)) o.refresh();
            return;
        }
        // Failed playback speaks the sound-failure message and commits nothing.
        o.session.speakFlush(o.getContext().getString(R.string.zz_st_sound_fail), true);
        o.refresh();
    }

    @Override public void onMeasure(int width, int height) {
        // Each pass starts unconstrained: the board cap is cleared and IndexCheck children get
        // accepts(0).
        heightLimit = Integer.MAX_VALUE;
        // forceLayout makes boardHost run its onMeasure again with the new cap instead of reusing
        // a cached measurement.
        boardHost.forceLayout();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && child instanceof IndexCheck)
                ((IndexCheck) child).accepts(0);
        }
        super.onMeasure(width, height);
        // Unconstrained layouts stop after a single measure.
        if (availableHeight != Integer.MAX_VALUE) {
            // Shrink the board to the remaining space, but to no less than 160dp.
            if (boardHost.getParent() == this
                && boardHost.getVisibility() == VISIBLE) {
                // The board is capped at what is left after the other children, but never below
                // 160dp. Example at density 2: availableHeight 900 with 500px of other content
                // gives 400; with 700px it gives 200, raised to the 320px floor. The cap applies
                // only if it is below the board's current height.
                int floor = Math.round(160 * getResources().getDisplayMetrics().density);
                int limit = Math.max(floor, availableHeight - heightExcluding(boardHost));
                if (limit < boardHost.getMeasuredHeight()) {
                    heightLimit = limit;
                    boardHost.forceLayout();
                    super.onMeasure(width, height);
                }
            }
            // Each visible IndexCheck child is offered the height left after everything else, at
            // least 1, and the layout is measured again only when the child reports a change.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE || !(child instanceof IndexCheck)) continue;
                int limit = Math.max(1, availableHeight - heightExcluding(child));
                if (((IndexCheck) child).accepts(limit)) super.onMeasure(width, height);
            }
        }
    }

    /**
     * Static accessors used from the inner and anonymous classes.
     */
    private static int heightLimitOf(SceneLayout o) { return o.heightLimit; }
    private static ScenePanelView scenePanelOf(SceneLayout o) { return o.scenePanel; }
    private static void setGestureActive(SceneLayout o, boolean active) { o.gestureActive = active; }

    /**
     * Sums the padding, the measured heights of visible children other than the target, and the
     * vertical margins of every visible child, the target's included. Example: padding 16, caption
     * 80 with margins 4 and 4, target board 500: result 104.
     */
    public final int heightExcluding(View target) {
        int total = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (child != target) total += child.getMeasuredHeight();
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) params;
                total += margins.topMargin + margins.bottomMargin;
            }
        }
        return total;
    }

    /**
     * Converts a dimension resource to whole pixels.
     */
    public int dimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * The base spacing unit used for padding, margins and corner radii throughout.
     */
    public int gap() {
        return dimenPx(R.dimen.zz_game_gap);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Only these modes track focus; for every other mode windowFocused stays at its last
        // value.
        boolean needsFocus = config.optBoolean("visualSocial373")
            || config.optBoolean("visualSpatial374")
            || config.optBoolean("visualRotation375")
            || config.optBoolean("visualFold376")
            || config.optBoolean("visualStructure377")
            || config.optBoolean("visualMap378")
            || config.optBoolean("visualSafety379")
            || config.optBoolean("visualMarket380")
            || config.optBoolean("visualDiscovery381")
            || config.optBoolean("visualLanguage382")
            || config.optBoolean("visualRoster383")
            || config.optBoolean("visualMusic337")
            || config.optBoolean("visualLanguage336")
            || config.optBoolean("visualHelp305")
            || config.optBoolean("visualSpatial306");
        if (needsFocus) {
            windowFocused = focused;
            // Losing focus cancels playback and animations. Clearing lastState forces the stage to
            // rebuild with the new focus state.
            if (!focused) resetAll();
            lastState = "";
            refresh();
        }
    }

    /** Canvas that draws the current node's scene. */
    public final class BoardView extends View implements ViewCoachHint.HintTarget {
        /**
         * Renderers for the motor modes, each created lazily on the first draw that needs it.
         */
        public BasePanelView.ToyPainter toyPainter;
        public FeelingsMotorPanelView.PanelRenderer panelRenderer;
        public MotorRendererC.ToyRenderer toyRenderer;
        public ActionPanelView.IconPainter iconDrawer;
        public MotorRendererA.IconPainter iconPainter;
        /**
         * One shared paint. setPaintColor and drawCaption change it before each use, so no state
         * carries from one item to the next except stroke width and text settings.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Tracks gesture touches and progress; onDraw reads its pointers and progress to move and
         * deform scene items.
         */
        public final PathGestureTracker gestureTracker = new PathGestureTracker(this);
        /**
         * Drawables keyed by art name plus crop string, plus background and fixed keys, so
         * repeated frames reuse them.
         */
        public final Map<String, Drawable> drawableCache = new HashMap<>();

        /**
         * The content description is fixed; the actual scene changes only through drawing.
         */
        public BoardView() {
            super(SceneLayout.this.getContext());
            setContentDescription(getContext().getString(R.string.zz_sc178_scene));
        }

        public void setPaintColor(int color) {
            // setAlpha(255) runs after setColor, so even a colour with transparency is drawn fully
            // opaque.
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
        }

        /** Draws text centred on a box, optionally on a rounded plate, shrinking it to fit. */
        public void drawCaption(Canvas canvas, String text, float centerX, float centerY,
                float boxWidth, float boxHeight, boolean plate) {
            // The text is shrunk to fit 91% of the box width. Example: size 40, box 200 wide,
            // label measuring 240: the limit is 182, so the size becomes 40 × 182 / 240 ≈ 30.3.
            String label = fillNames(text);
            float textSize = getResources().getDimension(R.dimen.zz_sc178_picture_text);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(textSize);
            if (paint.measureText(label) > boxWidth * .91f)
                paint.setTextSize(textSize * boxWidth * .91f / paint.measureText(label));
            if (plate) {
                setPaintColor(color(R.color.zz_game_paper));
                float halfWidth = boxWidth / 2f;
                float halfHeight = boxHeight / 2f;
                canvas.drawRoundRect(centerX - halfWidth, centerY - halfHeight,
                    centerX + halfWidth, centerY + halfHeight, gap(), gap(), paint);
            }
            setPaintColor(color(R.color.zz_game_ink));
            paint.setTextAlign(Paint.Align.CENTER);
            // Offsets the baseline by half of ascent plus descent so the glyphs sit centred on
            // centerY.
            canvas.drawText(label, centerX, centerY - (paint.ascent() + paint.descent()) / 2f, paint);
        }

        public Drawable createDrawable(String name) {
            // Names are resolved in this order, and the first matching kind wins; anything
            // unmatched becomes a GamePropDrawable.
            if (ResourceDrawable.isResourceKey(name))
                return new ResourceDrawable(getContext(), name);
            if (CastMemberDrawable.roleIndexOf(name) >= 0)
                return new CastMemberDrawable(getContext(), name);
            if (name.equals("flower178"))
                return new Drawable() {
                    // Draws a stem, a leaf and six petals at 60-degree steps around a centre 32%
                    // down the bounds.
                    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                    @Override public void draw(Canvas canvas) {
                        Rect area = getBounds();
                        float cx = area.exactCenterX();
                        float cy = area.top + area.height() * .32f;
                        // Petal radius comes from 16% of the shorter side. Example: 100x200 bounds
                        // give size 16, petals 16px from centre with radius about 10.4.
                        float size = Math.min(area.width(), area.height()) * .16f;
                        paint.setColor(color(R.color.zz_fg_green));
                        canvas.drawRect(cx - size * .15f, cy, cx + size * .15f,
                            area.bottom - area.height() * .08f, paint);
                        canvas.drawOval(cx, area.top + area.height() * .62f,
                            cx + size * 1.8f, area.top + area.height() * .8f, paint);
                        paint.setColor(color(R.color.zz_sort_red));
                        for (int i = 0; i < 6; i++) {
                            double angle = Math.PI * i / 3.0;
                            canvas.drawCircle(cx + (float) Math.cos(angle) * size,
                                cy + (float) Math.sin(angle) * size, size * .65f, paint);
                        }
                        paint.setColor(color(R.color.zz_sort_yellow));
                        canvas.drawCircle(cx, cy, size * .55f, paint);
                    }

                    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
                    @Override public void setColorFilter(ColorFilter colorFilter) {
                        paint.setColorFilter(colorFilter);
                    }
                    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
                };
            if (name.equals("apple"))
                return new CupDrawable(getContext(), "苹果");
            if (CategoryDrawable.isUtensilId(name))
                return new CategoryDrawable(getContext(), name);
            if (ShapeCategoryDrawable.isKnownItem(name))
                return new ShapeCategoryDrawable(getContext(), name);
            if (name.equals("cup"))
                return new CupDrawable(getContext(), "杯子");
            if (name.equals("tree") || name.equals("leaf") || name.equals("desk"))
                return new Drawable() {
                    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                    // These shapes are authored in a 100x100 space that is scaled to the bounds,
                    // so the coordinates below are percentages.
                    @Override public void draw(Canvas canvas) {
                        Rect area = getBounds();
                        canvas.save();
                        canvas.translate(area.left, area.top);
                        canvas.scale(area.width() / 100f, area.height() / 100f);
                        if (name.equals("desk")) {
                            paint.setColor(color(R.color.zz_game_ink));
                            canvas.drawRoundRect(18, 35, 27, 94, 3, 3, paint);
                            canvas.drawRoundRect(73, 35, 82, 94, 3, 3, paint);
                            paint.setColor(color(R.color.zz_sort_yellow));
                            canvas.drawRoundRect(5, 25, 95, 44, 6, 6, paint);
                        } else if (name.equals("tree")) {
                            paint.setColor(color(R.color.zz_game_ink));
                            canvas.drawRoundRect(43, 45, 57, 98, 4, 4, paint);
                            paint.setColor(color(R.color.zz_fg_green));
                            canvas.drawCircle(50, 30, 27, paint);
                            canvas.drawCircle(30, 48, 26, paint);
                            canvas.drawCircle(70, 48, 26, paint);
                        } else {
                            paint.setColor(color(R.color.zz_fg_green));
                            Path leaf = new Path();
                            leaf.moveTo(10, 88);
                            leaf.cubicTo(0, 20, 55, 6, 92, 10);
                            leaf.cubicTo(99, 55, 69, 98, 10, 88);
                            canvas.drawPath(leaf, paint);
                            paint.setColor(color(R.color.zz_game_paper));
                            paint.setStrokeWidth(2);
                            canvas.drawLine(13, 86, 83, 20, paint);
                        }
                        canvas.restore();
                    }

                    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
                    @Override public void setColorFilter(ColorFilter colorFilter) {
                        paint.setColorFilter(colorFilter);
                    }
                    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
                };
            return new GamePropDrawable(getContext(), name);
        }

        /** Interpolates along the gesture's point list at {@code ratio} (0..1), in view pixels. */
        public final PointF pointAlong(String key, float ratio) {
            // Returns null when the current node has no gesture or no points under the key, so
            // hint callers must accept null.
            JSONObject data = currentNode().optJSONObject("gesture182");
            JSONArray points = data == null ? null : data.optJSONArray(key);
            if (points == null || points.length() == 0) return null;
            // Interpolates linearly between neighbouring points. Example: 3 points and ratio 0.75
            // give scaled 1.5, index 1 and amount 0.5, the midpoint of points 1 and 2. Ratio 1
            // gives index 2 and amount 0, the last point.
            float scaled = Math.max(0f, Math.min(1f, ratio)) * (points.length() - 1);
            int index = (int) scaled;
            JSONArray first = points.optJSONArray(index);
            JSONArray second = points.optJSONArray(Math.min(points.length() - 1, index + 1));
            float amount = scaled - index;
            // Points are fractions of the board and are converted to view pixels here.
            return new PointF(
                (float) (first.optDouble(0) + (second.optDouble(0) - first.optDouble(0)) * amount) * getWidth(),
                (float) (first.optDouble(1) + (second.optDouble(1) - first.optDouble(1)) * amount) * getHeight());
        }

        /**
         * The hint's start, lead and interpolated points all come from the gesture's "path" list.
         */
        @Override public PointF getOffset() { return pointAlong("path", 0f); }
        @Override public PointF getLeadPoint() { return pointAlong("path", 1f); }
        @Override public PointF getPointAt(float ratio) { return pointAlong("path", ratio); }
        @Override public View getView() {
            // Offers the board as a hint target only while the gesture can be performed right now;
            // otherwise returns null.
            return session.isInteractive() && !playing
                && currentNode().has("gesture182")
                ? this : null;
        }
        @Override public PointF getTrailPoint(float ratio) { return pointAlong("second", ratio); }
        @Override public boolean isAnimated() { return TouchUtils.isLongPress(this); }
        @Override public boolean isActive() { return true; }
        /**
         * Performing the hint speaks the prompt rather than running the action.
         */
        @Override public void perform() { speakPrompt(); }
        @Override public void onDraw(Canvas canvas) {
            // Motor boards have their own renderers.
            if (config.optBoolean("visualMotor314")) {
                if (iconPainter == null) iconPainter = new MotorRendererA.IconPainter(getContext());
                iconPainter.drawScene(canvas, getWidth(), getHeight(), config, currentNode(),
                    endNodeIndex(config, session.values()), gestureTracker, scenePanelOf(SceneLayout.this));
                return;
            }
            if (config.optBoolean("visualMotor313")) {
                if (iconDrawer == null) iconDrawer = new ActionPanelView.IconPainter(getContext());
                iconDrawer.draw(canvas, getWidth(), getHeight(), config, currentNode(),
                    endNodeIndex(config, session.values()), gestureTracker, scenePanelOf(SceneLayout.this));
                return;
            }
            if (config.optBoolean("visualMotor312")) {
                if (toyRenderer == null) toyRenderer = new MotorRendererC.ToyRenderer(getContext());
                toyRenderer.drawToy(canvas, getWidth(), getHeight(), config, currentNode(),
                    endNodeIndex(config, session.values()), gestureTracker, session.values(),
                    scenePanelOf(SceneLayout.this));
                return;
            }
            if (config.optBoolean("visualMotor311")) {
                if (panelRenderer == null) panelRenderer = new FeelingsMotorPanelView.PanelRenderer(getContext());
                panelRenderer.drawPanel(canvas, getWidth(), getHeight(), config, currentNode(),
                    endNodeIndex(config, session.values()), gestureTracker, session.values(),
                    scenePanelOf(SceneLayout.this));
                return;
            }
            if (config.optBoolean("visualMotor310")) {
                if (toyPainter == null) toyPainter = new BasePanelView.ToyPainter(getContext());
                toyPainter.drawSceneFrame(canvas, getWidth(), getHeight(), config, currentNode(),
                    endNodeIndex(config, session.values()), gestureTracker);
                return;
            }
            // Default drawing: a rounded paper background, optional background art, then each
            // "scene" item.
            float width = getWidth();
            float height = getHeight();
            setPaintColor(color(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, gap() * 2, gap() * 2, paint);
            // Background art is clipped to the same rounded rect.
            String bg = currentNode().optString("background183");
            if (ResourceDrawable.isResourceKey(bg)) {
                // Background art is created once per key and cached.
                Drawable bgDrawable = drawableCache.get(bg);
                if (bgDrawable == null) {
                    bgDrawable = createDrawable(bg);
                    drawableCache.put(bg, bgDrawable);
                }
                Path rounded = new Path();
                rounded.addRoundRect(new RectF(0, 0, width, height), (float) (gap() * 2), (float) (gap() * 2), Path.Direction.CW);
                canvas.save();
                canvas.clipPath(rounded);
                bgDrawable.setBounds(0, 0, (int) width, (int) height);
                bgDrawable.draw(canvas);
                canvas.restore();
            }
            // Square scenes draw into a centred square.
            if (currentNode().optBoolean("squareScene180")) {
                float shorter = Math.min(width, height);
                float offX = (width - shorter) / 2f;
                float offY = (height - shorter) / 2f;
                canvas.translate(offX, offY);
                width = shorter;
                height = shorter;
            }
            JSONArray scene = currentNode().optJSONArray("scene");
            if (scene == null) return;
            for (int i = 0; i < scene.length(); i++) {
                JSONObject item = scene.optJSONObject(i);
                // Item geometry is in fractions of the scene, with defaults x 0.5, y 0.5, w 0.3, h
                // 0.6.
                float centerX = (float) item.optDouble("x", 0.5) * width;
                float centerY = (float) item.optDouble("y", 0.5) * height;
                float itemWidth = (float) item.optDouble("w", 0.3) * width;
                float itemHeight = (float) item.optDouble("h", 0.6) * height;
                String shape = item.optString("shape");
                String art = item.optString("art");
                // Follows the first pointer while the gesture is engaged.
                if (item.optBoolean("follow182") && gestureTracker.engaged) {
                    // Tracker coordinates are fractions of the board, as this multiplication by
                    // width shows.
                    centerX = gestureTracker.touchX[0] * width;
                    centerY = gestureTracker.touchY[0] * height;
                }
                // Visible only within the given gesture progress range.
                if (item.has("showAfter188") && gestureTracker.progress < item.optDouble("showAfter188")) continue;
                if (item.has("hideAfter188") && gestureTracker.progress >= item.optDouble("hideAfter188")) continue;
                // Centred between two pointers.
                if (item.optBoolean("followPair188") && gestureTracker.engaged
                        && gestureTracker.pointerIds[0] >= 0 && gestureTracker.pointerIds[1] >= 0) {
                    centerX = (gestureTracker.touchX[0] + gestureTracker.touchX[1]) * .5f * width;
                    centerY = (gestureTracker.touchY[0] + gestureTracker.touchY[1]) * .5f * height;
                }
                // Moves from start to end with gesture progress.
                JSONArray move = item.optJSONArray("move188");
                if (move != null) {
                    // Position runs linearly from (x0, y0) to (x1, y1) as progress goes from 0 to
                    // 1, overriding any follow position set above.
                    centerX = (float) (move.optDouble(0)
                        + (move.optDouble(2) - move.optDouble(0)) * gestureTracker.progress) * width;
                    centerY = (float) (move.optDouble(1)
                        + (move.optDouble(3) - move.optDouble(1)) * gestureTracker.progress) * height;
                }
                // Widens and flattens with gesture progress.
                if (item.optBoolean("squish182")) {
                    // At full progress the width is scaled by 1.35 and the height by 0.45.
                    float push = gestureTracker.progress;
                    itemWidth *= 1f + push * .35f;
                    itemHeight *= 1f - push * .55f;
                }
                JSONArray offset = item.optJSONArray("offset188");
                // The offset is added after every position override, so it also applies to
                // following and moving items.
                if (offset != null) {
                    centerX += (float) offset.optDouble(0) * width;
                    centerY += (float) offset.optDouble(1) * height;
                }
                // Each transform below applies only to this item; restore() at the end of the loop
                // undoes them.
                canvas.save();
                // Stretches horizontally with the distance between two pointers.
                if (item.optBoolean("spanPair188")) {
                    // The scale is relative to a 0.32 baseline. Example: pointers at x 0.2 and 0.6
                    // give span 0.52, a horizontal scale of 1.625.
                    float span;
                    if (gestureTracker.engaged
                            && gestureTracker.pointerIds[0] >= 0 && gestureTracker.pointerIds[1] >= 0)
                        span = Math.abs(gestureTracker.touchX[1] - gestureTracker.touchX[0]) + .12f;
                    else
                        span = (float) item.optDouble("spanStart188", 0.32);
                    canvas.scale(span / .32f, 1f, centerX, centerY);
                }
                JSONArray clip = item.optJSONArray("clip188");
                // The clip rectangle is given as scene fractions [left, top, right, bottom].
                if (clip != null)
                    canvas.clipRect((float) clip.optDouble(0) * width, (float) clip.optDouble(1) * height,
                        (float) clip.optDouble(2) * width, (float) clip.optDouble(3) * height);
                JSONArray scaleTween = item.optJSONArray("scaleTween188");
                // The array is [sx0, sy0, sx1, sy1], interpolated with progress around the item
                // centre.
                if (scaleTween != null)
                    canvas.scale((float) (scaleTween.optDouble(0)
                            + (scaleTween.optDouble(2) - scaleTween.optDouble(0)) * gestureTracker.progress),
                        (float) (scaleTween.optDouble(1)
                            + (scaleTween.optDouble(3) - scaleTween.optDouble(1)) * gestureTracker.progress),
                        centerX, centerY);
                JSONArray angleTween = item.optJSONArray("angleTween188");
                // Rotates from angle 0 to angle 1 with progress, pivoting 45% of the item height
                // below its centre.
                if (angleTween != null)
                    canvas.rotate((float) (angleTween.optDouble(0)
                            + (angleTween.optDouble(1) - angleTween.optDouble(0)) * gestureTracker.progress),
                        centerX, itemHeight * .45f + centerY);
                canvas.rotate((float) item.optDouble("angle", 0.0), centerX, centerY);
                if (item.optBoolean("swayGesture182"))
                    canvas.rotate((gestureTracker.progress - .5f) * 30f, centerX, itemHeight / 2f + centerY);
                // The bear sways while audio plays.
                if (playing && currentNode().optBoolean("sway180") && art.equals("小熊")
                        && PanelHelper.areAnimationsEnabled()) {
                    // Swings ±7 degrees with a period of the audio pause length, at least 200ms,
                    // and keeps requesting frames until playback ends.
                    canvas.rotate((float) Math.sin(SystemClock.uptimeMillis() * Math.PI * 2.0
                        / Math.max(200, audio.getPauseMs())) * 7f, centerX, itemHeight * .3f + centerY);
                    if (isAttachedToWindow()) postInvalidateOnAnimation();
                }
                if (item.has("rotate183"))
                    canvas.rotate((float) item.optDouble("rotate183") * gestureTracker.progress, centerX, centerY);
                if (item.optBoolean("deform183")) {
                    float push = gestureTracker.progress;
                    // At full progress the item is 1.35 times as wide and 0.55 times as tall.
                    canvas.scale(push * .35f + 1f, 1f - push * .45f, centerX, centerY);
                }
                JSONArray scale = item.optJSONArray("scale183");
                if (scale != null)
                    canvas.scale((float) scale.optDouble(0, 1.0), (float) scale.optDouble(1, 1.0), centerX, centerY);
                if (!art.isEmpty()) {
                    // Cache key includes the crop, since the same art may be cropped differently.
                    String cropKey = item.optString("crop183", "");
                    String artKey = art + cropKey;
                    Drawable drawable = drawableCache.get(artKey);
                    if (drawable == null) {
                        drawable = createDrawable(art);
                        if (drawable instanceof ResourceDrawable)
                            ((ResourceDrawable) drawable).setCrop(item.optJSONArray("crop183"));
                        drawableCache.put(artKey, drawable);
                    }
                    float left = centerX - itemWidth / 2f;
                    float top = centerY - itemHeight / 2f;
                    float right = centerX + itemWidth / 2f;
                    float bottom = centerY + itemHeight / 2f;
                    // Bounds are truncated to whole pixels before drawing.
                    drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
                    drawable.draw(canvas);
                } else if (!shape.isEmpty()) {
                    // Shape items are filled with "color" (default "#c98543"); an unknown shape
                    // name draws a rounded rectangle.
                    setPaintColor(Color.parseColor(
                        item.optString("color", "#c98543")));
                    if (shape.equals("tile"))
                        canvas.drawRect(centerX - itemWidth / 2f,
                            centerY - itemHeight / 2f,
                            centerX + itemWidth / 2f,
                            centerY + itemHeight / 2f, paint);
                    else if (shape.equals("circle"))
                        canvas.drawOval(centerX - itemWidth / 2f,
                            centerY - itemHeight / 2f,
                            centerX + itemWidth / 2f,
                            centerY + itemHeight / 2f, paint);
                    else if (shape.equals("triangle")) {
                        android.graphics.Path tri = new android.graphics.Path();
                        tri.moveTo(centerX, centerY - itemHeight / 2f);
                        tri.lineTo(centerX - itemWidth / 2f, centerY + itemHeight / 2f);
                        tri.lineTo(centerX + itemWidth / 2f, centerY + itemHeight / 2f);
                        tri.close();
                        canvas.drawPath(tri, paint);
                    } else if (shape.equals("line")) {
                        // Diagonal of the shape's box.
                        paint.setStrokeWidth(gap() / 2f);
                        canvas.drawLine(centerX - itemWidth / 2f, centerY - itemHeight / 2f,
                            centerX + itemWidth / 2f, centerY + itemHeight / 2f, paint);
                    } else
                        canvas.drawRoundRect(centerX - itemWidth / 2f,
                            centerY - itemHeight / 2f,
                            centerX + itemWidth / 2f,
                            centerY + itemHeight / 2f, gap(), gap(), paint);
                }
                // Optional text; plate:false draws it without the background plate.
                if (item.has("text"))
                    drawCaption(canvas, item.optString("text"), centerX, centerY,
                        itemWidth, itemHeight, item.optBoolean("plate", true));
                canvas.restore();
            }
            // A fold is drawn here only for nodes without a gesture; with a gesture the tracker
            // draws it itself.
            if (currentNode().has("fold182") && !currentNode().has("gesture182")) {
                gestureTracker.drawFold(canvas, currentNode().optJSONObject("fold182"),
                    0, width, height);
            }
            gestureTracker.draw(canvas, currentNode());
            // The fold variant of the spatial panel always adds a fixed toy near the lower right
            // of the scene.
            if (config.optBoolean("visualSpatial306")
                    && config.optString("spatial306").equals("fold")) {
                Drawable toy = drawableCache.get("v306:toys:2");
                if (toy == null) {
                    toy = createDrawable("v306:toys:2");
                    drawableCache.put("v306:toys:2", toy);
                }
                toy.setBounds((int) (width * .84f), (int) (height * .6f),
                    (int) (width * .98f), (int) (height * .81f));
                toy.draw(canvas);
            }
        }

        @Override public boolean performClick() {
            // Always reports the click as handled.
            super.performClick();
            return true;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            PathGestureTracker tracker = gestureTracker;
            JSONObject node = currentNode();
            // Gestures are accepted only while interactive and not playing, and in scene-panel
            // mode only while the window has focus.
            boolean active = session.isInteractive()
                && !playing
                && (!config.optBoolean("visualSpatial306") || windowFocused);
            boolean handled = tracker.handleTouch(event, node, active,
                () -> { setGestureActive(outerLayout(), true); try {
                        SceneLayout o = outerLayout();
                        o.performAction(o.currentNode().optJSONObject("gesture182")
                            .optInt("action"));
                    } finally { setGestureActive(outerLayout(), false); } },
                () -> { SceneLayout o = outerLayout();
                        // On failure, flushes the config's repair text.
                        o.session.speakFlush(o.config.optString("repair"), true); });
            // Basic panels update their accessibility description after every touch event.
            if (scenePanelOf(SceneLayout.this) instanceof BasePanelView)
                ((BasePanelView) scenePanelOf(SceneLayout.this)).updateContentDescription();
            // Events the tracker does not handle fall through to the normal View handling.
            return handled || super.onTouchEvent(event);
        }
        /**
         * Gives the lambdas above a reference to the enclosing layout.
         */
        private SceneLayout outerLayout() { return SceneLayout.this; }
    }
}
