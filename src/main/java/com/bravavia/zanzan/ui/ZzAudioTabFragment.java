/*
 * Builds the audio home screen in code. It shows a loading state first. Once the audio-tab request
 * returns, it shows a continue-listening card, a row of category shortcuts, a section header and a
 * list of rank cards. The continue card is rebuilt from the AudioPlayer's now-playing info
 * whenever the player reports a change or the fragment resumes. Its animated bars are tracked in
 * animators so they can be cancelled on rebuild or pause. Its round button either toggles the
 * current album or calls loadAlbum, which chains AlbumDetailListener, ProgressCallback and
 * resumePlayback, with requestSeq and the captured session used to drop stale async results.
 */
package com.bravavia.zanzan.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.audio.AudioPlayer;
import app.audio.Notifier;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.AlbumResponse;
import com.bravavia.zanzan.data.PlayHistoryDatabase;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.RankResponse;
import com.bravavia.zanzan.data.ZanzanApiClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.content.ContextCompat;


import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.core.widget.TextViewCompat;

/**
 * 有声主页 Fragment。
 */
public class ZzAudioTabFragment extends Fragment implements AudioPlayer.PlaybackListener {

    /**
     * Fill colour of the scroll view behind all content.
     */
    private static final int BACKGROUND_COLOR = 0xFFFFFAF3;
    private static final int SECONDARY_COLOR = 0xFF5570E5;
    private static final int DARK_TEXT_COLOR = 0xFF273B65;
    private static final int GRAY_TEXT_COLOR = 0xFF7D8CA7;

    /**
     * CATEGORY_ICONS, CATEGORY_BACKGROUNDS, CATEGORY_NAMES and CATEGORY_CODES are parallel arrays
     * read by the same index in createCategoryGrid. The loop runs over CATEGORY_ICONS.length, so
     * the other three need at least as many entries, and an entry added to one must be added to
     * all at the same position.
     */
    private static final int[] CATEGORY_ICONS = {
            R.drawable.zz_story_module_sleep,
            R.drawable.zz_story_module_idiom,
            R.drawable.zz_story_module_classic,
            R.drawable.zz_home_cat_encyclopedia,
            R.drawable.zz_english_module_song,
    };

    private static final int[] CATEGORY_BACKGROUNDS = {
            R.drawable.zz_bg_cat_blue,
            R.drawable.zz_bg_cat_pink,
            R.drawable.zz_bg_cat_green,
            R.drawable.zz_bg_cat_rose,
            R.drawable.zz_bg_cat_yellow,
    };

    private static final int[] CATEGORY_NAMES = {
            R.string.audio_cat_bedtime,
            R.string.audio_cat_idiom,
            R.string.audio_cat_classic,
            R.string.audio_cat_science,
            R.string.audio_cat_song,
    };

    /**
     * Sent as the "code" extra to ZzHomeMoreActivity when the matching category cell is tapped.
     */
    private static final String[] CATEGORY_CODES = {
            "bedtime", "idiom", "classic", "kepu", "song",
    };

    /**
     * Vertical root inside the scroll view; the loading, error and home content all replace each
     * other inside it.
     */
    private LinearLayout container;
    /**
     * Set each time home data is rendered and passed to buildContinueItem on every refresh.
     */
    private RankResponse.RankData playlistData;
    /**
     * Holds every infinite bar animator started by createPlayingBars; stopAnimations cancels them
     * and empties the list.
     */
    private final List<Animator> animators = new ArrayList<>();
    /**
     * Bumped by loadAlbum before each album request. AlbumDetailListener and ProgressCallback
     * compare their captured id against it and give up once a later request has started. Only
     * equality is tested, so wrap-around on overflow does not break the check.
     */
    int requestSeq = 0;

