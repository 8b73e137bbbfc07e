/*
 * Installs a process-wide crash handler that saves each uncaught exception's stack trace to
 * private preferences, tries to post it to the error endpoint, and then passes the crash to the
 * handler that was installed before. On each start, onCreate re-sends a trace left over from an
 * earlier crash and deletes it once the server accepts it. gonder builds the JSON report and
 * performs the POST, using Guncelle.mevcutKod for the version field.
 */
package tr.com.brilenex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Application extends android.app.Application {
    static final String HATA_URL = "https://vendor.example/wp-json/ce-android/v1/hata";

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the previous default handler still runs afterwards and the process ends as it
        // otherwise would.
        final Thread.UncaughtExceptionHandler eski = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String iz = sw.toString();
                // Caps the trace at 6000 characters, which bounds both the stored preference and
                // the request body.
                if (iz.length() > 6000) iz = iz.substring(0, 6000);
                // commit rather than apply, so the trace is on disk before the process may be
                // killed.
                getSharedPreferences("ce_hata", MODE_PRIVATE).edit().putString("iz", iz).commit();
                final String fiz = iz;
                Thread g = new Thread(() -> {
                    if (gonder(this, fiz, 3000)) getSharedPreferences("ce_hata", MODE_PRIVATE).edit().remove("iz").commit();
                });
                g.start();
                // The crashing thread waits at most 3.5 s for the upload before handing the crash
                // on.
                g.join(3500);
            } catch (Throwable ignored) { }
            if (eski != null) eski.uncaughtException(t, e);
        });
        final SharedPreferences prefs = getSharedPreferences("ce_hata", MODE_PRIVATE);
        final String bekleyen = prefs.getString("iz", null);
        if (bekleyen != null) {
            Thread g = new Thread(() -> {
                if (gonder(this, bekleyen, 4000)) prefs.edit().remove("iz").commit();
            });
            g.start();
            // Blocks startup for up to 4.5 s while the leftover trace is sent.
            try { g.join(4500); } catch (InterruptedException ignored) { }
        }
    }

    static boolean gonder(Context ctx, String iz, int sure) {
        HttpURLConnection c = null;
        try {
            JSONObject o = new JSONObject();
            o.put("iz", iz);
            o.put("surum", Guncelle.mevcutKod(ctx));
            o.put("android", Build.VERSION.SDK_INT);
            o.put("cihaz", Build.MANUFACTURER + " " + Build.MODEL);
            byte[] b = o.toString().getBytes("UTF-8");
            c = (HttpURLConnection) new URL(HATA_URL).openConnection();
            c.setConnectTimeout(sure);
            c.setReadTimeout(sure);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(b);
            os.close();
            // Only statuses below 300 count as accepted; other codes and any exception return
            // false, so the caller keeps the stored trace.
            return c.getResponseCode() < 300;
        } catch (Throwable ignored) {
            return false;
        } finally {
            // Releases the socket on every exit, also when the body write throws partway.
            if (c != null) c.disconnect();
        }
    }
}
