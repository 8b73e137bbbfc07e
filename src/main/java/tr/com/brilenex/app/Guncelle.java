/*
 * Implements an in-app updater. kontrolEt polls a version JSON in the background, caches its
 * fields in the ce_guncelle preferences and posts a notification once per version, and bekleyen
 * reads that cache at launch to decide whether to ask. sor shows the update dialog, izinVeIndir
 * and izinDondu get the install-unknown-apps grant through a settings round trip, and indir
 * downloads the APK with DownloadManager, polls progress on the main thread and opens the package
 * installer. Paths that stop short of the installer call the caller's Devam, and bekleyenDevam
 * carries that callback across the settings screen.
 */
package tr.com.brilenex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class Guncelle {

    /**
     * Continuation the flow calls when it defers, is refused or fails, so the caller can carry on.
     */
    interface Devam { void devam(); }

    static final String SURUM_URL = "https://vendor.example/indir/surum.json";
    private static final String ON = "ce_guncelle";
    private static final String KANAL = "guncelleme";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms between network checks.
     */
    private static final long KONTROL_ARALIK_MS = 30 * 60 * 1000L;
    /**
     * After a deferral the prompt stays hidden for 6 h, which is 21,600,000 ms.
     */
    private static final long ERTELE_MS = 6 * 60 * 60 * 1000L;
    /**
     * Request code for the settings screen; it also sets the notification id, 4352 − 1 = 4351.
     */
    static final int IZIN_ISTEK = 4352;

    /**
     * Holds the continuation while the user is on the settings screen, because the return arrives
     * in a separate onActivityResult call. Being static, it tracks one pending flow at a time.
     */
    private static Devam bekleyenDevam;

    private Guncelle() {}

    /**
     * Build-time switch; bekleyen and kontrolEt both return early when it is false.
     */
    static boolean aktif() {
        return BuildConfig.GUNCELLEYICI;
    }

    /**
     * API 28+ reads the long version code narrowed to int, older levels the int field. Failure
     * gives 0, so any cached positive code then counts as newer.
     */
    static int mevcutKod(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    static SharedPreferences on(Context ctx) {
        return ctx.getSharedPreferences(ON, Context.MODE_PRIVATE);
    }

    // Cached version data says there's an update and it's not currently deferred (a mandatory update ignores the deferral).
    static boolean bekleyen(Context ctx) {
        if (!aktif()) return false;
        SharedPreferences p = on(ctx);
        // Example: a cached kod of 5 against an installed 4 goes on; an equal or lower value, or
        // the default 0 when nothing was fetched, means nothing to offer.
        if (p.getInt("kod", 0) <= mevcutKod(ctx)) return false;
        if (p.getBoolean("zorunlu", false)) return true;
        // With no deferral stored, ertele reads 0, the elapsed time is far above 6 h, and the
        // prompt shows.
        return System.currentTimeMillis() - p.getLong("ertele", 0) > ERTELE_MS;
    }

    // Asynchronously fetches version data at most every 30 minutes; saves it and shows a notification for a new version.
    static void kontrolEt(Context ctx) {
        if (!aktif()) return;
        // Application context, because the worker thread can outlive the calling activity.
        final Context app = ctx.getApplicationContext();
        final SharedPreferences p = on(app);
        // son_kontrol is written only after a successful parse with an accepted APK link, so
        // failed attempts are retried on the next call instead of waiting 30 minutes.
        if (System.currentTimeMillis() - p.getLong("son_kontrol", 0) < KONTROL_ARALIK_MS) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection)
                            new URL(SURUM_URL + "?t=" + System.currentTimeMillis()).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    c.setUseCaches(false);
                    c.setRequestProperty("Cache-Control", "no-cache");
                    // Any status other than 200 leaves the cache and son_kontrol untouched.
                    if (c.getResponseCode() != 200) return;
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                    in.close();
                    JSONObject j = new JSONObject(bos.toString("UTF-8"));
                    // getInt and getString throw if versionCode or apk is missing, which ends the
                    // attempt in the catch; the other fields fall back to defaults through opt.
                    int kod = j.getInt("versionCode");
                    String apk = j.getString("apk");
                    // Only accept APK links on our own HTTPS host.
                    if (!apk.startsWith("https://vendor.example/")) return;
                    // Overwrites every cached field, so a later file without zorunlu clears an
                    // earlier mandatory flag.
                    p.edit()
                            .putLong("son_kontrol", System.currentTimeMillis())
                            .putInt("kod", kod)
                            .putString("ad", j.optString("versionName", ""))
                            .putString("apk", apk)
                            .putString("notlar", j.optString("notlar", ""))
                            .putBoolean("zorunlu", j.optBoolean("zorunlu", false))
                            .apply();
                    // Notify only once per version.
                    if (kod > mevcutKod(app) && p.getInt("bildirilen", 0) < kod) {
                        bildirimGoster(app, j.optString("versionName", ""));
                        // bildirimGoster swallows its own errors, so the version is marked as
                        // notified even when posting failed.
                        p.edit().putInt("bildirilen", kod).apply();
                    }
                } catch (Throwable ignored) { /* no connectivity / bad data: skip this time */ } finally {
                    // Releases the socket on every exit, including a non-200 status or a failed read.
                    if (c != null) c.disconnect();
                }
            }
        }).start();
    }

    // "Update ready" notification; tapping it opens the app, which then offers the update.
    private static void bildirimGoster(Context ctx, String surum) {
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Channels only exist from API 26 on; creating the same id again does not add a second
            // channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                        new NotificationChannel(KANAL, "Uygulama güncellemeleri",
                                NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent i = new Intent(ctx, LauncherActivity.class);
            // CLEAR_TASK starts the launcher in a fresh task, so its launch-time bekleyen check
            // runs again and can show the prompt.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_UPDATE_CURRENT reuses the pending intent for request code 7 and replaces its
            // extras; the immutable flag keeps other apps from changing it.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(ctx, 7, i, flags);
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(ctx, KANAL)
                    : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(DelegationService.MARKA_RENGI)
                    .setContentTitle("Örnek güncellemesi hazır")
                    .setContentText("Yeni sürüm" + (surum.isEmpty() ? "" : " " + surum)
                            + " için dokunun, birkaç saniyede kurulur.")
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            // Fixed id 4351, so a newer notice replaces the previous one instead of stacking.
            nm.notify(IZIN_ISTEK - 1, b.build());
        } catch (Throwable ignored) { }
    }

    // Announces the new version: "Update" → download; "Later" (only when not mandatory) → defer and continue.
    static void sor(final Activity a, final Devam devam) {
        final SharedPreferences p = on(a);
        String ad = p.getString("ad", "");
        String notlar = p.getString("notlar", "");
        boolean zorunlu = p.getBoolean("zorunlu", false);
        // The dialog is not cancelable and can only be left through its buttons. When zorunlu is
        // set, no second button is added, so starting the update is the only way out.
        AlertDialog.Builder b = new AlertDialog.Builder(a,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("Yeni sürüm hazır" + (ad.isEmpty() ? "" : " (" + ad + ")"))
                .setMessage((notlar.isEmpty() ? "Örnek uygulamasının yeni sürümü yayında." : notlar)
                        + "\n\nGüncelle'ye dokunun; indirme birkaç saniye sürer, ardından Android kurulum ekranında \"Güncelle\"yi onaylayın.")
                .setCancelable(false)
                .setPositiveButton("Güncelle", (d, w) -> izinVeIndir(a, devam));
        if (!zorunlu) {
            b.setNegativeButton("Sonra", (d, w) -> {
                // Stores the deferral moment that bekleyen measures ERTELE_MS from.
                p.edit().putLong("ertele", System.currentTimeMillis()).apply();
                devam.devam();
            });
        }
        b.show();
    }

    private static void izinVeIndir(Activity a, Devam devam) {
        // From API 26 the app needs its own grant to install APKs; without it the user is first
        // sent to settings, otherwise the download starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !a.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle("Bir kerelik izin")
                    .setMessage("Güncellemeyi kurabilmek için açılacak ekranda \"Bu kaynaktan izin ver\"i açıp geri dönün. Bu izin yalnızca bir kez istenir.")
                    .setCancelable(false)
                    .setPositiveButton("Tamam", (d, w) -> {
                        // Stored before leaving for settings, so izinDondu can resume this same
                        // flow.
                        bekleyenDevam = devam;
                        try {
                            // The result comes back to LauncherActivity.onActivityResult under
                            // IZIN_ISTEK, which calls izinDondu.
                            a.startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.getPackageName())), IZIN_ISTEK);
                        } catch (Exception e) {
                            indir(a, devam); // settings screen unavailable: try downloading anyway
                        }
                    })
                    .setNegativeButton("Vazgeç", (d, w) -> devam.devam())
                    .show();
            return;
        }
        indir(a, devam);
    }

    // Called on return from the permission screen: download if permitted, otherwise continue into the app.
    static void izinDondu(Activity a) {
        // Reads and clears the stored continuation first, so a second result with the same code
        // finds nothing and returns.
        Devam d = bekleyenDevam;
        bekleyenDevam = null;
        if (d == null) return;
        // The user may return without granting; then the download is skipped and the app
        // continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !a.getPackageManager().canRequestPackageInstalls()) {
            d.devam();
        } else {
            indir(a, d);
        }
    }

    // Downloads the APK with DownloadManager and opens the installer; continues into the app if cancelled or failed.
    private static void indir(final Activity a, final Devam devam) {
        final SharedPreferences p = on(a);
        // Naming the file and the query parameter after the cached version code keeps downloads of
        // different versions apart.
        final int kod = p.getInt("kod", 0);
        final DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without DownloadManager, hands the APK link to whatever activity handles ACTION_VIEW and
        // continues at once.
        if (dm == null) {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p.getString("apk", ""))));
            devam.devam();
            return;
        }
        String dosya = "ornek-" + kod + ".apk";
        try {
            // Deletes a leftover file of the same name from an earlier attempt; errors here are
            // ignored and do not stop the download.
            File eski = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), dosya);
            if (eski.exists()) eski.delete();
        } catch (Exception ignored) { }

        // The download runs in the system service, apart from this activity; id identifies it for
        // polling and cancelling.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(p.getString("apk", "") + "?v=" + kod))
                .setTitle("Örnek güncellemesi")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(a, Environment.DIRECTORY_DOWNLOADS, dosya));

        // Progress dialog, polled every 400 ms.
        LinearLayout kutu = new LinearLayout(a);
        kutu.setOrientation(LinearLayout.VERTICAL);
        // 22 dp in pixels; at density 2.0 that is 44 px on the sides and 22 px at the top.
        int pad = (int) (22 * a.getResources().getDisplayMetrics().density);
        kutu.setPadding(pad, pad / 2, pad, 0);
        final ProgressBar cubuk = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        cubuk.setMax(100);
        // Stays indeterminate until the total size is known.
        cubuk.setIndeterminate(true);
        final TextView yuzde = new TextView(a);
        yuzde.setText("İndiriliyor…");
        yuzde.setTextColor(0xFF444444);
        yuzde.setGravity(Gravity.END);
        kutu.addView(cubuk);
        kutu.addView(yuzde);

        // The cancel button removes the queued download and continues into the app.
        final AlertDialog dlg = new AlertDialog.Builder(a,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("Güncelleme indiriliyor")
                .setView(kutu)
                .setCancelable(false)
                .setNegativeButton("Vazgeç", (di, w) -> { dm.remove(id); devam.devam(); })
                .show();

        // Polling runs on the main looper so it can change the dialog views directly.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // The loop stops once the dialog is gone, for example after cancelling, because
                // nothing is posted again.
                if (!dlg.isShowing()) return;
                Cursor cur = dm.query(new DownloadManager.Query().setFilterById(id));
                // No row means the download was removed elsewhere; it is treated as abandoned and
                // the app continues.
                if (cur == null || !cur.moveToFirst()) {
                    if (cur != null) cur.close();
                    dlg.dismiss();
                    devam.devam();
                    return;
                }
                int durum = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long bytes = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long toplam = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                cur.close();
                if (durum == DownloadManager.STATUS_SUCCESSFUL) {
                    dlg.dismiss();
                    // The content URI is handed over with a read grant, so the installer can open
                    // a file in this app's storage.
                    Uri u = dm.getUriForDownloadedFile(id);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(u, "application/vnd.android.package-archive");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        a.startActivity(i); // opens the system installer
                    } catch (Exception x) {
                        // If no activity accepts the file, falls back to opening the APK link.
                        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p.getString("apk", ""))));
                    }
                    a.finish();   // the app exits whether or not the user installs
                    return;
                }
                // On failure the progress dialog closes, and the message's button continues into
                // the app.
                if (durum == DownloadManager.STATUS_FAILED) {
                    dlg.dismiss();
                    new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                            .setTitle("İndirme tamamlanamadı")
                            .setMessage("İnternet bağlantınızı kontrol edip daha sonra tekrar deneyin.")
                            .setPositiveButton("Tamam", (di, w) -> devam.devam())
                            .setCancelable(false)
                            .show();
                    return;
                }
                if (toplam > 0) {
                    cubuk.setIndeterminate(false);
                    // Percent from byte counts, computed in long so the product cannot overflow:
                    // 3,145,728 of 12,582,912 bytes gives 25.
                    cubuk.setProgress((int) (bytes * 100 / toplam));
                    // 3,145,728 / 1,048,576 = 3.0 MB; Locale.US makes the decimal separator a
                    // period.
                    yuzde.setText(String.format(java.util.Locale.US, "%.1f / %.1f MB",
                            bytes / 1048576f, toplam / 1048576f));
                }
                // Re-posts itself every 400 ms until success, failure, a missing row or a closed
                // dialog ends the loop.
                h.postDelayed(this, 400);
            }
        });
    }
}