    /**
     * Holder for the continue-listening card. It stays null until showHomeDataUi runs, and
     * refreshContinueCard returns early while it is null.
     */
    FrameLayout continueCard;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // No layout file is inflated; fillViewport stretches the content to the full height even
        // when only a short loading or error state is shown.
        NestedScrollView scrollView = new NestedScrollView(getContext());
        scrollView.setBackgroundColor(BACKGROUND_COLOR);
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.container = new LinearLayout(getContext());
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.container.setPadding(0, 0, 0, dpToPx(100));
        this.container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(this.container);

        // 先展示加载态
        StateViews.showLoadingState(this.container);
        // The request starts on every onCreateView, so recreating the view reloads the tab from
        // the network.
        loadHomeData();

        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player listener is held only between onResume and onPause; refreshing here picks up
        // playback changes that happened while no listener was registered.
        AudioPlayer.getInstance(getContext()).addListener(this);
        refreshContinueCard();
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioPlayer.getInstance(getContext()).removeListener(this);
        // Cancels the endless bar animations while the fragment is not resumed; the next onResume
        // calls refreshContinueCard, which rebuilds the card and starts fresh bars.
        stopAnimations();
    }

    /**
     * All player callbacks rebuild the continue card, so its kicker text, button glyph and bars
     * follow play, pause, prepare and track changes.
     */
    @Override
    public void onStateChanged() {
        refreshContinueCard();
    }

    @Override
    public void onTrackChanged(int chapterIndex) {
        refreshContinueCard();
    }

    @Override
    public void onPrepared() {
        refreshContinueCard();
    }

    @Override
    public void onNextTrack(int chapterIndex) {
        Notifier.notifyListener(this, chapterIndex);
    }

    /**
     * Fetches the audio tab and renders it. Callbacks may arrive after the fragment detaches, so
     * each path checks isAdded before touching views.
     */
    private void loadHomeData() {
        ZanzanApiClient.getInstance().fetchAudioTab(new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object source, Object model) {
                // A model that is not a RankResponse, or one with null data, leaves the current
                // state on screen (normally the loading state) unchanged.
                if (model instanceof RankResponse) {
                    RankResponse.RankData data = ((RankResponse) model).getDatas();
                    if (data != null && isAdded()) {
                        showHomeDataUi(data);
                    }
                }
            }

            @Override
            public void onFail(Object source, String error) {
                if (!isAdded()) {
                    return;
                }
                // isAdded is checked both before posting and inside the runnable, because the
                // fragment can detach between the two.
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        // Retry swaps the error state for the loading state and repeats the whole
                        // request.
                        StateViews.showErrorState(container, new Runnable() {
                            @Override
                            public void run() {
                                StateViews.showLoadingState(container);
                                loadHomeData();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The order matters here. removeAllViews clears the loading state, and the continue card
     * holder is added first so it sits at the top. refreshContinueCard then either fills the
     * holder or sets it to GONE.
     */
    private void showHomeDataUi(RankResponse.RankData data) {
        this.playlistData = data;
        this.container.removeAllViews();

        this.continueCard = new FrameLayout(getContext());
        this.continueCard.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.container.addView(this.continueCard);
        refreshContinueCard();

        this.container.addView(createCategoryGrid());

        // The header's action text opens the all-audio list through openAllAudioPage.
        this.container.addView(createSectionHeader("\ud83c\udfa7  \u70ed\u95e8\u64ad\u5355", "\u5168\u90e8\u97f3\u9891 \u203a", new Runnable() {
            @Override
            public void run() {
                openAllAudioPage();
            }
        }));

        // The rank cards go into their own vertical list, so the empty state can replace only this
        // list while the card, categories and header stay.
        LinearLayout playlistList = new LinearLayout(getContext());
        playlistList.setOrientation(LinearLayout.VERTICAL);
        playlistList.setClipChildren(false);
        playlistList.setClipToPadding(false);
        playlistList.setBackgroundColor(0x00000000);
        playlistList.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int listMarginH = getResources().getDimensionPixelSize(R.dimen.audio_tab_playlist_list_margin_horizontal);
        listParams.leftMargin = listMarginH;
        listParams.rightMargin = listMarginH;
        listParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.audio_tab_playlist_list_margin_bottom);
        playlistList.setLayoutParams(listParams);
        this.container.addView(playlistList);

        // A null or empty rank list shows the empty state inside the list. Its retry action
        // reloads the whole container, not just the list.
        List<RankResponse.RankItem> rankCards = (data != null) ? data.rank : null;
        if (rankCards == null || rankCards.isEmpty()) {
            StateViews.showEmptyState(playlistList, new Runnable() {
                @Override
                public void run() {
                    StateViews.showLoadingState(container);
                    loadHomeData();
                }
            });
        } else {
            for (int i = 0; i < rankCards.size(); i++) {
                final RankResponse.RankItem item = rankCards.get(i);
                // createRankCard always sets LinearLayout.LayoutParams, which is what makes this
                // cast valid.
                View card = createRankCard(item);
                LinearLayout.LayoutParams cardParams =
                        (LinearLayout.LayoutParams) card.getLayoutParams();
                // Only cards after the first get the gap as a top margin, so three cards produce
                // two gaps and nothing above the first.
                if (i > 0) {
                    cardParams.topMargin = getResources().getDimensionPixelSize(R.dimen.audio_tab_playlist_card_gap);
                }
                playlistList.addView(card);
            }
        }
    }

    /**
     * Builds the gradient card for the album in item. isPlaying picks the kicker text, whether
     * animated bars precede it, and the glyph on the round button.
     */
    private View createContinueCard(RankResponse.RankItem item, final boolean isPlaying) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(18), dpToPx(16));
        GradientDrawable cardBackground = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFA79BE0, 0xFF8E97DD});
        cardBackground.setCornerRadius(dpToPx(20));
        card.setBackground(cardBackground);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.leftMargin = dpToPx(16);
        cardParams.rightMargin = dpToPx(16);
        cardParams.bottomMargin = dpToPx(16);
        card.setLayoutParams(cardParams);

        FrameLayout coverFrame = new FrameLayout(getContext());
        coverFrame.setBackgroundColor(0x33FFFFFF);
        coverFrame.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(56), dpToPx(56)));
        final int cornerPx = dpToPx(14);
        coverFrame.setClipToOutline(true);
        // Clipping to this outline rounds the cover corners. The outline is computed from the
        // view's own width and height, so it matches whatever size is measured.
        coverFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerPx);
            }
        });
        ImageView coverImage = new ImageView(getContext());
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        coverFrame.addView(coverImage);
        // No image is requested for a null or empty URL, so the translucent frame colour shows
        // instead.
        if (item.coverUrl != null && item.coverUrl.length() > 0) {
            com.bumptech.glide.Glide.with(this)
                    .load(item.coverUrl)
                    .transform(new CenterCrop())
                    .into(coverImage);
        }
        card.addView(coverFrame);

        LinearLayout textColumn = new LinearLayout(getContext());
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take the space left between the cover and
        // the 52dp button; the single-line title ellipsizes inside it.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = dpToPx(14);
        textParams.rightMargin = dpToPx(12);
        textColumn.setLayoutParams(textParams);

        TextView kicker = new TextView(getContext());
        kicker.setText(isPlaying ? "\u6b63\u5728\u6536\u542c" : "\u7ee7\u7eed\u6536\u542c");
        kicker.setTextColor(0xCCFFFFFF);
        kicker.setTextSize(12.5f);

        LinearLayout kickerRow = new LinearLayout(getContext());
        kickerRow.setOrientation(LinearLayout.HORIZONTAL);
        kickerRow.setGravity(Gravity.CENTER_VERTICAL);
        if (isPlaying) {
            kickerRow.addView(createPlayingBars());
        }
        kickerRow.addView(kicker);
        textColumn.addView(kickerRow);

        TextView titleView = new TextView(getContext());
        titleView.setText(orEmpty(item.title));
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(19f);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dpToPx(5);
        titleView.setLayoutParams(titleParams);
        textColumn.addView(titleView);

        card.addView(textColumn);

        TextView continueButton = new TextView(getContext());
        continueButton.setText(isPlaying ? "\u275a\u275a" : "\u25b6");
        continueButton.setTextColor(0xFF7A6FC7);
        continueButton.setTextSize(22f);
        continueButton.setGravity(Gravity.CENTER);
        int buttonSize = dpToPx(52);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(0xFFFFFFFF);
        // A corner radius of half the side turns the square button into a circle.
        buttonBackground.setCornerRadius(buttonSize / 2f);
        continueButton.setBackground(buttonBackground);
        continueButton.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        card.addView(continueButton);

        // Tapping the card outside the button opens the player screen for the album, sending a
        // null id or title as an empty string.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ZzAudioPlayerActivity.class);
                intent.putExtra("albumId", orEmpty(item.albumId));
                intent.putExtra("title", orEmpty(item.title));
                startActivity(intent);
            }
        });

        // If the player already has this album and is prepared, the button only toggles play and
        // pause. Otherwise loadAlbum fetches the album and resumes from saved progress, which also
        // covers a current album that is not yet prepared.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioPlayer player = AudioPlayer.getInstance(getContext());
                if (player.isAlbumPlaying(item.albumId) && player.isPreparedNow()) {
                    player.togglePlayPause();
                } else {
                    loadAlbum(item.albumId);
                }
            }
        });

        return card;
    }

    /**
     * Builds three thin bars, each scaled vertically between 0.35 and 1 in an endless reverse
     * loop. Differing durations and start delays of 0, 90 and 180 ms keep them out of step.
     */
    private View createPlayingBars() {
        LinearLayout bars = new LinearLayout(getContext());
        bars.setOrientation(LinearLayout.HORIZONTAL);
        bars.setGravity(Gravity.BOTTOM);
        LinearLayout.LayoutParams barsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(14));
        barsParams.rightMargin = dpToPx(6);
        bars.setLayoutParams(barsParams);

        int[] durations = {360, 520, 440};
        for (int i = 0; i < 3; i++) {
            View bar = new View(getContext());
            GradientDrawable barBackground = new GradientDrawable();
            barBackground.setColor(0xFFFFFFFF);
            barBackground.setCornerRadius(dpToPx(2));
            bar.setBackground(barBackground);
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(dpToPx(3), dpToPx(14));
            barParams.rightMargin = dpToPx(2);
            bar.setLayoutParams(barParams);
            // The pivot sits at the bar's bottom edge, equal to its 14dp height, so scaling
            // shrinks the bar toward the baseline instead of toward its middle.
            bar.setPivotY(dpToPx(14));
            bars.addView(bar);

            ObjectAnimator animator = ObjectAnimator.ofFloat(bar, "scaleY", 0.35f, 1f);
            animator.setDuration(durations[i]);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setRepeatMode(ObjectAnimator.REVERSE);
            animator.setStartDelay(i * 90L);
            animator.start();
            // Recorded so stopAnimations can cancel it when the card is rebuilt or the fragment
            // pauses.
            animators.add(animator);
        }
        return bars;
    }

    private View createEmptyView() {
        TextView emptyView = new TextView(getContext());
        emptyView.setText("\u6682\u65e0\u64ad\u5355");
        emptyView.setTextColor(0xFF7D8CA7);
        emptyView.setTextSize(13f);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(0, dpToPx(24), 0, dpToPx(24));
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return emptyView;
    }

    /**
     * Exceptions from cancel are swallowed so one failing animator cannot stop the rest from being
     * cancelled. The list is then cleared so cancelled animators are not kept.
     */
    private void stopAnimations() {
        for (Animator animator : animators) {
            try {
                animator.cancel();
            } catch (Exception ignore) { }
        }
        animators.clear();
    }

    /**
     * Rebuilds the card from scratch on each call. Old bars are cancelled first because their
     * views are about to be removed; the card is then shown with the current item, or hidden when
     * there is none.
     */
    private void refreshContinueCard() {
        if (this.continueCard == null) {
            return;
        }
        stopAnimations();
        this.continueCard.removeAllViews();

        RankResponse.RankItem continueItem = buildContinueItem(this.playlistData);
        if (continueItem != null) {
            this.continueCard.addView(createContinueCard(continueItem, isPlayingAlbum(continueItem)));
            this.continueCard.setVisibility(View.VISIBLE);
        } else {
            this.continueCard.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the album id, title and cover only from the player's now-playing info. With nothing
     * playing, or no album id, it returns null and the card is hidden.
     */
    private RankResponse.RankItem buildContinueItem(RankResponse.RankData data) {
        AudioPlayer.NowPlayingInfo nowPlaying =
                AudioPlayer.getInstance(getContext()).getNowPlayingInfo();
        if (nowPlaying == null || !nowPlaying.hasAlbumId()) {
            return null;
        }
        RankResponse.RankItem item = new RankResponse.RankItem();
        item.albumId = nowPlaying.albumId;
        item.title = nowPlaying.title;
        item.coverUrl = nowPlaying.coverUrl;
        return item;
    }

    /**
     * True only when item is non-null, the player holds this album and it is playing right now. A
     * paused album still gets the card, shown as not playing.
     */
    private boolean isPlayingAlbum(RankResponse.RankItem item) {
        AudioPlayer player = AudioPlayer.getInstance(getContext());
        return item != null && player.isAlbumPlaying(item.albumId) && player.isPlayingNow();
    }

    /**
     * True only when session is non-null and its userKey equals the current session's userKey. It
     * is used to drop async results and dialog choices once the session has changed.
     */
    boolean isSameAlbum(ProfileStore.Session session) {
        return session != null && session.userKey.equals(ProfileStore.currentSession().userKey);
    }

    /**
     * Each cell is inflated from a layout resource and filled from the four category arrays at the
     * same index. The label is resolved once, so the same text serves as content description and
     * as the title extra.
     */
    private View createCategoryGrid() {
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.HORIZONTAL);
        grid.setBaselineAligned(false);
        grid.setPadding(0, dpToPx(6), 0, dpToPx(8));
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.bottomMargin = dpToPx(8);
        grid.setLayoutParams(gridParams);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < CATEGORY_ICONS.length; i++) {
            final String code = CATEGORY_CODES[i];
            final String label = getString(CATEGORY_NAMES[i]);
            // attachToRoot is false, so the cell gets layout params built for grid but is added
            // explicitly at the end of the loop.
            View cell = inflater.inflate(R.layout.zz_view_category_cell, grid, false);

            FrameLayout iconWrap = (FrameLayout) cell.findViewById(R.id.category_icon_wrap);
            ImageView iconView = (ImageView) cell.findViewById(R.id.category_icon);
            TextView nameView = (TextView) cell.findViewById(R.id.category_name);

            iconWrap.setBackgroundResource(CATEGORY_BACKGROUNDS[i]);
            iconView.setImageResource(CATEGORY_ICONS[i]);
            iconView.setContentDescription(label);
            nameView.setText(CATEGORY_NAMES[i]);
            TextViewCompat.setLineHeight(nameView, dpToPx(24));

            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ZzHomeMoreActivity.class);
                    intent.putExtra("code", code);
                    intent.putExtra("title", label);
                    startActivity(intent);
                }
            });

            grid.addView(cell);
        }

        return grid;
    }

    /**
     * The title has weight 1, which pushes the action text to the right edge. The action is
     * clickable only when onAction is non-null.
     */
    private View createSectionHeader(String title, String actionText, final Runnable onAction) {
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.leftMargin = dpToPx(18);
        headerParams.rightMargin = dpToPx(18);
        headerParams.topMargin = dpToPx(6);
        headerParams.bottomMargin = dpToPx(12);
        header.setLayoutParams(headerParams);

        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(0xFF273B65);
        titleView.setTextSize(19f);
        titleView.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleView.setLayoutParams(titleParams);

        TextView moreView = new TextView(getContext());
        moreView.setText(actionText);
        moreView.setTextColor(ContextCompat.getColor(requireContext(), R.color.audio_tab_more_text));
        moreView.setTextSize(13f);
        moreView.setPadding(dpToPx(8), dpToPx(6), dpToPx(2), dpToPx(6));
        if (onAction != null) {
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction.run();
                }
            });
        }

        header.addView(titleView);
        header.addView(moreView);
        return header;
    }

    /**
     * Builds one row of the rank list: a rounded cover, the title, a subtitle from
     * buildAlbumSubtitle and a play icon. The whole card is the click target and opens the player
     * screen for the album; the icon has no listener of its own.
     */
    private View createRankCard(final RankResponse.RankItem item) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setClipChildren(false);
        card.setClipToPadding(false);
        card.setPadding(dpToPx(10), dpToPx(12), dpToPx(10), dpToPx(12));
        card.setBackgroundResource(R.drawable.zz_selector_audio_tab_playlist_card);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        card.setLayoutParams(cardParams);

        FrameLayout coverFrame = new FrameLayout(getContext());
        coverFrame.setBackgroundColor(0xFFEAE4DA);
        coverFrame.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(56), dpToPx(56)));
        final int cornerPx = dpToPx(16);
        coverFrame.setClipToOutline(true);
        coverFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerPx);
            }
        });

        ImageView coverImage = new ImageView(getContext());
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        coverFrame.addView(coverImage);

        if (item.coverUrl != null && item.coverUrl.length() > 0) {
            com.bumptech.glide.Glide.with(this)
                    .load(item.coverUrl)
                    .transform(new CenterCrop())
                    .into(coverImage);
        }
        card.addView(coverFrame);

        LinearLayout textColumn = new LinearLayout(getContext());
        textColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = dpToPx(12);
        textParams.rightMargin = dpToPx(8);
        textColumn.setLayoutParams(textParams);

        TextView titleView = new TextView(getContext());
        titleView.setText(orEmpty(item.title));
        titleView.setTextColor(0xFF273B65);
        titleView.setTextSize(15.5f);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(titleView);

        TextView subtitleView = new TextView(getContext());
        // An empty subtitle still leaves the leading prefix and a space on this line.
        subtitleView.setText("\ud83c\udfa7 " + buildAlbumSubtitle(item));
        subtitleView.setTextColor(0xFF7D8CA7);
        subtitleView.setTextSize(12.5f);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dpToPx(6);
        subtitleView.setLayoutParams(subtitleParams);
        textColumn.addView(subtitleView);

        card.addView(textColumn);

        ImageView playButton = new ImageView(getContext());
        playButton.setImageResource(R.drawable.zz_home_recent_play);
        playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        playButton.setContentDescription(getString(R.string.audio_play_button_desc));
        // The play icon's size, padding and elevation come from dimension resources. The
        // BACKGROUND outline provider makes the elevation shadow follow the drawable's shape.
        int playSize = getResources().getDimensionPixelSize(R.dimen.audio_tab_rank_play_size);
        int playPadding = getResources().getDimensionPixelSize(R.dimen.audio_tab_rank_play_padding);
        playButton.setPadding(playPadding, playPadding, playPadding, playPadding);
        playButton.setBackgroundResource(R.drawable.zz_bg_drama_rank_play);
        playButton.setElevation(getResources().getDimension(R.dimen.audio_tab_rank_play_elevation));
        playButton.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        playButton.setLayoutParams(new LinearLayout.LayoutParams(playSize, playSize));
        card.addView(playButton);

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ZzAudioPlayerActivity.class);
                intent.putExtra("albumId", orEmpty(item.albumId));
                intent.putExtra("title", orEmpty(item.title));
                startActivity(intent);
            }
        });

        return card;
    }

    /**
     * Maps null to an empty string, so intent extras and TextViews never receive null from item
     * fields.
     */
    private String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Joins up to three parts, each added only when present: the chapter-count phrase when
     * totalChapter is above 1, then ageTier, then cat. The separator goes only between non-empty
     * parts. For example, totalChapter 1 with only cat set yields just cat, while totalChapter 12
     * with both strings set yields three joined parts.
     */
    private static String buildAlbumSubtitle(RankResponse.RankItem item) {
        StringBuilder subtitle = new StringBuilder();
        if (item.totalChapter > 1) {
            subtitle.append("\u5171 ").append(item.totalChapter).append(" \u96c6");
        }
        if (item.ageTier != null && item.ageTier.length() > 0) {
            if (subtitle.length() > 0) {
                subtitle.append(" \u00b7 ");
            }
            subtitle.append(item.ageTier);
        }
        if (item.cat != null && item.cat.length() > 0) {
            if (subtitle.length() > 0) {
                subtitle.append(" \u00b7 ");
            }
            subtitle.append(item.cat);
        }
        return subtitle.toString();
    }

    /**
     * Opens the more-list screen with the fixed code "audioStories".
     */
    private void openAllAudioPage() {
        Intent intent = new Intent(getActivity(), ZzHomeMoreActivity.class);
        intent.putExtra("code", "audioStories");
        intent.putExtra("title", "\u5168\u90e8\u97f3\u9891");
        startActivity(intent);
    }

    private void openPlayer(String title) {
        Intent intent = new Intent(getActivity(), ZzPlayerActivity.class);
        intent.putExtra("title", title != null ? title : "");
        startActivity(intent);
    }

    /**
     * A null or empty album id does nothing. The counter is bumped before the request, so any
     * listener from an earlier call now holds an outdated id. The session is captured now so a
     * later session change can be detected.
     */
    private void loadAlbum(String albumId) {
        if (albumId == null || albumId.length() == 0) {
            return;
        }
        int requestId = ++requestSeq;
        AudioPlayer audioPlayer = AudioPlayer.getInstance(getContext());
        ProfileStore store = ProfileStore.getInstance(getContext());
        ProfileStore.Session session = ProfileStore.currentSession();
        ZanzanApiClient.getInstance().fetchAudioPlay(albumId,
                new AlbumDetailListener(this, requestId, session, store, albumId, audioPlayer));
    }

    /**
     * Chooses where playback starts from the saved record. No record, or one without a content id,
     * plays chapter index 0 from the start. A finished record calls startPlayback with the restart
     * duration in milliseconds. A position under 5 seconds plays the saved chapter from the start;
     * otherwise a dialog asks whether to continue or start over. Every path ends with
     * refreshContinueCard.
     */
    void resumePlayback(
            final String albumId,
            final AudioPlayer player,
            final ProfileStore store,
            final ProfileStore.Session session,
            final AlbumResponse.AlbumData album,
            PlayHistoryDatabase.HistoryItem history) {
        if (history == null || !history.hasContentId()) {
            player.playFromPosition(album.getAlbum(), album.getChapters(), 0, 0);
            refreshContinueCard();
            return;
        }
        // history.chapterIndex is matched as a chapter number, the same kind of value that
        // saveRecord below stores through chapterNoOf.
        final int selectedChapterIndex = findChapterIndex(album.getChapters(), history.chapterIndex);
        // Negative saved positions are clamped to 0.
        final int resumePositionSec = Math.max(0, history.positionSec);
        if (history.finished == 1) {
            // Uses the saved duration when it is positive, otherwise the larger of the saved
            // position and the chapter's duration. Example: durationSec 0, position 300 and
            // chapter duration 280 give 300, which is passed as 300000 ms.
            int restartDuration = history.durationSec > 0
                    ? history.durationSec
                    : Math.max(resumePositionSec, album.getChapters().get(selectedChapterIndex).duration);
            player.startPlayback(album.getAlbum(), album.getChapters(), selectedChapterIndex,
                    restartDuration * 1000,
                    true);
            refreshContinueCard();
            return;
        }
        if (resumePositionSec < 5) {
            player.playFromPosition(album.getAlbum(), album.getChapters(), selectedChapterIndex, 0);
            refreshContinueCard();
            return;
        }

        // The dialog cannot be cancelled, so one of the two buttons must be chosen. Its message
        // shows the chapter number and the position as minutes:seconds.
        new CustomDialog.Builder(requireContext())
                .setTitle(R.string.play_progress_continue_listening)
                .setMessage(getString(R.string.play_progress_listening_message,
                        chapterNoOf(album.getChapters(), selectedChapterIndex),
                        formatDuration(resumePositionSec)))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.play_progress_from_start),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Rechecked here because the session may change while the dialog
                                // is open.
                                if (!isSameAlbum(session)) {
                                    return;
                                }
                                // Starting over first stores the record for this chapter with
                                // position 0, then plays the chapter from the start.
                                store.saveRecord(session, "audio", albumId,
                                        album.getAlbum().title, album.getAlbum().coverUrl,
                                        chapterNoOf(album.getChapters(), selectedChapterIndex), 0,
                                        history.durationSec, false);
                                player.playFromPosition(album.getAlbum(), album.getChapters(), selectedChapterIndex, 0);
                                refreshContinueCard();
                            }
                        })
                .setPositiveButton(getString(R.string.play_progress_continue),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isSameAlbum(session)) {
                                    return;
                                }
                                // Continuing converts the saved seconds to milliseconds, so 95 s
                                // becomes 95000.
                                player.playFromPosition(album.getAlbum(), album.getChapters(), selectedChapterIndex,
                                        resumePositionSec * 1000);
                                refreshContinueCard();
                            }
                        })
                .show();
    }

    /**
     * Uses the chapter's own no when it is positive, else falls back to the 1-based position;
     * index 0 with no 0 gives 1.
     */
    private int chapterNoOf(List<AlbumResponse.ChapterInfo> chapters, int index) {
        int no = chapters.get(index).no;
        return no > 0 ? no : index + 1;
    }

    /**
     * Looks for a chapter whose number equals chapterNo; if none matches, it treats chapterNo as
     * 1-based and clamps it into range. With 10 chapters numbered 1 to 10, chapterNo 3 gives index
     * 2, chapterNo 15 gives min(14, 9) = 9, and chapterNo 0 gives max(0, -1) = 0. chapters must be
     * non-empty, which AlbumDetailListener checks.
     */
    private int findChapterIndex(List<AlbumResponse.ChapterInfo> chapters, int chapterNo) {
        for (int i = 0; i < chapters.size(); i++) {
            if (chapterNoOf(chapters, i) == chapterNo) {
                return i;
            }
        }
        return Math.max(0, Math.min(chapterNo - 1, chapters.size() - 1));
    }

    /**
     * Minutes are not capped at 60 and seconds are zero-padded: 125 gives 2:05, 3725 gives 62:05,
     * and negative input gives 0:00.
     */
    private String formatDuration(int seconds) {
        int safeSeconds = Math.max(0, seconds);
        int minutes = safeSeconds / 60;
        int remain = safeSeconds % 60;
        return minutes + ":" + String.format(Locale.US, "%02d", remain);
    }

    /**
     * Multiplies by display density and truncates toward zero: 16dp at density 2.75 is 44px, and
     * 3dp at 1.5 is 4px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
