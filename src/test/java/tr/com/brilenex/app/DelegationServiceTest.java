/*
 * Posts a notification through the app's DelegationService and reads it back from Robolectric's
 * NotificationManager shadow by tag and id. The notification is built with no colour, so the test
 * shows that the service sets 0xFFFF4351 and keeps the "site" channel.
 */
package tr.com.brilenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {

    @Test
    public void bildirimMarkaRengindeGosterilir() {
        DelegationService servis = Robolectric.setupService(DelegationService.class);
        Notification n = new Notification.Builder(servis, "site")
                .setSmallIcon(R.drawable.ic_notification_icon).setContentTitle("Sipariş").build();
        // The service is expected to return true and show the notification under tag "etiket" and
        // id 12.
        assertTrue(servis.onNotifyNotificationWithChannel("etiket", 12, n, "site"));
        Notification gosterilen = shadowOf(servis.getSystemService(NotificationManager.class))
                .getNotification("etiket", 12);
        assertEquals(0xFFFF4351, gosterilen.color);
        assertEquals("site", gosterilen.getChannelId());
    }
}
