/*
 * Keeps login state and the onboarding profile in string preferences through SuperDataMan, one key
 * per value, behind a lazily created shared instance. Flags are stored as text and compared
 * case-insensitively, and numbers are parsed back with fixed fallbacks. The interest list is
 * joined with commas on save and split on read. saveProfile writes the four profile values and
 * then sets the done flag, while the UserInfo is kept whole as Gson JSON under LOGIN_KEY.
 */
package login;

import android.text.TextUtils;

import com.tormevex.base.ETMan;
import com.tormevex.base.http.SuperDataMan;

import java.util.ArrayList;
import java.util.List;

public class UserProfileMan extends SuperDataMan {

    public static final String LOGIN_KEY = "login_sys_v2";
    public static final String FIRST_USER_KEY = "zanzan_sys_firstuser";
    public static final String PROFILE_KEY = "zanzan_sys_profile";
    public static final String IDENTITY_KEY = "zanzan_profile_identity";
    public static final String PURPOSE_KEY = "zanzan_profile_purpose";
    public static final String DIFFICULTY_KEY = "zanzan_profile_difficulty";
    public static final String INTERESTS_KEY = "zanzan_profile_interests";

    public static UserProfileMan instance = null;

    /**
     * synchronized so that two threads arriving together on first use cannot each build their own
     * instance.
     */
    public synchronized static UserProfileMan getInstance() {
        if (instance == null) {
            instance = new UserProfileMan();
        }
        return instance;
    }

    public boolean isFirstUser() {
        // True only after markFirstUser has stored "first"; the empty default makes a fresh
        // install read false.
        return "first".equalsIgnoreCase(SuperDataMan.getPref(FIRST_USER_KEY, ""));
    }

    public void markFirstUser() {
        SuperDataMan.savePref(FIRST_USER_KEY, "first");
    }

    public boolean isProfileDone() {
        return "true".equalsIgnoreCase(SuperDataMan.getPref(PROFILE_KEY, "false"));
    }

    public void markProfileDone() {
        SuperDataMan.savePref(PROFILE_KEY, "true");
    }

    public void clearProfileDone() {
        SuperDataMan.savePref(PROFILE_KEY, "false");
    }

    public int getIdentity() {
        String v = SuperDataMan.getPref(IDENTITY_KEY, "1");
        // Unparsable text such as "abc" falls back to the same 1 as a missing key; getPurpose and
        // getDifficulty follow the same pattern.
        try { return Integer.parseInt(v); } catch (Exception e) { return 1; }
    }

    public int getPurpose() {
        String v = SuperDataMan.getPref(PURPOSE_KEY, "1");
        try { return Integer.parseInt(v); } catch (Exception e) { return 1; }
    }

    public int getDifficulty() {
        String v = SuperDataMan.getPref(DIFFICULTY_KEY, "-1");
        try { return Integer.parseInt(v); } catch (Exception e) { return -1; }
    }

    /**
     * A purpose of 0 selects the eight-entry child table, and any other purpose selects the
     * five-entry adult table; difficulty then indexes that table. For example, purpose 1 with
     * difficulty 7 returns "" because 7 is past the adult table. The default difficulty of -1 also
     * returns "".
     */
    public String getLevelLabel() {
        String[] child = {"小学", "初中", "高中", "大学", "四级", "六级", "托福", "雅思"};
        String[] adult = {"入门级", "初阶", "中阶", "中高阶", "高阶"};
        int purpose = getPurpose();
        int diff = getDifficulty();
        String[] labels = (purpose != 0) ? adult : child;
        if (diff >= 0 && diff < labels.length) {
            return labels[diff];
        }
        return "";
    }

    public List<Integer> getInterests() {
        List<Integer> result = new ArrayList<>();
        String v = SuperDataMan.getPref(INTERESTS_KEY, "");
        if (v == null || v.trim().isEmpty()) return result;
        // For example, "3, x,5" yields [3, 5]: each piece is trimmed, and entries that fail to
        // parse are dropped without error.
        for (String s : v.split(",")) {
            try { result.add(Integer.parseInt(s.trim())); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * interests must not be null. An empty list stores "", which getInterests reads back as an
     * empty list. The done flag is written only after all four values.
     */
    public void saveProfile(int identity, int purpose, int difficulty, List<Integer> interests) {
        SuperDataMan.savePref(IDENTITY_KEY, String.valueOf(identity));
        SuperDataMan.savePref(PURPOSE_KEY, String.valueOf(purpose));
        SuperDataMan.savePref(DIFFICULTY_KEY, String.valueOf(difficulty));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < interests.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(interests.get(i));
        }
        SuperDataMan.savePref(INTERESTS_KEY, sb.toString());
        markProfileDone();
    }

    public void saveUserInfo(UserInfo userInfo) {
        SuperDataMan.savePref(LOGIN_KEY, ETMan.getMananger().getGson().toJson(userInfo));
    }

    public UserInfo getUserInfo() {
        String userCache = SuperDataMan.getPref(LOGIN_KEY, "");
        // A missing key reads as the "" default, and that case returns null, meaning no user has
        // been saved.
        if (TextUtils.isEmpty(userCache)) {
            return null;
        } else {
            return ETMan.getMananger().getGson().fromJson(userCache, UserInfo.class);
        }
    }
}
