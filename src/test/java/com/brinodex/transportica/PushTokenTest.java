/*
 * Robolectric tests of push-token registration against WithAppServer's MockWebServer. They cover
 * sending the saved token on login, a server failure, a single send on activity start, a new token
 * saved while logged out and sent once logged in, and the scheduled-job and permission-result
 * paths. The sent marker is pushTokenLastSentVersionCode in the default preferences; it becomes 2
 * after a successful send.
 */
package com.brinodex.transportica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest extends WithAppServer {
    private Context context;

    @Before
    public void savedToken() {
        context = RuntimeEnvironment.getApplication();
        // Every test starts with this token saved on UserInfo, and the login and activity paths
        // send it.
        UserInfo.getInstance().setPushToken("saved-token");
    }

    private int lastSentVersionCode() {
        // -1 means the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pushTokenLastSentVersionCode", -1);
    }

    private void assertTokenSent(String token) throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(request.getRequestLine().contains("/registerPushToken "));
        // The request is form-encoded with the client id and the token.
        assertEquals("clientId=7&pushToken=" + token, request.getBody().readUtf8());
    }

    private void logIn() {
        context.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE).edit().putString("clientId", "7").commit();
    }

    @Test
    public void setUserDataLogsInAndSendsTheSavedToken() throws Exception {
        server.enqueue(new MockResponse());
        // setUserData stores the refresh and authorization tokens in UserCredentials and sends the
        // saved push token.
        UserInfo.getInstance().setUserData("7", "refresh", "atg");

        assertTrue(UserInfo.getInstance().isLoggedIn());
        assertEquals("7", UserInfo.getInstance().getClientId());
        SharedPreferences credentials = context.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE);
        assertEquals("atg", credentials.getString("authorizationToken", null));
        assertEquals("refresh", credentials.getString("refreshToken", null));
        assertTokenSent("saved-token");
        assertEquals(2, lastSentVersionCode());
    }

    @Test
    public void aFailingServerLeavesTheTokenUnsent() {
        server.enqueue(new MockResponse().setResponseCode(500));
        UserInfo.getInstance().setUserData("7", "refresh", "atg");
        // The marker ends at 0 rather than 2 because the 500 answer makes the send throw before
        // the marker is raised.
        assertEquals(0, lastSentVersionCode());
    }

    @Test
    public void startingAnActivitySendsAnUnsentToken() throws Exception {
        server.enqueue(new MockResponse());
        logIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTokenSent("saved-token");
        assertEquals(2, lastSentVersionCode());
        // The second start finds the marker at 2 and sends nothing, so the server has still
        // received only one request.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aNewTokenIsSavedAndSent() throws Exception {
        server.enqueue(new MockResponse());
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Logged out, the token is saved but no request is made.
        service.onNewToken("logged-out-token");
        assertEquals("logged-out-token", UserInfo.getInstance().getPushToken());
        assertEquals(0, server.getRequestCount());
        logIn();
        service.onNewToken("new-token");
        assertTokenSent("new-token");
    }

    @Test
    public void theScheduledJobSendsTheCurrentToken() throws Exception {
        server.enqueue(new MockResponse());
        logIn();
        // register starts the job service through an intent, which the test picks up and runs by
        // hand.
        FCM.register(context);
        Robolectric.buildService(MyFirebaseJobService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        assertTokenSent(FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void aPermissionResultSendsTheCurrentToken() throws Exception {
        server.enqueue(new MockResponse());
        // The second answer is held back one second so the check below sees that send still
        // running.
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        logIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTokenSent("saved-token");
        // Resetting the marker makes the permission result send again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pushTokenLastSentVersionCode", 0).apply();
        // Request code 232 with a granted CALL_PHONE result triggers a send of the current
        // Firebase token.
        activity.onRequestPermissionsResult(232, new String[]{"android.permission.CALL_PHONE"}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        // Sent off the main thread, which does not wait for the slow answer.
        assertEquals(0, lastSentVersionCode());
        assertTokenSent(FirebaseInstanceId.getInstance().getToken());
        // The marker reaches 2 only once the delayed answer arrives on the background thread.
        waitUntil(() -> lastSentVersionCode() == 2);
    }
}
