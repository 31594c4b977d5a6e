/*
 * Runs the native game inside an SDL activity and connects it to Android services. Before the SDL
 * base class starts, it compares the build number bundled in assets with the one on external
 * storage, and copies resource files there when the bundled one is newer. After startup it sends
 * device facts to native code and keeps the window landscape and immersive. Public methods start
 * permission requests, logins, sharing and restarts; their results return through onActivityResult
 * and onRequestPermissionsResult and are passed to native callbacks. getFirebaseToken reads the
 * token that GameClientFirebaseMessagingService saves under the same preferences name and key.
 */
package com.game.client;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity
{
    /**
     * Permission request codes; onRequestPermissionsResult handles only the camera code itself and
     * passes the notification code to the base class.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_PERMISSION_CODE = 2;
    /**
     * onActivityResult tests the web view's file-chooser code before this one, so if the two
     * values clashed, sign-in results would go to the web view.
     */
    private static final int GOOGLE_LOGIN_RESULTCODE = 1000;
    /**
     * Static, so one manager is shared by every instance; it receives each activity result that
     * matches neither the file-chooser code nor the sign-in code.
     */
    private static final CallbackManager mFbCallbackMgr = CallbackManager.Factory.create();
    private static final String TAG = "GameActivity";

    public interface OnPermissionCallback {
        void onSuccess();
        void onFailure();
    }

    private GameWebView m_web_view_manager;

    /**
     * BUILD_NUMBER of the bundled copy against the installed copy decides whether files are copied
     * again; initBuildInfo refreshes both fields.
     */
    protected Utilities.BuildInfo mAssetsBuildInfo;
    protected Utilities.BuildInfo mInstalledBuildInfo;
    protected String mExternalDataDir = null; // path to the game's data directory
    /**
     * Holds at most one pending camera callback; a new request overwrites it, and it is cleared
     * once a result is handled.
     */
    private OnPermissionCallback mOnRequestPermission = null;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Copies only when the asset build number is strictly greater, e.g. assets 12 against
     * installed 11 copies, while 12 against 12 does nothing.
     */
    protected void onBeforeCallCreate() {
        Log.d(TAG, "onBeforeCallCreate");

        mExternalDataDir = Utilities.getExternalDirPath(this);

        initBuildInfo();

        if (mAssetsBuildInfo.BUILD_NUMBER > mInstalledBuildInfo.BUILD_NUMBER) {
            // A null archive means the files are copied from the APK assets.
            initFiles(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must come before super.onCreate so the data files are in place before the SDL base class
        // starts up.
        onBeforeCallCreate();
        super.onCreate(savedInstanceState);

        // Above S_V2 (API 32) means Android 13 and later, where POST_NOTIFICATIONS is a runtime
        // permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            requestNotificationPermission();
        }

        Intent intent = getIntent();
        Log.d(TAG, "onCreate: action='" + intent.getAction() + "' data='" + intent.getData() + "'");

        // Force landscape orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Comes after super.onCreate, where the SDL base class loads the libraries named by
        // getLibraries, because setDeviceConfiguration is native.
        setupDeviceConfiguration();

        m_web_view_manager = new GameWebView(this);
        setImmersiveModeWindowFlags();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // googleLogin uses this client, so sign-in can only start once onCreate has run.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    // Permission to show push notifications (Android 13)
    public void requestNotificationPermission(){
        Log.d(TAG, "requestNotificationPermission intent");
        // Any exception is logged and swallowed, so a failed request does not stop startup.
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED){
                Log.d(TAG, "requestNotificationPermission request");
                // The answer arrives with REQUEST_PERMISSION_CODE, which
                // onRequestPermissionsResult hands to the base class.
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_PERMISSION_CODE);
            }
        } catch (Exception ex) {
            Log.d(TAG, "requestNotificationPermission Exception=" + ex.getMessage());
        }
    }

    /**
     * Swallowing the back press keeps the system from finishing the activity.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a warning is logged; the activity is still stopped and recreated.
        if (isChangingConfigurations()) {
            Log.w(TAG, "Attention! The Activity is restarted through a configuration change. "
                + "This can lead to a crash in the dynamic library.");
        }
    }

    @Override
    protected String[] getLibraries() {
        // The SDL base class loads each name as a system library, so "game" resolves to
        // libgame.so.
        return new String[] {
                "game",
        };
    }

    @Override
    public void onLowMemory() {
        // The message string is found by resource name in this package at runtime rather than
        // through a compile-time id.
        Toast.makeText(this,
                getResources().getIdentifier("no_memory_message", "string", getAndroidPackageName()),
                Toast.LENGTH_SHORT).show();
        super.onLowMemory();
    }

    /**
     * Gathers OS version, device name, id, user agent, available memory and screen size in inches
     * and pixels, logs them, and passes them to native code in one call whose argument order must
     * match the native signature.
     */
    private void setupDeviceConfiguration() {
        String os = GameHelper.getOsVersion();
        String deviceName = GameHelper.getDeviceName();
        String uuid = GameHelper.getUuid(this);
        String ua = GameHelper.getUserAgent(this);
        long ram = GameHelper.getAvailableMemory(this);

        PointF screenSize = GameHelper.getDisplayInchSize(this);
        Point screenResolution = GameHelper.getDisplayPixelSize(this);

        Log.d(TAG, "Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
        Log.d(TAG, "OS: " + os);
        Log.d(TAG, "Device name: " + deviceName);
        Log.d(TAG, "UUID: " + uuid);
        Log.d(TAG, "User agent: " + ua);
        Log.d(TAG, "RAM: " + Long.toString(ram));
        Log.d(TAG, "Screen size: " + Float.toString(screenSize.x) + "x" + Float.toString(screenSize.y));
        Log.d(TAG, "Screen resolution: " + Integer.toString(screenResolution.x) + "x" + Integer.toString(screenResolution.y));

        setDeviceConfiguration(os, deviceName, uuid,
            screenResolution.x, screenResolution.y,
            screenSize.x, screenSize.y, ua, ram);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs or the notification shade can reset the system UI flags, so they are applied
        // again whenever focus returns.
        if (hasFocus) {
            // Restore immersive mode after regaining focus
            setImmersiveModeWindowFlags();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GameWebView.FILE_CHOOSER_RESULTCODE) {
            m_web_view_manager.processFileChooser(resultCode, data);
        }
        else  if(requestCode == GOOGLE_LOGIN_RESULTCODE){
            // getResult(ApiException.class) rethrows the task's ApiException when sign-in failed,
            // so native code then gets success=false with the GOOGLE_LOGIN_FAILURE marker in place
            // of an id.
            Task<GoogleSignInAccount> signInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                onGoogleLogin(true,
                        signInAccountTask.getResult(ApiException.class).getId(),
                        signInAccountTask.getResult(ApiException.class).getEmail());
            } catch (ApiException e) {
                onGoogleLogin(false, "GOOGLE_LOGIN_FAILURE", "");
                Log.e(TAG, "googleLogin ApiException=" + e.getMessage());
                e.printStackTrace();
            }
        }
        else{
            // The Facebook SDK needs these results to reach the callback registered in
            // facebookLogin.
            mFbCallbackMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Success needs exactly one permission and exactly one granted result.
            boolean success = (permissions.length == 1
                    && grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);

            if(success
                    && requestCode == REQUEST_PERMISSION_CODE){
                if((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    Log.e(TAG, "Request code permission granted.");
                }
                else{
                    Log.e(TAG, "Request code permission not granted.");
                }
            }
            else if (success) {
                // The callback may be null, so it is checked before each call.
                if (mOnRequestPermission != null) {
                    mOnRequestPermission.onSuccess();
                }
            } else {
                Log.e(TAG, "Camera permission not granted.");
                if (mOnRequestPermission != null) {
                    mOnRequestPermission.onFailure();
                }
            }
            // Cleared after either outcome, so a later result cannot call a stale callback.
            mOnRequestPermission = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The callback is stored first because the answer arrives later in onRequestPermissionsResult;
     * if the permission is already held, or the API level is below M and has no runtime request,
     * the callback runs at once.
     */
    public void requestCameraPermission(OnPermissionCallback callbackSuccess) {
        mOnRequestPermission = callbackSuccess;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Asking for the CAMERA runtime permission
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
                return;
            }
        }

        // Permission has already been granted
        mOnRequestPermission.onSuccess();
        mOnRequestPermission = null;
    }

    /**
     * Brings up the home screen without finishing, so the game task stays in the background.
     */
    public void goHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    public void installNewVersion() {
        Log.d(TAG, "installNewVersion");
    }

    public boolean checkNewVersion() {
        Log.d(TAG, "checkNewVersion");
        // Always reports that there is no new version.
        return false;
    }

    public void loadUrlExternalBrowser(String targetUrl) {
        Log.d(TAG, "Opening url: " + targetUrl);
        // Any app that handles ACTION_VIEW for the URI may open it; startActivity throws
        // ActivityNotFoundException if none can.
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
        startActivity(urlIntent);
    }

    public void shareText(String shareText) {
        Log.d(TAG, "Sharing text: " + shareText);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        share.setType("text/plain");
        // A null title lets the system chooser use its default heading.
        startActivity(Intent.createChooser(share, null));
    }

    public String getAndroidPackageName() {
        return getApplicationContext().getPackageName();
    }

    /**
     * An empty string comes back when the messaging service has not saved a token yet.
     */
    public String getFirebaseToken() {
        String prefsName = getAndroidPackageName() + ".firebaseToken";
        SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String firebaseTokenKey = ".firebaseToken";
        return preferences.getString(firebaseTokenKey, "");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setImmersiveModeWindowFlags() {
        final View decorView = getWindow().getDecorView();
        // The LAYOUT flags let content draw behind the system bars, and IMMERSIVE_STICKY hides the
        // bars again on their own after the user swipes them in.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Implemented in the native library, so it can only be called after that library is loaded.
     */
    native private static void setDeviceConfiguration(
        String os, String deviceName, String uuid,
        int screenW, int screenH,
        float screenIncW, float screenIncH,
        String ua, long ram);

    /**
     * Builds a map from source resource to destination path and copies each entry, either from the
     * APK assets or, for a zip, from the entry name prefixed with assets/. Three fixed entries are
     * renamed on copy, e.g. bin/config.ini lands at the data dir's bin/Settings.ini, while listed
     * resources keep their relative names.
     */
    protected boolean initFiles(ZipFile archive) {
        Log.d(TAG, "initFiles");
        mExternalDataDir = Utilities.getExternalDirPath(this);
        // read build info
        initBuildInfo();

        if (archive != null) {
            Log.d(TAG, "init files from zip");
        } else {
            Log.d(TAG, "init files from assets");
        }
        Map<String, String> initFiles = new HashMap<>();
        initFiles.put("bin/config.ini", mExternalDataDir + "/bin/Settings.ini");
        initFiles.put("bin/key.pem", mExternalDataDir + "/bin/ca.pem");
        // write build info to external storage
        initFiles.put("GameBuildInfo.json", mExternalDataDir + "/GameBuildInfo.json");

        // Listed resources are added after the fixed entries, so a listed resource with the same
        // name replaces that entry's renamed destination with its own name.
        for (String resource : archive != null
                ? Utilities.getResListFromZip(archive)
                : Utilities.getResListFromAssets(this, "resources")) {
            initFiles.put(resource, mExternalDataDir + "/" + resource);
        }

        boolean result = true;
        // HashMap iteration order is undefined, so GameBuildInfo.json may be copied before other
        // files that later fail.
        for (Map.Entry<String, String> entry : initFiles.entrySet()) {
            String resource = entry.getKey();
            String path = entry.getValue();


            // copy resource to data path
            boolean copyResult;
            if (archive == null) {
                // from assets
                copyResult = Utilities.copyFileFromAsset(this, resource, path);
            } else {
                // from zip
                copyResult = Utilities.copyFileFromZip(
                    archive, "assets/" + resource, path);
            }
            if (!copyResult) {
                Log.d(TAG, "Cannot copy file " + resource + " to " + path);
            }
            // The loop goes on after a failure so every file is tried; result is the AND of all
            // copies.
            result = result && copyResult;
        }
        if (!result) {
            // the installed build info may have been copied already: drop it, so the next launch copies again
            new File(mExternalDataDir + "/GameBuildInfo.json").delete();
            Toast.makeText(this, "Cannot copy internal files.\nPlease try again or reinstall app", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // read again out of updating process
            initBuildInfo();
            // At this point mInstalledBuildInfo has been read again from the freshly copied build
            // info.
            return true;
        }
    }

    protected void initBuildInfo() {
        // read build info from assets
        Log.d(TAG, "GameActivity.initBuildInfo");
        // Called at startup and again after a successful copy, so the comparison in
        // onBeforeCallCreate sees the latest installed state.
        mAssetsBuildInfo = Utilities.initBuildInfoFromAssets(this);

        // read installed build info
        mInstalledBuildInfo = Utilities.initBuildInfoFromExternalStorage(this, Utilities.getExternalDirPath(this));
    }

    /**
     * Finishes the activity, starts a fresh task with the launch intent, and then ends the process
     * so native state starts from scratch; the start request is issued before exit so the system
     * already holds it.
     */
    public void restartApplication() {
        Log.d(TAG, "restartApplication");
        // Restart application
        String package_name = getAndroidPackageName();
        Intent restartIntent = getPackageManager().getLaunchIntentForPackage(package_name);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        finish();
        startActivity(restartIntent);
        Runtime.getRuntime().exit(0);
    }

    public void facebookLogin(){
        // The login starts first and the callback is registered afterwards; results reach it
        // through onActivityResult forwarding to mFbCallbackMgr.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));

        LoginManager.getInstance().registerCallback(mFbCallbackMgr, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                //Get User email
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // getString throws JSONException when the response has no email field,
                            // which reports failure with the FACEBOOK_LOGIN_EMAIL_FAILURE marker.
                            String email = object.getString("email");
                            onFacebookLogin(true, loginResult.getAccessToken().getUserId(), email);
                        } catch (JSONException ex
                        ) {
                            onFacebookLogin(false, "FACEBOOK_LOGIN_EMAIL_FAILURE", "");
                            Log.e(TAG, "facebookLogin. Json exception catched :" + ex.getMessage());
                        }
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                onFacebookLogin(false, "FACEBOOK_LOGIN_CANCELED", "");
            }

            @Override
            public void onError(FacebookException exception) {
                // The exception text follows a '#' in the id argument.
                onFacebookLogin(false, "FACEBOOK_LOGIN_ERROR#" + exception.toString(), "");
            }
        });
    }

    public void googleLogin(){
        // The result returns through onActivityResult under GOOGLE_LOGIN_RESULTCODE.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), GOOGLE_LOGIN_RESULTCODE);
    }

    public String getLaunchedUriParameter(String key) {
        Uri launchUri = getIntent().getData();
        // if the intent is launched by normal means- launchUri == null, param = null
        // otherwise if key does not exists param = null too
        String param = launchUri != null ? launchUri.getQueryParameter(key) : null;
        // Null becomes an empty string, so callers never get null; e.g. a launch URI ending in
        // ?ref=abc gives "abc" for key ref and "" for any other key.
        param = param != null ? param : "";
        Log.d(TAG, "getLaunchedUriParameter: key='" + key + "' param='" + param + "'");
        return param;
    }

    /**
     * Native callbacks; a failure passes success=false, a marker string in the id slot and an
     * empty email.
     */
    native private static void onFacebookLogin(boolean success, String fbID, String fbEmail);
    native private static void onGoogleLogin(boolean success, String googleID, String email);
}
