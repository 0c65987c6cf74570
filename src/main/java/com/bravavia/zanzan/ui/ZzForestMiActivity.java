/*
 * Shows a learning catalog at three depths: a lobby of groups, a group's abilities, and an
 * ability's lessons. When a lesson id is given, it instead hosts either a mission card or one of
 * many embedded game views in a one-row list. Catalog loads run on a single worker thread, and
 * their results reach the main thread only if a load sequence number and the current profile key
 * still match. Pack download badges come from a second executor guarded by its own epoch counter.
 * Access to a lesson goes through a session check that sets entitled, syncDone and vipRequested.
 * render() turns those flags into rows, a handler poll re-checks access when it expires, and
 * lifecycle callbacks pause and resume whichever game view exists.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Guideline;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.Account;
import com.bravavia.zanzan.data.ConfigDataMan;
import com.bravavia.zanzan.data.ParentPassword;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An empty or absent mi_group extra turns this screen into the lobby. The fields below describe
 * the catalog and store of one load, tagged with storeKey and storeAge so a later load can tell
 * when the profile or age tier has changed.
 */
public final class ZzForestMiActivity extends ZzBaseActivity {
    /**
     * Request code for the parent password activity. onActivityResult calls onParentVerified only
     * when this code comes back with RESULT_OK.
     */
    private static final int PACK_PARENT_VERIFY = 813;
    /**
     * A single thread, so catalog loads and record scans run one at a time in submission order.
     * onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the access state that render, requestAccess and the poll read: hasAccess,
     * needsMembership, hasSyncError and millisUntilExpiry.
     */
    private final ForestSessionManager forestSession = new ForestSessionManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks in schedulePoll, onPause and onDestroy cancels
     * exactly the poll that was posted.
     */
    private final Runnable pollRunnable = this::pollAccess;
    /**
     * Separate from worker so pack status lookups do not queue behind a catalog load or record
     * scan.
     */
    private final ExecutorService labelExecutor = Executors.newSingleThreadExecutor();
    /**
     * Pack progress keyed by group id. refreshPackStatuses replaces it wholesale and bindPackBadge
     * reads it; a missing key shows the unknown badge.
     */
    private final Map<String, LearningPackStore.PackProgress> packStatuses = new HashMap<>();
    private final ChoiceStateCache checker = new ChoiceStateCache();
    /**
     * Not final. loadCatalog calls it on every load with the current user key, so each load gets a
     * store for the profile active at that moment.
     */
    private StoreFactory storeFactory = ForestLearningStore::new;
    /**
     * Scroll state that the next render restores once and then clears. It is dropped when the
     * profile or age changes, or when an entry is confirmed, so an old position is not applied to
     * a different list.
     */
    private Parcelable savedListState;
    private String groupId = "";
    private String abilityId = "";
    private String lessonId = "";
    private MiCatalog catalog;
    private CompletionProgress progressSummary;
    private JSONObject entryJson;
    private ForestLearningStore store;
    /**
     * Namespace of the store the current catalog was applied with. Empty until the first
     * applyCatalog, which is why loadCatalog skips its change check on the first load.
     */
    private String storeKey = "";
    /**
     * Index into AgeGroups.ageKeys. A value of -1 means no age is known, and the row builders then
     * show the need-profile text instead of age goals.
     */
    private int ageIndex = -1;
    /**
     * Age index the current catalog was applied for; compared with the freshly requested age to
     * detect an age-tier change.
     */
    private int storeAge = -1;
    /**
     * Incremented by every loadCatalog and by onDestroy. A worker result applies only while its
     * captured value still equals this, so older or post-destroy results are dropped.
     */
    private int loadSeq;
    /**
     * Bumped by each render and by each game view that is built. The bump for a game view becomes
     * the token handed to that view's SaveCallback.
     */
    private int renderSeq;
    /**
     * Lesson id that entryJson was preloaded for. loadGameJson reuses entryJson only when this
     * matches lessonId; otherwise it reads the asset again.
     */
    private String lastLesson = "";
    /**
     * Key of the form namespace|age|lesson. It is saved in instance state so a recreated screen
     * goes straight back into the game instead of the entry card.
     */
    private String confirmedEntry = "";
    /**
     * True while forestSession.checkAccess is outstanding. It blocks a second request and makes
     * render show the connecting overlay.
     */
    private boolean vipRequested;
    private boolean entitled;
    /**
     * Set once an access check has finished. While false, with no membership requirement, render
     * treats a lesson screen as still starting up.
     */
    private boolean syncDone;
    /**
     * Mirrors onResume and onPause. Polling and isRouteReady require it.
     */
    private boolean resumed;
    CustomDialog dialog;
    private LessonResultDialog resultDialog;
    /**
     * Set through setGameCompleted from SaveCallback and when a saved completion bundle is
     * restored.
     */
    private boolean completionReady;
    /**
     * Asks showCompletionIfNeeded to open the result dialog; that method clears it before showing
     * so a second posted call does nothing.
     */
    private boolean completionActive;
    private boolean completionFirst;
    /**
     * Completion arguments restored from saved state. They are consumed once by
     * showCompletionIfNeeded, and otherwise read when a game view picks its saved state.
     */
    private Bundle completionBundle;
    private Account account;
    /**
     * Either "vip" or "record"; onParentVerified uses it to choose between the membership screen
     * and the observation dialog.
     */
    private String pendingAction = "";
    private MissionCard missionCard;
    private GameSaver sortGame;
    private PatternWorkshopView workshopGame;
    private RouteGameView routeGame;
    private PlayLabWorkshopView playlabGame;
    private StudioWorkshopView studioGame;
    private GardenGameView gardenGame;
    private MakerWorkshopView makerGame;
    private DiscoveryView discoveryGame;
    private EnsembleWorkshopView ensembleGame;
    private WorkshopGameView sceneGame;
    private ConstructionWorkshopView constructionGame;
    private FieldWorkshopView fieldGame;
    private MusicLabGameView musicGame;
    private StoryWorkshopView storyGame;
    private BodyLabGameView bodyGame;
    private GameExperienceView naturelabGame;
    private BioLabGameView biolabGame;
    private WordWorkshopView wordGame;
    private BookLabView booklabGame;
    private TranslationValidator socialGame;
    private SelfLabWorkshopView selfGame;
    private ExperienceView sensoryGame;
    private ManipulationGameView manipulationGame;
    private SketchWorkshopView sketchGame;
    private CompanionWorkshopView companionGame;
    private PackDownloadController downloadController;
    private PackDownloadController mapDownloadController;
    /**
     * Blocks repeated openTarget taps from starting several activities. onResume clears it, and a
     * failed entry lookup resets it.
     */
    private boolean navigating;
    /**
     * Byte counts from the latest onPackState; bindPackBadge combines them with stored pack totals
     * into a percentage.
     */
    private long packDoneBytes;
    private long packTotalBytes;
    /**
     * Incremented per pack status request and in onDestroy, so only the newest lookup's result is
     * copied into packStatuses.
     */
    private int catalogEpoch;
    /**
     * Guards showRecords against starting a second scan while one runs; cleared on the main thread
     * on success or failure.
     */
    private boolean catalogLoading;
    /**
     * Group whose pack openTarget is checking. While non-empty, openTarget ignores further taps
     * and that group's badge shows live progress.
     */
    private String activePackId = "";
    /**
     * Last pack state string. While it is "checking", render and applyCatalog leave the loading
     * overlay visible.
     */
    private String packState = "";

    /**
     * Lets the store type be swapped. The default constructs a ForestLearningStore for the given
     * account key.
     */
    public interface StoreFactory {
        ForestLearningStore create(Context context, String accountId);
    }

    /**
     * One list row. Kinds used by the adapter: 0 intro, 1 group card, 2 note or action card, 3
     * ability, 4 lesson, 5 game host, 6 mission host, 8 connection retry, 9 progress header, 10
     * footer. The id "mi-start" is turned into view type 7.
     */
    public static final class MiRow {
        public final int kind; public final String id; public final String title; public final String body; public final String actionLabel; public final Runnable action;
        public MiRow(int kind, String id, String title, String body, String actionLabel, Runnable action) {
            this.kind = kind; this.id = id; this.title = title; this.body = body; this.actionLabel = actionLabel; this.action = action;
        }
    }

    /**
     * The view must hold a TextView under this id. A missing view fails on the setText call, and a
     * non-text view fails on the cast.
     */
    public static void setTextById(View root, int id, String text) { ((TextView) root.findViewById(id)).setText(text); }

