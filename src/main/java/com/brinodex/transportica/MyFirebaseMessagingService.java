/*
 * Receives Firebase messages and tokens. A message's title, alert and data fields go to
 * PushReceiver. A new token is saved on UserInfo and then registered with the server, but only for
 * a logged-in user and a non-empty token. Registration runs synchronously through Retrofit; on
 * success it records pushTokenLastSentVersionCode in the default preferences.
 */
package com.brinodex.transportica;

import android.preference.PreferenceManager;
import android.util.Log;

import com.brinodex.transportica.Push.PushReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM_SERVICE";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A missing key reaches PushReceiver as null; PushTest shows that a malformed data string
        // posts no notification.
        PushReceiver.INSTANCE.onPushReceive(this, data.get("title"), data.get("alert"), data.get("data"));
    }

    @Override
    public void onNewToken(String token) {
        // Saved before the login check, so a token that arrives while logged out is still on hand
        // to send later.
        UserInfo.getInstance().setPushToken(token);
        try {
            sendRegistrationToServer(token);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sends the token only for a logged-in user and a non-empty token.
     */
    public static void sendRegistrationToServer(String token) throws IOException {
        if (UserInfo.getInstance().isLoggedIn() && token != null && !token.isEmpty()) {
            actuallySendRegistrationToServer(token);
        }
    }

    /**
     * Calls the server on the calling thread; throws when the call fails.
     */
    public static void actuallySendRegistrationToServer(String token) throws IOException {
        Response<ResponseBody> response = Application.networkService
                .registerPushToken(UserInfo.getInstance().getClientId(), token).execute();
        // Any status outside 2xx counts as failure, so the marker below is written only after the
        // server accepts the token.
        if (!response.isSuccessful()) {
            throw new IOException("Push token not registered: " + response.code());
        }
        PreferenceManager.getDefaultSharedPreferences(Application.getContext())
                .edit().putInt("pushTokenLastSentVersionCode", 2).apply();
    }
}
