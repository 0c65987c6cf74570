/*
 * Keeps the coin and growth totals the server reports for the current user and baby, saves them in
 * the "zz_reward_feedback" preferences under "userId:babyId" keys, and plays the gain as an
 * overlay animation. The activity lifecycle hooks reset the static state on resume and tear it
 * down on destroy; usage-count changes and the post-loop polls both lead to fetchRewards. A fetch
 * result is re-posted to the main handler, filtered for staleness, and passed to applyReward,
 * which stores the total and adds the new part to a pending amount. pendingTask then runs
 * showPendingEffects, whose RewardEffectView subtracts what it played when it finishes and checks
 * again for more.
 */
package com.bravavia.zanzan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.TooltipCompat;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.UsageCounter;
import com.bravavia.zanzan.data.LoopMetricsReporter;
import com.bravavia.zanzan.data.RewardStatus;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All state is static and shared across activities; work only proceeds for the activity held in
 * activityRef.
 */
public final class RewardFeedbackManager {

    /**
     * Wraps the network call so fetchRewards can be given any source; requestRewards supplies
     * ZanzanApiClient.
     */
    public interface RewardFetcher {
        void fetch(String babyId, HttpModuleHandleListener listener);
    }

    /**
     * Delayed tasks and response callbacks run on this main-looper handler, so the response paths
     * read and write the static fields on one thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so a finished activity is not kept alive; get() returns null until the first
     * onActivityResumed.
     */
    public static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    /**
     * Bumped on each resume and on destroy of the tracked activity; captured copies let in-flight
     * responses and polls detect they belong to an older session.
     */
    public static int sessionVersion;
    /**
     * Incremented per fetch, so only the response to the most recent request passes isCurrent.
     */
    public static int requestSeq;
    /**
     * At most one overlay is tracked; showPendingEffects will not start another while this is
     * non-null, and removeFromParent resets it.
     */
    public static RewardEffectView effectView;
    public static boolean loading;
    public static boolean failed;
    /**
     * Usage count and day key seen at the start of the last successful fetch for each
     * "userId:babyId"; shouldRefresh compares against both.
     */
    public static final Map<String, Long> lastAccrued = new HashMap<String, Long>();
    public static final Map<String, Integer> lastAccruedDay = new HashMap<String, Integer>();
    /**
     * Last accepted total per preference key such as "u:b:homeCoins"; used to reject a lower total
     * and to refresh the label.
     */
    public static final Map<String, Long> lastReported = new HashMap<String, Long>();
    /**
     * Stored total read on the first apply after resume, and the part of the gain above it already
     * added to pending; together they keep repeated totals from being counted twice.
     */
    public static final Map<String, Long> baselines = new HashMap<String, Long>();
    public static final Map<String, Long> deltas = new HashMap<String, Long>();
    /**
     * "session:user:baby" of the newest fetch; a second fetch with the same key is skipped while
     * loading.
     */
    public static String lastRequestKey = "";
    public static String currentSessionKey = "";

    /**
     * Kept as one instance so removeCallbacks can cancel earlier posts before a new one is
     * scheduled.
     */
    public static final Runnable pendingTask = RewardFeedbackManager::showPendingEffects;
    // Called when loop completions change; schedules a refresh if the last synced state is outdated.
    public static final Runnable checkTask = () -> mainHandler.post(() -> {
        // The outer post moves this check onto the main thread before static state is read.
        Activity activity = RewardFeedbackManager.activityRef.get();
        if (activity != null && shouldRefresh()) {
            // Removing before posting debounces bursts of changes into one fetch 500 ms after the
            // last one.
            mainHandler.removeCallbacks(RewardFeedbackManager.fetchTask);
            mainHandler.postDelayed(RewardFeedbackManager.fetchTask, 500L);
        }
    });
    public static final Runnable fetchTask = RewardFeedbackManager::refreshRewards;

    public static boolean hasFailed() {
        return failed;
    }

    /**
     * Returns true when either map has no entry (equals on null is false), when the usage count
     * moved, or when the local day changed. Example: last fetch recorded count 4, a loop finished
     * and the count is now 5, so a refresh is due.
     */
    public static boolean shouldRefresh() {
        String userId = SessionManager.getUserId();
        String babyId = SessionManager.getBabyId();
        String key = userId + ":" + babyId;
        long count = UsageCounter.getCount(userId, babyId);
        return !Long.valueOf(count).equals(lastAccrued.get(key))
                || !Integer.valueOf(getTodayKey()).equals(lastAccruedDay.get(key));
    }

