/*
 * Shows the signed-in account's baby profiles in a grid and switches in place to a form for
 * creating or editing one; the editing flag tells which mode is showing. Each network request
 * takes a new value of requestSeq. Its callback applies the reply only while isCurrent holds, so
 * replies to superseded requests, or replies that arrive after the account changed, are dropped.
 * While a save or switch is pending, the saving flag disables the controls and back navigation.
 * Form mode, the edited profile, the typed inputs and the chosen age survive recreation through
 * the saved instance state.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.BabyProfile;
import com.bravavia.zanzan.data.FrameRepository;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.TruncateUtils;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.bravavia.zanzan.ui.widget.ZzAvatarFrameView;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZzBabyManageActivity extends ZzBaseActivity {

    public RecyclerView recyclerView;
    public BabyAdapter adapter;
    public TextView addButton;
    public TextView statusView;
    public TextView titleView;
    public EditText nameInput;
    public EditText gradeInput;
    /**
     * Filled by BabyListCallback and read by BabyAdapter by position, both on the UI thread since
     * the callbacks post through runOnUiThread.
     */
    public final List<BabyProfile> babies = new ArrayList<>();
    public String[] ageChoices;
    /**
     * Profile open in the form, or null when creating a new one.
     */
    public BabyProfile editingBaby;
    public String userId;
    /**
     * Account id and session captured at creation; onResume and isCurrent compare them with
     * SessionManager to notice a sign-in change.
     */
    public String sessionToken;
    /**
     * Index into ageChoices of the chosen chip, or -1 when none is chosen, which blocks saving.
     */
    public int selectedAge = -1;
    /**
     * Raised for every list, save and switch request and whenever the form opens; callbacks
     * holding an older value are ignored.
     */
    public int requestSeq;
    public boolean editing;
    public boolean saving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_baby_manage);
        ToolbarHelper.showHeader(this, R.string.zz_identity_manage_title, R.string.zz_identity_manage_subtitle);
        applyBottomInsetPadding(findViewById(R.id.baby_root));
        applyStatusBarPadding(findViewById(R.id.baby_form_nav));
        IdentityScreenLayouts.bindIdentityFormWidth(this, R.id.baby_form);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        userId = SessionManager.getUserId();
        sessionToken = SessionManager.getSessionId();
        ageChoices = getResources().getStringArray(R.array.zz_baby_age_choices);
        addButton = findViewById(R.id.btn_add);
        statusView = findViewById(R.id.baby_status);
        titleView = findViewById(R.id.baby_title);
        nameInput = findViewById(R.id.baby_name);
        gradeInput = findViewById(R.id.baby_grade);
        findViewById(R.id.baby_back).setOnClickListener(v -> onBackPressed());
        recyclerView = findViewById(R.id.rv_baby);
        IdentityScreenLayouts.setupGridLayout(recyclerView);
        recyclerView.setItemAnimator(null);
        adapter = new BabyAdapter();
        recyclerView.setAdapter(adapter);
        addButton.setOnClickListener(v -> {
            if (saving) return;
            // In form mode the button saves. When signed out it opens login, matching the sign-in
            // label loadBabies gives it. Otherwise it opens an empty form.
            if (editing) {
                saveBaby();
            } else if (userId.isEmpty()) {
                startActivity(new Intent(this, ZzLoginActivity.class));
            } else {
                showForm(null);
            }
        });
        // On a fresh start nothing else is needed here; onResume loads the list.
        if (savedInstanceState == null) return;
        if (savedInstanceState.getBoolean("editing")) {
            // showForm resets the inputs and age from the profile, so the typed text and chosen
            // age are restored after it and the chips are drawn again.
            showForm((BabyProfile) savedInstanceState.getSerializable("existing"));
            nameInput.setText(savedInstanceState.getString("name"));
            gradeInput.setText(savedInstanceState.getString("grade"));
            selectedAge = savedInstanceState.getInt("age", -1);
            renderAges();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The signed-in account changed while this screen was in the background.
        if (userId != null && (!userId.equals(SessionManager.getUserId())
                || !Objects.equals(sessionToken, SessionManager.getSessionId()))) {
            // recreate rebuilds the screen, so onCreate captures the new account's id and session.
            recreate();
            return;
        }
        // Reloads on each return, e.g. back from the profile screen, but not over an open form or
        // while a save or switch is pending.
        if (!editing && !saving) loadBabies();
    }

    @Override
    public void onBackPressed() {
        if (saving) return;
        if (editing) {
            // Back from the form returns to the list instead of leaving the screen; back is
            // ignored entirely while saving.
            showList();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("editing", editing);
        outState.putSerializable("existing", editingBaby);
        outState.putString("name", nameInput.getText().toString());
        outState.putString("grade", gradeInput.getText().toString());
        outState.putInt("age", selectedAge);
    }

    public final void showList() {
        editing = false;
        findViewById(R.id.header).setVisibility(View.VISIBLE);
        findViewById(R.id.baby_form_nav).setVisibility(View.GONE);
        editingBaby = null;
        ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        findViewById(R.id.baby_form_scroll).setVisibility(View.GONE);
        findViewById(R.id.baby_welcome).setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.zz_baby_garden_title);
        addButton.setText(R.string.zz_baby_add);
        // The reload also raises requestSeq, so replies to anything sent earlier are ignored.
        loadBabies();
    }

    public final void showForm(BabyProfile baby) {
        // Raising the sequence drops any pending list reply, which would otherwise redraw the
        // hidden list.
        requestSeq++;
        editing = true;
        findViewById(R.id.header).setVisibility(View.GONE);
        findViewById(R.id.baby_form_nav).setVisibility(View.VISIBLE);
        editingBaby = baby;
        // indexOf gives -1 for an age tier not among ageChoices, such as null, so no chip is
        // preselected and the user must pick one.
        selectedAge = baby == null ? -1 : Arrays.asList(ageChoices).indexOf(baby.ageTier);
        titleView.setText(baby == null ? R.string.zz_baby_create : R.string.zz_baby_edit);
        recyclerView.setVisibility(View.GONE);
        findViewById(R.id.baby_welcome).setVisibility(View.GONE);
        hideStatus();
        findViewById(R.id.baby_form_scroll).setVisibility(View.VISIBLE);
        addButton.setText(R.string.zz_baby_save);
        nameInput.setText(baby == null ? "" : baby.name);
        gradeInput.setText(baby == null ? "" : baby.grade);
        renderAges();
    }

    public final void renderAges() {
        GridLayout grid = findViewById(R.id.baby_ages);
        // Every chip is rebuilt on each call, so highlight and enabled state follow the current
        // selectedAge and saving.
        grid.removeAllViews();
        for (int i = 0; i < ageChoices.length; i++) {
            final int idx = i;
            TextView chip = new TextView(this);
            chip.setText(ageChoices[i]);
            chip.setGravity(Gravity.CENTER);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_profile_sub_body));
            chip.setTextColor(getColor(selectedAge == i ? android.R.color.white : R.color.zz_profile_ink));
            chip.setBackgroundResource(selectedAge == i ? R.drawable.zz_profile_sub_primary : R.drawable.zz_profile_sub_secondary);
            chip.setSelected(selectedAge == i);
            chip.setEnabled(!saving);
            // A tap stores the index and rebuilds the grid to move the highlight.
            chip.setOnClickListener(v -> {
                selectedAge = idx;
                renderAges();
            });
            // Two chips per row, sharing the row width equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 2), GridLayout.spec(i % 2, 1f));
            // Zero width with a column weight of 1 lets the two columns split the row evenly; e.g.
            // chip 3 goes to row 3/2 = 1, column 3%2 = 1.
            params.width = 0;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            chip.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_field));
            int pad = getResources().getDimensionPixelSize(R.dimen.zz_identity_gap);
            chip.setPadding(pad, pad, pad, pad);
            chip.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.zz_misans_demibold));
            chip.setFocusable(true);
            // Half the gap on every side gives a full gap between neighbouring chips.
            int outer = getResources().getDimensionPixelSize(R.dimen.zz_identity_gap) / 2;
            params.setMargins(outer, outer, outer, outer);
            grid.addView(chip, params);
        }
    }

    private void loadBabies() {
        // The sequence is raised before the sign-in check, so a pending reply is discarded even
        // when signed out.
        final int seq = ++requestSeq;
        if (userId.isEmpty()) {
            showStatusMessage(R.string.zz_baby_login, false);
            addButton.setText(R.string.zz_baby_login_action);
            return;
        }
        showStatusMessage(R.string.zz_baby_loading, false);
        ZanzanApiClient.getInstance().fetchBabyList(userId, new BabyListCallback(this, seq));

    }

    private void saveBaby() {
        // The name is trimmed and required, an age must be chosen, and the grade is optional and
        // trimmed.
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameInput.setError(getString(R.string.zz_baby_required));
            nameInput.requestFocus();
            return;
        }
        if (selectedAge < 0) {
            showStatusMessage(R.string.zz_baby_age_required, false);
            return;
        }
        hideStatus();
        setSaving(true);
        // The profile and values are captured now, so the callback writes back exactly what was
        // sent even if the form changes meanwhile.
        final int seq = ++requestSeq;
        final BabyProfile baby = editingBaby;
        final String age = ageChoices[selectedAge];
        final String grade = gradeInput.getText().toString().trim();
        // A new profile is sent with an empty id, gender 0 and an empty birthday. An edit keeps
        // the existing gender and birthday, and a null birthday is sent as an empty string.
        ZanzanApiClient.getInstance().saveBaby(baby == null ? "" : baby.babyId, userId, name,
                baby == null ? 0 : baby.gender, baby == null || baby.birthday == null ? "" : baby.birthday,
                age, grade, new BabySaveCallback(this, seq, baby, name, age, grade));
    }


    public final void openProfile(BabyProfile baby) {
        // Ignored while saving or when the profile has no id, since the profile screen is opened
        // by id.
        if (saving || baby == null || baby.babyId == null || baby.babyId.isEmpty()) return;
        startActivity(new Intent(this, ZzBabyProfileActivity.class)
                .putExtra("profileBabyId", baby.babyId));
    }

    public final void switchBabyNow(BabyProfile baby) {
        // Switching to the baby that is already current, or during a pending request, does
        // nothing.
        if (saving || Objects.equals(baby.babyId, SessionManager.getBabyId())) return;
        setSaving(true);
        final int seq = ++requestSeq;
        ZanzanApiClient.getInstance().switchBaby(userId, baby.babyId,
                new BabySwitchCallback(this, seq, baby));
    }

    public final void setSaving(boolean value) {
        saving = value;
        addButton.setEnabled(!value);
        nameInput.setEnabled(!value);
        gradeInput.setEnabled(!value);
        // The button label and the chips are changed only in form mode; the adapter refresh below
        // enables or disables the row buttons in either mode.
        if (editing) {
            addButton.setText(value ? R.string.zz_baby_saving : R.string.zz_baby_save);
            renderAges();
        }
        adapter.notifyDataSetChanged();
    }

    // A response is only applied if it belongs to the latest request and the same signed-in account.
    public final boolean isCurrent(int seq) {
        // Also false once the activity is finishing or destroyed, so the callbacks leave its views
        // alone.
        return seq == requestSeq && !isFinishing() && !isDestroyed()
                && userId.equals(SessionManager.getUserId()) && Objects.equals(sessionToken, SessionManager.getSessionId());
    }


    public final void showStatusMessage(int text, boolean retry) {
        // The spinner shows only with the loading message.
        findViewById(R.id.identity_loading).setVisibility(text == R.string.zz_baby_loading
                ? View.VISIBLE : View.GONE);
        adjustStatusHeight();
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(text);
        // With retry, tapping the message reloads the list; without it, any earlier retry listener
        // is removed.
        statusView.setOnClickListener(retry ? v -> loadBabies() : null);
    }

    // Fixes the status view to the height of two lines so messages do not shift the layout.
    public final void adjustStatusHeight() {
        ViewGroup.LayoutParams params = statusView.getLayoutParams();
        Layout layout = TextMeasurer.buildLayout(statusView, "国Ag\n国Ag", 10000);
        // The height is the measured two-line sample, plus the view's compound top and bottom
        // padding, plus one density-independent pixel rounded to pixels; e.g. at density 2.75 that
        // last part adds 3 pixels.
        int height = layout.getHeight() + statusView.getCompoundPaddingTop()
                + statusView.getCompoundPaddingBottom() + Math.round(
                getResources().getDisplayMetrics().density);
        // Skipping an unchanged height avoids requesting a new layout on every message.
        if (params.height == height) return;
        params.height = height;
        statusView.setLayoutParams(params);
    }

    public final void hideStatus() {
        statusView.setVisibility(View.GONE);
        findViewById(R.id.identity_loading).setVisibility(View.GONE);
    }

    /**
     * Binds the babies list to grid rows; list loads, switches and saving changes rebind every row
     * through notifyDataSetChanged.
     */
    public final class BabyAdapter extends RecyclerView.Adapter<BabyViewHolder> {
        @Override
        public BabyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BabyViewHolder(getLayoutInflater().inflate(R.layout.zz_item_baby, parent, false));
        }

        @Override
        public void onBindViewHolder(BabyViewHolder holder, int position) {
            final BabyProfile baby = babies.get(position);
            holder.avatar.loadAvatar(baby.babyId, baby.avatarUrl, SessionManager.getAvatarVersion(baby.babyId));
            holder.avatar.setFrame(FrameRepository.loadCachedFrames(baby.babyId));
            holder.avatar.setEnabled(!saving);
            holder.avatar.setOnClickListener(v -> openProfile(baby));
            holder.nameView.setText(TruncateUtils.truncate(baby.name));
            // Shows the age tier, then " · " and the grade when the grade is non-empty; a null age
            // tier with grade G gives " · G".
            holder.subView.setText((baby.ageTier == null ? "" : baby.ageTier)
                    + (baby.grade == null || baby.grade.isEmpty() ? "" : " · " + baby.grade));
            // The current baby's row is marked selected, and its switch button is disabled and
            // labelled as current.
            boolean current = Objects.equals(baby.babyId, SessionManager.getBabyId());
            holder.itemView.setSelected(current);
            holder.pickButton.setText(current ? R.string.zz_baby_current : R.string.zz_baby_switch);
            holder.pickButton.setEnabled(!saving && !current);
            // Alpha, colours and listeners are set on every bind because rows are recycled and may
            // still carry another baby's state.
            holder.pickButton.setAlpha(1f);
            holder.pickButton.setBackgroundResource(current
                    ? R.drawable.zz_profile_sub_chip : R.drawable.zz_profile_sub_primary);
            holder.pickButton.setTextColor(getColor(current ? R.color.zz_profile_ink : android.R.color.white));
            holder.pickButton.setOnClickListener(v -> switchBabyNow(baby));
            holder.editButton.setEnabled(!saving);
            holder.editButton.setAlpha(saving ? 0.55f : 1f);
            // The edit button opens the profile screen, as a tap on the avatar does.
            holder.editButton.setOnClickListener(v -> openProfile(baby));
        }

        @Override
        public int getItemCount() {
            return babies.size();
        }
    }

    public final class BabyViewHolder extends RecyclerView.ViewHolder {
        public ZzAvatarFrameView avatar;
        public TextView nameView;
        public TextView subView;
        public TextView pickButton;
        public TextView editButton;

        /**
         * Looks up the row's views once, so binding does not search the view tree again.
         */
        public BabyViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.baby_avatar);
            nameView = itemView.findViewById(R.id.tv_name);
            subView = itemView.findViewById(R.id.tv_sub);
            pickButton = itemView.findViewById(R.id.baby_pick);
            editButton = itemView.findViewById(R.id.tv_edit);
        }
    }

}
