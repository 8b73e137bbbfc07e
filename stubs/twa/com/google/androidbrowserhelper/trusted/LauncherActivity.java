/*
 * Stand-in for the trusted-web-activity library's LauncherActivity, which no registry here serves.
 * It has only what the app calls or overrides: onCreate launches at once unless
 * shouldLaunchImmediately says no, and launchTwa opens the launch URL in the browser (an
 * ACTION_VIEW intent; the browser is the host's part) and finishes.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected void launchTwa() {
        startActivity(new Intent(Intent.ACTION_VIEW, getLaunchingUrl()));
        finish();
    }

    // The launching intent's data when there is one, else the launch URL the manifest declares.
    protected Uri getLaunchingUrl() {
        Uri veri = getIntent().getData();
        if (veri != null) return veri;
        try {
            Bundle md = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).metaData;
            return Uri.parse(getString(md.getInt(DEFAULT_URL)));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
