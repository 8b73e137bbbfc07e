/*
 * Stand-in for the trusted-web-activity library's DelegationService, the service the browser binds
 * to, which no registry here serves. It has only what the app overrides: a notification handed to
 * it is posted on its channel under the given tag and id.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DelegationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean onNotifyNotificationWithChannel(String platformTag, int platformId,
            Notification notification, String channel) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        if (nm.getNotificationChannel(channel) == null) {
            nm.createNotificationChannel(new NotificationChannel(channel, channel,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        nm.notify(platformTag, platformId, notification);
        return true;
    }
}