    /**
     * Replaces everything in target with an error state. Tapping retry swaps in the loading state
     * before running retry, so the spinner shows while the retry works.
     */
    public static void showLoadError(FrameLayout target, Runnable retry) {
        target.removeAllViews();
        LinearLayout container = new LinearLayout(target.getContext()); container.setOrientation(LinearLayout.VERTICAL);
        target.addView(container, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Guards against running the retry twice from repeated taps.
        boolean[] retried = {false};
        StateViews.showErrorState(container, () -> { if (retried[0]) return; retried[0] = true; StateViews.showLoadingState(container); retry.run(); });
    }

    /**
     * An empty group opens the lobby and an empty lesson opens a list. All three strings are read
     * back in onCreate, where null becomes empty.
     */
    public static Intent createIntent(Context c, String group, String ability, String lesson) {
        return new Intent(c, ZzForestMiActivity.class)
                .putExtra("mi_group", group).putExtra("mi_ability", ability).putExtra("mi_lesson", lesson);
    }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // Only a null or empty group id selects the lobby layout; both layouts must supply the ids
        // looked up below.
        boolean lobby = getIntent().getStringExtra("mi_group") == null
                || getIntent().getStringExtra("mi_group").isEmpty();
        setContentView(lobby ? R.layout.zz_forest_mi_lobby : R.layout.zz_forest_mi);
        applyStatusBarPadding(findViewById(R.id.mi_header));
        applyBottomInsetPadding(findViewById(R.id.mi_root));
        groupId = getIntent().getStringExtra("mi_group"); if (groupId == null) groupId = "";
        abilityId = getIntent().getStringExtra("mi_ability"); if (abilityId == null) abilityId = "";
        lessonId = getIntent().getStringExtra("mi_lesson"); if (lessonId == null) lessonId = "";
        // Restores scroll state, the confirmed entry key and any pending completion arguments
        // written by onSaveInstanceState.
        if (s != null) { savedListState = s.getParcelable("list"); confirmedEntry = s.getString("confirmedEntry", ""); completionBundle = s.getBundle("completion"); }
        findViewById(R.id.mi_back).setOnClickListener(v -> finish());
        // Off the lobby the list has one column. The lobby value computed here is replaced on the
        // next line by a width-based count.
        int column = groupId.isEmpty() ? (getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 4 : 2) : 1;
        // Width is screenWidthDp divided by fontScale, so larger text means fewer columns.
        // Example: 800dp at scale 1.0 gives 2 columns, at scale 1.5 it is 533 and gives 1, and
        // 1200dp at 1.0 gives 3.
        if (groupId.isEmpty()) { int width = (int) (getResources().getConfiguration().screenWidthDp / getResources().getConfiguration().fontScale); column = width >= 600 ? (width >= 1100 ? 3 : 2) : 1; }
        GridLayoutManager layoutManager = new GridLayoutManager(this, column);
        // Only view type 1, a group card, takes a single span. Every other row, such as the header
        // and footer, takes the full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                RecyclerView.Adapter<?> adapter = entryList().getAdapter();
                return adapter != null && adapter.getItemViewType(position) == 1 ? 1 : layoutManager.getSpanCount();
            }
        });
        // Item animations are disabled, so a full adapter swap on each render replaces rows
        // without animation.
        entryList().setLayoutManager(layoutManager); entryList().setItemAnimator(null);
        if (groupId.isEmpty()) {
            entryList().setItemAnimator(null);
            // The lobby holds a tracker reference released in onDestroy; the sound button reflects
            // and toggles the effects setting.
            AttachTracker.acquire(this, this); View sound = findViewById(R.id.mi_lobby_sound);
            ((ImageView) sound).setImageResource(AttachTracker.isEffectsEnabled(this)
                    ? R.drawable.zz_game_sound_on : R.drawable.zz_game_sound_off);
            sound.setContentDescription(getString(AttachTracker.isEffectsEnabled(this)
                    ? R.string.zz_lobby_sound_on : R.string.zz_lobby_sound_off));
            ZzForestLobbyArt.attachPressFeedback(sound); ZzForestLobbyArt.attachPressFeedback(findViewById(R.id.mi_back));
            sound.setOnClickListener(v -> {
                // Flips the setting, then reads it back to choose the icon and description, so the
                // view matches the stored value.
                AttachTracker.setEffectsEnabled(this, !AttachTracker.isEffectsEnabled(this)); ((ImageView) v).setImageResource(AttachTracker.isEffectsEnabled(this)
                        ? R.drawable.zz_game_sound_on : R.drawable.zz_game_sound_off);
                v.setContentDescription(getString(AttachTracker.isEffectsEnabled(this)
                        ? R.string.zz_lobby_sound_on : R.string.zz_lobby_sound_off));
                // Announces the new state for accessibility and plays effect 0 as audible
                // feedback.
                v.announceForAccessibility(v.getContentDescription()); AttachTracker.play(this, 0);
            });
        }
        // Remote configs are fetched only for the lobby.
        if (groupId.isEmpty()) ConfigDataMan.getInstance().fetchConfigs(new CompletionListener(this));
    }

    /**
     * When no completion bundle is pending, one is built from the live store so a completion that
     * is active or still interactive survives recreation. It is interactive when completionActive
     * is set or the result dialog reports isInteractive.
     */
    @Override public void onSaveInstanceState(Bundle out) { out.putParcelable("list", entryList().getLayoutManager().onSaveInstanceState()); out.putString("confirmedEntry", confirmedEntry); Bundle args = completionBundle; if (args == null && store != null) { args = LessonArgs.createArgs(store.namespace, lessonId, ageIndex, completionActive || (resultDialog != null && resultDialog.isInteractive()), completionFirst); } out.putBundle("completion", args); super.onSaveInstanceState(out); }
    /**
     * Clearing syncDone for a lesson without access, with no request outstanding, makes the next
     * render show the connecting state and the next applyCatalog ask for access again.
     * refreshPacks then leads to loadCatalog, and the completion check is posted so it runs after
     * layout.
     */
    @Override public void onResume() { super.onResume(); resumed = true; if (!lessonId.isEmpty() && !forestSession.hasAccess() && !vipRequested) syncDone = false; if (sketchGame != null) sketchGame.resumeInput(); if (companionGame != null) companionGame.resume(); if (manipulationGame != null) manipulationGame.onWindowVisible(); navigating = false; if (missionCard != null) missionCard.resume(); refreshPacks(); getWindow().getDecorView().post(this::showCompletionIfNeeded); if (gardenGame != null) gardenGame.resume();
        if (fieldGame != null) fieldGame.resume(); if (musicGame != null) musicGame.resumePlayback(); if (storyGame != null) storyGame.resumeSession(); if (bodyGame != null) bodyGame.resume(); if (naturelabGame != null) naturelabGame.resumeIfActive(); if (biolabGame != null) biolabGame.unpause(); if (wordGame != null) wordGame.resume(); if (booklabGame != null) booklabGame.resume(); if (socialGame != null) socialGame.resume(); if (selfGame != null) selfGame.onLive(); if (sensoryGame != null) sensoryGame.resumeIfFocused(); schedulePoll(); }
    /**
     * The poll is cancelled first so no access check fires while paused. Each live game view gets
     * its own pause call, because the views expose differently named pause methods.
     */
    @Override public void onPause() { handler.removeCallbacks(pollRunnable); if (sketchGame != null) sketchGame.suspend(); if (companionGame != null) companionGame.stop(); if (manipulationGame != null) manipulationGame.stop(); if (missionCard != null) missionCard.pause(); if (sortGame != null) sortGame.cancelAll(); if (workshopGame != null) workshopGame.pauseViews(); if (routeGame != null) routeGame.shutdown(false); if (playlabGame != null) playlabGame.refreshAll(); if (studioGame != null) studioGame.clearFeedback(); if (gardenGame != null) gardenGame.pause(); if (makerGame != null) makerGame.pauseGame();
        if (discoveryGame != null) discoveryGame.stopTrial(); if (ensembleGame != null) ensembleGame.stop(); if (sceneGame != null) sceneGame.stopSpeech(); if (constructionGame != null) constructionGame.stopActivity(); if (fieldGame != null) fieldGame.pause(); if (musicGame != null) musicGame.pausePlayback(); if (storyGame != null) storyGame.suspend(); if (bodyGame != null) bodyGame.pause(); if (naturelabGame != null) naturelabGame.endSession(); if (biolabGame != null) biolabGame.suspendGame();
        // Scroll state is captured only when an adapter exists. Any open dialog is dismissed
        // before resumed is cleared.
        if (wordGame != null) wordGame.pause(); if (booklabGame != null) booklabGame.pauseSession(false); if (socialGame != null) socialGame.pause(); if (selfGame != null) selfGame.stop(); if (sensoryGame != null) sensoryGame.pauseAll(); if (entryList().getAdapter() != null) savedListState = entryList().getLayoutManager().onSaveInstanceState(); if (dialog != null) dialog.dismiss(); resumed = false; super.onPause(); }
    /**
     * Bumping loadSeq and catalogEpoch makes queued runOnUiThread results from either executor see
     * a stale value and return. shutdownNow then interrupts the executors.
     */
    @Override public void onDestroy() { handler.removeCallbacks(pollRunnable); AttachTracker.release(this); loadSeq++; catalogEpoch++; labelExecutor.shutdownNow(); worker.shutdownNow();
        if (resultDialog != null) resultDialog.dismiss(); if (dialog != null) dialog.dismiss(); super.onDestroy(); }

    /**
     * Rebuilds every row from the catalog and the access flags, then installs a fresh adapter. It
     * does nothing until a catalog has been applied.
     */
    private void render() { if (catalog == null) return; renderSeq++; List<MiRow> rows = new ArrayList<>(); JSONObject group = catalog.findGroup(groupId); JSONObject ability = catalog.abilities.get(abilityId); JSONObject lesson = catalog.lessons.get(lessonId);
        // A game is played inline only when entitled, the session has access, the lesson is a game
        // mode, and its entry has been confirmed for this profile and age.
        boolean gameView = entitled && forestSession.hasAccess() && isGameLesson(lesson) && isEntryConfirmed();
        boolean recoverEntry = lesson != null && entitled && forestSession.hasAccess() && isGameLesson(lesson) && !isEntryConfirmed();
        // Shows the backdrop while access is still undetermined: no access, no membership demand,
        // no sync error, a finished check, and no request pending.
        boolean missionLoading = lesson != null && !entitled && !forestSession.hasAccess() && !forestSession.needsMembership() && !forestSession.hasSyncError() && syncDone && !vipRequested;
        boolean immersiveMission = recoverEntry || missionLoading;
        boolean missionView = lesson != null && entitled && forestSession.hasAccess() && !isGameLesson(lesson);
        // Because && binds tighter than ||, this reads as (gameView && entryJson != null) ||
        // missionView. Immersive screens hide the header and pad the content by the status bar
        // height instead.
        boolean immersive = gameView && entryJson != null || missionView;
        // Catalog lists get a uniform gap around the list; game and mission hosts get none, and
        // the lobby clears it again.
        findViewById(R.id.mi_header).setVisibility(immersive ? View.GONE : View.VISIBLE); View content = findViewById(R.id.mi_root); content.setPadding(content.getPaddingLeft(), immersive ? statusBarHeight() : 0, content.getPaddingRight(), content.getPaddingBottom()); int viewportPadding = !gameView && !missionView ? getResources().getDimensionPixelSize(R.dimen.zz_forest_catalog_gap) : 0; entryList().setPadding(viewportPadding, viewportPadding, viewportPadding, viewportPadding); if (groupId.isEmpty()) entryList().setPadding(0, 0, 0, 0);
        if (!groupId.isEmpty()) { content.setBackgroundColor(immersiveMission ? Color.TRANSPARENT : getColor(gameView && !ThemeHelper.isDarkNow(this)
                ? R.color.zz_fg_paper : R.color.zz_quest_paper));
            ImageView background = findViewById(R.id.forest_entry_backdrop);
            background.setVisibility(immersiveMission ? View.VISIBLE : View.GONE);
            if (immersiveMission && background.getDrawable() == null) background.setImageResource(R.drawable.zz_lobby_scene);
            else if (!immersiveMission) background.setImageDrawable(null);
            if (immersiveMission && ThemeHelper.isDarkNow(this)) {
                // Scales red by 0.45, green by 0.55 and blue by 0.7, adds 10 to blue and keeps
                // alpha, which darkens the backdrop for the dark theme.
                background.setColorFilter(new ColorMatrixColorFilter(new float[]{
                        0.45f, 0, 0, 0, 0,
                        0, 0.55f, 0, 0, 0,
                        0, 0, 0.7f, 0, 10,
                        0, 0, 0, 1, 0}));
            } else background.clearColorFilter();
            findViewById(R.id.mi_header).setBackgroundResource(immersiveMission ? R.drawable.zz_mi_map_chrome : 0); }
        // In a game the heading shrinks to the task text size and is capped at two lines with an
        // end ellipsis; otherwise it uses the catalog title size without a line cap.
        TextView heading = findViewById(R.id.mi_heading); heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(gameView ? R.dimen.zz_play_task_text : R.dimen.zz_forest_catalog_title)); heading.setMaxLines(gameView ? 2 : Integer.MAX_VALUE); heading.setEllipsize(gameView ? TextUtils.TruncateAt.END : null); View gameInfo = findViewById(R.id.mi_game_info); gameInfo.setVisibility(gameView || recoverEntry ? View.VISIBLE : View.GONE); ((TextView) gameInfo).setTextColor(getColor(ThemeHelper.isDarkNow(this)
                ? R.color.zz_quest_ink : R.color.zz_game_accent));
        // The info button is ignored for a stale session or while another dialog is open.
        // Otherwise it opens the parent guide, whose positive button leads to the parent gate for
        // recording.
        gameInfo.setOnClickListener(v -> {
            if (!isSessionCurrent() || (dialog != null && dialog.isShowing())) return; dialog = new CustomDialog.Builder(this)
                  .setTitle(R.string.zz_play_parent).setMessage(parentGuide(lesson))
                  .setPositiveButton(R.string.zz_mi_record, (d, w) -> requestParentGate("record"))
                  .setNegativeButton(R.string.zz_xp_close, null).show(); });
        // With no age, the need-profile string is used where the age label would go.
        String currentAge = ageIndex >= 0 ? AgeGroups.ageKeys[ageIndex] : getString(R.string.zz_learning_need_profile);
        // The intro is overwritten level by level, so the deepest level found decides it: lesson
        // over ability over group. An ability without an age shows only the need-profile text.
        String intro = getString(R.string.zz_mi_intro); if (group != null) intro = getString(R.string.zz_mi_group_intro, group.optString("summary"), currentAge); if (ability != null) intro = ageIndex < 0 ? getString(R.string.zz_learning_need_profile) : getString(R.string.zz_mi_goal, ability.optJSONObject("ageGoals").optString(currentAge), ability.optString("boundary"), ability.optString("evidence"), joinArray(ability.optJSONArray("sequences"), " · ")); if (lesson != null) intro = getString(R.string.zz_mi_lesson_goal, currentAge, stripGoalNote(lesson.optString("duration")), lesson.optString("goal"));
        // The lobby has no intro row; its header row takes that place.
        if (!groupId.isEmpty()) rows.add(new MiRow(0, "intro", "", intro, "", null));
        // With no group found, the lobby is built: progress header, one card per group labelled
        // with its ability count, then the footer.
        if (group == null) { rows.add(new MiRow(9, "progress-overview", "", "", "", null));
            for (JSONObject item : catalog.groups) { String id = item.optString("id"); String name = item.optString("name"); String body = item.optString("summary");
                String label = getString(R.string.zz_mi_abilities, catalog.childrenOf(id).size()); Runnable action = () -> openTarget(id, "", "");
                rows.add(new MiRow(1, id, name, body, label, action)); } rows.add(new MiRow(10, "forest-footer", "", "", "", null)); refreshLobbyHeader(); }
        else if (ability == null) { for (JSONObject item : catalog.childrenOf(groupId)) { String id = item.optString("id"); String name = item.optString("name");
            String body = ageIndex >= 0 ? getString(R.string.zz_mi_age_goal, currentAge, item.optJSONObject("ageGoals").optString(currentAge)) : getString(R.string.zz_learning_need_profile);
            Runnable action = () -> openTarget(groupId, id, ""); rows.add(new MiRow(3, id, name, body, "", action)); } }
        else if (lesson == null) { List<JSONObject> items = catalog.lessonsFor(abilityId, ageIndex);
            if (items.isEmpty()) { String title = getString(R.string.zz_mi_empty); String body = getString(R.string.zz_forest_catalog_note);
                rows.add(new MiRow(2, "empty", title, body, "", null)); }
            for (JSONObject item : items) { String id = item.optString("id"); boolean map = catalog.lessons.containsKey(id); String title = item.optString("title");
                // A lesson present in catalog.lessons opens in this screen. Any other lesson is
                // sent to the domain activity under its primary ability, and only when one is
                // found. A stale session finishes instead.
                String body = item.optString("goal"); Runnable action = () -> { if (!isSessionCurrent()) { finish(); return; } if (map) openTarget(groupId, abilityId, id); else { String domainId = catalog.primaryAbilityOf(id, ageIndex); if (domainId != null) startActivity(ZzForestDomainActivity.questIntent(this, domainId, id)); } };
                rows.add(new MiRow(4, id, title, body, "", action)); } }
        else if (entitled && forestSession.hasAccess() && isGameLesson(lesson)) { rows.clear(); if (isEntryConfirmed()) {
            rows.add(new MiRow(5, lessonId, "", "", "", null)); } else {
            String title = lesson.optString("title");
            String body = ForestLessonViews.lessonPrompt(lesson, entryJson); String label = getString(R.string.zz_learning_go);
            Runnable action = this::confirmEntry; rows.add(new MiRow(2, "mi-start", title, body, label, action)); } }
        else if (entitled && forestSession.hasAccess()) { rows.clear(); rows.add(new MiRow(6, lessonId, "", "", "", null)); }
        else if (forestSession.needsMembership() || forestSession.hasSyncError()) { String title = getString(R.string.zz_mi_vip); String body = getString(R.string.zz_mi_member_steps);
            String label = getString(vipRequested ? R.string.zz_mi_access_check : R.string.zz_forest_vip_open); Runnable action = this::requestAccess; rows.add(new MiRow(2, "access", title, body, label, action)); }
        else { rows.clear(); String title = getString(R.string.zz_forest_connection_retry_title); String body = getString(R.string.zz_forest_connection_retry_body);
            String label = getString(R.string.zz_forest_connection_retry_action); Runnable action = this::requestAccess;
            rows.add(new MiRow(8, "access", title, body, label, action)); }
        // Startup loading means a lesson without access where either a request is pending or the
        // first check has not finished and no membership is required. In that case the list is
        // hidden and the rows are dropped.
        boolean startupLoading = lesson != null && !forestSession.hasAccess() && (vipRequested || (!forestSession.needsMembership() && !syncDone));
        entryList().setVisibility(startupLoading ? View.INVISIBLE : View.VISIBLE);
        if (startupLoading) { rows.clear(); findViewById(R.id.pack_loading).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.pack_loading_label)).setText(R.string.zz_forest_connecting); }
        else if (!"checking".equals(packState)) findViewById(R.id.pack_loading).setVisibility(View.GONE);
        // Each render installs a new adapter. Stable ids from row id hashes let the restored
        // scroll state line up.
        entryList().setAdapter(new MiRowAdapter(rows));
        // The saved position is applied once and then discarded, so later renders keep whatever
        // scroll the user has.
        if (savedListState != null) { entryList().getLayoutManager().onRestoreInstanceState(savedListState); savedListState = null; } }

    /**
     * Clears any retry tap left from a failed load and shows the spinner. It refreshes pack
     * badges, then runs a pack check for groupId that calls loadCatalog when done.
     */
    void refreshPacks() { findViewById(R.id.pack_loading).setOnClickListener(null);
        findViewById(R.id.pack_loading_spinner).setVisibility(View.VISIBLE); refreshPackStatuses();
        // With nothing shown yet, the overlay reads "connecting" until a catalog arrives.
        if (catalog == null) { findViewById(R.id.pack_loading).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.pack_loading_label)).setText(R.string.zz_forest_connecting); }
        if (downloadController == null) downloadController = new PackDownloadController(this);
        downloadController.startPackCheck(groupId, this::loadCatalog); }

    /**
     * Applies the cached catalog at once when it can, then reloads it on the worker and applies
     * the fresh copy on the main thread if the request is still current.
     */
    public final void loadCatalog() {
        int requestAge = AgeGroups.ageKeyIndex(SessionManager.getCurrentAgeTier());
        String accessContext = ProfileStore.currentSession().userKey;
        // A changed user key or age tier means the shown data belongs to another profile. A lesson
        // screen finishes in that case, while list screens drop their catalog, summary, dialog and
        // scroll state and rebuild.
        if (!storeKey.isEmpty() && (!storeKey.equals(accessContext) || storeAge != requestAge)) {
            if (!lessonId.isEmpty()) { finish(); return; }
            savedListState = null; if (dialog != null) dialog.dismiss(); catalog = null; progressSummary = null; }
        // A new store is created for every load, and seq marks this request as the newest.
        ageIndex = requestAge; store = storeFactory.create(this, accessContext); int seq = ++loadSeq; MiCatalog cached = MiCatalog.getInstance();
        // A cached catalog is applied synchronously unless the lesson is a game whose JSON was not
        // preloaded (lessonId differs from lastLesson), because a game view needs entryJson.
        // Without a catalog on screen, the heading shows the loading text.
        if (cached != null && (!isGameLesson(cached.lessons.get(lessonId)) || lessonId.equals(lastLesson))) { applyCatalog(cached); } else if (catalog == null) { ((TextView) findViewById(R.id.mi_heading)).setText(R.string.zz_quest_loading); }
        // Copies are captured so the worker uses the values of this request, not fields a later
        // load may change.
        String requestedLesson = lessonId; ForestLearningStore sourceStore = store; int requestedAge = ageIndex;
        // For a game lesson the worker preloads mode resources, which become entryJson. For a
        // mission it preloads card art. The progress summary is built only for the lobby.
        worker.execute(() -> { try { MiCatalog loaded = MiCatalog.loadFromPrefs(this); JSONObject requestedLessonJson = loaded.lessons.get(requestedLesson); JSONObject game = isGameLesson(requestedLessonJson) ? ModeResourcePreloader.preloadMode(getApplicationContext(), requestedLessonJson) : null;
                if (requestedLessonJson != null && !isGameLesson(requestedLessonJson)) MissionCard.preloadArt(getApplicationContext());
                CompletionProgress summary = groupId.isEmpty() ? buildProgressSummary(loaded, sourceStore, requestedAge) : null;
                // The result is dropped if a newer load started, the profile changed, the screen
                // is finishing or destroyed, or the age index moved during the load.
                runOnUiThread(() -> { if (!isCurrentLoad(seq, accessContext) || ageIndex != requestedAge) return; progressSummary = summary; entryJson = game; lastLesson = game == null ? "" : requestedLesson; applyCatalog(loaded); }); }
            catch (Exception ignored) { runOnUiThread(() -> { if (!isCurrentLoad(seq, accessContext) || catalog != null) return; findViewById(R.id.pack_loading).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.mi_heading)).setText(R.string.zz_forest_entry_retry);
                findViewById(R.id.mi_heading).setOnClickListener(v -> refreshPacks());
                // The lobby also turns the overlay into a retry target with the spinner hidden;
                // tapping it or the heading calls refreshPacks.
                if (groupId.isEmpty()) { findViewById(R.id.pack_loading).setVisibility(View.VISIBLE); findViewById(R.id.pack_loading_spinner).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.pack_loading_label)).setText(R.string.zz_forest_entry_retry);
                    findViewById(R.id.pack_loading).setOnClickListener(v -> refreshPacks()); } }); } });
    }

    /**
     * Current means not destroyed or finishing, still the newest sequence, and the same user key
     * as when the load began.
     */
    public final boolean isCurrentLoad(int seq, String context) { return !isDestroyed() && !isFinishing() && seq == loadSeq
            && context.equals(ProfileStore.currentSession().userKey); }

    /**
     * Checks the intent's ids against the new catalog and finishes or redirects when they no
     * longer fit. On the same catalog and store it only refreshes in place; otherwise it stores
     * the catalog and renders.
     */
    public final void applyCatalog(MiCatalog next) { if (!"checking".equals(packState)) findViewById(R.id.pack_loading).setVisibility(View.GONE);
        JSONObject group = next.findGroup(groupId); JSONObject ability = next.abilities.get(abilityId);
        JSONObject requestedLesson = next.lessons.get(lessonId);
        // The ability id must start with the group id plus a dot. Group "g1" accepts "g1.a" but
        // rejects "g10.a", since "g10.a" does not start with "g1.".
        if ((!groupId.isEmpty() && group == null) || (!abilityId.isEmpty()
                && (ability == null || !abilityId.startsWith(groupId + ".")))) {
            Toast.makeText(this, R.string.zz_forest_catalog_invalid, Toast.LENGTH_SHORT).show(); finish(); return; }
        // A lesson must name this ability as its primaryAbility and belong to the current age key;
        // with no age, a lesson screen always finishes here.
        if (!lessonId.isEmpty()) { if (requestedLesson == null || !abilityId.equals(requestedLesson.optString("primaryAbility"))) {
            Toast.makeText(this, R.string.zz_forest_catalog_invalid, Toast.LENGTH_SHORT).show(); finish(); return; }
            if (ageIndex < 0 || !AgeGroups.ageKeys[ageIndex].equals(requestedLesson.optString("age"))) {
                Toast.makeText(this, R.string.zz_forest_catalog_invalid, Toast.LENGTH_SHORT).show(); finish(); return; } }
        // An ability that is not an available step in its chapter redirects to the map screen. The
        // same redirect happens for a game lesson that is not yet reachable.
        if (ability != null && ageIndex >= 0) { List<ChapterStates.StepItem> steps =
                ChapterStates.buildSteps(next, store, groupId, ageIndex); int stepIndex =
                ChapterStates.indexOfId(steps, abilityId); if (stepIndex < 0 || !steps.get(stepIndex).available) {
                startActivity(ZzForestMiMapActivity.createIntent(this, groupId, abilityId)); finish(); return; }
                if (requestedLesson != null && isGameLesson(requestedLesson) && !isLessonReachable(next)) {
                    startActivity(ZzForestMiMapActivity.createIntent(this, groupId, abilityId));
                    finish();
                    return;
                } }
        // Same catalog object, store and age with a live adapter means a refresh: rows are rebound
        // with the "progress" payload instead of rebuilt. The lesson's access state is then
        // re-checked. Nothing is touched while a completion is pending.
        if (catalog == next && storeKey.equals(store.namespace) && storeAge == ageIndex && entryList().getAdapter() != null) { if (!isCompletionPending()) { refreshLobbyHeader();
            entryList().getAdapter().notifyItemRangeChanged(0, entryList().getAdapter().getItemCount(), "progress"); if (!lessonId.isEmpty()) {
            if (forestSession.hasAccess()) { if (!entitled) grantAccess(); } else { entitled = false; render(); if (!syncDone) requestAccess(); } } } return; }
        // Scroll state is kept only when the profile and age match the list on screen. After the
        // swap, the heading takes the most specific title; a lesson screen copies its access
        // state, renders, and requests access if no check has finished.
        if (catalog != null && storeKey.equals(store.namespace) && storeAge == ageIndex) savedListState = entryList().getLayoutManager().onSaveInstanceState(); catalog = next; storeKey = store.namespace; storeAge = ageIndex;
        ((TextView) findViewById(R.id.mi_heading)).setText(requestedLesson != null ? requestedLesson.optString("title") : ability != null ? ability.optString("name") :
                group != null ? group.optString("name") : getString(R.string.zz_lobby_title)); findViewById(R.id.mi_heading).setOnClickListener(null); if (!lessonId.isEmpty()) entitled = forestSession.hasAccess(); render(); showCompletionIfNeeded(); if (!lessonId.isEmpty() && !syncDone) requestAccess(); getWindow().getDecorView().post(this::showCompletionIfNeeded); }
    public final RecyclerView entryList() { return (RecyclerView) findViewById(R.id.mi_list); }
    /**
     * Confirmation is tied to profile, age and lesson. For example, namespace "u1", age 2 and
     * lesson "l5" must equal "u1|2|l5", so a profile or age change shows the entry card again.
     */
    public final boolean isEntryConfirmed() { return store != null && confirmedEntry.equals(store.namespace + "|" + ageIndex + "|" + lessonId); }
    /**
     * A lesson is a game when its mode is one of the listed strings. A null lesson or any other
     * mode, including the one used for missions, returns false.
     */
    public static boolean isGameLesson(JSONObject lesson) { return lesson != null && ("sketch_game".equals(lesson.optString("mode"))
            || "companion_game".equals(lesson.optString("mode"))
            || "manipulation_game".equals(lesson.optString("mode"))
            || "sensorylab_game".equals(lesson.optString("mode"))
            || "selflab_game".equals(lesson.optString("mode"))
            || "sociallab_game".equals(lesson.optString("mode"))
            || "booklab_game".equals(lesson.optString("mode"))
            || "wordlab_game".equals(lesson.optString("mode"))
            || "biolab_game".equals(lesson.optString("mode"))
            || "naturelab_game".equals(lesson.optString("mode"))
            || "bodylab_game".equals(lesson.optString("mode"))
            || "storylab_game".equals(lesson.optString("mode"))
            || "musiclab_game".equals(lesson.optString("mode"))
            || "field_game".equals(lesson.optString("mode"))
            || "sorting_game".equals(lesson.optString("mode"))
            || "workshop_game".equals(lesson.optString("mode"))
            || "playlab_game".equals(lesson.optString("mode"))
            || "studio_game".equals(lesson.optString("mode")) || "garden_game".equals(lesson.optString("mode"))
            || "maker_game".equals(lesson.optString("mode")) || "discovery_game".equals(lesson.optString("mode"))
            || "ensemble_game".equals(lesson.optString("mode"))
            || "scene_game".equals(lesson.optString("mode")) || "construction_game".equals(lesson.optString("mode"))
            || "route_game".equals(lesson.optString("mode"))); }
    /**
     * Reuses the preloaded JSON for the lesson it was loaded for, through a toString round trip,
     * so the game view gets its own object. Otherwise it reads the asset named by kind for the
     * current lesson.
     */
    public final JSONObject loadGameJson(String kind) throws Exception { return lessonId.equals(lastLesson) && entryJson != null ? new JSONObject(entryJson.toString()) : AssetLoader.loadForestGame(this, kind, lessonId); }
    /**
     * Records which action to resume and requires a logged-in account. It uses the parent password
     * screen when one is set, and otherwise a sum question built below.
     */
    public final void requestParentGate(String action) { if (!isSessionCurrent()) return; pendingAction = action; account = Account.current(); if (!account.isCurrent()) { startActivity(new Intent(this, ZzLoginActivity.class)); return; }
        if (ParentPassword.hasPassword(this)) { startActivityForResult(ZzParentPwdInputActivity.createIntent(this, "verify"), PACK_PARENT_VERIFY); return; }
        // a1 is 7 to 14 and a2 is 6 to 13, so the answer is 13 to 27. The choices are the answer,
        // the answer minus 2 and the answer plus 3, shuffled. Example: 9 + 8 gives 17, 15 and 20
        // in random order.
        Random rand = new Random(); int a1 = rand.nextInt(8) + 7; int a2 = rand.nextInt(8) + 6; int correct = a1 + a2;
        List<Integer> opts = new ArrayList<>(Arrays.asList(correct, correct - 2, correct + 3)); Collections.shuffle(opts);
        View view = getLayoutInflater().inflate(R.layout.zz_dialog_parent_verify, null); setTextById(view, R.id.verify_q, a1 + " + " + a2 + " = ?");
        dialog = new CustomDialog(this); dialog.useCustomView(view);
        int[] ids = {R.id.verify_a0, R.id.verify_a1, R.id.verify_a2};
        // A wrong choice, a changed account or a stale session shows a toast and leaves the dialog
        // open. Only the correct choice dismisses it and continues.
        for (int index = 0; index < 3; index++) { int option = opts.get(index); setTextById(view, ids[index], String.valueOf(option)); view.findViewById(ids[index]).setOnClickListener(v -> { if (option != correct || !account.isCurrent() || !isSessionCurrent()) { Toast.makeText(this, R.string.zz_learning_gate_wrong, Toast.LENGTH_SHORT).show(); return; } dialog.dismiss(); onParentVerified(); }); }
        view.findViewById(R.id.verify_cancel).setOnClickListener(v -> dialog.dismiss()); dialog.show(); }
    /**
     * Re-checks the session and account after the gate, since the profile may have changed while
     * it was open. A lesson without access requests access instead of opening the record.
     */
    public final void onParentVerified() { if (!isSessionCurrent() || account == null || !account.isCurrent()) return;
        if ("vip".equals(pendingAction)) { startActivity(new Intent(this, ZzBuyMemberActivity.class)); return; }
        if (!forestSession.hasAccess()) { requestAccess(); return; } showObservationDialog(); }
    @Override public void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == PACK_PARENT_VERIFY && result == RESULT_OK) onParentVerified(); }
    /**
     * archiveDraft reports whether the stored record had to be archived against the current
     * standard; when it did, a "changed" notice is shown.
     */
    public final void showObservationDialog() { JSONObject lesson = store.getRecord(lessonId); JSONObject standard = catalog.lessons.get(lessonId); boolean archived = ObservationHelper.archiveDraft(lesson, standard);
        View p = getLayoutInflater().inflate(R.layout.zz_forest_mi_observation, null); RadioGroup observations = p.findViewById(R.id.mi_observations); String[] obs = getResources().getStringArray(R.array.zz_mi_observations);
        // One radio per observation string, tagged with its index. The stored index, 0 when
        // absent, picks the checked radio, so the first option starts checked on a new record.
        for (int i = 0; i < obs.length; i++) { RadioButton b = (RadioButton) getLayoutInflater().inflate(R.layout.zz_observation_radio, observations, false); b.setId(View.generateViewId()); b.setTag(i); b.setText(obs[i]); observations.addView(b); b.setChecked(i == lesson.optInt("observation")); }
        EditText et = p.findViewById(R.id.mi_note); et.setText(lesson.optString("observationNote")); CheckBox completed = p.findViewById(R.id.mi_completed);
        // The completed box starts checked only if the record matches the current standard's hash.
        // It is disabled for games, which report completion themselves.
        completed.setChecked(ObservationHelper.hashMatches(lesson, standard) && lesson.optBoolean("observationCompleted"));
        completed.setEnabled(!isGameLesson(standard));
        p.findViewById(R.id.mi_observation_changed).setVisibility(archived ? View.VISIBLE : View.GONE);
        String history = ObservationHelper.buildPreviousSummary(this, lesson, obs);
        CustomDialog.Builder builder = new CustomDialog.Builder(this).setTitle(R.string.zz_mi_record).setCustomView(p)
                .setPositiveButton(R.string.zz_mi_save, (d, w) -> { if (!isSessionCurrent() || account == null || !account.isCurrent() || !forestSession.hasAccess()) return;
                    // firstCompletion is read from a fresh record before anything is written, so
                    // it reflects the state before this save.
                    try { JSONObject learning = store.getRecord(lessonId); boolean firstCompletion = !AgeGroups.isLevelDone(learning);
                        ObservationHelper.archiveDraft(learning, standard); View checked = observations.findViewById(observations.getCheckedRadioButtonId());
                        // The checked radio's tag supplies the observation index; with none
                        // checked, 0 is stored.
                        learning.put("seen", true).put("observation", checked == null ? 0 : (int) checked.getTag()).put("observationNote", et.getText().toString());
                        ObservationHelper.saveObservation(learning, standard, System.currentTimeMillis(), completed.isChecked());
                        // completedAt moves on every completed save, while firstCompletedAt is
                        // written only while it is still 0.
                        if (completed.isChecked()) { long now = System.currentTimeMillis(); learning.put("activityCompleted", true).put("completedAt", now); if (learning.optLong("firstCompletedAt") == 0) learning.put("firstCompletedAt", now); }
                        // A false merge result shows the record error; a success shows a toast
                        // and, for a completed non-game lesson, posts the completion dialog.
                        if (!store.mergeRecord(lessonId, learning)) Toast.makeText(this, R.string.zz_learning_record_error, Toast.LENGTH_LONG).show();
                        else { Toast.makeText(this, R.string.zz_mi_saved, Toast.LENGTH_LONG).show();
                            if (!isGameLesson(standard) && completed.isChecked()) { completionActive = true; completionFirst = firstCompletion; getWindow().getDecorView().post(this::showCompletionIfNeeded); } } }
                    catch (JSONException error) { Toast.makeText(this, R.string.zz_learning_record_error, Toast.LENGTH_LONG).show(); } })
                .setNegativeButton(R.string.zz_world_gate_cancel, null);
        // A non-empty history summary reveals a link that opens it in its own dialog.
        if (!history.isEmpty()) { View old = p.findViewById(R.id.mi_observation_history); old.setVisibility(View.VISIBLE);
            old.setOnClickListener(v -> new CustomDialog.Builder(this).setTitle(R.string.zz_curriculum_observation_previous)
                    .setMessage(history).setPositiveButton(R.string.zz_xp_close, null).show()); }
        dialog = builder.show(); }

    /**
     * Joins items as "1. a", "2. b" with a blank line between entries. A null or empty array gives
     * an empty string.
     */
    public static String numberedList(JSONArray items) { StringBuilder text = new StringBuilder();
        for (int i = 0; items != null && i < items.length(); i++) { if (i > 0) text.append("\n\n"); text.append(i + 1).append(". ").append(items.optString(i)); }
        return text.toString(); }
    /**
     * Joins items with separator, for example ["a","b"] with " · " gives "a · b". A null array
     * gives an empty string.
     */
    public static String joinArray(JSONArray items, String separator) { StringBuilder text = new StringBuilder();
        for (int i = 0; items != null && i < items.length(); i++) { if (i > 0) text.append(separator); text.append(items.optString(i)); }
        return text.toString(); }
    /**
     * Removes one fixed phrase from the duration text if present, and returns other text
     * unchanged.
     */
    public static String stripGoalNote(String duration) { return duration.replace("，可分次、随时停止；跨日观察按步骤所需日期另记", ""); }
    /**
     * Maps a group id to its lobby name through ZzForestLobbyArt.indexOfElement, which must give a
     * valid index into the names array.
     */
    public final String lobbyName(String group) { return getResources().getStringArray(R.array.zz_lobby_names)[ZzForestLobbyArt.indexOfElement(group)]; }
    /**
     * Starts with the lesson summary, then adds five labelled sections, each after a blank line. A
     * missing field shows as an empty body, since optString defaults to "".
     */
    public String parentGuide(JSONObject lesson) {
        String summary = getString(R.string.zz_mi_lesson_goal, lesson.optString("age"), lesson.optString("duration"), lesson.optString("goal"));
        StringBuilder detail = new StringBuilder(summary); String[] sections = {"readiness", "safety", "observation", "support", "transfer"};
        int[] labels = {R.string.zz_mi_readiness, R.string.zz_mi_safety, R.string.zz_mi_observe, R.string.zz_mi_support, R.string.zz_mi_transfer};
        for (int i = 0; i < sections.length; i++) { if (detail.length() > 0) detail.append("\n\n"); detail.append(getString(labels[i])).append("\n").append(lesson.optString(sections[i])); }
        return detail.toString(); }
    /**
     * Falls back to the raw package name when the group is not in the catalog.
     */
    public final String resumeText(MiniAppEntry last) { JSONObject map = catalog.findGroup(last.packageName); return getString(R.string.zz_forest_progress_resume, map == null ? last.packageName : map.optString("name"), last.title); }
    public final void addNoteRow(List<MiRow> rows, String id, int titleRes, String body) { rows.add(new MiRow(2, id, getString(titleRes), body, "", null)); }
    /**
     * Lists the ability's goal and boundary for ageKeys indices 0 through 3, marking the row for
     * the current age as selected.
     */
    public final void showAgeDialog() { JSONObject ability = catalog.abilities.get(abilityId); if (ability == null) return;
        View p = getLayoutInflater().inflate(R.layout.zz_forest_age_dialog, null); setTextById(p, R.id.forest_age_title, getString(R.string.zz_forest_age_title, ability.optString("name")));
        LinearLayout rows = p.findViewById(R.id.forest_age_rows);
        for (int index = 0; index < 4; index++) { View row = getLayoutInflater().inflate(R.layout.zz_forest_age_row, rows, false); row.setSelected(index == ageIndex);
            int label = index == ageIndex ? R.string.zz_forest_age_current : R.string.zz_forest_age_label; String[] ages = AgeGroups.ageKeys;
            setTextById(row, R.id.forest_age_label, getString(label, ages[index])); setTextById(row, R.id.forest_age_focus, ability.optJSONObject("ageGoals").optString(ages[index]));
            setTextById(row, R.id.forest_age_body, ability.optString("boundary")); rows.addView(row); }
        dialog = new CustomDialog(this); dialog.useCustomView(p);
        p.findViewById(R.id.forest_age_back).setOnClickListener(v -> dialog.dismiss());
        p.findViewById(R.id.forest_age_close).setOnClickListener(v -> dialog.dismiss()); dialog.show();
        // The dialog keeps its width but is given 85% of the screen height.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(dialog.getWindow().getAttributes().width, (int) (getResources().getDisplayMetrics().heightPixels * .85f)); }
    // Reached by SaveCallback, which saves a game's progress for this screen.
    static int currentPosition(ZzForestMiActivity a) { return a.renderSeq; }
    /**
     * The accessors below give SaveCallback the same checks and state the activity uses itself.
     */
    static boolean isGameVisible(ZzForestMiActivity a) { return a.isRouteReady(); }
    static ForestLearningStore progressStore(ZzForestMiActivity a) { return a.store; }
    static String currentGameKey(ZzForestMiActivity a) { return a.lessonId; }
    static MiCatalog catalog(ZzForestMiActivity a) { return a.catalog; }
    /**
     * SaveCallback reports a finished game here. The completion flags below then decide whether
     * showCompletion opens the result dialog.
     */
    static void setGameCompleted(ZzForestMiActivity a, boolean completed) { a.completionReady = completed; }
    static boolean isCompletionShown(ZzForestMiActivity a) { return a.completionActive; }
    static void setCompletionShown(ZzForestMiActivity a, boolean shown) { a.completionActive = shown; }
    static void setFirstCompletion(ZzForestMiActivity a, boolean first) { a.completionFirst = first; }
    static void showCompletion(ZzForestMiActivity a) { a.showCompletionIfNeeded(); }
    /**
     * A game may act only when no result dialog is showing, the screen is resumed and current,
     * access and entry are confirmed, and ChoiceStateCache accepts the position.
     */
    public final boolean isRouteReady() { if (resultDialog != null && resultDialog.isShowing()) return false;
        return isSessionCurrent() && catalog != null && entitled && forestSession.hasAccess() && isEntryConfirmed() && resumed && checker.checkOption(catalog, store, groupId, abilityId, lessonId, ageIndex); }
    /**
     * Scans every lesson for the current age on the worker and shows the touched ones in a dialog.
     * It is skipped for a stale session or while a scan runs.
     */
    public final void showRecords() { if (!isSessionCurrent() || catalogLoading || catalog == null || store == null) return; catalogLoading = true;
        int requestAge = ageIndex; MiCatalog source = catalog; ForestLearningStore sourceStore = store; worker.execute(() -> {
            List<String> entries = new ArrayList<>(); List<MiniAppEntry> map = new ArrayList<>();
            Set<String> activities = new HashSet<>();
            try {
            for (JSONObject group : source.groups) {
                for (JSONObject ability : source.childrenOf(group.optString("id"))) {
                    for (JSONObject lesson : source.lessonsFor(ability.optString("id"), requestAge)) {
                        // The set skips a lesson already counted under another ability, so each id
                        // appears once.
                        String id = lesson.optString("id"); if (!activities.add(id)) continue; JSONObject state = sourceStore.getRecord(id);
                        boolean completed = AgeGroups.isLevelDone(state);
                        // A lesson that is not done, never seen and has no observation counts as
                        // untouched and is left out.
                        if (!completed && !state.optBoolean("seen") && state.optInt("observation") == 0) continue;
                        MiniAppEntry entry = MiniAppEntry.resolve(source, id, requestAge);
                        if (entry == null) continue;
                        String progress = getString(completed ? R.string.zz_fd_record_done : R.string.zz_fd_record_active);
                        entries.add(getString(R.string.zz_fd_record_meta, lobbyName(entry.packageName), progress));
                        map.add(entry); } } } }
            catch (Exception ignored) {
                runOnUiThread(() -> { catalogLoading = false; if (!isDestroyed() && !isFinishing())
                    Toast.makeText(this, R.string.zz_forest_entry_retry, Toast.LENGTH_SHORT).show(); });
                return; }
            // The dialog is shown only if the same store and age are still active; otherwise the
            // scan result is dropped.
            runOnUiThread(() -> { catalogLoading = false; if (isDestroyed() || isFinishing() || !isSessionCurrent()
                        || store != sourceStore || ageIndex != requestAge) return;
                View p = getLayoutInflater().inflate(R.layout.zz_forest_design_records, null, false);
                setTextById(p, R.id.forest_records_scope, getString(R.string.zz_fd_records_scope,
                        requestAge < 0 ? getString(R.string.zz_learning_need_profile)
                                : getString(R.string.zz_fd_age, AgeGroups.ageKeys[requestAge]), entries.size()));
                RecyclerView list = p.findViewById(R.id.forest_records_list); list.setLayoutManager(new LinearLayoutManager(this));
                if (entries.isEmpty()) { list.setVisibility(View.GONE); p.findViewById(R.id.forest_records_empty).setVisibility(View.VISIBLE); }
                else { int recordHeight = getResources().getDimensionPixelSize(R.dimen.zz_fd_record_height)
                        + getResources().getDimensionPixelSize(R.dimen.zz_fd_text_gap);
                    // The list height is the smaller of rows times row height and 52% of the
                    // screen. Example: 10 rows of 60px give 600, under 0.52 times 2000, which is
                    // 1040, so 600 is used.
                    list.getLayoutParams().height = Math.min(recordHeight * entries.size(),
                            (int) (getResources().getDisplayMetrics().heightPixels * .52f));
                    list.setAdapter(new RecordAdapter(this, entries, map)); }
                dialog = new CustomDialog.Builder(this).setCustomView(p).create();
                p.findViewById(R.id.forest_records_close).setOnClickListener(v -> dialog.dismiss());
                dialog.show(); }); }); }
    /**
     * Ability rows show how many lessons exist and how many are done, or a preparing text when
     * none exist. Lesson rows say view or start by completion. An empty label hides the button.
     */
    public final void bindActivityAction(View card, MiRow row) { String label = row.actionLabel;
        if (row.kind == 3) { List<JSONObject> items = catalog.lessonsFor(row.id, ageIndex);
            label = items.isEmpty() ? getString(R.string.zz_mi_preparing)
                    : getString(R.string.zz_mi_activities, items.size(), AgeGroups.countDone(store, items)); }
        if (row.kind == 4) label = getString(AgeGroups.isLevelDone(store.getRecord(row.id))
                ? R.string.zz_mi_view_observation : R.string.zz_forest_catalog_start);
        setTextById(card, R.id.forest_activity_action, label); card.findViewById(R.id.forest_activity_action).setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE); }

    /**
     * Stores the latest pack state and byte counts, and shows the overlay only while checking.
     */
    public final void onPackState(String state, long progress, long total) {
        packState = state; packDoneBytes = progress; packTotalBytes = total; findViewById(R.id.pack_loading).setVisibility("checking".equals(state) ? View.VISIBLE : View.GONE);
        if ("checking".equals(state)) ((TextView) findViewById(R.id.pack_loading_label)).setText(R.string.zz_pack_checking);
        // These terminal states free openTarget again. Together with "error" they trigger a fresh
        // status lookup; every state rebinds the badges.
        if ("ready".equals(state) || "cancelled".equals(state) || "failed".equals(state)) activePackId = "";
        if ("ready".equals(state) || "cancelled".equals(state) || "failed".equals(state) || "error".equals(state)) refreshPackStatuses(); notifyPackChanged(); }

    /**
     * The "pack" payload lets badge rows rebind in place; activity cards skip it in the payload
     * bind.
     */
    public final void notifyPackChanged() { RecyclerView.Adapter<?> adapter = entryList().getAdapter(); if (adapter != null) adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "pack"); }

    /**
     * Only the lobby shows pack badges. The epoch lets only the newest lookup write packStatuses,
     * and a failed lookup keeps the previous statuses.
     */
    public final void refreshPackStatuses() { if (!groupId.isEmpty()) return; int epoch = ++catalogEpoch;
        labelExecutor.execute(() -> { try { Map<String, LearningPackStore.PackProgress> result = LearningPackStore.getPackStatuses(getApplicationContext());
            runOnUiThread(() -> { if (!isDestroyed() && !isFinishing() && epoch == catalogEpoch) { packStatuses.clear(); packStatuses.putAll(result); notifyPackChanged(); } }); } catch (Exception ignored) {} }); }

    /**
     * Chooses the badge text from stored progress: unknown, partial percent, new with size, or
     * ready. The group being opened shows the live state instead.
     */
    public final void bindPackBadge(View card, String group) { TextView label = card.findViewById(R.id.forest_domain_pack); if (label == null) return;
        LearningPackStore.PackProgress progress = packStatuses.get(group); String text;
        if (progress == null) text = getString(R.string.zz_pack_badge_unknown);
        else if (!progress.complete) text = progress.downloadedBytes > 0 ? getString(R.string.zz_pack_badge_partial, progress.getPercent())
                : getString(R.string.zz_pack_badge_new, PackDownloadController.formatMegabytes(progress.totalBytes).replace(' ', '\u00a0'));
        else text = getString(R.string.zz_pack_badge_ready);
        if (group.equals(activePackId)) {
            if ("checking".equals(packState)) text = getString(R.string.zz_pack_badge_checking);
            if ("verifying".equals(packState)) text = getString(R.string.zz_pack_badge_verifying);
            if ("downloading".equals(packState)) { long total = progress == null ? packTotalBytes : progress.totalBytes;
                // The stored total minus the live total counts bytes done before this run, and the
                // live done bytes are added. Example: stored 100, live total 40, done 10 gives (60
                // + 10) × 100 / 100 = 70%. The result is capped at 99 until the ready state
                // arrives.
                text = getString(R.string.zz_pack_badge_active, (int) Math.min(99L, (Math.max(0L, total - packTotalBytes) + packDoneBytes) * 100L / Math.max(1L, total))); } }
        // In the lobby the badge is icon only. It is visible only for an incomplete or active
        // pack, and its text goes into the card's content description.
        if (groupId.isEmpty()) { label.setText(""); label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zz_lobby_mark_download, 0, 0, 0);
            label.setVisibility((progress == null || progress.complete) && !group.equals(activePackId) ? View.INVISIBLE : View.VISIBLE);
            card.setContentDescription(getResources().getStringArray(R.array.zz_lobby_names)[
                    ZzForestLobbyArt.indexOfElement(group)] + "，" + text); }
        else { label.setVisibility(View.VISIBLE); label.setText(text);
            label.setTextColor(getColor(progress != null && progress.complete ? R.color.zz_forest_age_accent : R.color.zz_cottage_content_muted)); } }

    /**
     * Fills a lobby card's state chip and count from the progress summary, highlighting the group
     * that holds the last unfinished lesson.
     */
    public final void bindGroupProgress(View card, String group) {
        boolean recent = false;
        CompletionProgress.ProgressStats progress = progressSummary == null ? null : progressSummary.categoryStats.get(group);
        boolean started = progress != null && progress.hasProgress();
        String state; String count;
        if (ageIndex < 0) { state = getString(R.string.zz_learning_need_profile); count = ""; }
        else if (progress == null) { state = getString(R.string.zz_forest_progress_loading); count = ""; }
        else if (progress.total != 0) {
            MiniAppEntry last = MiniAppEntry.findLast(catalog, store, ageIndex);
            // A group is recent when it holds the last played lesson, and that lesson is not done
            // but has progress.
            recent = last != null && group.equals(last.packageName) && !AgeGroups.isLevelDone(store.getRecord(last.key)) && store.hasProgress(last.key);
            // The state chip goes done first, then recent, then started, then new; a total of 0
            // means no lessons exist for this age.
            state = getString(progress.completedCount == progress.total ? R.string.zz_forest_progress_done
                    : recent ? R.string.zz_forest_progress_recent
                    : started ? R.string.zz_forest_progress_active : R.string.zz_fd_new);
            count = started ? getString(R.string.zz_fd_count, progress.completedCount, progress.total) : getString(R.string.zz_fd_discover); }
        else { state = getString(R.string.zz_forest_progress_unavailable); count = ""; }
        ((ZzForestDesignArt) card.findViewById(R.id.forest_domain_cover)).setHighlighted(recent);
        setTextById(card, R.id.forest_design_card_title, lobbyName(group));
        setTextById(card, R.id.forest_progress_state, state);
        setTextById(card, R.id.forest_progress_count, count);
        TextView stateView = card.findViewById(R.id.forest_progress_state);
        stateView.setBackgroundResource(recent ? R.drawable.zz_fd_chip_recent : started ? R.drawable.zz_fd_chip : R.drawable.zz_fd_chip_new);
        stateView.setTextColor(getColor(recent ? R.color.zz_fd_white : R.color.zz_fd_ink));
        ((Guideline) card.findViewById(R.id.fd_card_text)).setGuidelinePercent(ZzForestLobbyArt.indexOfElement(group) % 2 == 0 ? 0.637F : 0.606F);
        // Appends to the description written by bindPackBadge, so the badge must be bound first.
        // Both binding paths call it in that order.
        card.setContentDescription(String.valueOf(card.getContentDescription()) + "，" + state + (!count.isEmpty() ? "，" + count : "")); }

    /**
     * The lobby header is the row at adapter position 0; it is rebound only while attached.
     */
    public final void refreshLobbyHeader() { if (!groupId.isEmpty() || catalog == null || store == null) return; RecyclerView.ViewHolder holder = entryList().findViewHolderForAdapterPosition(0); if (holder != null) bindLobbyResume(holder.itemView); }

    /**
     * Fills the resume card from the last entry, or with welcome texts when there is none.
     */
    public final void bindLobbyResume(View card) { if (!groupId.isEmpty() || catalog == null || store == null) return; TextView button = card.findViewById(R.id.mi_lobby_continue); if (button == null) return;
        MiniAppEntry last = MiniAppEntry.findLast(catalog, store, ageIndex); setTextById(card, R.id.mi_lobby_resume_title, last == null ? getString(R.string.zz_fd_welcome) : last.title);
        setTextById(card, R.id.forest_design_resume_note, last == null ? getString(R.string.zz_fd_welcome_note) : getString(R.string.zz_fd_resume_note, lobbyName(last.packageName)));
        button.setText(last == null ? R.string.zz_fd_start : AgeGroups.isLevelDone(store.getRecord(last.key)) ? R.string.zz_fd_revisit : R.string.zz_fd_continue);
        button.setContentDescription(button.getText() + "：" + (last == null
                ? getString(R.string.zz_fd_heading) : last.title));
        ZzForestLobbyArt.attachPressFeedback(button);
        // The last entry is looked up again at tap time. With none, the list scrolls to position
        // 1, the first group card.
        button.setOnClickListener(v -> { if (!isSessionCurrent()) return; MiniAppEntry entry = MiniAppEntry.findLast(catalog, store, ageIndex); AttachTracker.play(this, 0);
            if (entry == null) entryList().smoothScrollToPosition(1); else openTarget(entry.packageName, entry.target, entry.key); }); }

    /**
     * Opens a map directly, or for a lesson first checks that its group's pack is present and then
     * starts the lesson.
     */
    public final void openTarget(String targetGroup, String targetAbility, String targetLesson) {
        if (navigating || !activePackId.isEmpty() || !isSessionCurrent()) return;
        // Without a lesson no pack check is needed, and the map opens at once.
        if (targetLesson.isEmpty()) { navigating = true; startActivity(ZzForestMiMapActivity.createIntent(this, targetGroup, targetAbility)); return; }
        // The pack check can take time, so the profile and age are captured now. activePackId
        // blocks other opens and drives the badge.
        String accessContext = ProfileStore.currentSession().userKey; int requestAge = AgeGroups.ageKeyIndex(SessionManager.getCurrentAgeTier()); activePackId = targetGroup;
        if (mapDownloadController == null) mapDownloadController = new PackDownloadController(this, false, (state, progress, total) -> onPackState(state, progress, total));
        // The callback re-checks that the profile and age are unchanged. If the entry cannot be
        // resolved, navigating is reset so another tap can try.
        mapDownloadController.startPackCheck(targetGroup, () -> { if (isFinishing() || isDestroyed() || !accessContext.equals(ProfileStore.currentSession().userKey) || requestAge != AgeGroups.ageKeyIndex(SessionManager.getCurrentAgeTier())) return; navigating = true; if (targetLesson.isEmpty()) { startActivity(ZzForestMiMapActivity.createIntent(this, targetGroup, targetAbility)); return; } MiniAppEntry entry = MiniAppEntry.resolve(catalog, targetLesson, requestAge); if (entry != null) startActivity(entry.createIntent(this, catalog, store, requestAge)); else { navigating = false; refreshLobbyHeader(); } }); }

    /**
     * Current means the store belongs to the active user key, the age tier is unchanged, and the
     * screen is alive.
     */
    public final boolean isSessionCurrent() { return store != null && store.namespace.equals(ProfileStore.currentSession().userKey)
            && ageIndex == AgeGroups.ageKeyIndex(SessionManager.getCurrentAgeTier()) && !isFinishing() && !isDestroyed(); }
    /**
     * Skipped for a stale session, a list screen, a pending request or a pending completion.
     * Without a user id it opens login; with access already present it grants access.
     */
    public final void requestAccess() { if (!isSessionCurrent() || lessonId.isEmpty() || vipRequested || isCompletionPending()) return; if (SessionManager.getUserId().isEmpty()) { startActivity(new Intent(this, ZzLoginActivity.class)); return; } if (forestSession.hasAccess()) { grantAccess(); return; }
        // The request renders the connecting state. When it answers, the flags are updated even if
        // the screen is no longer resumed, but the UI is updated only when resumed.
        vipRequested = true; render(); forestSession.checkAccess(() -> { vipRequested = false; syncDone = true; if (!isSessionCurrent() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return; if (forestSession.hasAccess()) grantAccess();
            else { entitled = false; render(); if (forestSession.hasSyncError()) dialog = new CustomDialog.Builder(this).setTitle(R.string.zz_forest_vip_sync_title).setMessage(R.string.zz_forest_vip_sync_body).setPositiveButton(R.string.zz_reward_retry, (d, w) -> { forestSession.clearSyncError(); requestAccess(); }).setNegativeButton(android.R.string.cancel, null).show();
                else if (forestSession.needsMembership()) dialog = new CustomDialog.Builder(this).setTitle(R.string.zz_forest_vip_title).setMessage(R.string.zz_mi_vip).setPositiveButton(R.string.zz_forest_vip_open, (d, w) -> requestParentGate("vip")).setNegativeButton(android.R.string.cancel, null).show(); } }); }
    /**
     * Long.MAX_VALUE from millisUntilExpiry means no expiry, so no poll is posted. Other delays
     * are floored at 1 ms.
     */
    public final void schedulePoll() { handler.removeCallbacks(pollRunnable); if (!isSessionCurrent() || lessonId.isEmpty() || !entitled || !resumed) return; long delay = forestSession.millisUntilExpiry(); if (delay != Long.MAX_VALUE) handler.postDelayed(pollRunnable, Math.max(1, delay)); }
    /**
     * When access has lapsed, and no completion is showing, the state is reset and access is
     * requested again.
     */
    public final void pollAccess() { if (!isSessionCurrent() || lessonId.isEmpty() || !resumed) return; if (forestSession.hasAccess()) schedulePoll(); else if (!isCompletionPending()) { entitled = false; syncDone = false; requestAccess(); } }
    /**
     * Saves this lesson as the last one. Rendering happens only on the false-to-true change, so a
     * repeat grant does not rebuild the game view.
     */
    public final void grantAccess() { boolean wasEntitled = entitled; entitled = true; MiniAppEntry.saveLast(store, lessonId); if (!wasEntitled) render(); schedulePoll(); }
    /**
     * The summary text moves from need-profile to loading to the completed and total counts as the
     * age and summary become available.
     */
    public final void bindProgressHeader(View header) { String summary = ageIndex < 0 ? getString(R.string.zz_learning_need_profile)
            : progressSummary == null ? getString(R.string.zz_forest_progress_loading)
            : getString(R.string.zz_fd_summary, progressSummary.completed, progressSummary.total);
        setTextById(header, R.id.forest_progress_summary, summary);
        setTextById(header, R.id.forest_design_age, ageIndex < 0 ? getString(R.string.zz_learning_need_profile)
                : getString(R.string.zz_fd_age, AgeGroups.ageKeys[ageIndex]));
        header.findViewById(R.id.forest_design_records).setOnClickListener(v -> showRecords());
        bindLobbyResume(header); }
    /**
     * Restores a saved completion bundle once, then opens the result dialog if a completion is
     * active and the screen is resumed.
     */
    public final void showCompletionIfNeeded() { if (catalog == null || !isSessionCurrent() || lessonId.isEmpty()) return;
        if (completionBundle != null) {
            // readFirstFlag returns null when the bundle does not match this store, lesson and
            // age; the bundle is dropped either way.
            Boolean readFirst = LessonArgs.readFirstFlag(completionBundle, store.namespace, lessonId,
                    ageIndex, AgeGroups.isLevelDone(store.getRecord(lessonId)));
            completionBundle = null; if (readFirst != null) { completionActive = true; completionFirst = readFirst; completionReady = true; } }
        if (!completionActive || !isSessionCurrent() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
        // completionActive is cleared before the dialog opens, so the several posted calls from
        // onResume and applyCatalog show it once.
        completionActive = false; if (resultDialog != null) resultDialog.dismiss();
        ActivityReference next = ActivityReference.find(catalog, store, lessonId, ageIndex, abilityId);
        // Returning to the map clears the activities above an existing map screen.
        Runnable returnToMap = () -> { if (!isSessionCurrent()) return; startActivity(ZzForestMiMapActivity.createIntent(this, groupId, abilityId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish(); };
        resultDialog = new LessonResultDialog(this, true, true, completionFirst, "", returnToMap);
        // After dismissal, polling resumes when access holds; otherwise the entitled state is
        // reset and access is requested.
        resultDialog.setOnDismissListener(d -> handler.post(() -> { if (isSessionCurrent() && resumed && !isCompletionPending()) { if (forestSession.hasAccess()) schedulePoll(); else { entitled = false; syncDone = false; requestAccess(); } } }));
        // The next activity is looked up again at tap time. If it is still the same one it opens;
        // otherwise the player goes back to the map.
        resultDialog.setupGuidedOptions(next == null ? "" : next.title, completionFirst, next == null ? null : () -> { if (!isSessionCurrent()) return; ActivityReference current = ActivityReference.find(catalog, store, lessonId, ageIndex, abilityId); if (current != null && current.id.equals(next.id)) { startActivity(current.buildIntent(this, catalog, ageIndex)); finish(); } else returnToMap.run(); }, returnToMap, () -> requestParentGate("record"));
        // A first completion also asks the dialog to watch the record sync for this lesson.
        resultDialog.show(); if (completionFirst) resultDialog.watchSync(store, lessonId); }
    /**
     * Pending while completion is flagged or the result dialog is on screen; access requests and
     * polls wait during this time.
     */
    public final boolean isCompletionPending() { return completionActive || (resultDialog != null && resultDialog.isShowing()); }

    /**
     * Confirms only a reachable, entitled lesson whose game JSON has loaded. The saved scroll
     * state is cleared so the game host starts at the top.
     */
    public final void confirmEntry() { if (isEntryConfirmed() || !isSessionCurrent() || !entitled || !forestSession.hasAccess() || catalog == null || !isLessonReachable(catalog)
                || entryJson == null) return; confirmedEntry = store.namespace + "|" + ageIndex + "|" + lessonId;
        savedListState = null; render(); }
    /**
     * Finds the lesson's index in its ability's list for the current age and lets AgeGroups decide
     * reachability. A lesson missing from the list is unreachable.
     */
    public final boolean isLessonReachable(MiCatalog c) { List<JSONObject> lessons = c.lessonsFor(abilityId, ageIndex);
        for (int index = 0; index < lessons.size(); index++) {
            if (lessonId.equals(lessons.get(index).optString("id")))
                return AgeGroups.isReachable(store, lessons, index);
        } return false; }

    /**
     * Runs on the worker. Every group gets a lesson list, empty when the age is out of range.
     * Lessons with an empty id are skipped, and catalogLessons holds each id once even when it is
     * listed under several groups.
     */
    public static CompletionProgress buildProgressSummary(MiCatalog mi, ForestLearningStore store, int ageIndex) {
        Map<String, List<String>> abilityLessons = new LinkedHashMap<>(); Map<String, JSONObject> catalogLessons = new LinkedHashMap<>();
        for (JSONObject group : mi.groups) {
            String groupId = group.optString("id"); List<String> lessons = new ArrayList<>(); abilityLessons.put(groupId, lessons);
            if (ageIndex < 0 || ageIndex >= AgeGroups.ageKeys.length) continue;
            for (JSONObject ability : mi.childrenOf(groupId)) {
                for (JSONObject lesson : mi.lessonsFor(ability.optString("id"), ageIndex)) {
                    String id = lesson.optString("id"); if (id.isEmpty()) continue; lessons.add(id); catalogLessons.put(id, lesson);
                } } }
        // Records are prefetched in one batch before the per-lesson reads below.
        store.prefetch(new ArrayList<>(catalogLessons.values()));
        Map<String, JSONObject> progress = new HashMap<>();
        for (String id : catalogLessons.keySet()) progress.put(id, store.getRecord(id));
        return CompletionProgress.ofGroups(abilityLessons, progress); }

    /**
     * Adapter over the rows of one render. Payload binds refresh badges and progress without
     * rebuilding heavy game or mission views.
     */
    public final class MiRowAdapter extends RecyclerView.Adapter<MiRowHolder> {
        public final ZzForestMiActivity activity = ZzForestMiActivity.this;
        public final List<MiRow> rows;
        public MiRowAdapter(List<MiRow> rows) { this.rows = rows; setHasStableIds(true); }
        @Override public int getItemCount() { return rows.size(); }
        /**
         * Stable ids come from the row id hash, so rows with equal ids share an item id.
         */
        @Override public long getItemId(int position) { return rows.get(position).id.hashCode(); }
        /**
         * The "mi-start" row gets view type 7 so it uses the lesson entry layout instead of the
         * generic card.
         */
        @Override public int getItemViewType(int position) { return "mi-start".equals(rows.get(position).id) ? 7 : rows.get(position).kind; }
        /**
         * Types 5 and 6 are bare FrameLayout hosts filled during binding. Types 2, 3 and 4 use the
         * activity card layout.
         */
        @Override public MiRowHolder onCreateViewHolder(ViewGroup parent, int viewType) { View view = viewType == 5 || viewType == 6 ? new FrameLayout(ZzForestMiActivity.this) : getLayoutInflater().inflate(
                viewType == 10 ? R.layout.zz_forest_design_footer
                : viewType == 9 ? R.layout.zz_forest_design_header
                : viewType == 0 ? R.layout.zz_forest_mi_intro
                : viewType == 1 ? R.layout.zz_forest_lobby_card
                : viewType == 7 ? R.layout.zz_forest_lesson_entry
                : viewType == 8 ? R.layout.zz_forest_connection_retry
                : R.layout.zz_forest_activity_card, parent, false);
            // Hosts get fresh full-width params with no margin. Other rows get the small gap on
            // all sides, which is zero in the lobby.
            ViewGroup.MarginLayoutParams params = viewType == 5 || viewType == 6 ? new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT) : (RecyclerView.LayoutParams) view.getLayoutParams();
            int gap = groupId.isEmpty() ? 0 : getResources().getDimensionPixelSize(R.dimen.zz_learning_small_gap); params.setMargins(viewType == 5 || viewType == 6 ? 0 : gap, viewType == 5 || viewType == 6 ? 0 : gap,
                    viewType == 5 || viewType == 6 ? 0 : gap, viewType == 5 || viewType == 6 ? 0 : gap); view.setLayoutParams(params);
            return new MiRowHolder(view); }
        /**
         * With no payload it does a full bind. Group cards, the header and the retry row always
         * refresh; other cards refresh their action only for non-"pack" payloads.
         */
        @Override public void onBindViewHolder(MiRowHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty()) { onBindViewHolder(holder, position); return; }
            if (rows.get(position).kind == 1) { bindPackBadge(holder.itemView, rows.get(position).id); bindGroupProgress(holder.itemView, rows.get(position).id); }
            else if (rows.get(position).kind == 9) { bindProgressHeader(holder.itemView); }
            else if (rows.get(position).kind == 8) { onBindViewHolder(holder, position); }
            else if (!payloads.contains("pack") && rows.get(position).kind >= 2
                    && rows.get(position).kind != 5 && rows.get(position).kind != 6
                    && rows.get(position).kind != 10) bindActivityAction(holder.itemView, rows.get(position)); }
        /**
         * Full bind. The row id is stored as the view tag, and each kind fills or hosts its
         * content.
         */
        @Override public void onBindViewHolder(MiRowHolder holder, int position) { MiRow row = rows.get(position); View view = holder.itemView;
            view.setTag(row.id);
            if (row.kind == 10) return;
            if (row.kind == 9) { bindProgressHeader(view); return; }
            if (row.kind == 8) { setTextById(view, R.id.forest_activity_title, row.title); setTextById(view, R.id.forest_activity_goal, row.body);
                TextView action = view.findViewById(R.id.forest_activity_action); action.setText(row.actionLabel);
                ActionButtonStyler.applyPrimaryStyle(action); LetteredActionArt.setArtSize(action, R.dimen.zz_forest_lesson_entry_button);
                ZzForestLobbyArt.attachPressFeedback(action); action.setOnClickListener(v -> requestAccess());
                view.setOnClickListener(null); view.setClickable(false); view.setFocusable(false); return; }
            // A new MissionCard replaces any earlier one. It may act only while the session is
            // current, entitled, has access and the screen is resumed.
            if (row.kind == 6) { FrameLayout host = (FrameLayout) view; host.removeAllViews(); JSONObject lesson = catalog.lessons.get(lessonId);
                missionCard = new MissionCard(ZzForestMiActivity.this, lesson, false,
                        () -> isSessionCurrent() && entitled && forestSession.hasAccess()
                                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED), ZzForestMiActivity.this::finish,
                        () -> requestParentGate("record"), () -> findViewById(R.id.mi_game_info).performClick());
                host.addView(missionCard, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return; }
            // Builds the game view for the lesson's mode into the host. Any failure is caught and
            // turned into an inline retry.
            if (row.kind == 5) { FrameLayout host = (FrameLayout) view; host.removeAllViews();
                try { boolean workshopMode = "workshop_game".equals(catalog.lessons.get(lessonId)
                        .optString("mode"));
                    boolean routeMode = "route_game".equals(catalog.lessons.get(lessonId)
                            .optString("mode"));
                    boolean playLabMode = "playlab_game".equals(catalog.lessons.get(lessonId)
                            .optString("mode"));
                    boolean studioMode = "studio_game".equals(catalog.lessons.get(lessonId)
                            .optString("mode"));
                    boolean gardenMode = "garden_game".equals(catalog.lessons.get(lessonId)
                            .optString("mode"));
                    boolean makerMode = "maker_game".equals(catalog.lessons.get(lessonId)
                            .optString("mode"));
                    boolean discoveryMode = "discovery_game".equals(catalog.lessons.get(lessonId)
                            .optString("mode"));
                    boolean ensembleMode = "ensemble_game".equals(catalog.lessons.get(lessonId)
                            .optString("mode"));
                    boolean sceneMode = "scene_game".equals(catalog.lessons.get(lessonId)
                            .optString("mode"));
                    boolean constructionMode = "construction_game".equals(catalog.lessons.get(lessonId)
                            .optString("mode"));
                    boolean sensoryLab = "sensorylab_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean selfLab = "selflab_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean socialLab = "sociallab_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean bookLab = "booklab_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean wordLab = "wordlab_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean bioLab = "biolab_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean natureLab = "naturelab_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean bodyLab = "bodylab_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean storyLab = "storylab_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean musicLab = "musiclab_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean fieldMode = "field_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean manipulationMode = "manipulation_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean sketchMode = "sketch_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    boolean companionMode = "companion_game".equals(catalog.lessons.get(lessonId).optString("mode"));
                    // Each mode saves under its own key in the lesson record. Any mode not tested
                    // here falls to the sorting key and the sorting view.
                    String stateKey = sketchMode ? "sketchGameState"
                            : companionMode ? "companionGameState"
                            : manipulationMode ? "manipulationGameState"
                            : sensoryLab ? "sensorylabGameState"
                            : selfLab ? "selflabGameState"
                            : socialLab ? "sociallabGameState"
                            : bookLab ? "booklabGameState"
                            : wordLab ? "wordlabGameState"
                            : bioLab ? "biolabGameState"
                            : natureLab ? "naturelabGameState"
                            : bodyLab ? "bodylabGameState"
                            : storyLab ? "storylabGameState"
                            : musicLab ? "musiclabGameState"
                            : fieldMode ? "fieldGameState"
                            : constructionMode ? "constructionGameState"
                            : sceneMode ? "sceneGameState"
                            : ensembleMode ? "ensembleGameState"
                            : discoveryMode ? "discoveryGameState"
                            : makerMode ? "makerGameState"
                            : gardenMode ? "gardenGameState"
                            : studioMode ? "studioGameState"
                            : playLabMode ? "playlabGameState"
                            : routeMode ? "routeGameState"
                            : workshopMode ? "workshopGameState" : "sortingGameState";
                    JSONObject learning = store.getRecord(lessonId);
                    // The flag passed is true when the saved completion bundle matches this
                    // lesson.
                    JSONObject saved = GameStateParser.getGameState(learning, stateKey,
                            LessonArgs.readFirstFlag(completionBundle,
                            store.namespace,
                            lessonId,
                            ageIndex, AgeGroups.isLevelDone(learning)) != null);
                    // The token comes from renderSeq so SaveCallback can be tied to this build. An
                    // absent saved state becomes an empty object.
                    int token = ++renderSeq; SaveCallback callback = new SaveCallback(this,
                            token, stateKey, host); JSONObject safeSaved = saved == null
                            ? new JSONObject() : saved;
                    if (sketchMode) { sketchGame = new SketchWorkshopView(ZzForestMiActivity.this, loadGameJson(
                            "sketch"), safeSaved, callback);
                        host.addView(sketchGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (companionMode) { companionGame = new CompanionWorkshopView(ZzForestMiActivity.this, loadGameJson("companion"), safeSaved, callback);
                        host.addView(companionGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (manipulationMode) { manipulationGame = new ManipulationGameView(ZzForestMiActivity.this, loadGameJson("manipulation"), safeSaved, callback);
                        host.addView(manipulationGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (sensoryLab) { sensoryGame = new ExperienceView(ZzForestMiActivity.this, loadGameJson("sensorylab"), safeSaved, callback);
                        host.addView(sensoryGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (selfLab) { selfGame = new SelfLabWorkshopView(ZzForestMiActivity.this, loadGameJson("selflab"), safeSaved, callback);
                        host.addView(selfGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (socialLab) { socialGame = new TranslationValidator(ZzForestMiActivity.this, loadGameJson("sociallab"), safeSaved, callback);
                        host.addView(socialGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (bookLab) { booklabGame = new BookLabView(ZzForestMiActivity.this, loadGameJson("booklab"), safeSaved, callback);
                        host.addView(booklabGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (wordLab) { wordGame = new WordWorkshopView(ZzForestMiActivity.this, loadGameJson("wordlab"), safeSaved, callback);
                        host.addView(wordGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (bioLab) { biolabGame = new BioLabGameView(ZzForestMiActivity.this, loadGameJson("biolab"), safeSaved, callback);
                        host.addView(biolabGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (natureLab) { naturelabGame = new GameExperienceView(ZzForestMiActivity.this, loadGameJson("naturelab"), safeSaved, callback);
                        host.addView(naturelabGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (bodyLab) { bodyGame = new BodyLabGameView(ZzForestMiActivity.this, loadGameJson("bodylab"), safeSaved, callback);
                        host.addView(bodyGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (storyLab) { storyGame = new StoryWorkshopView(ZzForestMiActivity.this, loadGameJson("storylab"), safeSaved, callback);
                        host.addView(storyGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (musicLab) { musicGame = new MusicLabGameView(ZzForestMiActivity.this, loadGameJson("musiclab"), safeSaved, callback);
                        host.addView(musicGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (fieldMode) { fieldGame = new FieldWorkshopView(ZzForestMiActivity.this, loadGameJson("field"), safeSaved, callback);
                        host.addView(fieldGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (constructionMode) { constructionGame = new ConstructionWorkshopView(ZzForestMiActivity.this, loadGameJson("construction"), safeSaved, callback);
                        host.addView(constructionGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (sceneMode) { sceneGame = new WorkshopGameView(ZzForestMiActivity.this, loadGameJson("scene"), safeSaved, callback);
                        host.addView(sceneGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (ensembleMode) {
                        ensembleGame = new EnsembleWorkshopView(ZzForestMiActivity.this, loadGameJson("ensemble"), safeSaved, callback);
                        host.addView(ensembleGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (discoveryMode) { discoveryGame = new DiscoveryView(ZzForestMiActivity.this, loadGameJson("discovery"), safeSaved, callback, true);
                        discoveryGame.setExitAction(() -> findViewById(R.id.mi_game_info).performClick());
                        host.addView(discoveryGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (makerMode) { makerGame = new MakerWorkshopView(ZzForestMiActivity.this, loadGameJson("maker"), safeSaved, callback);
                        host.addView(makerGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (gardenMode) { gardenGame = new GardenGameView(ZzForestMiActivity.this, loadGameJson("garden"), safeSaved, callback);
                        host.addView(gardenGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (studioMode) { studioGame = new StudioWorkshopView(ZzForestMiActivity.this, loadGameJson("studio"), safeSaved, callback);
                        host.addView(studioGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (playLabMode) { playlabGame = new PlayLabWorkshopView(ZzForestMiActivity.this, loadGameJson("playlab"), safeSaved, callback);
                        host.addView(playlabGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else if (routeMode) { routeGame = new RouteGameView(ZzForestMiActivity.this, loadGameJson("routes"), safeSaved, callback);
                        host.addView(routeGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    } else if (workshopMode) { workshopGame = new PatternWorkshopView(ZzForestMiActivity.this, loadGameJson("workshops"), safeSaved, callback);
                        host.addView(workshopGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    else { sortGame = new GameSaver(ZzForestMiActivity.this, loadGameJson("sorting"), safeSaved, callback);
                        host.addView(sortGame, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
                    // The panel is laid out for the normalized mode with the preloaded JSON, a
                    // finish action and an info action.
                    GamePanelLayout.refresh(host, ModeResourcePreloader.normalizeMode(catalog.lessons.get(lessonId)
                            .optString("mode")), entryJson, ZzForestMiActivity.this::finish, () -> findViewById(R.id.mi_game_info).performClick());
                    // If the lesson is already done, exit shows the completion dialog as not
                    // first; otherwise it closes the screen.
                    View exit = host.findViewById(R.id.xp_exit); if (exit != null) exit.setOnClickListener(v -> { if (isSessionCurrent() && AgeGroups.isLevelDone(store.getRecord(lessonId))) { completionActive = true; completionFirst = false; showCompletionIfNeeded(); } else finish(); }); }
                catch (Exception ignored) { findViewById(R.id.mi_header).setVisibility(View.VISIBLE);
                    findViewById(R.id.mi_game_info).setVisibility(View.GONE); showLoadError(host, () -> { if (isSessionCurrent()) render(); }); }
                return; }
            // The hero image is hidden in the lobby and for game lessons; age comparison appears
            // only on an ability list.
            if (row.kind == 0) { ((ImageView) view.findViewById(R.id.mi_hero)).setImageResource(MiCatalog.iconForDomain(groupId));
                view.findViewById(R.id.mi_hero).setVisibility(groupId.isEmpty()
                        || (!lessonId.isEmpty()
                        && isGameLesson(catalog.lessons.get(lessonId)))
                        ? View.GONE : View.VISIBLE);
                ((TextView) view.findViewById(R.id.mi_intro)).setText(row.body); view.findViewById(R.id.mi_age_compare).setVisibility(abilityId.isEmpty() || !lessonId.isEmpty() ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.mi_age_compare).setOnClickListener(v -> showAgeDialog());
                return; }
            // Group cards set their art, press feedback, pack badge and progress, in that order.
            if (row.kind == 1) { ((ZzForestDesignArt) view.findViewById(R.id.forest_domain_cover)).setArtName(row.id);
                ZzForestLobbyArt.attachPressFeedback(view);
                bindPackBadge(view, row.id); bindGroupProgress(view, row.id); }
            else { setTextById(view, R.id.forest_activity_title, row.title); setTextById(view, R.id.forest_activity_goal, row.body);
                view.findViewById(R.id.forest_activity_kind).setVisibility(row.kind == 4 ? View.VISIBLE : View.GONE);
                // Lesson rows are tagged as screen or practice. Catalog lessons use their game
                // mode and duration; other ids ask the catalog source whether they stand alone.
                if (row.kind == 4) setTextById(view, R.id.forest_activity_kind, catalog.lessons.containsKey(row.id)
                        ? isGameLesson(catalog.lessons.get(row.id)) ? getString(R.string.zz_forest_catalog_screen)
                        : getString(R.string.zz_mi_practice, catalog.lessons.get(row.id).optString("duration"))
                        : getString(catalog.source.isIndependent(row.id)
                        ? R.string.zz_forest_catalog_screen : R.string.zz_forest_catalog_practice));
                bindActivityAction(view, row); }
            // The entry card is wired by ForestLessonViews to confirmEntry and returns before the
            // generic click handling.
            if ("mi-start".equals(row.id)) { ForestLessonViews.bindLessonEntry(
                    view, groupId, ageIndex, row.title, row.body, ZzForestMiActivity.this::confirmEntry); return; }
            // Group card taps play a sound and a haptic tick before the action. Rows without an
            // action get no listener.
            view.setOnClickListener(row.action == null ? null : click -> {
                if (row.kind == 1) {
                    AttachTracker.play(ZzForestMiActivity.this, 0);
                    click.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                }
                row.action.run();
            });
            // Rows without an action are made neither clickable nor focusable, so accessibility
            // does not announce them as buttons.
            view.setClickable(row.action != null); view.setFocusable(row.action != null); } }
    /**
     * Plain holder. Binding looks views up by id on each bind instead of caching them.
     */
    public static final class MiRowHolder extends RecyclerView.ViewHolder { public MiRowHolder(View view) { super(view); } }
}
