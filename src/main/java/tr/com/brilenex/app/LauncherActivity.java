/*
 * Launcher for the trusted web activity that makes the launch wait for the updater. When
 * Guncelle.bekleyen reports an update, the launch is held and Guncelle.sor is shown with launchTwa
 * as the continuation, and the settings-screen result is routed back to Guncelle.izinDondu. Every
 * start also runs the throttled background version check.
 */
package tr.com.brilenex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    private boolean mGuncellemeSor;

    /**
     * The flag must be set here, because onCreate reads it right after super.onCreate returns.
     */
    @Override
    protected boolean shouldLaunchImmediately() {
        // If an update is pending, don't start immediately — hold the launch screen and ask.
        mGuncellemeSor = Guncelle.bekleyen(this);
        return !mGuncellemeSor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait only on API 27 and later.
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        } catch (Throwable ignored) { }
        if (mGuncellemeSor) {
            try {
                // launchTwa is the continuation that every non-install path of the update flow
                // ends in.
                Guncelle.sor(this, () -> launchTwa());
            } catch (Throwable ignored) {
                // If the dialog cannot be shown, the app launches directly, so the user is not
                // left on the launch screen.
                launchTwa();
            }
        }

        // Background update check: only saves version data and shows a notification.
        try { Guncelle.kontrolEt(this); } catch (Throwable ignored) { }
    }

    @Override
    protected Uri getLaunchingUrl() {
        return super.getLaunchingUrl();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the install-permission settings request is routed to the updater.
        if (requestCode == Guncelle.IZIN_ISTEK) {
            Guncelle.izinDondu(this);
        }
    }
}
