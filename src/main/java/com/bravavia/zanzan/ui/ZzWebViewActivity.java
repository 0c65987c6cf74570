/*
 * Shows one web page in a WebView with a title bar, a back button and a progress bar. onCreate
 * reads the title and URL from the intent, configures the WebView for the current light or dark
 * theme, wires page and progress callbacks to the progress bar, and loads the URL only if it is
 * non-empty. Back navigation walks the WebView's history first and leaves the page only when there
 * is none. onDestroy tears the WebView down and clears the field.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/**
 * 普通网页页面。
 * Intent extras:
 *  - url: 要加载的 URL
 *  - title: 页面标题（可空，空则不显示）
 */
public class ZzWebViewActivity extends ZzBaseActivity {

    /**
     * Intent extra keys read in onCreate.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    /**
     * Set in onCreate and cleared in onDestroy; both back-navigation methods check it for null
     * before use.
     */
    public WebView webView;

    /**
     * Static entry point that lets other classes trigger the same history-aware back navigation as
     * the header button.
     */
    public static void goBackOrFinishFrom(ZzWebViewActivity activity) {
        activity.goBackOrFinish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_webview);
        applyStatusBarPadding(findViewById(R.id.header));

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL);

        TextView titleView = findViewById(R.id.tv_title);
        if (titleView != null) {
            // A missing title shows as an empty string rather than the text "null".
            titleView.setText(title == null ? "" : title);
        }

        // The header button uses goBackOrFinish, which calls finish directly when there is no
        // history instead of going through onBackPressed.
        findViewById(R.id.btn_back).setOnClickListener(v -> goBackOrFinish());

        // The progress bar is optional in the layout, so every callback below checks it for null.
        final ProgressBar progressBar = findViewById(R.id.web_progress);
        webView = findViewById(R.id.web_view);

        WebSettings settings = webView.getSettings();
        // 给一个与页面底色一致的背景作为 WebView 加载 HTML 之前的兜底色，避免白屏闪烁。
        webView.setBackgroundColor(getColor(R.color.zz_page));
        // 深色模式：API 33+ 按当前主题允许算法变暗，API 29–32 使用 forceDark
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(ThemeHelper.isDarkNow(this));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            settings.setForceDark(ThemeHelper.isDarkNow(this)
                    ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 允许混合内容（兼容模式）
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String reqUrl) {
                if (reqUrl == null) return false;
                // 允许 http(s) 在本 WebView 打开
                if (reqUrl.startsWith("http://") || reqUrl.startsWith("https://")) {
                    // http and https pages stay in this WebView, and returning false lets it load
                    // them itself. Any other scheme also returns false and falls to the default
                    // handling.
                    return false;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String reqUrl, android.graphics.Bitmap favicon) {
                // Shown whenever a page starts loading; onPageFinished and onProgressChanged hide
                // it again.
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String reqUrl) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    // Hidden at 100 percent here as well as in onPageFinished, whichever callback
                    // comes first.
                    progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                }
            }
        });

        // A null or empty URL leaves the WebView blank, with only the title bar shown.
        if (url != null && url.length() > 0) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through page history first: after following two links, two back presses
        // return to the first page and the third leaves the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public final void goBackOrFinish() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Replaces the page with a blank one and stops any load before destroying, and drops
            // the chrome client so progress callbacks no longer reach the progress bar.
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.destroy();
            // Cleared so the null checks in the back-navigation methods skip the destroyed view.
            webView = null;
        }
        super.onDestroy();
    }
}
