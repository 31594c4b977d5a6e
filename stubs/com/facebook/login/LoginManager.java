/*
 * Stand-in for Facebook Login's manager (a sign-in service, not rebuilt here). It starts the host's
 * login screen for result; that screen answers with RESULT_CANCELED, or with the extras "error",
 * or "user_id", "granted_permissions" (a string list) and the profile fields such as "email".
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager
{
    static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    static final int LOGIN_REQUEST_CODE = 7001;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED || data == null) {
                callback.onCancel();
            } else if (data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("user_id"),
                        data.getStringArrayListExtra("granted_permissions"), data.getExtras())));
            }
        });
    }
}
