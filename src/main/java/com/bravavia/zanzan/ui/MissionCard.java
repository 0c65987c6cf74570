/*
 * Builds a paged reader for one mission JSON object inside a shared game layout. The constructor
 * inflates that layout, adds art, heading, body and status views to its stage, rebinds its buttons
 * to paging, recording and read-aloud, and then shows the first page. buildPages turns mission
 * fields into an ordered list of non-blank pages, choosing fields by the guided flag. showPage
 * redraws every widget from currentIndex, and turnPage clamps and moves that index. stopReading
 * bumps requestToken so that speech callbacks from an earlier request are dropped. Each user
 * action first checks isInteractive.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MissionCard extends LinearLayout {
    /**
     * Immutable page data: a heading, a body already trimmed by addPage, and an icon key handed to
     * ArtDrawable.
     */
    public static final class Page {
        public final String title;
        public final String body;
        public final String icon;

        public Page(String title, String body, String icon) {
            this.title = title;
            this.body = body;
            this.icon = icon;
        }
    }

    /**
     * Built once in the constructor; currentIndex always points into this list.
     */
    public final List<Page> pages;
    public final TranslatorSpeechEngine speechPlayer;
    /**
     * Extra readiness check that isInteractive runs on every button press and in the speech
     * callback.
     */
    public final BooleanSupplier windowReadySupplier;
    public final ImageView artView;
    public final TextView headingView;
    public final TextView bodyView;
    public final TextView pageLabel;
    public final ProgressBar progressBar;
    public final TextView statusView;
    public final ScrollView scrollView;
    public final View previousButton;
    public final View nextButton;
    /**
     * Starts at 0 and is changed only by turnPage, which clamps it to the list bounds.
     */
    public int currentIndex;
    // Bumped whenever reading stops so that late voice callbacks are ignored.
    public int requestToken;
    /**
     * Set by pause() and cleared by resume(); while true, isInteractive is false and every button
     * is ignored.
     */
    public boolean paused;
    /**
     * Recomputed for each page body by showPage; toggleReadAloud does nothing while it is false.
     */
    public boolean voiceAvailable;
    /**
     * True from the start of speak until its callback runs or stopReading clears it; a second hear
     * press while true stops playback instead of restarting it.
     */
    public boolean listening;

    public MissionCard(
            Context context,
            JSONObject mission,
            boolean guided,
            BooleanSupplier windowReadySupplier,
            Runnable onFocus,
            Runnable onCheck,
            Runnable onComplete) {
        super(context);
        this.windowReadySupplier = windowReadySupplier;
        this.pages = buildPages(context, mission, guided);
        this.speechPlayer = new TranslatorSpeechEngine(context);
        setOrientation(VERTICAL);
        setTag("forest-mission");

        // attachToRoot is true, so the inflated children become children of this card and the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        ZzGamePanel panel = findViewById(R.id.xp_panel);
        // The cast throws ClassCastException if workshop_stage is not a LinearLayout.
        ViewGroup stage = (LinearLayout) findViewById(R.id.workshop_stage);
        artView = new ImageView(context);
        artView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        artView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stage.addView(artView, new LinearLayout.LayoutParams(
                dimenPixels(R.dimen.zz_fm_art), dimenPixels(R.dimen.zz_fm_art)));

        LinearLayout paper = new LinearLayout(context);
        paper.setOrientation(VERTICAL);
        paper.setBackground(new GridBackground(context, GridBackground.MODE_GRID_SMALL));
        paper.setPadding(dimenPixels(R.dimen.zz_fm_paper_side), dimenPixels(R.dimen.zz_fm_paper_vertical),
                dimenPixels(R.dimen.zz_fm_paper_side), dimenPixels(R.dimen.zz_fm_paper_vertical));
        headingView = createBodyText(R.dimen.zz_fm_heading, true);
        headingView.setTag("mission-heading");
        paper.addView(headingView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bodyView = createBodyText(R.dimen.zz_fm_body, false);
        bodyView.setTag("mission-body");
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = dimenPixels(R.dimen.zz_fm_gap);
        paper.addView(bodyView, bodyParams);
        stage.addView(paper, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        pageLabel = findViewById(R.id.workshop_round);
        progressBar = findViewById(R.id.xp_progress);
        // The layout's feedback view is hidden; this card shows its messages in statusView
        // instead.
        findViewById(R.id.workshop_feedback).setVisibility(GONE);

        statusView = createBodyText(R.dimen.zz_fm_body, false);
        statusView.setBackground(new GridBackground(context, GridBackground.MODE_GRID_SMALL));
        statusView.setPadding(dimenPixels(R.dimen.zz_fm_paper_side), dimenPixels(R.dimen.zz_fm_paper_vertical),
                dimenPixels(R.dimen.zz_fm_paper_side), dimenPixels(R.dimen.zz_fm_paper_vertical));
        // A polite live region makes screen readers announce status changes such as "listening"
        // without cutting off current speech.
        statusView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dimenPixels(R.dimen.zz_fm_gap);
        stage.addView(statusView, statusParams);

        scrollView = findViewById(R.id.xp_scroll);
        // The layout's undo and reset views are reused as previous and next; their text,
        // description and tag are all replaced below.
        previousButton = findViewById(R.id.workshop_undo);
        nextButton = findViewById(R.id.workshop_reset);
        ((TextView) previousButton).setText(R.string.zz_fm_previous);
        previousButton.setContentDescription(context.getString(R.string.zz_fm_previous));
        previousButton.setTag("mission-previous");
        // The direction is only a step of -1 or +1; turnPage clamps the result and ignores presses
        // at either end.
        previousButton.setOnClickListener(view -> turnPage(-1));
        ((TextView) nextButton).setText(R.string.zz_fm_next);
        nextButton.setContentDescription(context.getString(R.string.zz_fm_next));
        nextButton.setTag("mission-next");
        nextButton.setOnClickListener(view -> turnPage(1));

        TextView recordButton = findViewById(R.id.workshop_check);
        recordButton.setText(R.string.zz_fm_record);
        recordButton.setTag("mission-record");
        recordButton.setOnClickListener(view -> {
            if (isInteractive()) {
                // Speech is stopped before onCheck runs so that reading does not continue while
                // recording.
                stopReading();
                onCheck.run();
            }
        });
        findViewById(R.id.workshop_hear).setOnClickListener(view -> toggleReadAloud());
        View helpButton = findViewById(R.id.workshop_hint);
        helpButton.setEnabled(false);
        findViewById(R.id.xp_practice).setEnabled(false);

        ((TextView) findViewById(R.id.workshop_rule)).setText(mission.optString("title"));
        // The panel's completion callback also stops speech before handing control to onComplete.
        panel.initSession("mission", mission, onFocus, () -> {
            stopReading();
            onComplete.run();
        });
        ActionButtonStyler.applyPrimaryStyle((TextView) nextButton);
        ((TextView) previousButton).setTextColor(context.getColor(R.color.zz_creation_ink));
        ((TextView) nextButton).setTextColor(context.getColor(R.color.zz_creation_ink));
        recordButton.setTextColor(context.getColor(R.color.zz_creation_cream));
        // Runs last because it touches every view field assigned above; currentIndex is still 0
        // here.
        showPage();
    }

    /**
     * Page order is goal, three mode-specific pages, numbered steps, observe, support (unguided
     * only), then transfer, and addPage skips any blank body. For example, a guided mission with
     * two teaching steps and every field filled gives 8 pages. An unguided mission with three
     * steps gives 10.
     */
    public static List<Page> buildPages(Context context, JSONObject mission, boolean guided) {
        List<Page> result = new ArrayList<>();
        addPage(result, context.getString(R.string.zz_fm_goal), mission.optString("goal"), "idea");
        if (guided) {
            addPage(result, context.getString(R.string.zz_teaching_guide_prepare), mission.optString("entrySupport"), "note");
            addPage(result, context.getString(R.string.zz_learning_guide_support), mission.optString("support"), "idea");
            addPage(result, context.getString(R.string.zz_fm_example), mission.optString("example"), "stage");
        } else {
            addPage(result, context.getString(R.string.zz_mi_readiness), mission.optString("readiness"), "note");
            addPage(result, context.getString(R.string.zz_mi_materials), mission.optString("materials"), "paint");
            addPage(result, context.getString(R.string.zz_mi_safety), mission.optString("safety"), "note");
        }
        JSONArray steps = mission.optJSONArray(guided ? "teaching" : "steps");
        // The null check means a missing array adds no step pages; step labels count from 1.
        for (int index = 0; steps != null && index < steps.length(); index++) {
            addPage(result, context.getString(R.string.zz_fm_step, index + 1), steps.optString(index), "stage");
        }
        addPage(result, context.getString(R.string.zz_mi_observe), mission.optString(guided ? "evidence" : "observation"), "clue");
        if (!guided) {
            addPage(result, context.getString(R.string.zz_mi_support), mission.optString("support"), "idea");
        }
        addPage(result, context.getString(R.string.zz_mi_transfer), mission.optString(guided ? "review" : "transfer"), "plant");
        // When every field above is blank, the title becomes the only page, shown under the goal
        // heading.
        if (result.isEmpty()) {
            addPage(result, context.getString(R.string.zz_fm_goal), mission.optString("title"), "idea");
        }
        return result;
    }

    /**
     * The body is trimmed both for the emptiness test and for storage, so a body that is only
     * whitespace adds no page.
     */
    public static void addPage(List<Page> result, String title, String body, String icon) {
        if (!body.trim().isEmpty()) {
            result.add(new Page(title, body.trim(), icon));
        }
    }

    /**
     * Static, so it can run before any card exists; it asks TileDrawable to load each of the four
     * drawables.
     */
    public static void preloadArt(Context context) {
        int[] icons = {
                R.drawable.zz_game_camp_v34,
                R.drawable.zz_creation_controls_v30,
                R.drawable.zz_word_props_v34,
                R.drawable.zz_learning_wood
        };
        for (int icon : icons) {
            TileDrawable.loadBitmap(context, icon);
        }
    }

    public final boolean isInteractive() {
        // All four conditions must hold: not paused, attached, focused window, and the supplier
        // reporting ready.
        return !paused && isAttachedToWindow() && hasWindowFocus() && windowReadySupplier.getAsBoolean();
    }

    public final int dimenPixels(int resource) {
        return getResources().getDimensionPixelSize(resource);
    }

    /**
     * Each new request gets a new token value. Example: hear sets the token to 1, a page turn
     * calls stopReading and makes it 2, and the late callback carrying 1 then returns without
     * touching the status.
     */
    public final void toggleReadAloud() {
        if (!isInteractive() || !voiceAvailable) {
            return;
        }
        if (listening) {
            stopReading();
            statusView.setText(R.string.zz_fm_note);
            return;
        }
        int token = ++requestToken;
        listening = true;
        statusView.setText(R.string.zz_fm_listening);
        Page page = pages.get(currentIndex);
        // post moves the completion onto the UI thread before any view is changed.
        speechPlayer.speak(page.body, success -> post(() -> {
            if (token != requestToken || !isInteractive()) {
                return;
            }
            listening = false;
            // A failed speak leaves the hear button enabled but shows the voice-unavailable
            // message.
            statusView.setText(success
                    ? R.string.zz_fm_note
                    : R.string.zz_fm_voice_unavailable);
        }));
    }

    public final void turnPage(int direction) {
        if (!isInteractive()) {
            return;
        }
        // Clamped to [0, size-1]. With 5 pages at index 4, +1 gives min(4, 5) = 4, the index does
        // not change, and speech keeps playing.
        int nextIndex = Math.max(0, Math.min(pages.size() - 1, currentIndex + direction));
        if (nextIndex == currentIndex) {
            return;
        }
        // Speech stops before the index changes so the old body is not read over the new page.
        stopReading();
        currentIndex = nextIndex;
        showPage();
        scrollView.scrollTo(0, 0);
        // Scrolling back to the top and announcing the heading tell both sighted and screen-reader
        // users that the page changed.
        headingView.announceForAccessibility(headingView.getText());
    }

    public final void showPage() {
        Page page = pages.get(currentIndex);
        headingView.setText(page.title);
        bodyView.setText(page.body);
        artView.setImageDrawable(new ArtDrawable(getContext(), page.icon));
        pageLabel.setText(getContext().getString(R.string.zz_fm_page, currentIndex + 1, pages.size()));
        // Max is the page count and progress is index+1, so the third of five pages shows 3/5 and
        // the last page fills the bar.
        progressBar.setMax(pages.size());
        progressBar.setProgress(currentIndex + 1);
        progressBar.setContentDescription(pageLabel.getText());
        previousButton.setEnabled(currentIndex > 0);
        nextButton.setEnabled(currentIndex + 1 < pages.size());
        // At either end the disabled button is dimmed to 0.55 alpha as well as disabled.
        previousButton.setAlpha(currentIndex > 0 ? 1f : 0.55f);
        nextButton.setAlpha(currentIndex + 1 < pages.size() ? 1f : 0.55f);
        // Voice availability is decided per page body with the "zh" argument, so the hear button
        // can change state between pages.
        voiceAvailable = Translator.hasVoiceAsset(getContext(), page.body, "zh");
        findViewById(R.id.workshop_hear).setEnabled(voiceAvailable);
        View hearButton = findViewById(R.id.workshop_hear);
        hearButton.setEnabled(voiceAvailable);
        // Without a voice asset the hear button is dimmed to 0.45 and its description switches to
        // the read-together text.
        hearButton.setAlpha(voiceAvailable ? 1f : 0.45f);
        hearButton.setContentDescription(getContext().getString(
                voiceAvailable ? R.string.zz_ct_hear : R.string.zz_fm_read_together));
        // This replaces any listening or failure message, so every redraw, including resume,
        // leaves the status at the default for the page.
        statusView.setText(voiceAvailable
                ? R.string.zz_fm_note
                : R.string.zz_fm_read_together);
    }

    @Override
    public void onDetachedFromWindow() {
        // Detaching stops speech and invalidates pending callbacks before the view leaves the
        // window.
        stopReading();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus stops speech; a callback that arrives while unfocused would already fail
        // isInteractive.
        if (!hasFocus) {
            stopReading();
        }
    }

    public void resume() {
        paused = false;
        // Redraws so voice availability and the status text are fresh after the pause.
        showPage();
    }

    public void pause() {
        paused = true;
        stopReading();
    }

    public final void stopReading() {
        // The token still increments when nothing is playing, so it can be called freely from
        // pause, detach, focus loss and page turns.
        requestToken++;
        listening = false;
        speechPlayer.stop();
    }

    /**
     * The size is a raw pixel dimension, and unlimited lines with no ellipsis let long mission
     * text wrap in full inside the scroll view.
     */
    public final TextView createBodyText(int sizeRes, boolean strong) {
        TextView result = new TextView(getContext());
        result.setTextColor(getContext().getColor(R.color.zz_creation_ink));
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(sizeRes));
        result.setTypeface(ResourcesCompat.getFont(getContext(),
                strong ? R.font.zz_misans_demibold : R.font.zz_misans_medium));
        result.setBackgroundColor(Color.TRANSPARENT);
        result.setMaxLines(Integer.MAX_VALUE);
        result.setEllipsize(null);
        return result;
    }
}
