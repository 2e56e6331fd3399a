/*
 * Robolectric tests of push handling, from the messaging service through PushReceiver to system
 * notifications. They cover a payload's type, text and tap intent, a repeated push, forgetting a
 * notification once it is opened or swiped away, retargeting listed notifications on logout,
 * cancelling by type, and dropping an unparsable payload. Each test starts with the shared list
 * cleared and client id 7 saved in UserCredentials, which counts as logged in.
 */
package com.brinodex.transportica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brinodex.transortica.Push.NotificationManager;
import com.brinodex.transportica.Push.IPushObserver;
import com.brinodex.transportica.Push.Push;
import com.brinodex.transportica.Push.PushReceiver;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context context;

    @Before
    public void loggedIn() {
        context = RuntimeEnvironment.getApplication();
        // The notification list is process-wide; the tests share one process.
        for (Push.Type type : Push.Type.values()) {
            NotificationManager.INSTANCE.cancelNotificationsByType(type);
        }
        setClientId("7");
    }

    private void setClientId(String clientId) {
        context.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE).edit().putString("clientId", clientId).commit();
    }

    /**
     * Builds the three fields the service reads, with a data JSON that carries the type, a link
     * and the order id, and hands them to a freshly set-up service.
     */
    private void deliver(String type, int orderId, String title) throws InterruptedException {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("alert", "Text of " + title);
        data.put("data", "{\"type\":\"" + type + "\",\"link\":\"https://___HOST_NAME___/o/" + orderId
                + "\",\"data\":{\"orderId\":" + orderId + "}}");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Notification ids and request codes come from the real clock, which Robolectric leaves alone.
        Thread.sleep(2);
    }

    private List<Notification> shown() {
        return shadowOf(Application.notificationManager).getAllNotifications();
    }

    /**
     * Finds the notification by its title and returns the intent its tap would send; fails the
     * test if no title matches.
     */
    private Intent tapIntent(String title) {
        for (Notification notification : shown()) {
            if (title.equals(shadowOf(notification).getContentTitle())) {
                return shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void pushShowsANotificationWhoseTapOpensItsLink() throws Exception {
        final List<Push> observed = new ArrayList<>();
        // The observer sees the parsed Push. It is unsubscribed straight after delivery so later
        // tests are unaffected.
        IPushObserver observer = push -> observed.add(push);
        PushReceiver.INSTANCE.subscribeObserver(observer);
        deliver("newOffer", 5, "Offer");
        PushReceiver.INSTANCE.unsubscribeObserver(observer);

        assertEquals(Push.Type.NEW_OFFER, observed.get(0).getType());
        assertEquals(1, shown().size());
        assertEquals("Text of Offer", shadowOf(shown().get(0)).getContentText());
        Intent tap = tapIntent("Offer");
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://host.example/o/5", tap.getStringExtra("link"));

        // A second push for the same type and order adds no notification, even with a new title.
        deliver("newOffer", 5, "Same offer");
        assertEquals(1, shown().size());

        // Opening MainActivity with the tap intent loads the link and, through its notificationId
        // extra, removes that id from the manager's list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://host.example/o/5", shadowOf(main.webView).getLastLoadedUrl());
        // The opened notification's id is forgotten, so the same offer is listed again.
        deliver("newOffer", 5, "Same offer");
        assertEquals(2, shown().size());
    }

    @Test
    public void aPushWithoutATapKeepsNoneOfTheOneBefore() throws Exception {
        deliver("newOffer", 4, "Offer");
        // A Push built from an empty JSON object has no type; addNotification still posts it and
        // returns its id.
        int untyped = NotificationManager.INSTANCE.addNotification(new Push(new JSONObject()));
        assertEquals(2, shown().size());
        for (Notification notification : shown()) {
            // This holds both ways: a notification with a title has a tap intent, and one without
            // a title has none.
            assertEquals(shadowOf(notification).getContentTitle() == null, notification.contentIntent == null);
        }
        // Cancelling by type, as the other tests begin, leaves an untyped push listed.
        NotificationManager.INSTANCE.cancelNotificationById(untyped);
    }

    @Test
    public void dismissingANotificationForgetsIt() throws Exception {
        deliver("newOrderMessage", 3, "Message");
        // Fires the delete intent a swipe would send; idling delivers it to
        // NotificationDismissedReceiver, which removes the id.
        shown().get(0).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        deliver("newOrderMessage", 3, "Message again");
        assertEquals(2, shown().size());
    }

    @Test
    public void aPushWhileLoggedOutPointsTheListedNotificationsAtTheMainScreen() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        deliver("newOffer", 1, "First");
        deliver("newOrder", 2, "Second");
        deliver("loginPassword", 0, "Password");
        // An empty client id counts as logged out, so the next push retargets the listed
        // notifications.
        setClientId("");
        deliver("informative", 0, "Logged out");

        // While logged out, the order notifications carry no link. They name MainActivity as their
        // destination and keep their original extras in destinationBundle.
        for (String title : new String[]{"First", "Second"}) {
            Intent tap = tapIntent(title);
            assertNull(tap.getStringExtra("link"));
            assertEquals(MainActivity.class.getName(), tap.getStringExtra("destination"));
        }
        assertEquals("https://host.example/o/2", tapIntent("Second").getBundleExtra("destinationBundle").getString("link"));
        // The informative push has no link, and the loginPassword push gets no destination.
        assertNull(tapIntent("Logged out").getStringExtra("link"));
        assertFalse(tapIntent("Password").hasExtra("destination"));

        // Restoring puts each link back on its tap intent.
        NotificationManager.INSTANCE.returnNotificationsDestination();
        assertEquals("https://host.example/o/1", tapIntent("First").getStringExtra("link"));
        assertEquals("https://host.example/o/2", tapIntent("Second").getStringExtra("link"));
    }

    @Test
    public void cancellingByTypeRemovesOnlyThatType() throws Exception {
        deliver("newOffer", 8, "Offer");
        deliver("cancelOrder", 8, "Cancelled");
        NotificationManager.INSTANCE.cancelNotificationsByType(Push.Type.NEW_OFFER);
        assertEquals(1, shown().size());
        assertEquals("Cancelled", shadowOf(shown().get(0)).getContentTitle());
    }

    @Test
    public void aMalformedPayloadIsDropped() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Broken");
        data.put("alert", "Broken");
        // Truncated JSON: nothing is posted, and no exception escapes the service.
        data.put("data", "{\"type\":");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        assertTrue(shown().isEmpty());
    }
}
