/*
 * Shows a category landing page built entirely in code, with no layout XML. onCreate reads the
 * title and category extras, builds the page (header plus a scrolling content column) and shows a
 * pulsing skeleton, then asks ZanzanApiClient for the category's sections. contentLayout is the
 * one container that holds either the skeleton, the empty message or the real sections; each of
 * those states clears it first, and clearLoadingAnimation stops the skeleton pulse before it is
 * replaced. Each non-empty section becomes a titled horizontal row of cards, and tapping a card
 * opens the audio or video player depending on the item's content type.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ContentResponse;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.List;
import java.util.Locale;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * 分类专题页：根节点使用 zz_finish_page 背景，各分区横向展示内容卡片。
 */
public class ZzCategoryActivity extends ZzBaseActivity {
    /**
     * Intent extra keys read in onCreate; TITLE_EXTRA is also reused as the title key when this
     * screen launches a player.
     */
    public static final String TITLE_EXTRA = "title";
    public static final String ICON_EXTRA = "icon";
    public static final String CATEGORY_EXTRA = "cat";
    public static final String CATEGORY_KEY_EXTRA = "catKey";

    public static final int HEADER_BACKGROUND_COLOR = 0xFFFFFAF3;
    public static final int TITLE_TEXT_COLOR = 0xFF273B65;
    public static final int BACK_BUTTON_COLOR = 0xFF5570E5;
    public static final int SUBTITLE_TEXT_COLOR = 0xFF7D8CA7;

    /**
     * Cover background colors, picked with the card index modulo the array length; a card shows
     * its color until its image loads, or keeps it when it has no cover URL.
     */
    public static final int[] CARD_COLORS = {
            0xFFBFE3D2, // 淡绿
            0xFFF7E2A8, // 淡黄
            0xFFD9CCF2, // 淡紫
            0xFFF4C6D6, // 淡粉
    };

    /**
     * Created in buildPage, so buildPage must run before any loading, empty or section state is
     * shown.
     */
    public LinearLayout contentLayout;
    public View rootView;
    public String categoryName;
    public String categoryKey;
    /**
     * The skeleton container whose animation is running, or null when no skeleton is shown.
     */
    public View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra(TITLE_EXTRA);
        categoryName = intent.getStringExtra(CATEGORY_EXTRA);
        categoryKey = intent.getStringExtra(CATEGORY_KEY_EXTRA);
        // When the cat extra is missing or empty, the title is used as the category name for the
        // request.
        if (categoryName == null || categoryName.length() == 0) {
            categoryName = title;
        }

