package notification;

import android.app.Notification;
import android.content.Context;

/**
 * Builds a notification on a channel (API 26+).
 */
public final class NotificationBuilders {
    private NotificationBuilders() {
    }

    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
