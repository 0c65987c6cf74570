/*
 * Packs lesson launch arguments into a Bundle and reads the first flag back only when the Bundle
 * still matches the caller's path, hash and cast. createArgs and readFirstFlag share the keys
 * "owner", "lesson", "age" and "first" and the same validity rules, so a null from either means
 * the arguments are unusable.
 */
package com.bravavia.zanzan.ui;

import android.os.Bundle;

public final class LessonArgs {
    public static Bundle createArgs(String path, String configSha, int cast, boolean flow, boolean first) {
        // Rejects a disabled flow, a null or empty path or hash, or a cast outside 0 to 3; for
        // example, cast 4 returns null.
        if (!flow || path == null || path.isEmpty() || configSha == null
                || configSha.isEmpty() || cast < 0 || cast > 3) {
            return null;
        }
        Bundle args = new Bundle();
        args.putString("owner", path);
        args.putString("lesson", configSha);
        args.putInt("age", cast);
        args.putBoolean("first", first);
        return args;
    }

    public static Boolean readFirstFlag(Bundle args, String path, String configSha,
            int persistedCast, boolean flow) {
        // The -1 default never equals a valid cast of 0 to 3, so a Bundle without "age" always
        // fails the match.
        if (args == null || !flow || path == null || path.isEmpty()
                || configSha == null || configSha.isEmpty() || persistedCast < 0 || persistedCast > 3
                || !path.equals(args.getString("owner"))
                || !configSha.equals(args.getString("lesson"))
                || persistedCast != args.getInt("age", -1)) {
            return null;
        }
        // A missing "first" key reads as false.
        return args.getBoolean("first", false);
    }
}
