/*
 * Checks the app's crash handling by letting a thread die under the handler that
 * Application.onCreate installs. With the local HTTPS server from vendor.Sunucu running, the trace
 * is expected to be posted as a JSON report, removed from the "ce_hata" preferences, and passed on
 * to the handler that was installed before. With no server, the trace is expected to stay in
 * preferences until a later onCreate sends it.
 */
package tr.com.brilenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final SharedPreferences hata = app.getSharedPreferences("ce_hata", Context.MODE_PRIVATE);
    /**
     * Saved before any test replaces it, so kapat can restore it and no handler set here leaks
     * into later tests.
     */
    private final Thread.UncaughtExceptionHandler onceki = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Stays null in tests that start no server, which kapat allows for.
     */
    private vendor.Sunucu sunucu;

    @After
    public void kapat() {
        if (sunucu != null) sunucu.durdur();
        Thread.setDefaultUncaughtExceptionHandler(onceki);
    }

    private void sunucuAc() throws Exception {
        // Each server gets a fresh temp folder for reports, so reports from earlier tests are
        // never counted.
        sunucu = new vendor.Sunucu(Paths.get("stubs/server/www"), Files.createTempDirectory("hata"));
    }

    // Installs the app's handler over one of ours, crashes a thread and returns what ours got.
    private Throwable cok(RuntimeException e) throws Exception {
        AtomicReference<Throwable> eskiyeGelen = new AtomicReference<>();
        // Set before onCreate so that the app's handler finds this one as the previous handler and
        // hands the exception on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, x) -> eskiyeGelen.set(x));
        app.onCreate();
        Thread t = new Thread(() -> { throw e; });
        t.start();
        // join waits until the handler chain has run on the dying thread, so eskiyeGelen is filled
        // before it is read.
        t.join();
        return eskiyeGelen.get();
    }

    @Test
    public void cokmeIziGonderilirSilinirVeEskiIsleyiciyeGider() throws Exception {
        sunucuAc();
        // A 7000-character message makes the trace longer than 6000, so the assertions below
        // expect it cut to exactly 6000 characters, starting with the class name and message.
        RuntimeException e = new IllegalStateException("x".repeat(7000));
        assertSame(e, cok(e));
        assertNull(hata.getString("iz", null));
        List<String> raporlar = sunucu.raporlar();
        assertEquals(1, raporlar.size());
        JSONObject rapor = new JSONObject(raporlar.get(0));
        assertEquals(6000, rapor.getString("iz").length());
        assertTrue(rapor.getString("iz").startsWith("java.lang.IllegalStateException: xxx"));
        assertEquals(4, rapor.getInt("surum"));
    }

    @Test
    public void ulasilamayanSunucudaIzKalirVeSonrakiBaslangictaGider() throws Exception {
        // No server runs at this point, so the send is expected to fail and the trace to stay
        // stored.
        cok(new IllegalStateException("bağlantı yok"));
        String iz = hata.getString("iz", null);
        assertTrue(iz.startsWith("java.lang.IllegalStateException: bağlantı yok"));

        sunucuAc();
        // A second onCreate with the server up is expected to send the stored trace unchanged and
        // clear it.
        app.onCreate();
        assertNull(hata.getString("iz", null));
        assertEquals(iz, new JSONObject(sunucu.raporlar().get(0)).getString("iz"));
    }
}
