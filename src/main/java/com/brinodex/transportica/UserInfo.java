/*
 * Keeps the signed-in user's client id, tokens and push token, backed by shared preferences. The
 * single instance is built at class load and reads its application context from ApplicationGlobals
 * at that moment, so that context must exist before UserInfo is first used. Credentials go to the
 * "UserCredentials" file through currentContext, so setContext must run before any of those
 * setters or getters. Setting the client id also sends the push token to the server.
 */
package com.brinodex.transportica;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class UserInfo {
    public Context applicationContext = ApplicationGlobals.getInstance().mContext;
    private static UserInfo ourInstance = new UserInfo();

    public static UserInfo getInstance() {
        return ourInstance;
    }

    private String clientId = "";
    private String refreshToken = "";
    private String authorizationToken = "";
    private Context currentContext = null;

    String pushToken;

    private UserInfo() {

    }

    public Context getCurrentContext() {
        return currentContext;
    }

    public void setUserData(String clientId, String refreshToken, String authorizationToken) {
        // The client id is stored last, and its setter is the one that also triggers sending the
        // push token.
        setAuthorizationToken(authorizationToken);
        setRefreshToken(refreshToken);
        setClientId(clientId);
    }

    void setContext(Context c) {
        currentContext = c;
    }

    /**
     * Takes the value first and the key second; commit writes before returning.
     */
    private void saveUserDataForKey(String data, String key)
    {
        SharedPreferences sharedPrefs = currentContext.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, data);
        editor.commit();
    }

    void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
        saveUserDataForKey(authorizationToken, "authorizationToken");
    }

    private void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        saveUserDataForKey(refreshToken, "refreshToken");
    }
    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
        // The push token lives in a separate "MyPreferences" file and is written with apply, which
        // saves in the background.
        SharedPreferences preferences = ApplicationGlobals.getInstance().mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pushToken", this.pushToken);
        editor.apply();
    }

    public String getPushToken() {
        // The token is loaded once; a missing entry becomes "", which is cached and not read
        // again.
        if (pushToken == null) {
            SharedPreferences preferences = applicationContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            pushToken = preferences.getString("pushToken", "");
        }
        return pushToken;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
        try {
            saveUserDataForKey(clientId, "clientId");
            try {
                MyFirebaseMessagingService.sendRegistrationToServer(getInstance().getPushToken());
            } catch (Exception err) {
                // If sending throws, the pushTokenLastSentVersionCode entry in the default
                // preferences is set to 0.
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());

                defaultSharedPreferences.edit().putInt("pushTokenLastSentVersionCode", 0).apply();
            }
        } catch (Exception err) {
            Log.e("ERR", err.getMessage());
        }
    }

    private String getAuthorizationToken() {
        return currentContext.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE).getString("authorizationToken", "");
    }

    private String getRefreshToken() {
        return currentContext.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE).getString("refreshToken", "");
    }

    public String getClientId() {
        return currentContext.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE).getString("clientId", "");
    }

    public boolean isLoggedIn() {
        // Logged in means a non-empty client id is stored; the cached field is not consulted.
        return !getClientId().contentEquals("");
    }

    public boolean getIsOnline() {
        return isLoggedIn();
    }
}
