/*
 * Robolectric tests that launch GameActivity and check what it installs, tells the game and
 * starts: install and reinstall by build number, install from a zip archive, low memory and the
 * back key, camera permission, the web file chooser, link, share and home intents, launch-link
 * parameters, restart, and Google and Facebook login. Each test builds its own activity. Results
 * of started activities are fed back with receiveResult, and gameLog reads the newest line under
 * tag "game" after each step.
 */
package com.game.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * setup() drives the activity through create, start and resume, so it is fully started before
     * the test looks at it.
     */
    private static GameActivity launch(Intent intent) {
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    private static GameActivity launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.rallato.game.client"));
    }

    /** The last line that the native game stand-in logged. */
    private static String gameLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("game");
        // Throws when nothing was logged under "game", so callers use it only after a launch or a
        // login result has produced a line.
        return logs.get(logs.size() - 1).msg;
    }

    private static String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()));
    }

    /**
     * A fresh install: the packaged files land in the external files folder, the game gets one
     * setDeviceConfiguration line built from GameHelper's values, and the activity asks for
     * notifications, fixes landscape and sets immersive sticky mode.
     */
    @Test
    public void firstLaunchInstallsFilesAndConfiguresTheGame() throws Exception {
        GameActivity activity = launch();
        File dir = activity.getExternalFilesDir(null);
        assertEquals("[Game]\n", read(dir, "bin/Settings.ini"));
        assertTrue(read(dir, "bin/ca.pem").startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals("{\"BUILD_NUMBER\": 1}\n", read(dir, "GameBuildInfo.json"));
        assertEquals("placeholder\n", read(dir, "resources/data/readme.txt"));
        // The uuid must be 36 hex digits and dashes, the length of a UUID.randomUUID() string;
        // pixels and inches are WxH from the real display metrics.
        assertTrue(gameLog(), gameLog().matches("setDeviceConfiguration os=Android 15 device=.+ uuid=[-0-9a-f]{36} "
                + "pixels=\\d+x\\d+ inches=[.0-9]+x[.0-9]+ ua=.+ ram=\\d+"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission()
                .requestedPermissions[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Changes installed files between launches to show that the installed GameBuildInfo.json
     * decides whether copying happens: an equal build number leaves an edited Settings.ini alone,
     * a lower one restores it.
     */
    @Test
    public void laterLaunchCopiesOnlyForAHigherBuildNumber() throws Exception {
        File dir = launch().getExternalFilesDir(null);
        String configuration = gameLog();
        Files.write(new File(dir, "bin/Settings.ini").toPath(), "changed".getBytes());
        launch();
        assertEquals("changed", read(dir, "bin/Settings.ini"));
        assertEquals("the same uuid on every launch", configuration, gameLog());
        // Build 0 is below the packaged 1, so the next launch copies everything again.
        Files.write(new File(dir, "GameBuildInfo.json").toPath(), "{\"BUILD_NUMBER\": 0}".getBytes());
        launch();
        assertEquals("[Game]\n", read(dir, "bin/Settings.ini"));

        // A file that fails to copy is copied again on the next launch.
        File settings = new File(dir, "bin/Settings.ini");
        // The launch above reinstalled GameBuildInfo.json with build 1, so it is lowered again
        // before the failure case.
        Files.write(new File(dir, "GameBuildInfo.json").toPath(), "{\"BUILD_NUMBER\": 0}".getBytes());
        // A folder named Settings.ini makes that file's copy fail; the final assertion needs the
        // failed launch to leave the installed build number low enough that the following launch
        // copies again.
        assertTrue(settings.delete() && settings.mkdir());
        launch();
        assertTrue(settings.delete());
        launch();
        assertEquals("[Game]\n", read(dir, "bin/Settings.ini"));
    }

    /**
     * Each entry holds its own name as content, so an installed file shows which entry it came
     * from; every name gets the assets/ prefix that an APK uses.
     */
    private static File zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry("assets/" + entry));
                out.write(entry.getBytes());
            }
        }
        return file;
    }

    @Test
    public void initFilesFromArchive() throws Exception {
        GameActivity activity = launch();
        File dir = activity.getExternalFilesDir(null);
        assertTrue(activity.initFiles(new ZipFile(zip(new File(dir, "full.zip"),
                "bin/config.ini", "bin/key.pem", "GameBuildInfo.json", "resources/a/b.txt"))));
        assertEquals("bin/config.ini", read(dir, "bin/Settings.ini"));
        assertEquals("bin/key.pem", read(dir, "bin/ca.pem"));
        assertEquals("resources/a/b.txt", read(dir, "resources/a/b.txt"));

        // Without bin/key.pem and any resources/ entry, the install is expected to return false
        // and show a toast starting with the copy-failure text.
        assertFalse(activity.initFiles(new ZipFile(zip(new File(dir, "partial.zip"),
                "bin/config.ini", "GameBuildInfo.json"))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot copy internal files."));
    }

    @Test
    public void lowMemoryShowsMessageAndBackKeepsTheActivity() {
        GameActivity activity = launch();
        activity.onLowMemory();
        assertEquals(activity.getString(com.rallato.game.client.R.string.no_memory_message),
                ShadowToast.getTextOfLatestToast());
        // The back key must not finish the activity, so it cannot close the game.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    /** Answers the permission prompt that the activity started last, as the user would; null cancels it. */
    private static void answerPrompt(GameActivity activity, String permission, Integer result) {
        // Robolectric records a permission request as an activity started for result; a reply with
        // the names and results extras, or a cancel with no data, plays the system dialog's
        // answer.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                result == null ? null : new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void cameraPermission() {
        GameActivity activity = launch();
        // The launch itself asks for notifications; answering that prompt first keeps it from
        // being taken as the camera prompt below.
        answerPrompt(activity, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
        List<String> results = new ArrayList<>();
        GameActivity.OnPermissionCallback callback = new GameActivity.OnPermissionCallback() {
            public void onSuccess() { results.add("success"); }
            public void onFailure() { results.add("failure"); }
        };
        activity.requestCameraPermission(callback);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission()
                .requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPrompt(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        activity.requestCameraPermission(callback);
        answerPrompt(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        activity.requestCameraPermission(callback);
        answerPrompt(activity, Manifest.permission.CAMERA, null);
        // A cancelled prompt counts as failure; granting the permission up front makes the fourth
        // request succeed with no prompt, which is why it goes unanswered.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.requestCameraPermission(callback);
        assertEquals(Arrays.asList("success", "failure", "failure", "success"), results);
    }

    @Test
    public void webFileChooserResultReachesThePage() {
        GameActivity activity = launch();
        // The web view is read from the activity's private field by name, so renaming that field
        // breaks this test.
        GameWebView webView = ReflectionHelpers.getField(activity, "m_web_view_manager");
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> page = received::add;
        Uri file = Uri.parse("content://files/photo.png");

        // Calling the chrome client directly plays a page's file input; the chooser must be
        // started for request 101, the code GameActivity hands to processFileChooser.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        // A second round is cancelled, and its null must reach the page as a separate call, so
        // each stored callback is answered once.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

        assertEquals(2, received.size());
        assertArrayEquals(new Uri[] {file}, received.get(0));
        assertNull(received.get(1));
    }

    @Test
    public void linkShareAndHomeIntents() {
        GameActivity activity = launch();
        activity.loadUrlExternalBrowser("https://example.org/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());

        activity.shareText("Join me");
        // The share goes out wrapped in a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.goHome();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Comparing getFlags whole requires NEW_TASK to be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void launchedUriParameter() {
        GameActivity linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("gameclient://open?ref=mail")));
        assertEquals("mail", linked.getLaunchedUriParameter("ref"));
        // A missing query parameter and a launch without a link both give an empty string, not
        // null.
        assertEquals("", linked.getLaunchedUriParameter("other"));
        assertEquals("", launch().getLaunchedUriParameter("ref"));
    }

    @Test
    @SuppressWarnings("removal")
    public void restartFinishesRelaunchesAndEndsTheProcess() {
        GameActivity activity = launch();
        List<Integer> exits = new ArrayList<>();
        // System.exit would end the test JVM, so this security manager records the status and
        // throws instead; checkPermission is emptied so other checks, including removing the
        // manager in finally, still pass.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission permission) {}
            @Override public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit");
            }
        });
        try {
            activity.restartApplication();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Arrays.asList(0), exits);
        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Only these three flags are masked out, so the relaunch intent may carry others.
        int flags = Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, relaunch.getFlags() & flags);
    }

    @Test
    public void googleLoginReachesTheGame() {
        GameActivity activity = launch();
        activity.googleLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Google sign-in is expected on request code 1000; a success passes the id and email
        // extras to the game, a cancel gives success=false, GOOGLE_LOGIN_FAILURE and an empty
        // email.
        assertEquals(1000, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-7").putExtra("email", "player@example.org"));
        assertEquals("onGoogleLogin success=true id=g-7 email=player@example.org", gameLog());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("onGoogleLogin success=false id=GOOGLE_LOGIN_FAILURE email=", gameLog());
    }

    /**
     * Each call launches a new activity; the login must use a request code other than the
     * chooser's 101 and Google's 1000. The main looper is idled because GraphRequest.executeAsync
     * posts its answer there, so the game line appears only afterwards.
     */
    private static String facebookLogin(int resultCode, Intent data) {
        GameActivity activity = launch();
        activity.facebookLogin();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertFalse(login.requestCode == 101 || login.requestCode == 1000);
        shadowOf(activity).receiveResult(login.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return gameLog();
    }

    /**
     * GraphRequest adds a profile field only when that permission was granted and the profile
     * holds it, so leaving out "email" drops the address.
     */
    private static Intent facebookUser(String... granted) {
        return new Intent().putExtra("user_id", "fb-42").putExtra("email", "fan@example.org")
                .putStringArrayListExtra("granted_permissions", new ArrayList<>(Arrays.asList(granted)));
    }

    @Test
    public void facebookLoginReachesTheGame() {
        assertEquals("onFacebookLogin success=true id=fb-42 email=fan@example.org",
                facebookLogin(Activity.RESULT_OK, facebookUser("public_profile", "email")));
        // Granted without email, the login is expected to fail with FACEBOOK_LOGIN_EMAIL_FAILURE
        // rather than pass an empty address.
        assertEquals("onFacebookLogin success=false id=FACEBOOK_LOGIN_EMAIL_FAILURE email=",
                facebookLogin(Activity.RESULT_OK, facebookUser("public_profile")));
        assertEquals("onFacebookLogin success=false id=FACEBOOK_LOGIN_CANCELED email=",
                facebookLogin(Activity.RESULT_CANCELED, null));
        // An error extra is expected to arrive as a FacebookException, whose toString (class name,
        // then message) follows FACEBOOK_LOGIN_ERROR#.
        assertEquals("onFacebookLogin success=false id=FACEBOOK_LOGIN_ERROR#com.facebook.FacebookException: "
                + "network down email=", facebookLogin(Activity.RESULT_OK, new Intent().putExtra("error", "network down")));
    }
}