    /**
     * Resets per-resume state and schedules the first effect check and, if needed, a fetch.
     */
    public static void onActivityResumed(Activity activity) {
        String userId = SessionManager.getUserId();
        String babyId = SessionManager.getBabyId();
        String key = userId + ":" + babyId;
        String sessionKey = SessionManager.getSessionId() + ":" + key;
        // A new session id for the same user and baby drops lastAccrued, which forces
        // shouldRefresh to return true below.
        if (!sessionKey.equals(currentSessionKey)) {
            lastAccrued.remove(key);
        }
        currentSessionKey = sessionKey;
        // The bump turns in-flight responses and pending polls from the previous resume into
        // no-ops; clearing loading lets the new fetch through the duplicate check.
        sessionVersion++;
        loading = false;
        failed = false;
        // With these cleared, the next applyReward reads its baseline from preferences again.
        lastReported.clear();
        baselines.clear();
        deltas.clear();
        activityRef = new WeakReference<Activity>(activity);
        UsageCounter.addListener(checkTask);
        // Plays any gains stored earlier; showPendingEffects returns early while an overlay
        // exists, so repeated posts do not stack effects.
        mainHandler.postDelayed(pendingTask, 400L);
        mainHandler.removeCallbacks(fetchTask);
        if (shouldRefresh()) {
            mainHandler.postDelayed(fetchTask, 700L);
        }
    }

    /**
     * Acts only when the destroyed activity is the tracked one, so a late destroy of an older
     * activity cannot wipe state set by a newer resume.
     */
    public static void onActivityDestroyed(Activity activity) {
        if (activityRef.get() == activity) {
            // Pending scheduleRewardCheck tasks are not removed here; the version bump makes them
            // skip.
            sessionVersion++;
            loading = false;
            UsageCounter.removeListener(checkTask);
            activityRef.clear();
            mainHandler.removeCallbacks(pendingTask);
            mainHandler.removeCallbacks(fetchTask);
            if (effectView != null) {
                effectView.cancel();
            }
        }
    }

    /**
     * The flag only decides whether a failure also shows a toast; it does not bypass the
     * duplicate-request check in fetchRewards.
     */
    public static void refreshRewards() {
        requestRewards(false);
    }

    public static void forceRefreshRewards() {
        requestRewards(true);
    }

    public static void requestRewards(boolean forceRefresh) {
        fetchRewards(forceRefresh, (babyId, listener) -> ZanzanApiClient.getInstance().fetchReward(babyId, listener));
    }

    // Polls the server a few times after a loop completes so the reward can be reconciled.
    public static void scheduleRewardCheck(Activity activity) {
        // Ignores calls from any activity other than the tracked one.
        if (activity != activityRef.get()) {
            return;
        }
        String key = SessionManager.getUserId() + ":" + SessionManager.getBabyId();
        // Marks today as a day on which a loop reward is expected; a later successful fetch
        // removes it once the server reports the daily loop as rewarded.
        activity.getSharedPreferences("zz_reward_feedback", Activity.MODE_PRIVATE).edit()
                .putInt(key + ":expectedLoopDay", getTodayKey()).apply();
        // Each of the three polls at 1.6 s, 4.2 s and 12 s refreshes only if the resume, activity,
        // user and baby are unchanged; a poll may still be skipped by fetchRewards while an
        // identical request is loading.
        int version = sessionVersion;
        Runnable task = () -> {
            if (version == sessionVersion && activity == activityRef.get()
                    && key.equals(SessionManager.getUserId() + ":" + SessionManager.getBabyId())) {
                refreshRewards();
            }
        };
        mainHandler.postDelayed(task, 1600L);
        mainHandler.postDelayed(task, 4200L);
        mainHandler.postDelayed(task, 12000L);
    }

