/*
 * Edits a single baby's profile for the signed-in user. After the login check, loadProfile fetches
 * that user's baby list, picks the entry whose id matches, and bind fills the form. save sends
 * every field back and finishSave reports the outcome. Avatar changes go through an image picker,
 * then the crop activity, then a fresh loadProfile. requestSeq guards loads and saveSeq guards
 * saves, and isCurrent also rejects replies once the signed-in user differs from the one who sent
 * the request.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.BabyListResponse;
import com.bravavia.zanzan.data.BabyProfile;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.tormevex.base.http.HttpModuleHandleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 宝宝资料页：查看并修改昵称、性别、生日和发展目标；更换头像交给 ZzAvatarCropActivity。
 * 额外参数 profileBabyId 指定宝宝，缺省为当前宝宝。
 */
public class ZzBabyProfileActivity extends ZzBaseActivity {
    public static final String EXTRA_BABY_ID = "profileBabyId";
    /**
     * Request codes for the two steps of the avatar flow, told apart in onActivityResult.
     */
    public static final int REQUEST_PICK_IMAGE = 941;
    public static final int REQUEST_CROP = 942;

    public String babyId;
    public String userId;
    public BabyProfile baby;
    /**
     * Separate counters, so starting a reload does not discard a pending save reply and a new save
     * does not discard a load.
     */
    public int requestSeq;
    private int saveSeq;
    /**
     * Set while a save is in flight so extra taps are ignored until finishSave clears it.
     */
    public boolean saving;

