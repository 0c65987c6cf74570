/*
 * Lets a parent choose which of six fixed story themes are blocked for the current baby. The
 * server's blocked list is loaded into six switches in THEME_NAMES order, and saving is allowed
 * only after that load succeeds. Saving sends the checked names as one comma-joined string; on
 * success it stores the string in a preference, bumps the session version and closes the screen.
 */
package com.bravavia.zanzan.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ControlResponse;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.List;

public class ZzThemeBlockActivity extends ZzBaseActivity {

    /**
     * Index i matches switches[i] and themeChecked[i]; the names are sent to the server and
     * compared with its values, so they must match exactly.
     */
    public static final String[] THEME_NAMES = {"恐龙探险", "神话故事", "童话公主", "科普知识", "日常生活", "小动物"};
    /**
     * Records the loaded state, but saving reads the switches, not this array.
     */
    public final boolean[] themeChecked = new boolean[THEME_NAMES.length];
    public Switch[] switches;
    public boolean themesLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_theme_block);
        applyStatusBarPadding(findViewById(R.id.header));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // The order must match THEME_NAMES, because both loading and saving pair the two by index.
        switches = new Switch[]{
                findViewById(R.id.sw_t0), findViewById(R.id.sw_t1),
                findViewById(R.id.sw_t2), findViewById(R.id.sw_t3),
                findViewById(R.id.sw_t4), findViewById(R.id.sw_t5)
        };

        findViewById(R.id.btn_save).setOnClickListener(v -> saveSelection());

        loadBlockedThemes();
    }

    private void saveSelection() {
        // Saving waits until loading succeeds, so the unloaded switch defaults
        // cannot overwrite the server's selection.
        if (!themesLoaded) {
            Toast.makeText(this, "正在加载，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }

        String babyId = SessionManager.getBabyId();
        // Example: with only switches 0 and 2 checked the result is "恐龙探险,童话公主"; with none checked
        // an empty string is sent.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < THEME_NAMES.length; i++) {
            if (switches[i].isChecked()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(THEME_NAMES[i]);
            }
        }
        String themes = sb.toString();

        // Disabled during the request to prevent duplicate saves; it is enabled again only on
        // failure, since success closes the screen.
        View btnSave = findViewById(R.id.btn_save);
        if (btnSave != null) {
            btnSave.setEnabled(false);
        }

        ZanzanApiClient.getInstance().setBlockThemes(babyId, themes, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object tag, Object respInfo) {
                if (isFinishing()) {
                    return;
                }

                // The local copy and the session version bump happen only after the server has
                // accepted the change.
                SuperDataMan.savePref("gdn_block_themes", themes);
                SessionManager.bumpSessionVersion();
                Toast.makeText(ZzThemeBlockActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFail(Object tag, String errInfo) {
                if (isFinishing()) {
                    return;
                }

                if (btnSave != null) {
                    btnSave.setEnabled(true);
                }
                Toast.makeText(ZzThemeBlockActivity.this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void loadBlockedThemes() {
        String babyId = SessionManager.getBabyId();
        ZanzanApiClient.getInstance().fetchParentControl(babyId, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object tag, Object respInfo) {
                if (isFinishing()) {
                    return;
                }

                // A response that is not a ControlResponse, or one with a null list, leaves every
                // switch unchecked.
                List<String> blocked = null;
                if (respInfo instanceof ControlResponse) {
                    blocked = ((ControlResponse) respInfo).blockThemes;
                }
                for (int i = 0; i < THEME_NAMES.length; i++) {
                    // Matching is exact string containment; server themes missing from THEME_NAMES
                    // are ignored.
                    boolean isBlocked = blocked != null && blocked.contains(THEME_NAMES[i]);
                    themeChecked[i] = isBlocked;
                    switches[i].setChecked(isBlocked);
                }
                themesLoaded = true;
            }

            @Override
            public void onFail(Object tag, String errInfo) {
                // A failed load keeps saving locked, so the switches' initial state is never
                // sent.
                themesLoaded = false;
            }
        });
    }
}