    public static void fetchRewards(boolean forceRefresh, RewardFetcher fetcher) {
        Activity activity = activityRef.get();
        String userId = SessionManager.getUserId();
        String babyId = SessionManager.getBabyId();
        String sessionId = SessionManager.getSessionId();
        String requestKey = sessionId + ":" + userId + ":" + babyId;
        // No fetch without a live activity or with an empty baby id.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || babyId.isEmpty()) {
            return;
        }
        // Collapses a second request for the same session, user and baby while one is outstanding.
        if (loading && requestKey.equals(lastRequestKey)) {
            return;
        }
        lastRequestKey = requestKey;
        int version = sessionVersion;
        int requestId = ++requestSeq;
        // Guarantees that at most one of onComplete and onFail applies its result for this
        // request.
        AtomicBoolean settled = new AtomicBoolean();
        loading = true;
        failed = false;
        // Placeholder text appears only for totals never stored, so existing numbers stay visible
        // while loading.
        showLoadingLabels(activity, userId, babyId, R.string.zz_reward_short_loading, R.string.zz_reward_loading);
        // Captured before the call, so loops completed during the request leave lastAccrued behind
        // and the shouldRefresh check after success schedules another fetch.
        long countAtStart = UsageCounter.getCount(userId, babyId);
        int dayAtStart = getTodayKey();
        fetcher.fetch(babyId, new HttpModuleHandleListener() {
            // Ignores responses that belong to an older request, session, user, baby or activity.
            private boolean isCurrent() {
                Activity currentActivity = activityRef.get();
                return version == sessionVersion && requestId == requestSeq
                        && sessionId.equals(SessionManager.getSessionId())
                        && userId.equals(SessionManager.getUserId())
                        && babyId.equals(SessionManager.getBabyId())
                        && currentActivity == activity && !activity.isFinishing() && !activity.isDestroyed();
            }

            @Override
            public void onComplete(Object tag, Object o) {
                mainHandler.post(() -> {
                    // A stale response returns without touching loading, which stays set by the
                    // newer request.
                    if (!isCurrent() || !settled.compareAndSet(false, true)) {
                        return;
                    }
                    loading = false;
                    Activity currentActivity = activityRef.get();
                    if (version != sessionVersion || !userId.equals(SessionManager.getUserId())
                            || currentActivity == null || currentActivity.isFinishing()
                            || !babyId.equals(SessionManager.getBabyId())) {
                        return;
                    }
                    // A result that is not a RewardStatus, or a code other than 200, is treated
                    // like a network failure.
                    if (!(o instanceof RewardStatus)) {
                        failed = true;
                        showRetryPrompt(currentActivity, userId, babyId, forceRefresh);
                        return;
                    }
                    RewardStatus status = (RewardStatus) o;
                    if (status.code != 200) {
                        failed = true;
                        showRetryPrompt(currentActivity, userId, babyId, forceRefresh);
                        return;
                    }
                    // Records what this response covers, not the current values, for
                    // shouldRefresh.
                    lastAccrued.put(userId + ":" + babyId, countAtStart);
                    lastAccruedDay.put(userId + ":" + babyId, dayAtStart);
                    // Clearing lets this response's totals be accepted even if lower than earlier
                    // ones; coins are applied before growth.
                    lastReported.clear();
                    applyReward(currentActivity, userId, babyId, false, status.coins);
                    applyReward(currentActivity, userId, babyId, true, status.exp);
                    SharedPreferences preferences = currentActivity.getSharedPreferences("zz_reward_feedback", Activity.MODE_PRIVATE);
                    String prefix = userId + ":" + babyId;
                    SharedPreferences.Editor editor = preferences.edit().putInt(prefix + ":streak", status.streak);
                    // The stored default 0 never equals a day key, so the metric is reported only
                    // after scheduleRewardCheck marked today and the server confirms the reward.
                    if (status.dailyLoopRewardedToday
                            && preferences.getInt(prefix + ":expectedLoopDay", 0) == getTodayKey()) {
                        editor.remove(prefix + ":expectedLoopDay");
                        LoopMetricsReporter.reportClickOnce(currentActivity, "reward_reconciled");
                    }
                    editor.apply();
                    if (shouldRefresh()) {
                        mainHandler.removeCallbacks(fetchTask);
                        mainHandler.postDelayed(fetchTask, 500L);
                    }
                });
            }

            @Override
            public void onFail(Object tag, String error) {
                mainHandler.post(() -> {
                    if (!isCurrent() || !settled.compareAndSet(false, true)) {
                        return;
                    }
                    // failed is set even when the activity is gone, so hasFailed reflects the last
                    // request.
                    loading = false;
                    failed = true;
                    Activity currentActivity = activityRef.get();
                    if (currentActivity == null || currentActivity.isFinishing()
                            || !userId.equals(SessionManager.getUserId())
                            || !babyId.equals(SessionManager.getBabyId())) {
                        return;
                    }
                    showRetryPrompt(currentActivity, userId, babyId, forceRefresh);
                });
            }
        });
    }

    /**
     * Applies one total (coins or growth) to storage and the label, then schedules the effect
     * check.
     */
    public static void applyReward(
            Activity activity,
            String userId,
            String babyId,
            boolean isExp,
            long total) {
        if (activity != activityRef.get() || !userId.equals(SessionManager.getUserId())
                || !babyId.equals(SessionManager.getBabyId()) || babyId.isEmpty()) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("zz_reward_feedback", Activity.MODE_PRIVATE);
        String prefix = userId + ":" + babyId;
        String homeKey = prefix + (isExp ? ":homeExp" : ":homeCoins");
        String pendingKey = prefix + (isExp ? ":pendingExp" : ":pendingCoins");
        accumulateReward(preferences, homeKey, pendingKey, total);
        if (isExp) {
            ZzRetentionReminder.saveGrowth(activity, total);
        }
        // Holds the total just stored, or the earlier higher total when this one was rejected.
        Long shown = lastReported.get(homeKey);
        if (shown != null) {
            showRewardLabel(activity, isExp, String.valueOf(shown), String.valueOf(shown));
        }
        // Debounces to 350 ms so the coin and growth calls from one response lead to a single
        // effect check.
        mainHandler.removeCallbacks(pendingTask);
        mainHandler.postDelayed(pendingTask, 350L);
    }

    // Stores the new total and adds the not yet animated part of the gain to the pending amount.
    public static void accumulateReward(
            SharedPreferences preferences, String homeKey, String pendingKey, long total) {
        // A total lower than the last accepted one is ignored entirely, leaving storage and
        // pending untouched.
        Long previous = lastReported.get(homeKey);
        if (previous != null && total < previous) {
            return;
        }
        lastReported.put(homeKey, total);
        // Without a stored value the baseline is the total itself, so the first-ever fetch yields
        // no animated gain.
        long baseline = baselines.containsKey(homeKey)
                ? baselines.get(homeKey)
                : preferences.getLong(homeKey, total);
        baselines.put(homeKey, baseline);
        // Example: baseline 100, total 130 gives delta 30 and, with nothing rendered, gain 30 is
        // added to pending; a later total 150 gives delta 50 and gain 20; the same 150 again gives
        // gain 0.
        long delta = Math.max(0L, total - baseline);
        long rendered = deltas.containsKey(homeKey) ? deltas.get(homeKey) : 0L;
        long gain = Math.max(0L, delta - rendered);
        deltas.put(homeKey, delta);
        preferences.edit()
                .putLong(homeKey, total)
                .putLong(pendingKey, preferences.getLong(pendingKey, 0L) + gain)
                .apply();
    }

    /**
     * Returns {coinGain, growthGain} against the stored totals and overwrites them with the status
     * values. Without stored coins the coin gain falls back to status.bonus; without stored growth
     * the growth gain is 0. Example: stored coins 100 and status coins 130 give 30.
     */
    public static long[] computeRewardDeltas(SharedPreferences preferences, String prefix, RewardStatus status) {
        boolean hasBaseline = preferences.contains(prefix + ":homeCoins");
        long bonusGain = hasBaseline
                ? Math.max(0L, status.coins - preferences.getLong(prefix + ":homeCoins", status.coins))
                : Math.max(0, status.bonus);
        long expGain = preferences.contains(prefix + ":homeExp")
                ? Math.max(0L, status.exp - preferences.getLong(prefix + ":homeExp", status.exp))
                : 0L;
        preferences.edit()
                .putLong(prefix + ":homeCoins", status.coins)
                .putLong(prefix + ":homeExp", status.exp)
                .putInt(prefix + ":streak", status.streak)
                .apply();
        return new long[] {bonusGain, expGain};
    }

    public static void showPendingEffects() {
        Activity activity = activityRef.get();
        // Returns while an overlay exists or the coin button is not visible; pending amounts stay
        // stored until a later check.
        if (activity == null || activity.isFinishing() || effectView != null) {
            return;
        }
        View coinsButton = activity.findViewById(R.id.zz_reward_coins_button);
        if (coinsButton == null || !coinsButton.isShown()) {
            return;
        }
        String userId = SessionManager.getUserId();
        String babyId = SessionManager.getBabyId();
        String prefix = userId + ":" + babyId;
        SharedPreferences preferences = activity.getSharedPreferences("zz_reward_feedback", Activity.MODE_PRIVATE);
        long pendingCoins = preferences.getLong(prefix + ":pendingCoins", 0L);
        long pendingExp = preferences.getLong(prefix + ":pendingExp", 0L);
        if (pendingCoins <= 0 && pendingExp <= 0) {
            return;
        }
        effectView = new RewardEffectView(activity, pendingCoins, pendingExp);
        RewardEffectView currentEffect = effectView;
        // Subtracts exactly the amounts this effect played, keeping any gain added during the
        // animation, then checks again after 200 ms so the remainder plays next. It runs only when
        // the effect was not cancelled.
        currentEffect.onFinish = () -> {
            preferences.edit()
                    .putLong(prefix + ":pendingCoins",
                            Math.max(0, preferences.getLong(prefix + ":pendingCoins", 0) - pendingCoins))
                    .putLong(prefix + ":pendingExp",
                            Math.max(0, preferences.getLong(prefix + ":pendingExp", 0) - pendingExp))
                    .apply();
            mainHandler.postDelayed(pendingTask, 200L);
        };
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.addView(effectView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        effectView.start();
    }

    /**
     * Writes the totals straight from a status into the labels; a missing label view is skipped.
     */
    public static void showRewardTotals(Activity activity, RewardStatus status) {
        TextView coinsView = activity.findViewById(R.id.zz_reward_coins);
        TextView growthView = activity.findViewById(R.id.zz_reward_growth);
        String coinsPrefix = activity.getString(R.string.zz_reward_coins);
        String growthPrefix = activity.getString(R.string.zz_reward_growth);
        if (coinsView != null) {
            coinsView.setText(coinsPrefix + " " + status.coins);
        }
        if (growthView != null) {
            growthView.setText(growthPrefix + " " + status.exp);
        }
    }

    /**
     * value is the visible text; accessibleValue feeds the content description and tooltip,
     * letting loading states use a short and a long form.
     */
    public static void showRewardLabel(Activity activity, boolean growth, String value, String accessibleValue) {
        String prefix = activity.getString(growth ? R.string.zz_reward_growth : R.string.zz_reward_coins);
        TextView view = activity.findViewById(growth ? R.id.zz_reward_growth : R.id.zz_reward_coins);
        if (view != null) {
            view.setText(prefix + " " + value);
        }
        View button = activity.findViewById(growth ? R.id.zz_reward_growth_button : R.id.zz_reward_coins_button);
        if (button != null) {
            String description = prefix + " " + accessibleValue;
            button.setContentDescription(description);
            TooltipCompat.setTooltipText(button, description);
        }
    }

    /**
     * Replaces any running overlay; no onFinish is set, so stored pending amounts are not changed.
     */
    public static void showEffect(Activity activity, long coins, long exp) {
        if (effectView != null) {
            effectView.cancel();
        }
        effectView = new RewardEffectView(activity, coins, exp);
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.addView(effectView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        effectView.start();
    }

    // Shows placeholder labels only for values that have never been stored.
    public static void showLoadingLabels(Activity activity, String userId, String babyId,
                                         int shortLabelRes, int longLabelRes) {
        SharedPreferences preferences = activity.getSharedPreferences("zz_reward_feedback", Activity.MODE_PRIVATE);
        for (boolean growth : new boolean[] {true, false}) {
            String key = userId + ":" + babyId + (growth ? ":homeExp" : ":homeCoins");
            if (!preferences.contains(key)) {
                showRewardLabel(activity, growth, activity.getString(shortLabelRes), activity.getString(longLabelRes));
            }
        }
    }

    /**
     * Shows retry placeholders only for totals never stored; the toast appears only for a forced
     * refresh.
     */
    public static void showRetryPrompt(Activity activity, String userId, String babyId, boolean toast) {
        showLoadingLabels(activity, userId, babyId, R.string.zz_reward_short_retry, R.string.zz_reward_retry);
        if (toast) {
            Toast.makeText(activity, R.string.zz_reward_retry_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Eight-digit year-month-day number in the device's default time zone; Locale.US keeps the
     * digits ASCII so parseInt succeeds. Equality checks on it flip at local midnight.
     */
    public static int getTodayKey() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /**
     * Full-screen overlay that takes no touches or focus and is hidden from accessibility, yet
     * announces the gain once when it starts.
     */
    public static final class RewardEffectView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final long coins;
        public final long exp;
        public final float density;
        /**
         * Runs 0 to 1 over 3400 ms; progress drives every position and fade in onDraw.
         */
        public final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        public float progress;
        public Runnable onFinish;
        public boolean cancelled;

        public RewardEffectView(Activity activity, long coins, long exp) {
            super(activity);
            this.coins = coins;
            this.exp = exp;
            density = getResources().getDisplayMetrics().density;
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        public void start() {
            animator.setDuration(3400L);
            animator.addUpdateListener(v -> {
                progress = (float) v.getAnimatedValue();
                invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // onAnimationEnd also fires after cancel, so the cancelled flag is what keeps
                    // onFinish from subtracting amounts that were not fully shown.
                    animator.removeAllListeners();
                    removeFromParent();
                    if (!cancelled && onFinish != null) {
                        onFinish.run();
                    }
                }
            });
            animator.start();
            // Parts for a zero amount are empty strings, so only positive gains are spoken.
            announceForAccessibility((coins > 0
                    ? getContext().getString(R.string.zz_reward_gain, getContext().getString(R.string.zz_reward_coins), coins) : "")
                    + " "
                    + (exp > 0
                    ? getContext().getString(R.string.zz_reward_gain, getContext().getString(R.string.zz_reward_growth), exp) : ""));
        }

        public void cancel() {
            // Set before animator.cancel so the resulting onAnimationEnd skips onFinish.
            cancelled = true;
            animator.cancel();
            removeFromParent();
        }

        public final void removeFromParent() {
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
            // The static field is cleared only if it still points at this view, not at a newer
            // overlay.
            if (effectView == this) {
                effectView = null;
            }
        }

        @Override
        public void onDetachedFromWindow() {
            // Detaching mid-animation, for example when the activity is torn down, counts as a
            // cancel so pending amounts remain for a later effect.
            if (animator.isRunning()) {
                cancelled = true;
            }
            animator.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fades in over the first eighth and out over the last fifth. Example: progress 0.05
            // gives min(0.4, 4.75) = 0.4; progress 0.9 gives min(7.2, 0.5) = 0.5.
            float alpha = Math.min(1f, Math.min(progress * 8f, (1f - progress) * 5f));
            if (coins > 0) {
                float[] anchor = getAnchorPoint(R.id.zz_reward_coins_button, 0.78f);
                int coinCount = 16;
                for (int i = 0; i < coinCount; i++) {
                    // Coin i starts at i times 0.022 and its flight spans 0.58 of the run; coin 15
                    // starts at 0.33 and lands at 0.91.
                    float localProgress = (progress - i * 0.022f) / 0.58f;
                    if (localProgress < 0f || localProgress > 1f) {
                        continue;
                    }
                    // Start points sit in three columns at -18, 0 and +18 dp around the center.
                    float x0 = getWidth() * 0.5f + (i % 3 - 1) * 18f * density;
                    // Straight interpolation toward the anchor plus a sideways sine bulge, largest
                    // mid-flight, whose direction depends on i relative to 7.5.
                    float x = x0 * (1f - localProgress) + anchor[0] * localProgress
                            + (float) Math.sin(localProgress * Math.PI) * (i - 7.5f) * 9f * density;
                    // Starts 260 dp below the anchor and arcs up to 60 dp above the straight path
                    // at the midpoint.
                    float y0 = anchor[1] + 260f * density;
                    float y = y0 * (1f - localProgress) + anchor[1] * localProgress
                            - (float) Math.sin(localProgress * Math.PI) * 60f * density;
                    float size = (15f - localProgress * 7f) * density;
                    paint.setColor(getContext().getColor(R.color.zz_reward_gold));
                    // An extra fade over the last 5 percent: factor 1 at 0.95 falling to 0 at 1.0.
                    paint.setAlpha((int) (255 * alpha * (localProgress > 0.95f ? (1f - localProgress) * 20f : 1f)));
                    paint.setShader(new LinearGradient(
                            x - size, y - size, x + size, y + size,
                            0xFFFFEF9D,
                            0xFFED9F12,
                            Shader.TileMode.CLAMP));
                    canvas.drawCircle(x, y, size, paint);
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2f * density);
                    paint.setColor(getContext().getColor(R.color.zz_reward_gold_edge));
                    paint.setAlpha((int) (255 * alpha * (localProgress > 0.95f ? (1f - localProgress) * 20f : 1f)));
                    // Inner ring and vertical stroke share the edge paint; the style is reset to
                    // fill for the next coin.
                    canvas.drawCircle(x, y, size * 0.73f, paint);
                    canvas.drawLine(x, y - size * 0.4f, x, y + size * 0.4f, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                drawLabel(canvas, getContext().getString(R.string.zz_reward_gain, getContext().getString(R.string.zz_reward_coins), coins),
                        anchor[0], anchor[1] + 45f * density, alpha);
            }
            if (exp > 0) {
                float[] anchor = getAnchorPoint(R.id.zz_reward_growth_button, 0.25f);
                int starCount = 12;
                for (int i = 0; i < starCount; i++) {
                    // Star i starts at i times 0.025 and spans 0.6; star 11 runs from 0.275 to
                    // 0.875.
                    float localProgress = (progress - i * 0.025f) / 0.60f;
                    if (localProgress < 0f || localProgress > 1f) {
                        continue;
                    }
                    float x = getWidth() * 0.35f * (1f - localProgress) + anchor[0] * localProgress
                            + (float) Math.sin(localProgress * Math.PI) * (i - 5) * 7f * density;
                    // Rises from 230 dp below the anchor, shrinking from 10 dp to 5 dp.
                    float y = anchor[1] + 230f * (1f - localProgress) * density;
                    float size = (10f - localProgress * 5f) * density;
                    paint.setColor(getContext().getColor(R.color.zz_scene_link));
                    paint.setAlpha((int) (255 * alpha));
                    Path star = new Path();
                    // Ten vertices 36 degrees apart from the top, alternating full and 0.45
                    // radius, trace a five-pointed star.
                    for (int j = 0; j < 10; j++) {
                        double angle = -Math.PI / 2 + Math.PI * j / 5;
                        float radius = j % 2 == 0 ? size : size * 0.45f;
                        float px = x + (float) Math.cos(angle) * radius;
                        float py = y + (float) Math.sin(angle) * radius;
                        if (j == 0) star.moveTo(px, py); else star.lineTo(px, py);
                    }
                    star.close();
                    canvas.drawPath(star, paint);
                }
                drawLabel(canvas, getContext().getString(R.string.zz_reward_gain, getContext().getString(R.string.zz_reward_growth), exp),
                        anchor[0], anchor[1] + (65f - progress * 30f) * density, alpha);
            }
        }

        // Center of the target view relative to this overlay, or a fallback point near the top.
        public final float[] getAnchorPoint(int viewId, float fallbackX) {
            // The cast holds because the constructor only accepts an Activity.
            Activity activity = (Activity) getContext();
            View anchor = activity.findViewById(viewId);
            int[] root = new int[2];
            int[] target = new int[2];
            getLocationOnScreen(root);
            if (anchor == null || !anchor.isShown()) {
                // The fallback y is at least 90 dp, or 12 percent of the height when that is
                // larger.
                return new float[] {getWidth() * fallbackX, Math.max(90f * density, getHeight() * 0.12f)};
            }
            anchor.getLocationOnScreen(target);
            return new float[] {target[0] - root[0] + anchor.getWidth() / 2f,
                    target[1] - root[1] + anchor.getHeight() / 2f};
        }

        /**
         * Draws a rounded pill from 24 dp above the baseline to 9 dp below it, then centered text,
         * both faded by alpha.
         */
        public final void drawLabel(Canvas canvas, String text, float x, float y, float alpha) {
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(getResources().getDimension(R.dimen.zz_reward_effect_text));
            float width = paint.measureText(text);
            // Clamps the center so the text stays 12 dp inside each edge. Example: density 2,
            // width 200, view 1080 and x 1050 give min(956, 1050) = 956, then max(124, 956) = 956.
            float boundedX = Math.max(12f * density + width / 2f, Math.min(getWidth() - width / 2f - 12f * density, x));
            paint.setColor(getContext().getColor(R.color.zz_page));
            paint.setAlpha((int) (240 * alpha));
            float horizontalPadding = 9f * density;
            float top = y - 24f * density;
            float bottom = y + 9f * density;
            canvas.drawRoundRect(
                    boundedX - width / 2f - horizontalPadding,
                    top,
                    boundedX + width / 2f + horizontalPadding,
                    bottom,
                    14f * density,
                    14f * density,
                    paint);
            paint.setColor(getContext().getColor(R.color.zz_scene_link));
            paint.setAlpha((int) (255 * alpha));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, boundedX, y, paint);
        }
    }

}
