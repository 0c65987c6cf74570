package com.bravavia.zanzan.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavia.zanzan.R;

import java.util.Calendar;

/** 关于页：版本信息、官方公众号、用户协议、儿童隐私政策、第三方共享清单、评分。 */
public class ZzAboutActivity extends ZzBaseActivity {

    /**
     * Copied to the clipboard and shown in the fallback toast; the success toast repeats the same
     * name as literal text, so the two must be changed together.
     */
    public static final String officialAccountName = "星光故事屋";

    public static void checkUpdate(ZzAboutActivity aboutActivity) {
        aboutActivity.showLatestVersion();
    }

    public static void openPage(ZzAboutActivity aboutActivity, String title, String url) {
        aboutActivity.openWebPage(title, url);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_about);
        ToolbarHelper.showHeader(this, R.string.zz_ui_activity_about_label, R.string.zz_ps_about_subtitle);
        applyBottomInsetPadding(findViewById(R.id.zz_ps_scroll));
        TextView copyright = (TextView) findViewById(R.id.zz_about_copyright);
        copyright.setText(getString(R.string.zz_about_copyright, Calendar.getInstance().get(Calendar.YEAR)));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tagline = (TextView) findViewById(R.id.tv_about_tagline);
        // The tagline view may be missing from the layout, so it is filled only when found.
        if (tagline != null) {
            tagline.setText(getString(R.string.zz_about_tagline, getVersionName()));
        }

        setOnClickAction(R.id.zz_about_icp, () -> openWebPage(getString(R.string.zz_about_icp_title), "https://beian.miit.gov.cn/"));
        setOnClickAction(R.id.row_check_update, new Runnable() {
            @Override
            public void run() {
                ZzAboutActivity.checkUpdate(ZzAboutActivity.this);
            }
        });
        setOnClickAction(R.id.row_agreement, new Runnable() {
            @Override
            public void run() {
                ZzAboutActivity.openPage(ZzAboutActivity.this, "用户协议",
                        "https://api.story.example/gdnserver/user-agreement.html");
            }
        });
        setOnClickAction(R.id.row_child_privacy, new Runnable() {
            @Override
            public void run() {
                ZzAboutActivity.openPage(ZzAboutActivity.this, "儿童隐私保护政策",
                        "https://api.story.example/gdnserver/children-privacy.html");
            }
        });
        setOnClickAction(R.id.row_third_party, new Runnable() {
            @Override
            public void run() {
                ZzAboutActivity.openPage(ZzAboutActivity.this, "第三方信息共享清单",
                        "https://api.story.example/gdnserver/third-party-sharing-list.html");
            }
        });
        setOnClickAction(R.id.row_rate, new Runnable() {
            @Override
            public void run() {
                ZzAboutActivity.rateApp(ZzAboutActivity.this);
            }
        });
        setOnClickAction(R.id.row_official, new Runnable() {
            @Override
            public void run() {
                ZzAboutActivity.copyOfficialAccount(ZzAboutActivity.this);
            }
        });
    }

    /**
     * On any exception the version falls back to "1.0", so callers always get a non-null string.
     */
    public final String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }

    public final void showLatestVersion() {
        // Reports only the installed version name; nothing is fetched.
        Toast.makeText(this, "已是最新版本 v" + getVersionName(), Toast.LENGTH_SHORT).show();
    }

    /**
     * An id with no matching view is skipped, so a layout without a row does not crash.
     */
    public final void setOnClickAction(int viewId, Runnable action) {
        View target = findViewById(viewId);
        if (target != null) target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { action.run(); }
        });
    }

    public static void copyOfficialAccount(ZzAboutActivity aboutActivity) {
        aboutActivity.copyOfficialName();
    }

    public static void rateApp(ZzAboutActivity aboutActivity) {
        aboutActivity.openAppStore();
    }

    /**
     * A null clipboard service is skipped and still shows the success toast; an exception instead
     * shows the name in a toast so the user can copy it by hand.
     */
    public final void copyOfficialName() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("official", officialAccountName));
            Toast.makeText(this, "已复制公众号名称「星光故事屋」，去微信搜索关注", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "公众号：" + officialAccountName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any failure to start a viewer ends in a short toast rather than a crash.
     */
    public final void openBrowser(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "无法打开页面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Title and URL go to the web view activity as the extras "title" and "url".
     */
    public final void openWebPage(String title, String url) {
        Intent intent = new Intent(this, ZzWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * The market scheme needs an installed store app; without one, ActivityNotFoundException leads
     * to the store's web page in a browser.
     */
    public final void openAppStore() {
        String pkg = getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openBrowser("https://play.google.com/store/apps/details?id=" + pkg);
        }
    }
}
