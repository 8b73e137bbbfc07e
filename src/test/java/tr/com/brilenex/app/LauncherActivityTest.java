/*
 * Drives the app's LauncherActivity under Robolectric through its update dialogs. With no pending
 * update the site is expected to open at once; otherwise a dialog asks first. Buttons are pressed
 * and the main looper is then idled, so posted work runs before the assertions. The tests cover
 * postponing, a mandatory update with no Later button, the detour through the unknown-sources
 * settings screen, and each download outcome: an install intent on success, an error dialog and
 * then the site on failure, and a removed request on cancel.
 */
package tr.com.brilenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records enqueued requests, which indirme and the
     * request counts read back.
     */
    private final DownloadManager dm = app.getSystemService(DownloadManager.class);

    @Before
    public void hazirla() {
        // Checked just now, so no launch goes to the server.
        Guncelle.on(app).edit().putLong("son_kontrol", System.currentTimeMillis()).commit();
        // By default the app may request package installs, so pressing Update starts the download
        // directly; ayarlaraGit turns this off.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private void guncellemeVar(boolean zorunlu) {
        // Writes the same keys a successful check stores. kod 5 is above the level that counts as
        // pending, so the launch is expected to show the update dialog.
        Guncelle.on(app).edit().putInt("kod", 5).putString("ad", "1.1.3")
                .putString("apk", "https://vendor.example/indir/ornek-5.apk")
                .putBoolean("zorunlu", zorunlu).commit();
    }

    private LauncherActivity baslat() {
        Intent baslatici = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, so the choice between opening the site and asking
        // is made before this returns.
        return Robolectric.buildActivity(LauncherActivity.class, baslatici).setup().get();
    }

    private static AlertDialog kutu() {
        // Gives null when no dialog has been shown in the current test.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void bas(int dugme) {
        kutu().getButton(dugme).performClick();
        // Idling runs whatever the click posted to the main thread, such as the next dialog or a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The newest started intent comes first; the older ones are dropped.
    private Intent sonAcilan() {
        Intent son = shadowOf(app).getNextStartedActivity();
        // The empty loop drains the queue, so a later call sees only intents started after this
        // one.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        return son;
    }

    private void siteAcildi(Activity a) {
        // Opening the site is recognised by the view intent's URL together with the activity
        // finishing.
        assertEquals("https://vendor.example/", sonAcilan().getDataString());
        assertTrue(a.isFinishing());
    }

    private ShadowDownloadManager.ShadowRequest indirme() {
        return shadowOf(shadowOf(dm).getRequest(0));
    }

    @Test
    public void guncellemeYoksaSiteHemenAcilirVarsaSorulur() {
        LauncherActivity a = baslat();
        siteAcildi(a);
        assertNull(kutu());

        guncellemeVar(false);
        a = baslat();
        // Null here means nothing was started: the activity stays open, waiting for an answer in
        // the dialog.
        assertNull(sonAcilan());
        assertFalse(a.isFinishing());
        assertEquals("Yeni sürüm hazır (1.1.3)", shadowOf(kutu()).getTitle());
    }

    @Test
    public void sonraErteleyipSiteyeDevamEder() {
        guncellemeVar(false);
        LauncherActivity a = baslat();
        bas(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Guncelle.bekleyen(app));
        siteAcildi(a);
    }

    @Test
    public void zorunluGuncellemedeSonraYok() {
        guncellemeVar(true);
        baslat();
        assertEquals("Güncelle", kutu().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The negative button still exists but is hidden, so a mandatory update cannot be put off.
        assertEquals(View.GONE, kutu().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    // Update → explanation → Tamam → the settings screen; returns what it was asked.
    private ShadowActivity.IntentForResult ayarlaraGit(LauncherActivity a) {
        // Revoking the grant makes Update show the "Bir kerelik izin" explanation instead of
        // downloading.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        bas(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bir kerelik izin", shadowOf(kutu()).getTitle());
        bas(AlertDialog.BUTTON_POSITIVE);
        // The settings screen is expected to be started for a result, so the activity learns when
        // the user comes back.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static void ayardanDon(LauncherActivity a, ShadowActivity.IntentForResult ayar, int sonuc) {
        shadowOf(a).receiveResult(ayar.intent, sonuc, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void izinVerilinceIndirmeBaslar() {
        guncellemeVar(false);
        LauncherActivity a = baslat();
        ShadowActivity.IntentForResult ayar = ayarlaraGit(a);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ayar.intent.getAction());
        assertEquals(Guncelle.IZIN_ISTEK, ayar.requestCode);
        // Granted before the return, as if the user had allowed installs in settings.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ayardanDon(a, ayar, Activity.RESULT_OK);
        // The download URL is expected to carry ?v=5, the kod written by guncellemeVar.
        assertEquals("https://vendor.example/indir/ornek-5.apk?v=5", indirme().getUri().toString());
        assertEquals("Güncelleme indiriliyor", shadowOf(kutu()).getTitle());
    }

    @Test
    public void izinVerilmedenDonulunceSiteyeDevamEder() {
        guncellemeVar(false);
        LauncherActivity a = baslat();
        ShadowActivity.IntentForResult ayar = ayarlaraGit(a);
        // Coming back with RESULT_CANCELED and no grant is expected to queue nothing and fall
        // through to the site.
        ayardanDon(a, ayar, Activity.RESULT_CANCELED);
        assertEquals(0, shadowOf(dm).getRequestCount());
        siteAcildi(a);
    }

    // Update with the grant in place: the download is queued and its dialog shows.
    private LauncherActivity indirmeyeBasla() {
        guncellemeVar(false);
        LauncherActivity a = baslat();
        bas(AlertDialog.BUTTON_POSITIVE);
        // Drains the started intents, so the later sonAcilan call finds only the install intent.
        sonAcilan();
        return a;
    }

    private void indirmeBiter(int durum) {
        indirme().setStatus(durum);
        // Advances the main looper clock by 400 ms and runs delayed tasks due in that time; the
        // tests expect the activity to notice the new status within this window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void inenPaketKurulumaAcilirVeUygulamaKapanir() {
        LauncherActivity a = indirmeyeBasla();
        indirmeBiter(DownloadManager.STATUS_SUCCESSFUL);
        Intent kurulum = sonAcilan();
        assertEquals(Intent.ACTION_VIEW, kurulum.getAction());
        // The MIME type of an Android package, which marks the intent as an install request.
        assertEquals("application/vnd.android.package-archive", kurulum.getType());
        assertTrue(a.isFinishing());
    }

    @Test
    public void inmeyincaMesajGosterilirVeSiteyeDevamEder() {
        LauncherActivity a = indirmeyeBasla();
        indirmeBiter(DownloadManager.STATUS_FAILED);
        assertEquals("İndirme tamamlanamadı", shadowOf(kutu()).getTitle());
        assertFalse(a.isFinishing());
        // The error dialog's positive button is expected to continue to the site.
        bas(AlertDialog.BUTTON_POSITIVE);
        siteAcildi(a);
    }

    @Test
    public void vazgecIndirmeyiSilipSiteyeDevamEder() {
        LauncherActivity a = indirmeyeBasla();
        bas(AlertDialog.BUTTON_NEGATIVE);
        // A count of 0 shows that Vazgeç removed the queued download.
        assertEquals(0, shadowOf(dm).getRequestCount());
        siteAcildi(a);
    }
}
