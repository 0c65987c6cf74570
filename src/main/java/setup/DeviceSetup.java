package setup;

import android.app.Application;

import com.bravavia.zanzan.data.SessionManager;

/** Device set-up once the user has agreed: makes sure this install has its device id. */
public final class DeviceSetup {
    private DeviceSetup() {
    }

    public static void init(Application application) {
        SessionManager.getDeviceId();
    }
}
