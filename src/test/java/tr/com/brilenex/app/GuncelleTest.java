/*
 * Tests Guncelle's update check against a local HTTPS server that serves a fresh temp folder as
 * its web root. A version file with a higher versionCode is expected to be stored in Guncelle.on
 * preferences (kod, ad, apk, notlar) and announced once, as notification 4351 on the "guncelleme"
 * channel. Other tests cover the 30-minute wait kept in son_kontrol, the rejection of a file
 * without versionCode or with an apk on another host, and Guncelle.bekleyen's rules on version
 * code, postponement and "zorunlu".
 */
package tr.com.brilenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuncelleTest {
    /**
     * One hour in milliseconds, used for the postponement window.
     */
    private static final long SAAT = 60 * 60 * 1000L;
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final SharedPreferences on = Guncelle.on(app);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private Path www;
    private vendor.Sunucu sunucu;

    @Before
    public void ac() throws Exception {
        // Fresh folders for each test, so no version file or report carries over between tests.
        www = Files.createTempDirectory("www");
        Files.createDirectories(www.resolve("indir"));
        sunucu = new vendor.Sunucu(www, Files.createTempDirectory("hata"));
    }

    @After
    public void kapat() {
        // Frees port 443, so the next test's server can bind it again.
        sunucu.durdur();
    }

    // Serves the given version file, runs the check and waits for its worker thread.
    private void kontrolEt(String surum) throws Exception {
        Files.writeString(www.resolve("indir/surum.json"), surum);
        // The threads alive before the check are recorded, so only the threads that the check
        // starts are joined.
        Set<Thread> once = Thread.getAllStackTraces().keySet();
        Guncelle.kontrolEt(app);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with default "Thread-" names are joined, for up to 20 s each, so
            // the check's network work finishes before the assertions run.
            if (!once.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
        }
    }

    /**
     * The apk URL is on the same host as the server, which the rejection test contrasts with a
     * foreign host.
     */
    private static final String YENI = "{\"versionCode\":5,\"versionName\":\"1.1.3\","
            + "\"apk\":\"https://vendor.example/indir/ornek-5.apk\",\"notlar\":\"Hatalar giderildi.\"}";

    @Test
    public void yeniSurumSaklanirVeBirKezBildirilir() throws Exception {
        kontrolEt(YENI);
        assertEquals(5, on.getInt("kod", 0));
        assertEquals("1.1.3", on.getString("ad", ""));
        assertEquals("https://vendor.example/indir/ornek-5.apk", on.getString("apk", ""));
        assertEquals("Hatalar giderildi.", on.getString("notlar", ""));
        Notification n = shadowOf(nm).getNotification(4351);
        assertEquals("Örnek güncellemesi hazır", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("guncelleme", n.getChannelId());
        assertTrue(Guncelle.bekleyen(app));

        nm.cancelAll();
        // Clearing son_kontrol lets the second check reach the server again. The same versionCode
        // 5 is then expected to update son_kontrol but post no second notification.
        on.edit().putLong("son_kontrol", 0).commit();
        kontrolEt(YENI);
        assertTrue(on.getLong("son_kontrol", 0) > 0);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void otuzDakikaDolmadanSunucuyaSorulmaz() throws Exception {
        // Set 29 minutes ago, this falls inside the 30-minute window, so no request is expected
        // and kod stays at its default 0.
        on.edit().putLong("son_kontrol", System.currentTimeMillis() - 29 * 60 * 1000L).commit();
        kontrolEt(YENI);
        assertEquals(0, on.getInt("kod", 0));
    }

    @Test
    public void surumKoduOlmayanVeYabanciAdresliDosyaHicbirSeyDegistirmez() throws Exception {
        kontrolEt("{\"versionName\":\"1.1.3\",\"apk\":\"https://vendor.example/indir/ornek-5.apk\"}");
        kontrolEt("{\"versionCode\":5,\"apk\":\"https://baska.example/ornek-5.apk\"}");
        // son_kontrol stays 0, so a rejected file is not expected to count as a finished check.
        assertEquals(0, on.getLong("son_kontrol", 0));
        assertEquals(0, on.getInt("kod", 0));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void ayniVeyaEskiSurumBeklemez() {
        // Codes 4 and 3 are expected not to be pending while 5 is, so only codes above 4 count
        // here.
        on.edit().putInt("kod", 4).commit();
        assertFalse(Guncelle.bekleyen(app));
        on.edit().putInt("kod", 3).commit();
        assertFalse(Guncelle.bekleyen(app));
        on.edit().putInt("kod", 5).commit();
        assertTrue(Guncelle.bekleyen(app));
    }

    @Test
    public void ertelemeAltiSaatGizlerZorunluGuncellemeyiGizlemez() {
        long simdi = System.currentTimeMillis();
        // Postponed 5 hours ago it is still hidden, at 7 hours it shows again, and with "zorunlu"
        // set it shows even when postponed just now.
        on.edit().putInt("kod", 5).putLong("ertele", simdi - 5 * SAAT).commit();
        assertFalse(Guncelle.bekleyen(app));
        on.edit().putLong("ertele", simdi - 7 * SAAT).commit();
        assertTrue(Guncelle.bekleyen(app));
        on.edit().putLong("ertele", simdi).putBoolean("zorunlu", true).commit();
        assertTrue(Guncelle.bekleyen(app));
    }
}
