/*
 * Robolectric tests for the push-message service. They cover a new token reaching a running
 * GameActivity, a message with forward_to_url producing a notification with title, text,
 * downloaded picture and a tap intent, and a message without it producing none. Messages go in as
 * start intents whose extras use the push keys, and posted notifications are read back from the
 * shadow NotificationManager.
 */
package com.game.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameClientFirebaseMessagingServiceTest {

    /** Starts the service with the message, as the push host does. */
    private static void deliver(Intent message) {
        Robolectric.buildService(GameClientFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void newTokenReachesTheActivity() {
        // The activity is built first with an empty intent and reads "" before any token; a token
        // given to a separately built service is then expected in getFirebaseToken.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, new Intent()).setup().get();
        assertEquals("", activity.getFirebaseToken());
        Robolectric.buildService(GameClientFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", activity.getFirebaseToken());
    }

    @Test
    public void forwardUrlMessageShowsCustomNotification() throws Exception {
        byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        // A loopback HTTP server on a free port, asked for with 0, serves the launcher icon, so
        // the picture download needs no outside network.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(picture);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            deliver(new Intent().putExtra("forward_to_url", "https://example.org/event")
                    .putExtra("gcm.n.title", "Tournament").putExtra("gcm.n.body", "Starts now")
                    .putExtra("gcm.n.image", base + "/picture.png"));
            // The first message is expected on the custom_notifications channel with the
            // downloaded picture as large icon, and a tap that opens forward_to_url in a VIEW
            // intent.
            Notification shown = notifications().get(0);
            assertEquals("custom_notifications", shown.getChannelId());
            assertEquals("Tournament", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Starts now", shown.extras.getString(Notification.EXTRA_TEXT));
            assertNotNull(shown.getLargeIcon());
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, tap.getAction());
            assertEquals("https://example.org/event", tap.getDataString());

            // This message uses the long gcm.notification.title key and an image path the server
            // has no context for, so the download fails and no large icon is expected.
            deliver(new Intent().putExtra("forward_to_url", "https://example.org/shop")
                    .putExtra("gcm.notification.title", "Sale").putExtra("gcm.n.image", base + "/missing.png"));
            shown = notifications().get(0);
            assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
            assertNull(shown.getLargeIcon());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void messageWithoutForwardUrlGoesToDefaultHandling() {
        // Without forward_to_url the service is expected to post nothing itself.
        deliver(new Intent().putExtra("gcm.n.title", "Hello"));
        assertTrue(notifications().isEmpty());
    }
}