        View page = buildPage(title == null ? "分类" : title);
        setContentView(page);
        // Asks for insets again after the content view is set, so the listener installed in
        // buildPage runs and applies the status-bar top padding.
        if (rootView != null) {
            rootView.requestApplyInsets();
        }
        // Must follow setContentView(page), because showLoadingState needs the contentLayout that
        // buildPage creates.
        showLoadingState();
        loadCategoryItems();
    }

    private void loadCategoryItems() {
        // Passes the key, the name and 100 through unchanged. A ContentResponse result is
        // rendered; any other result type or a failure shows the empty message.
        ZanzanApiClient.getInstance().fetchCategoryLanding(categoryKey, categoryName, 100, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object callBackTag, Object t) {
                if (t instanceof ContentResponse) {
                    applyCategoryItems(((ContentResponse) t).getDatas());
                } else {
                    showEmptyState();
                }
            }

            @Override
            public void onFail(Object callBackTag, String reason) {
                showEmptyState();
            }
        });
    }

    /**
     * Builds a vertical page: a header with the back button on the start side and the title
     * centered, then a ScrollView holding contentLayout. Stores the page in rootView.
     */
    public final View buildPage(String title) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundResource(R.drawable.zz_finish_page);
        page.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        RelativeLayout header = new RelativeLayout(this);
        header.setBackgroundColor(HEADER_BACKGROUND_COLOR);
        header.setPadding(dp(8), dp(8), dp(8), dp(8));
        header.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView backButton = TextViewFactory.createStyledTextView(this);
        backButton.setText("‹");
        backButton.setTextColor(BACK_BUTTON_COLOR);
        backButton.setTextSize(26);
        backButton.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.zz_misans_demibold));
        backButton.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(dp(40), dp(40));
        backParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton.setLayoutParams(backParams);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        header.addView(backButton);

        TextView titleView = TextViewFactory.createStyledTextView(this);
        titleView.setText(title);
        titleView.setTextColor(TITLE_TEXT_COLOR);
        titleView.setTextSize(18);
        titleView.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.zz_misans_demibold));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(titleParams);
        header.addView(titleView);

        page.addView(header);

        ScrollView scrollView = new ScrollView(this);
        // Stretches the content to the viewport height, so the short empty or loading states still
        // fill the area under the header.
        scrollView.setFillViewport(true);
        // Height 0 with weight 1 makes the scroll area take all the height left below the header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(0, dp(6), 0, dp(20));
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        scrollView.addView(contentLayout);
        page.addView(scrollView);

        // 系统栏顶部 inset 作为根布局的上内边距，内容不被状态栏遮挡
        page.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Only the top padding is replaced and the other three are kept, so applying
                // insets again does not stack padding.
                v.setPadding(
                        v.getPaddingLeft(),
                        insets.getSystemWindowInsetTop(),
                        v.getPaddingRight(),
                        v.getPaddingBottom()
                );
                return insets;
            }
        });

        rootView = page;
        return page;
    }


    /**
     * Ignores results that arrive after the screen is closing. Skips null sections and sections
     * with no items. cardIndex counts only the sections actually added: for sections [empty A, B,
     * C], B gets 0 and C gets 1. If every section is skipped, the empty message is shown instead.
     */
    public final void applyCategoryItems(List<ContentResponse.ContentSection> datas) {
        if (isFinishing() || isDestroyed()){
            return;
        }
        clearLoadingAnimation();
        contentLayout.removeAllViews();
        if (datas == null || datas.isEmpty()) {
            showEmptyState();
        }else {
            int cardIndex = 0;
            for (ContentResponse.ContentSection group : datas) {
                if (group == null || group.items == null || group.items.isEmpty()) {
                    continue;
                }
                // A null section title is shown as "精选".
                contentLayout.addView(buildSection(group.title == null ? "精选" : group.title, group.subtitle, group.items, cardIndex));
                cardIndex++;
            }
            if (contentLayout.getChildCount() == 0) {
                showEmptyState();
            }
        }

    }

    /**
     * Also drops the skeleton and any earlier sections, so it can be called from any state,
     * including a failed load.
     */
    public final void showEmptyState() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        clearLoadingAnimation();
        contentLayout.removeAllViews();
        TextView empty = TextViewFactory.createStyledTextView(this);
        empty.setText("暂无内容");
        empty.setTextColor(0xFF9AA6A0);
        empty.setTextSize(13);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, dp(60), 0, dp(60));
        empty.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        contentLayout.addView(empty);
    }

    /**
     * The title's bottom padding is 12dp when there is no subtitle; otherwise it is 2dp and the
     * subtitle carries the 12dp, so the gap above the cards stays the same either way.
     */
    public final View buildSection(String sectionTitle, String subtitle, final List<ContentResponse.ContentItem> items, int firstCardIndex) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        sectionParams.topMargin = dp(16);
        section.setLayoutParams(sectionParams);

        TextView title = TextViewFactory.createStyledTextView(this);
        title.setText(sectionTitle);
        title.setTextColor(TITLE_TEXT_COLOR);
        title.setTextSize(17);
        title.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.zz_misans_demibold));
        title.setPadding(dp(18), 0, dp(18), subtitle == null || subtitle.length() <= 0 ? dp(12) : dp(2));
        section.addView(title);

        if (subtitle != null && subtitle.length() > 0) {
            TextView subtitleView = TextViewFactory.createStyledTextView(this);
            subtitleView.setText(subtitle);
            subtitleView.setTextColor(SUBTITLE_TEXT_COLOR);
            subtitleView.setTextSize(12);
            subtitleView.setPadding(dp(18), 0, dp(18), dp(12));
            section.addView(subtitleView);
        }

        // 卡片与分区标题保持同一条左侧基线。
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        // With clipping off, cards scroll through the 18dp start padding instead of being cut at
        // it, while the first card still lines up with the section title.
        scroller.setClipToPadding(false);
        scroller.setPadding(dp(18), 0, dp(8), 0);

        LinearLayout cards = new LinearLayout(this);
        cards.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < items.size(); i++) {
            // Card i gets color index firstCardIndex + i, so section 1's cards start at color 1
            // rather than 0. The flag is true for every card after the first, which gives those
            // cards a 12dp left margin.
            cards.addView(buildItemCard(items.get(i), firstCardIndex + i, i > 0));
        }
        scroller.addView(cards);
        section.addView(scroller);
        return section;
    }

    /**
     * Each card is a fixed 124dp-wide column: a 124x150dp cover carrying three badges, then a
     * title of at most two lines that ends in an ellipsis.
     */
    public final View buildItemCard(final ContentResponse.ContentItem item, int cardIndex, boolean rightGap) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(124), LinearLayout.LayoutParams.WRAP_CONTENT);
        if (rightGap) {
            cardParams.leftMargin = dp(12);
        }
        cardParams.rightMargin = dp(2);
        card.setLayoutParams(cardParams);

        RelativeLayout cover = new RelativeLayout(this);
        // For example, with four colors, card index 5 uses colour 5 % 4 = 1.
        cover.setBackgroundColor(CARD_COLORS[cardIndex % CARD_COLORS.length]);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(dp(124), dp(150));
        cover.setLayoutParams(coverParams);

        ImageView coverImage = new ImageView(this);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        cover.addView(coverImage);
        loadCover(coverImage, item.coverUrl);

        // Only the exact string "audio" counts as audio. Any other value, including null, gets the
        // video badge, the 集 unit and the video player.
        boolean isAudio = "audio".equals(item.contentType);
        TextView typeBadge = createBadge(isAudio ? "🎧 音频" : "▶ 视频");
        RelativeLayout.LayoutParams typeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        typeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        typeParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        typeParams.leftMargin = dp(6);
        typeParams.topMargin = dp(6);
        typeBadge.setLayoutParams(typeParams);
        cover.addView(typeBadge);

        // For example, a rating of 7.86 shows as "★ 7.9" and 4 shows as "★ 4.0".
        TextView ratingBadge = createBadge("★ " + formatRating(item.rating));
        RelativeLayout.LayoutParams ratingParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        ratingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ratingParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        ratingParams.leftMargin = dp(6);
        ratingParams.bottomMargin = dp(6);
        ratingBadge.setLayoutParams(ratingParams);
        cover.addView(ratingBadge);

        // The count is joined to its unit as it is, for example 12 with audio gives "12 章".
        TextView countBadge = createBadge(item.count + (isAudio ? " 章" : " 集"));
        RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        countParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        countParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        countParams.rightMargin = dp(6);
        countParams.bottomMargin = dp(6);
        countBadge.setLayoutParams(countParams);
        cover.addView(countBadge);

        card.addView(cover);

        TextView title = TextViewFactory.createStyledTextView(this);
        title.setText(nullToEmpty(item.title));
        title.setTextColor(TITLE_TEXT_COLOR);
        title.setTextSize(13);
        title.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.zz_misans_demibold));
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(7);
        title.setLayoutParams(titleParams);
        card.addView(title);

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemPage(item);
            }
        });
        return card;
    }

    /**
     * Small white text on a semi-transparent black rounded background, so the badge stays readable
     * over any cover image.
     */
    public final TextView createBadge(String text) {
        TextView badge = TextViewFactory.createStyledTextView(this);
        badge.setText(text);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setPadding(dp(6), dp(2), dp(6), dp(2));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x99000000);
        bg.setCornerRadius(dp(8));
        badge.setBackground(bg);
        return badge;
    }

    public final String formatRating(double rating) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        return String.format(java.util.Locale.US, "%.1f", rating);
    }

    /**
     * Sets LinearLayout.LayoutParams on the view; buildSkeletonCard casts to that type to change
     * margins afterwards, so both must use the same params type.
     */
    public final View createPlaceholder(int width, int height) {
        View view = new View(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFEAE4DA);
        bg.setCornerRadius(dp(8));
        view.setBackground(bg);
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return view;
    }

    /**
     * An empty or null URL leaves the image blank, so the colored cover background shows. Glide is
     * bound to the ImageView, and it center-crops the image before rounding the corners by 12dp.
     */
    public final void loadCover(ImageView imageView, String url) {
        if (imageView == null || url == null || url.length() == 0) {
            return;
        }
        Glide.with(imageView)
                .load(url)
                .transform(new CenterCrop(), new RoundedCorners(dp(12)))
                .into(imageView);
    }

    /**
     * Fills the content with two skeleton sections and pulses them from full opacity to 0.35 over
     * 650ms, back and forth without end. The container is kept in loadingView so
     * clearLoadingAnimation can stop it.
     */
    public final void showLoadingState() {
        contentLayout.removeAllViews();
        LinearLayout loading = new LinearLayout(this);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        for (int i = 0; i < 2; i++) {
            loading.addView(buildSkeletonCard());
        }
        contentLayout.addView(loading);
        loadingView = loading;
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.35f);
        animation.setDuration(650);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        loading.startAnimation(animation);
    }

    /**
     * Uses the same geometry as a real section (18dp start inset, 124x150dp covers, 12dp gaps, 7dp
     * space above the title), so the layout does not jump when the real content arrives.
     */
    public final View buildSkeletonCard() {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        wrapperParams.topMargin = dp(16);
        wrapper.setLayoutParams(wrapperParams);

        View sectionTitle = createPlaceholder(dp(140), dp(18));
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) sectionTitle.getLayoutParams();
        titleParams.leftMargin = dp(18);
        titleParams.bottomMargin = dp(12);
        wrapper.addView(sectionTitle);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(18), 0, 0, 0);
        for (int i = 0; i < 3; i++) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(124), ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                cardParams.leftMargin = dp(12);
            }
            card.setLayoutParams(cardParams);
            card.addView(createPlaceholder(dp(124), dp(150)));

            View line = createPlaceholder(dp(90), dp(12));
            LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) line.getLayoutParams();
            lineParams.topMargin = dp(7);
            card.addView(line);
            row.addView(card);
        }
        wrapper.addView(row);
        return wrapper;
    }

    /**
     * Audio items start the audio player with albumId; all other items start the video player with
     * dramaId. Null ids and titles are sent as empty strings.
     */
    public final void openItemPage(ContentResponse.ContentItem item) {
        if ("audio".equals(item.contentType)) {
            Intent it = new Intent(this, ZzAudioPlayerActivity.class);
            it.putExtra("albumId", nullToEmpty(item.contentId));
            it.putExtra(TITLE_EXTRA, nullToEmpty(item.title));
            startActivity(it);
        } else {
            Intent it = new Intent(this, ZzPlayerActivity.class);
            it.putExtra("dramaId", nullToEmpty(item.contentId));
            it.putExtra(TITLE_EXTRA, nullToEmpty(item.title));
            startActivity(it);
        }
    }

    /**
     * Safe to call more than once: after the first call loadingView is null and later calls do
     * nothing.
     */
    public final void clearLoadingAnimation() {
        if (loadingView != null) {
            loadingView.clearAnimation();
            loadingView = null;
        }
    }

    private int dp(int value) {
        // The cast truncates the result: at density 2.75, dp(6) gives 16.5, which becomes 16
        // pixels.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public final int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension and uses 24dp when the lookup
        // returns no resource id.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : dp(24);
    }
}
