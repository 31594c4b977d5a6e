/*
 * Stand-in for a Facebook Graph API request (a sign-in service, not rebuilt here). The "me"
 * request answers on the main thread with the user's id and each asked field that the user
 * granted.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            try {
                me.put("id", accessToken.getUserId());
                for (String field : parameters.getString("fields", "").split(",")) {
                    if (accessToken.permissions.contains(field) && accessToken.profile.containsKey(field)) {
                        me.put(field, accessToken.profile.getString(field));
                    }
                }
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
            callback.onCompleted(me, new GraphResponse());
        });
    }
}