    public ImageView avatarView;
    public EditText nameInput;
    public RadioGroup genderGroup;
    public EditText birthdayInput;
    public EditText goalsInput;
    public TextView saveButton;
    public TextView stateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = SessionManager.getUserId();
        babyId = getIntent().getStringExtra(EXTRA_BABY_ID);
        // With no baby id in the intent, the session's current baby is used.
        if (TextUtils.isEmpty(babyId)) babyId = SessionManager.getBabyId();
        // The page is built before the checks below because the no-baby branch writes into
        // stateView.
        setContentView(buildPage());
        applyStatusBarPadding(findViewById(android.R.id.content));
        // An empty user id sends the user to login and closes this page.
        if (userId.isEmpty()) {
            startActivity(new Intent(this, ZzLoginActivity.class));
            finish();
            return;
        }
        if (TextUtils.isEmpty(babyId)) {
            stateView.setText("还没有宝宝资料，先去添加一个吧");
            // With no baby to show, tapping the message opens the baby management page.
            stateView.setOnClickListener(v -> startActivity(new Intent(this, ZzBabyManageActivity.class)));
            return;
        }
        loadProfile();
    }

    public final View buildPage() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(20));
        root.setBackgroundColor(0xFFFFF8EC);
        scroll.addView(root);
        applyBottomInsetPadding(root);

        TextView back = text("‹ 宝宝资料", 18);
        back.setOnClickListener(v -> finish());
        root.addView(back);
        avatarView = new ImageView(this);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarView.setImageResource(R.drawable.zz_brand_zanzan_logo);
        LinearLayout.LayoutParams avatar = new LinearLayout.LayoutParams(dp(96), dp(96));
        avatar.gravity = Gravity.CENTER_HORIZONTAL;
        avatar.topMargin = dp(16);
        root.addView(avatarView, avatar);
        TextView changeAvatar = text("更换头像", 14);
        changeAvatar.setGravity(Gravity.CENTER);
        changeAvatar.setPadding(0, dp(6), 0, dp(12));
        changeAvatar.setOnClickListener(v -> pickAvatar());
        root.addView(changeAvatar);
        stateView = text("", 14);
        stateView.setGravity(Gravity.CENTER);
        root.addView(stateView);

        root.addView(text("昵称", 14));
        nameInput = new EditText(this);
        nameInput.setSingleLine(true);
        root.addView(nameInput);
        root.addView(text("性别", 14));
        genderGroup = new RadioGroup(this);
        genderGroup.setOrientation(RadioGroup.HORIZONTAL);
        // The radio ids 1 and 2 are the gender codes themselves, so the checked id is the gender
        // and check(gender) selects the matching button.
        genderGroup.addView(radio(1, "男孩"));
        genderGroup.addView(radio(2, "女孩"));
        root.addView(genderGroup);
        root.addView(text("生日（如 2020-05-01）", 14));
        birthdayInput = new EditText(this);
        birthdayInput.setSingleLine(true);
        // Only the keyboard is date-oriented; the text is sent as typed, trimmed, without format
        // checks.
        birthdayInput.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        root.addView(birthdayInput);
        root.addView(text("发展目标", 14));
        goalsInput = new EditText(this);
        goalsInput.setMinLines(2);
        root.addView(goalsInput);

        saveButton = text("保存", 17);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setTextColor(0xFFFFFFFF);
        saveButton.setBackgroundColor(0xFF53773A);
        saveButton.setPadding(0, dp(12), 0, dp(12));
        saveButton.setOnClickListener(v -> save());
        LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        button.topMargin = dp(20);
        root.addView(saveButton, button);
        return scroll;
    }

    public final RadioButton radio(int id, String label) {
        RadioButton button = new RadioButton(this);
        button.setId(id);
        button.setText(label);
        return button;
    }

    public final TextView text(CharSequence value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(0xFF664325);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setPadding(0, dp(6), 0, dp(2));
        return view;
    }

    public final int dp(int value) {
        // Rounds to whole pixels: 96 dp at density 2.75 gives 264 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final boolean isCurrent(int seq, String owner) {
        // A reply counts only while the page is alive, its sequence is the latest, and the same
        // user is still signed in.
        return !isFinishing() && !isDestroyed() && seq == requestSeq && owner.equals(SessionManager.getUserId());
    }

    public final void loadProfile() {
        stateView.setText("加载中…");
        // Incrementing here invalidates any load still in flight, including one started by an
        // earlier retry tap.
        final int seq = ++requestSeq;
        final String owner = userId;
        ZanzanApiClient.getInstance().fetchBabyList(owner, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object key, Object data) {
                runOnUiThread(() -> {
                    if (!isCurrent(seq, owner)) return;
                    BabyProfile found = null;
                    if (data instanceof BabyListResponse && ((BabyListResponse) data).datas != null) {
                        for (BabyProfile item : ((BabyListResponse) data).datas) {
                            // Null items are skipped; if several entries share the id, the last
                            // one wins.
                            if (item != null && babyId.equals(item.babyId)) found = item;
                        }
                    }
                    if (found == null) {
                        stateView.setText("没有找到这个宝宝的资料");
                        return;
                    }
                    bind(found);
                });
            }

            @Override
            public void onFail(Object key, String message) {
                runOnUiThread(() -> {
                    if (!isCurrent(seq, owner)) return;
                    stateView.setText("加载失败，点此重试");
                    // Failure turns the state text into a retry button; bind removes that listener
                    // again.
                    stateView.setOnClickListener(v -> loadProfile());
                });
            }
        });
    }

    public final void bind(BabyProfile profile) {
        baby = profile;
        stateView.setText("");
        // Clears any retry listener left from an earlier failed load.
        stateView.setOnClickListener(null);
        nameInput.setText(profile.name == null ? "" : profile.name);
        // Gender codes other than 1 or 2 leave no button selected.
        genderGroup.check(profile.gender == 2 ? 2 : profile.gender == 1 ? 1 : View.NO_ID);
        birthdayInput.setText(profile.birthday == null ? "" : profile.birthday);
        goalsInput.setText(goalWords(profile.goals));
        if (!TextUtils.isEmpty(profile.avatarUrl)) Glide.with(this).load(profile.avatarUrl).into(avatarView);
    }

    /** 引导页把发展目标存成 JSON 数组（如 ["安全自护","专注力"]），页面上显示为“安全自护、专注力”。 */
    public static String goalWords(String goals) {
        // Gson returns null for null or empty input, giving an empty string; plain text that is
        // not a JSON array throws and is shown unchanged, while ["a","b"] shows as "a、b".
        try {
            String[] items = new Gson().fromJson(goals, String[].class);
            if (items != null) return TextUtils.join("、", items);
        } catch (RuntimeException ignored) {
        }
        return goals == null ? "" : goals;
    }

    /** 页面上的目标（以顿号、逗号或空白分隔）按引导页的格式存回 JSON 数组。 */
    public static String goalsJson(String words) {
        List<String> items = new ArrayList<>();
        // Splits on runs of 、 , ， or whitespace and drops empty pieces, so "安全自护、 专注力," becomes
        // ["安全自护","专注力"] and blank input becomes [].
        for (String item : words.split("[、,，\\s]+")) if (!item.isEmpty()) items.add(item);
        return new Gson().toJson(items);
    }

    public final void save() {
        // Nothing is sent before a profile is loaded, since the unchanged gender falls back to
        // baby.gender.
        if (saving || baby == null) return;
        saving = true;
        saveButton.setEnabled(false);
        // Only the reply to the newest save may update the UI.
        final int seq = ++saveSeq;
        final String owner = userId;
        int checked = genderGroup.getCheckedRadioButtonId();
        final String name = nameInput.getText().toString().trim();
        // An unselected gender keeps the loaded value; name and birthday are trimmed and goals are
        // re-encoded as a JSON array.
        ZanzanApiClient.getInstance().saveBabyProfile(babyId, name, checked == 1 || checked == 2 ? checked : baby.gender,
                birthdayInput.getText().toString().trim(), goalsJson(goalsInput.getText().toString()),
                new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object key, Object data) {
                        runOnUiThread(() -> {
                            // isCurrent receives requestSeq itself, so that part only checks that
                            // the page is alive and the user unchanged; the save sequence is
                            // checked separately.
                            if (seq != saveSeq || !isCurrent(requestSeq, owner)) return;
                            ApiResponse response = data instanceof ApiResponse ? (ApiResponse) data : null;
                            // Codes 0 and 200 both count as success; anything else, or a reply of
                            // another type, is a failure.
                            boolean ok = response != null && (response.code == 0 || response.code == 200);
                            finishSave(response == null ? null : response.msg, ok);
                        });
                    }

                    @Override
                    public void onFail(Object key, String message) {
                        runOnUiThread(() -> {
                            // Network failures pass their message to the toast, subject to the
                            // same freshness checks as success.
                            if (seq == saveSeq && isCurrent(requestSeq, owner)) finishSave(message, false);
                        });
                    }
                });
    }

    public final void finishSave(String message, boolean ok) {
        saving = false;
        saveButton.setEnabled(true);
        // Success shows a fixed text; failure shows the server or network message, or a generic
        // text when that is empty.
        Toast.makeText(this, ok ? "已保存" : TextUtils.isEmpty(message) ? "保存失败，请稍后再试" : message,
                Toast.LENGTH_SHORT).show();
        // Only a successful save sets RESULT_OK; the page stays open either way.
        if (ok) setResult(RESULT_OK);
    }

    public final void pickAvatar() {
        // The picker is offered only after a profile has loaded.
        if (baby == null) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(pick, "选择头像"), REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            Toast.makeText(this, "没有可用的相册", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from either step are ignored.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
            // The picked image is forwarded with read permission, together with the baby id and
            // the current user and session ids.
            startActivityForResult(new Intent(this, ZzAvatarCropActivity.class)
                    .setData(data.getData())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(ZzAvatarCropActivity.EXTRA_BABY, babyId)
                    .putExtra(ZzAvatarCropActivity.EXTRA_OWNER, SessionManager.getUserId())
                    .putExtra(ZzAvatarCropActivity.EXTRA_SESSION, SessionManager.getSessionId()), REQUEST_CROP);
        } else if (requestCode == REQUEST_CROP) {
            // A finished crop reloads the profile so the new avatar URL is shown.
            loadProfile();
        }
    }
}
