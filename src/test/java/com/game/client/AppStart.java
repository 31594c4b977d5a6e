package com.game.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start (not part of the test suite): launches the app as Android does, from the
 * launcher intent, or from the link in -Dlink=..., and prints the app's log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        String link = System.getProperty("link");
        Intent intent = link == null
                ? packageManager.getLaunchIntentForPackage("com.rallato.game.client")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo target = packageManager.resolveActivity(intent, 0).activityInfo;
        intent.setClassName(target.packageName, target.name);
        Robolectric.buildActivity((Class<Activity>) Class.forName(target.name), intent).setup();
    }
}
