/*
 * Shows a baby's growth report for one of five periods, built from three independent sources that
 * selectPeriod refreshes together: a learning summary computed from local level records, a photo
 * exposure scan drawn on the radar, and a server report fetched through ReportLoadCallback. Each
 * async source guards its results with a generation counter plus a key built from the session and
 * baby, so a period switch, baby switch or destroy makes late results drop silently. Server
 * reports are cached per period for the current session-baby key and shown at once while a fresh
 * copy is fetched. onResume rechecks the state key and reloads when the session, baby, name or age
 * tier has changed.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.AlbumLoader;
import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.TruncateUtils;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ZzReportActivity extends ZzBaseActivity {

    /**
     * Parallel arrays indexed by period 0..4. The keys go to the server as the time type, and the
     * labels appear in the advice title, share poster and learning summary. Index 4 is all-time,
     * which periodStartMillis maps to 0.
     */
    public static final String[] PERIOD_KEYS = {"week", "month", "quarter", "year", "all"};
    public static final String[] PERIOD_LABELS = {"\u672c\u5468", "\u672c\u6708", "\u672c\u5b63\u5ea6", "\u672c\u5e74", "\u7d2f\u8ba1"};

    /** 默认 week。 */
    public int selectedPeriod = 0;

    public TextView[] periodButtons;
    public TextView rangeText;
    public TextView watchText;
    public TextView finishText;
    public TextView wordsText;
    public TextView checkinText;
    public TextView adviceText;
    public TextView adviceTitle;
    public Map report;
    /**
     * Period index of the report on screen, or -1 when there is none; hasCurrentReport and
     * showLoadFailure compare it with selectedPeriod.
     */
    public int loadedPeriod = -1;
    /**
     * Period of the request in flight, used by loadReport to skip a duplicate request for the same
     * period and key.
     */
    public int requestedPeriod = -1;
    /**
     * Bumped by every loadReport and by onDestroy; a callback whose captured value differs is
     * ignored by isRequestCurrent.
     */
    public int requestGeneration;
    /**
     * Session and baby key that the cache and the shown report belong to; a change clears the
     * cache in loadReport.
     */
    public String reportKey = "";
    /**
     * Server reports keyed by period index, valid only for reportKey.
     */
    public final Map<Integer, Map> reportCache = new HashMap<>();
    public LinearLayout themesBox;
    public LinearLayout routesBox;
    public TextView ageText;
    public TextView learningSummary;
    public TextView evidenceText;
    public TextView nextText;
    public ZzAbilityRadarView radarView;
    public TextView loopSummary;
    public TextView loopInput;
    public TextView loopPractice;
    public TextView loopReflection;
    public TextView loopAction;
    public AlbumLoader exposureQuery;
    /**
     * Counter for the exposure scan; loadExposure and onDestroy change it, so older scan callbacks
     * return early.
     */
    public int exposureGeneration;
    /**
     * Last seen stateKey(). It stays empty until the first onResume, so that resume does not start
     * a second load right after onCreate.
     */
    public String stateKey = "";
    /**
     * True from loadReport until a current callback clears it through setLoading, or until the
     * empty-id path does.
     */
    public boolean loading;

    private String asText(Object value) { return value == null ? "" : String.valueOf(value); }

    /**
     * Numbers are truncated by intValue, and other values are parsed and rounded, so "12.6" gives
     * 13 while null or "abc" give 0.
     */
    private int asInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        try { return (int) Math.round(Double.parseDouble(String.valueOf(value))); }
        catch (Exception ignored) { return 0; }
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    /**
     * Static accessors that ReportLoadCallback calls to read and update this activity's report
     * state.
     */
    public static Map reportCacheOf(ZzReportActivity activity) {
        return activity.reportCache;
    }

    public static void setLoadedPeriod(ZzReportActivity activity, int period) {
        activity.loadedPeriod = period;
    }

    public static void setLoading(ZzReportActivity activity, boolean loading) {
        activity.loading = loading;
    }

    public static boolean isRequestCurrentFor(ZzReportActivity activity, int generation, int period, String key) {
        return activity.isRequestCurrent(generation, period, key);
    }

    public static void selectPeriodFor(ZzReportActivity activity, int index) {
        activity.selectPeriod(index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_report);
        ToolbarHelper.showHeader(this, R.string.zz_profile_sub_report, R.string.zz_profile_sub_report_hint);
        ToolbarHelper.createSubButton(this, R.id.btn_share,
                getString(R.string.zz_profile_report_share))
                .setContentDescription(getString(R.string.zz_profile_report_share_description));
        applyBottomInsetPadding(findViewById(R.id.zz_profile_report_scroll));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View share = findViewById(R.id.btn_share);
        if (share != null) {
            share.setOnClickListener(v -> {
                // Sharing needs a report that matches the selected period and the current session
                // and baby, so a stale or missing report shows a hint instead.
                if (!hasCurrentReport()) {
                    toast("\u62a5\u544a\u8fd8\u6ca1\u51c6\u5907\u597d");
                    return;
                }
                String name = TruncateUtils.truncate(SessionManager.getBabyName());
                // Falls back to a default name when the truncated baby name is null or blank.
                if (name == null || name.trim().isEmpty()) name = "\u5b9d\u8d1d";
                if (!ReportShare.shareReport(this, name.trim(), PERIOD_LABELS[selectedPeriod], report))
                    toast("\u751f\u6210\u6d77\u62a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
            });
        }

        rangeText = (TextView) findViewById(R.id.tv_range);
        watchText = (TextView) findViewById(R.id.st_watch);
        finishText = (TextView) findViewById(R.id.st_finish);
        wordsText = (TextView) findViewById(R.id.st_words);
        checkinText = (TextView) findViewById(R.id.st_checkin);
        adviceText = (TextView) findViewById(R.id.tv_advice);
        adviceTitle = (TextView) findViewById(R.id.tv_advice_title);
        themesBox = (LinearLayout) findViewById(R.id.themes_box);
        ageText = (TextView) findViewById(R.id.learning_age);
        learningSummary = (TextView) findViewById(R.id.learning_summary);
        routesBox = (LinearLayout) findViewById(R.id.learning_routes);
        evidenceText = (TextView) findViewById(R.id.learning_evidence);
        nextText = (TextView) findViewById(R.id.learning_next);
        radarView = (ZzAbilityRadarView) findViewById(R.id.learning_radar);
        loopSummary = (TextView) findViewById(R.id.daily_loop_summary);
        loopInput = (TextView) findViewById(R.id.daily_loop_input);
        loopPractice = (TextView) findViewById(R.id.daily_loop_practice);
        loopReflection = (TextView) findViewById(R.id.daily_loop_reflection);
        loopAction = (TextView) findViewById(R.id.daily_loop_action);
        ageText.setOnClickListener(v -> startActivity(new Intent(this, ZzBabyManageActivity.class)));
        BehaviorLogDatabase.getInstance(this).insertLogWithDetails(SessionManager.getUserId(), "PAGE_VIEW", "growth_report", SessionManager.getBabyId(), null);

        TextView seg1 = (TextView) findViewById(R.id.seg_week);
        TextView seg2 = (TextView) findViewById(R.id.seg_month);
        TextView seg3 = (TextView) findViewById(R.id.seg_quarter);
        TextView seg4 = (TextView) findViewById(R.id.seg_year);
        TextView seg5 = (TextView) findViewById(R.id.seg_hist);
        // Button order must match PERIOD_KEYS, since each button's index is the period it selects.
        periodButtons = new TextView[]{seg1, seg2, seg3, seg4, seg5};

        for (int i = 0; i < periodButtons.length; i++) {
            final int p = i;
            periodButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPeriod(p);
                }
            });
        }

        // The restored period is clamped to 0..4, so a saved 7 becomes 4 and a saved -1 becomes 0.
        // This first selectPeriod starts all three loads.
        selectPeriod(savedInstanceState != null ? Math.max(0, Math.min(PERIOD_KEYS.length - 1, savedInstanceState.getInt("report_period", 0))) : 0);
    }

    @Override
    public void onDestroy() {
        // Bumping both counters makes any report or exposure callback still in flight fail its
        // generation check, and the scan itself is cancelled.
        requestGeneration++;
        exposureGeneration++;
        if (exposureQuery != null) exposureQuery.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The daily loop is rebuilt on every resume, whether or not the state key changed.
        refreshDailyLoop();
        String value = stateKey();
        // Reloads the selected period only when a previous key exists and differs, for example
        // when the baby id or age tier changed while another screen was on top.
        if (!stateKey.isEmpty() && !stateKey.equals(value)) selectPeriod(selectedPeriod);
        stateKey = value;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("report_period", selectedPeriod);
        super.onSaveInstanceState(outState);
    }

    /**
     * index must be 0..4. Order: learning section from local records, then the exposure scan, then
     * the server report.
     */
    public final void selectPeriod(int index) {
        // The period is stored before the loads because loadReport and the report callbacks
        // compare against selectedPeriod.
        selectedPeriod = index;
        for (int i = 0; i < periodButtons.length; i++) {
            boolean on = i == index;
            periodButtons[i].setSelected(on);
            periodButtons[i].setBackgroundResource(on ? R.drawable.zz_profile_sub_primary : R.drawable.zz_profile_sub_secondary);
            periodButtons[i].setTextColor(on ? 0xFFFFFFFF : getColor(R.color.zz_profile_ink));
        }
        adviceTitle.setText("\u8d5e\u8d5e\u6210\u957f\u5efa\u8bae \u00b7 " + PERIOD_LABELS[index]);
        refreshLearningSection(index);
        // The three loads run independently, each with its own guard, so their results can arrive
        // in any order.
        loadExposure(index);
        loadReport(PERIOD_KEYS[index]);
        BehaviorLogDatabase.getInstance(this).insertLogWithDetails(SessionManager.getUserId(), "CLICK", "growth_report_period", PERIOD_KEYS[index], SessionManager.getBabyId());
    }

    public final void refreshDailyLoop() {
        if (loopSummary == null) return;
        DailySummary.Summary progress = DailySummary.buildSummary(this);
        // Counts the finished steps, 0 to 3, for the summary text.
        int done = (progress.hasFeedback ? 1 : 0)
                + (progress.hasCompleted ? 1 : 0)
                + (progress.reflected ? 1 : 0);
        loopSummary.setText(getString(R.string.zz_daily_loop_summary, done));
        loopInput.setText(progress.hasFeedback
                ? R.string.zz_daily_loop_input_done : R.string.zz_daily_loop_input_wait);
        loopPractice.setText(progress.hasCompleted
                ? R.string.zz_daily_loop_practice_done : R.string.zz_daily_loop_practice_wait);
        loopReflection.setText(progress.reflected
                ? R.string.zz_daily_loop_reflection_done : R.string.zz_daily_loop_reflection_wait);
        // The action points at the first unfinished step in the order input, practice, reflection.
        // With all three done, it is disabled and its listener removed.
        if (!progress.hasFeedback) {
            loopAction.setText(R.string.zz_daily_loop_go_input);
            loopAction.setEnabled(true);
            loopAction.setOnClickListener(v -> startActivity(
                    ZzWorldActivity.routeIntent(this, "daily")));
        } else if (!progress.hasCompleted) {
            loopAction.setText(R.string.zz_daily_loop_go_practice);
            loopAction.setEnabled(true);
            loopAction.setOnClickListener(v -> {
                startActivity(ZzForestMiMapActivity.routeIntent(this, progress.forestIndex));
            });
        } else if (!progress.reflected) {
            loopAction.setText(R.string.zz_daily_loop_go_reflection);
            loopAction.setEnabled(true);
            loopAction.setOnClickListener(v -> showReflectionDialog());
        } else {
            loopAction.setText(R.string.zz_daily_loop_all_done);
            loopAction.setEnabled(false);
            loopAction.setOnClickListener(null);
        }
    }

    public final void showReflectionDialog() {
        new CustomDialog.Builder(this)
                .setTitle(R.string.zz_daily_reflection_dialog_title)
                .setMessage(R.string.zz_daily_reflection_dialog_message)
                .setNegativeButton(R.string.zz_daily_reflection_later, null)
                .setPositiveButton(R.string.zz_daily_reflection_confirm,
                        (d, w) -> {
                            // After marking today, the loop is rebuilt from DailySummary so the
                            // step states and the action follow the new mark.
                            DailyLoopTracker.markCompletedToday(this);
                            refreshDailyLoop();
                        })
                .show();
    }

    public boolean hasCurrentReport() {
        // The report must be for the selected period and for the session and baby that are current
        // now, not just those current when it loaded.
        return report != null && loadedPeriod == selectedPeriod && reportKey.equals(reportKey());
    }

    /** Requests the growth report of the given period. */
    public void requestReport(String userId, String timeType, HttpModuleHandleListener listener) {
        ZanzanApiClient.getInstance().fetchGrowthReport(userId, timeType, "", listener);
    }

    /**
     * The baby id is what loadReport sends as the user id; an empty value stops loadReport before
     * any request.
     */
    public String currentUserId() { return SessionManager.getBabyId(); }

    /**
     * Key for the server report cache. Unlike stateKey, it leaves out the user key, baby name and
     * age tier.
     */
    public String reportKey() { return SessionManager.getSessionId() + ":" + SessionManager.getBabyId(); }

    public final String stateKey() {
        // Wider key used by the exposure scan and by onResume's change check; a change in any of
        // its five parts counts as a new state.
        return SessionManager.getSessionId() + "|" + ProfileStore.currentSession().userKey
                + "|" + SessionManager.getBabyId() + "|" + SessionManager.getBabyName()
                + "|" + SessionManager.getCurrentAgeTier();
    }

    public final boolean isRequestCurrent(int generation, int period, String key) {
        // A response is current only while the activity lives, its generation is the latest, the
        // user is still on its period, and its key equals both the key loadReport recorded and the
        // one computed now.
        return !isFinishing() && !isDestroyed() && generation == requestGeneration
                && period == selectedPeriod && key.equals(reportKey)
                && key.equals(reportKey());
    }

    public final void loadExposure(final int period) {
        exposureGeneration++;
        if (exposureQuery != null) exposureQuery.cancel();
        // The captured generation and state key let the callback below ignore results from a
        // cancelled scan or from one started for another period or baby.
        final int generation = ++exposureGeneration;
        final String key = stateKey();
        final TextView summary = (TextView) findViewById(R.id.exposure_summary);
        final TextView details = (TextView) findViewById(R.id.exposure_details);
        summary.setText(R.string.zz_report_exposure_loading);
        details.setText("");
        final String[] labels = getResources().getStringArray(R.array.zz_report_exposure_labels);
        radarView.setData(new float[6], labels);
        // The scan covers items from the period start onward; for all-time the start is 0.
        exposureQuery = new AlbumLoader(periodStartMillis(period));
        exposureQuery.start(this, (stats, partial, limited) -> {
            if (isFinishing() || isDestroyed() || generation != exposureGeneration
                    || !key.equals(stateKey())) return;
            radarView.setData(stats.normalizedWeights(), labels);
            // Notes are appended, one per line, for no matches, a partial result and a limited
            // scan.
            summary.setText(getString(R.string.zz_report_exposure_summary,
                    stats.matchedCount, stats.skippedCount)
                    + (stats.matchedCount == 0 ? "\n" + getString(R.string.zz_report_exposure_empty) : "")
                    + (partial ? "\n" + getString(R.string.zz_report_exposure_partial) : "")
                    + (limited ? "\n" + getString(R.string.zz_report_exposure_limited) : ""));
            StringBuilder text = new StringBuilder();
            // Builds one line per radar label, reading the count and percent at the same index.
            for (int i = 0; i < labels.length; i++) {
                if (i > 0) text.append('\n');
                text.append(getString(R.string.zz_report_exposure_axis, labels[i],
                        stats.categoryCounts[i], stats.percent(i)));
            }
            details.setText(text);
        });
    }

    public final long periodStartMillis(int period) {
        if (period == 4) return 0L;
        Calendar calendar = Calendar.getInstance();
        // Zeroing these fields puts each start at local midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (period == 0) {
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            // Moves to the Monday of the current Monday-first week.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else if (period == 1) calendar.set(Calendar.DAY_OF_MONTH, 1);
        else if (period == 2) {
            // Integer division snaps to the quarter's first month: May (index 4) gives 4 / 3 * 3 =
            // 3, which is April.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / 3 * 3);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            // Period 3 and any other value start on 1 January.
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    public void loadReport(final String timeType) {
        final String key = reportKey();
        // Skips when a request for this same period and key is already in flight, as when
        // selectPeriod runs again for the open period. The pending request keeps its generation
        // and stays current.
        if (loading && requestedPeriod == selectedPeriod && key.equals(reportKey)) return;
        // A new session or baby invalidates every cached period and the report on screen.
        if (!key.equals(reportKey)) {
            reportCache.clear();
            report = null;
            loadedPeriod = -1;
        }
        reportKey = key;
        // These captured values tie the callback to this exact request.
        final int generation = ++requestGeneration;
        final int period = selectedPeriod;
        final String userId = currentUserId();
        Map cached = reportCache.get(selectedPeriod);
        // A cached report is shown at once, but the request below still runs to refresh it.
        if (cached != null) {
            loadedPeriod = selectedPeriod;
            showReport(cached);
        } else if (loadedPeriod != selectedPeriod) {
            report = null;
            loadedPeriod = -1;
            watchText.setText("—");
            finishText.setText("—");
            wordsText.setText("—");
            checkinText.setText("—");
            showThemes(null);
            adviceText.setText(R.string.zz_report_loading);
        }
        loading = true;
        requestedPeriod = selectedPeriod;
        showLoading();
        // No baby id means there is nothing to request, so loading is cleared and the choose-baby
        // state replaces the spinner.
        if (userId.length() == 0) {
            loading = false;
            showLoadFailure(false);
            return;
        }
        requestReport(userId, timeType, createReportListener(generation, period, key));
    }

    public final HttpModuleHandleListener createReportListener(int generation, int period, String key) {
        // Each request gets a fresh flag, so its onComplete and onFail together act at most once.
        AtomicBoolean done = new AtomicBoolean();
        return new ReportLoadCallback(this, generation, period, key, done);
    }

    /** Shows the loading state while the network request is in flight. */
    public void showLoading() {
        findViewById(R.id.zz_profile_report_loader).setVisibility(View.VISIBLE);
        rangeText.setText(R.string.zz_report_loading);
        rangeText.setTextColor(getColor(R.color.zz_profile_muted));
        // Removes any retry listeners left from a previous failure while loading.
        rangeText.setOnClickListener(null);
        adviceText.setOnClickListener(null);
    }

    public void showReport(Map report) {
        findViewById(R.id.zz_profile_report_loader).setVisibility(View.GONE);
        this.report = report;
        rangeText.setOnClickListener(null);
        adviceText.setOnClickListener(null);
        rangeText.setTextColor(getColor(R.color.zz_profile_muted));
        // Missing text fields fall back to placeholder text, and missing numbers show as 0 through
        // asInt.
        String range = asText(report.get("rangeLabel"));
        rangeText.setText("\u7edf\u8ba1\u533a\u95f4 \u00b7 " + (range.length() == 0 ? "\u6682\u65e0\u8bb0\u5f55" : range));
        watchText.setText(asInt(report.get("watchMin")) + "\u5206");
        finishText.setText(asInt(report.get("finishEp")) + "\u96c6");
        wordsText.setText(asInt(report.get("words")) + "\u4e2a");
        checkinText.setText(asInt(report.get("checkinDay")) + "\u5929");
        Object themes = report.get("themes");
        // Themes are drawn only when they arrive as a List; anything else shows the empty themes
        // view.
        showThemes(themes instanceof List ? (List) themes : null);
        String advice = asText(report.get("advice"));
        adviceText.setText(advice.length() == 0 ? "\u6682\u65e0\u5efa\u8bae" : advice);
    }

    public void showLoadFailure(boolean networkError) {
        findViewById(R.id.zz_profile_report_loader).setVisibility(View.GONE);
        // A false networkError means no baby id was available, so the cards show zero values and
        // the range label opens baby management.
        if (!networkError) {
            showEmptyReport();
            rangeText.setText(R.string.zz_parent_choose_baby);
            rangeText.setOnClickListener(v -> startActivity(new Intent(this, ZzBabyManageActivity.class)));
            return;
        }
        rangeText.setText(R.string.zz_report_sync_failed);
        rangeText.setTextColor(getColor(R.color.zz_ui_color_9a6a12));
        // A report already shown for this period is kept under the failure label; otherwise the
        // cards show dashes and a sync advice.
        if (report == null || loadedPeriod != selectedPeriod) {
            watchText.setText("—");
            finishText.setText("—");
            wordsText.setText("—");
            checkinText.setText("—");
            showThemes(null);
            adviceText.setText(R.string.zz_report_sync_advice);
        }
        // Both the range label and the advice retry the period that is selected at click time.
        View.OnClickListener retry = v -> loadReport(PERIOD_KEYS[selectedPeriod]);
        rangeText.setOnClickListener(retry);
        adviceText.setOnClickListener(retry);
    }

    /** Resets the report cards to their empty state. */
    public final void showEmptyReport() {
        rangeText.setOnClickListener(null);
        adviceText.setOnClickListener(null);
        rangeText.setText("\u7edf\u8ba1\u533a\u95f4 \u00b7 \u6682\u65e0\u8bb0\u5f55");
        watchText.setText("0\u5206");
        finishText.setText("0\u96c6");
        wordsText.setText("0\u4e2a");
        checkinText.setText("0\u5929");
        showThemes(null);
        adviceText.setText("\u6682\u65e0\u89c2\u770b\u6570\u636e");
    }

    public final void showThemes(List themes) {
        themesBox.removeAllViews();
        // A null or empty list shows a single empty-state row.
        if (themes == null || themes.isEmpty()) {
            TextView empty = (TextView) getLayoutInflater().inflate(R.layout.zz_profile_report_empty, themesBox, false);
            themesBox.addView(empty);
            return;
        }
        for (int i = 0; i < themes.size(); i++) {
            Object item = themes.get(i);
            // Entries that are not maps are skipped and get no row.
            if (!(item instanceof Map)) continue;
            Map theme = (Map) item;
            View row = getLayoutInflater().inflate(R.layout.zz_profile_report_route, themesBox, false);
            ((TextView) row.findViewById(R.id.zz_profile_report_route_name)).setText(asText(theme.get("name")));
            int pct = asInt(theme.get("pct"));
            ((TextView) row.findViewById(R.id.zz_profile_report_route_count)).setText(pct + "%");
            ProgressBar bar = (ProgressBar) row.findViewById(R.id.zz_profile_report_route_bar);
            bar.setMax(100);
            // The label shows the raw percent while the bar is clamped, so 130 shows "130%" with a
            // full bar and -5 shows an empty one.
            bar.setProgress(Math.max(0, Math.min(100, pct)));
            themesBox.addView(row);
        }
    }

    public final void refreshLearningSection(int period) {
        // The daily loop is rebuilt here too, so every period switch refreshes it.
        refreshDailyLoop();
        routesBox.removeAllViews();
        int age = AgeGroups.ageKeyIndex(SessionManager.getCurrentAgeTier());
        // A negative index from ageKeyIndex turns the section into a prompt, and the radar gets
        // six zeros with no labels.
        if (age < 0) {
            ageText.setText("\u9009\u62e9\u5b9d\u8d1d\u4e0e\u5e74\u9f84 \u203a");
            ageText.setContentDescription("\u9009\u62e9\u5b9d\u8d1d\u5e76\u8bbe\u7f6e\u5e74\u9f84");
            learningSummary.setText("\u5148\u5b8c\u5584\u5b9d\u8d1d\u5e74\u9f84\uff0c\u8d5e\u8d5e\u624d\u80fd\u751f\u6210\u5408\u9002\u7684\u6210\u957f\u8def\u7ebf\u3002");
            evidenceText.setText("");
            nextText.setText("");
            nextText.setOnClickListener(null);
            radarView.setData(new float[6], null);
            return;
        }
        String babyName = TruncateUtils.truncate(SessionManager.getBabyName());
        ageText.setText(babyName + " \u00b7 " + AgeGroups.ageKeys[age] + "\u5c81  \u5207\u6362 \u203a");
        ageText.setContentDescription("\u5f53\u524d\u5b9d\u8d1d" + babyName + "\uff0c" + AgeGroups.ageKeys[age] + "\u5c81\uff0c\u70b9\u51fb\u5207\u6362\u5b9d\u8d1d");
        long start = periodStartMillis(period);
        int[] done = new int[AgeGroups.routeNames.length];
        int[] total = new int[AgeGroups.routeNames.length];
        JSONObject[] next = new JSONObject[AgeGroups.routeNames.length];
        ForestLearningStore storage = new ForestLearningStore(this, ProfileStore.currentSession().userKey);
        String[] routes = getResources().getStringArray(R.array.zz_forest_world_names);
        int completed = 0;
        int scored = 0;
        int currentTotal = 0;
        int scoreSum = 0;
        int transfer = 0;
        try {
            // Walks each route group's levels for this age. done and total are all-time counts per
            // route, while completed, scoreSum and transfer count only records dated at or after
            // the period start.
            for (int g = 0; g < AgeGroups.routeNames.length; g++) {
                List<JSONObject> levels = AgeGroups.loadLevels(this, age, g);
                int gameDone = 0;
                for (JSONObject level : levels) {
                    JSONObject record = storage.getRecord(level.optString("id"));
                    // next[g] keeps the first unfinished level in list order, which becomes the
                    // suggested next step for that route.
                    if (next[g] == null && !AgeGroups.isLevelDone(record)) next[g] = level;
                    if (AgeGroups.isLevelDone(record)) {
                        gameDone++;
                        // The first completion falls back to completedAt when firstCompletedAt is
                        // absent. Each level completed in the period adds the higher of its two
                        // independent scores.
                        long first = record.optLong("firstCompletedAt", record.optLong("completedAt"));
                        if (first >= start) {
                            completed++;
                            scoreSum += Math.max(record.optInt("bestTaskIndependent"), record.optInt("bestGameIndependent"));
                        }
                        long xferTime = record.optLong("transferredAt", record.optLong("completedAt"));
                        // A transfer counts only when it is flagged and dated in the period, with
                        // completedAt as the fallback date.
                        if (record.optBoolean("transfer") && xferTime >= start) transfer++;
                    }
                }
                done[g] = gameDone;
                total[g] = levels.size();
                // scored counts routes with at least one finished level; when every route has one,
                // the summary uses the balanced text.
                if (gameDone > 0) scored++;
                currentTotal += total[g];
                addRouteRow(routes[g], gameDone, total[g], g);
            }
        } catch (Exception error) {
            learningSummary.setText("成长记录暂时读取失败，请稍后再试。");
            return;
        }
        float[] weights = new float[AgeGroups.routeNames.length];
        float minRate = Float.MAX_VALUE;
        int minGroup = 0;
        int allDone = 0;
        for (int i = 0; i < weights.length; i++) {
            weights[i] = total[i] == 0 ? 0f : done[i] * 1f / total[i];
            allDone += done[i];
            // minGroup is the route with the lowest completion ratio that still has an unfinished
            // level, and the earlier route wins ties. For example, ratios 0.5, 0.2 and 1.0, with
            // the third route fully done, pick the second.
            if (weights[i] < minRate && next[i] != null) { minRate = weights[i]; minGroup = i; }
        }
        // With nothing finished in any route, the summary only points to the minGroup route.
        if (allDone == 0) {
            learningSummary.setText(getString(R.string.zz_report_learning_empty, routes[minGroup]));
        } else {
            String focus = scored >= weights.length
                    ? getString(R.string.zz_report_learning_balanced)
                    : getString(R.string.zz_report_learning_focus, routes[minGroup]);
            learningSummary.setText(getString(R.string.zz_report_learning_summary,
                    PERIOD_LABELS[period], completed, allDone, currentTotal) + "\n" + focus);
        }
        evidenceText.setText(getString(R.string.zz_report_learning_evidence, scoreSum, transfer));
        JSONObject nextLevel = next[minGroup];
        int nextGroup = minGroup;
        if (nextLevel == null) {
            for (int g = 0; g < next.length; g++) {
                if (next[g] != null) { nextGroup = g; nextLevel = next[g]; break; }
            }
        }
        // The next-step link opens the forest map for that route and logs the click. When no route
        // has an unfinished level, it becomes a completion note with no click.
        if (nextLevel != null) {
            nextText.setText(getString(R.string.zz_report_learning_next, routes[nextGroup],
                    nextLevel.optInt("number"), nextLevel.optString("title")));
            final int target = nextGroup;
            nextText.setOnClickListener(v -> {
                BehaviorLogDatabase.getInstance(this).insertLogWithDetails(
                        SessionManager.getUserId(), "CLICK", "growth_report_next",
                        routes[target], SessionManager.getBabyId());
                startActivity(ZzForestMiMapActivity.routeIntent(this, target));
            });
        } else {
            nextText.setText("\u516d\u6761\u6210\u957f\u8def\u7ebf\u5747\u5df2\u5b8c\u6210\uff0c\u53ef\u4ee5\u8fdb\u5165\u7d2f\u8ba1\u62a5\u544a\u56de\u987e\u5b66\u4e60\u8bc1\u636e\u3002");
            nextText.setOnClickListener(null);
        }
    }

    public final void addRouteRow(String name, int done, int total, int index) {
        View row = getLayoutInflater().inflate(R.layout.zz_profile_report_route, routesBox, false);
        ((TextView) row.findViewById(R.id.zz_profile_report_route_name)).setText(name);
        // The percent is rounded, so 2 of 3 gives 67.
        int ratio = total == 0 ? 0 : Math.round(done * 100f / total);
        ((TextView) row.findViewById(R.id.zz_profile_report_route_count))
                .setText(done + "/" + total + "\u5173  ·  " + ratio + "%");
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.zz_profile_report_route_bar);
        // The maximum is at least 1, so a route with no levels shows an empty bar and never gets a
        // zero maximum.
        bar.setMax(Math.max(1, total));
        bar.setProgress(Math.max(0, done));
        routesBox.addView(row);
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds half up: 10 dp at density 2.75 gives 28 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
