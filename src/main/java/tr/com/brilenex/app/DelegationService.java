/*
 * Recolors each notification posted through the trusted web activity delegation service with the
 * brand color before passing it on. If rebuilding fails, the original notification is posted
 * unchanged.
 */
package tr.com.brilenex.app;

import android.app.Notification;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    static final int MARKA_RENGI = 0xFFFF4351;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onNotifyNotificationWithChannel(String platformTag, int platformId,
            Notification notification, String channel) {
        try {
            // recoverBuilder gives an editable builder for the finished notification, so only the
            // accent color is changed.
            Notification.Builder rb =
                    Notification.Builder.recoverBuilder(this, notification);
            rb.setColor(MARKA_RENGI);
            notification = rb.build();
        } catch (Throwable ignored) { }
        return super.onNotifyNotificationWithChannel(platformTag, platformId, notification, channel);
    }
}
