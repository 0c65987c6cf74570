package setup;

import android.app.Application;
import android.util.Log;

import com.tormevex.base.http.SuperDataMan;
import com.umeng.message.PushAgent;

/**
 * Push set-up once the user has agreed: with push switched on in the settings ("gdn_set_push"),
 * reports the app start to the push SDK. Registration itself happens on the home screen.
 */
public final class PushSetup {
    private PushSetup() {
    }

    public static void init(Application application) {
        if (!SuperDataMan.getPref("gdn_set_push", true)) {
            return;
        }
        try {
            PushAgent.getInstance(application).onAppStart();
        } catch (Throwable t) {
            Log.w("PushSetup", "push sdk unavailable", t);
        }
    }
}
