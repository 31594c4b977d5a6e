/*
 * Handles Firebase Cloud Messaging events for the game. Each new registration token is saved to
 * private preferences, where GameActivity.getFirebaseToken reads it. An incoming intent whose
 * extras hold the forward-to-URL key becomes a local big-picture notification that opens that URL,
 * and every other intent goes to the library's default handling. Bundle key names come from string
 * resources looked up by name, and a gcm.n. key missing from the bundle is retried in its
 * gcm.notification. form.
 */
package com.game.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GameClientFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d("GameClientFMS", "onNewToken");

        Context context = this.getApplicationContext();

        // With no context the token is not stored, and getFirebaseToken keeps returning its
        // previous value or an empty string.
        if(context == null){
            Log.e("GameClientFMS", "onNewToken, context == null");
            return;
        }

        // The preferences name and key must match those in GameActivity.getFirebaseToken.
        String prefsName = context.getPackageName() + ".firebaseToken";
        SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(".firebaseToken", token);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Overrides the library's entry point, so custom pushes are built here and never reach the
     * default handling.
     */
    @Override
    public void handleIntent(Intent intent) {
        Log.i("GameClientFMS", "handleIntent");
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
            bundle.get(key).toString();
            Log.i("GameClientFMS", "Intent extras. Key:" + key + ", Value: " + bundle.get(key));
        }

        if(isCustomNotification(bundle))
            processCustomNotification(bundle);
        else
            super.handleIntent(intent);
    }

    public boolean isCustomNotification(Bundle intentExtrasBundle) {
        Context context = this.getApplicationContext();
        String packageName = context.getPackageName();
        // The key name comes from the intent_data_forward_to_url_key string resource, looked up by
        // name in this package.
        String dataPushNotificationKey = getResources().getString(getResources().getIdentifier("intent_data_forward_to_url_key", "string", packageName));
        if(intentExtrasBundle.containsKey(dataPushNotificationKey))
            return true;
        else
            return false;

    }

    public void processCustomNotification(Bundle intentExtrasBundle) {
        Log.i("GameClientFMS", "processCustomNotification");
        Context context = this.getApplicationContext();
        String packageName = context.getPackageName();
        Intent intent = generateIntentFromBundleData(intentExtrasBundle);
        // FLAG_IMMUTABLE is set because from API 31 a PendingIntent must state whether it is
        // mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        String channelID = getResources().getString(getResources().getIdentifier("custom_notification_channel_id", "string", packageName));
        String imageURL = getBundleParamValue(getResources().getIdentifier("fcm_remote_message_data_image_key", "string", packageName), intentExtrasBundle);
        // The image is downloaded on the calling thread; a missing key or failed download gives a
        // null bitmap.
        Bitmap imageBitmap = getBitmapFromUrl(imageURL);

        // Notification channels exist only from API 26; creating a channel whose id already exists
        // does not add a second one, so this can run on every push.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelID,
                    getResources().getString(getResources().getIdentifier("custom_notification_channel_desc", "string", packageName)),
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelID)
                        .setSmallIcon(getResources().getIdentifier("ic_launcher", "drawable", packageName))
                        .setLargeIcon(imageBitmap)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap))
                        .setContentTitle(getBundleParamValue(getResources().getIdentifier("fcm_remote_message_data_title_key", "string", packageName), intentExtrasBundle))
                        .setContentText(getBundleParamValue(getResources().getIdentifier("fcm_remote_message_data_body_key", "string", packageName), intentExtrasBundle))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());

        // The id is always 0, so each new custom notification replaces the previous one.
        notificationManagerCompat.notify(0, builder.build());
    }

    public Bitmap getBitmapFromUrl(String source) {
        // Any exception, including a null or malformed URL, a failed connection or an I/O error,
        // gives null; decodeStream also returns null for data it cannot decode.
        try {
            URL url = new URL(source);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } finally {
                // Runs whether decoding succeeded or threw, so the connection is always released.
                connection.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Intent generateIntentFromBundleData(Bundle intentExtrasBundle) {
        Context context = this.getApplicationContext();
        String packageName = context.getPackageName();
        String dataPushNotificationKey = getResources().getString(getResources().getIdentifier("intent_data_forward_to_url_key", "string", packageName));
        // Opens the forwarded URL when its key is present, otherwise the app's own launch intent.
        if(intentExtrasBundle.containsKey(dataPushNotificationKey)) {
            String url = getBundleParamValue(getResources().getIdentifier("intent_data_forward_to_url_key", "string", packageName), intentExtrasBundle);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        else {
            return getPackageManager().getLaunchIntentForPackage(packageName);
        }
    }

    public String getBundleParamValue(int paramNameId, Bundle bundle) {
        String paramName = getResources().getString(paramNameId);
        // E.g. a resource naming gcm.n.title, when that key is absent, is retried as
        // gcm.notification.title.
        if((bundle.containsKey(paramName) == false) &&
                paramName.startsWith("gcm.n.") == true) {
            // Some payloads carry gcm.notification.* keys instead of the gcm.n.* keys
            // given in the resources, so try the long form of the key.
            paramName = paramName.replace("gcm.n.", "gcm.notification.");
        }
        if(bundle.containsKey(paramName)) {
            // Values are returned as text through toString, whatever type the bundle stored.
            return bundle.get(paramName).toString();
        }
        else {
            Log.w("GameClientFMS", "Cannot find key in bundle: \"" + paramName + "\"");
            return null;
        }
    }
}
