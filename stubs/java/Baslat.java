/*
 * The start: plays the phone's part under Robolectric, which stands in for Android here. With the
 * server stand-in up, Android has created the manifest's Application; this starts LauncherActivity
 * from the launcher intent, waits for the version check, then launches again as a tap on the update
 * notification does, and prints what the app did each time.
 */
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Button;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Baslat {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Baslat.class);
        r.getFailures().forEach(f -> System.out.println("HATA: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void calistir() throws Exception {
        vendor.Sunucu sunucu = new vendor.Sunucu(Paths.get("stubs/server/www"),
                java.nio.file.Files.createTempDirectory("hata"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Uygulama: " + app.getClass().getName());
            Intent baslat = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ac(app, baslat, "Başlatıcıdan açılış");
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) Thread.sleep(100);
            Notification bildirim = null;
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                bildirim = n;
                System.out.println("Bildirim: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (bildirim != null) {
                ac(app, shadowOf(bildirim.contentIntent).getSavedIntent(), "Bildirime dokunuldu");
            }
            System.out.println("Sunucuya gelen hata raporları: " + sunucu.raporlar());
        } finally {
            sunucu.durdur();
        }
    }

    private static void ac(Application app, Intent niyet, String baslik) throws Exception {
        System.out.println("== " + baslik + ": " + niyet.getComponent().getClassName());
        Class<?> sinif = Class.forName(niyet.getComponent().getClassName());
        Robolectric.buildActivity(sinif.asSubclass(android.app.Activity.class), niyet).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent acilan = shadowOf(app).getNextStartedActivity();
        if (acilan != null) System.out.println("Tarayıcıda açıldı: " + acilan.getData());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            System.out.println("İletişim kutusu: " + shadowOf(d).getTitle());
            System.out.println("  " + shadowOf(d).getMessage().toString().replace("\n", "\n  "));
            for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button dugme = d.getButton(b);
                if (dugme != null && dugme.getVisibility() == android.view.View.VISIBLE) {
                    System.out.println("  [" + dugme.getText() + "]");
                }
            }
        }
    }
}
