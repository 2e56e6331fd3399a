/*
 * Turns a server push JSON object into a Push holding its type, title, text, data object, link and
 * order id, plus a default notification sound and an Intent to MainActivity. The constructor sets
 * the sound first and then reads the keys in order. The intent is built last because
 * getIntentToActivityByType needs link and infoFromServer to be set already. A missing key throws
 * JSONException, which is logged, and every field not yet assigned keeps its default, including a
 * null intent.
 */
package com.brinodex.transportica.Push

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import com.brinodex.transportica.ApplicationGlobals
import com.brinodex.transportica.BuildConfig
import com.brinodex.transportica.MainActivity
import com.brinodex.transportica.UserInfo
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class Push {
    var type: Type? = null;
    var title: String? = null;
    var text: String? = null;
    var infoFromServer: JSONObject? = null;
    var soundUri: Uri? = null;
    var intent: Intent? = null;
    var id: Int = 0;
    var connectedOrder: Int = -1;
    var link: String? = null;
    /**
     * Remains 0 if parsing stops before it is set. It becomes -1 when the data has no "orderId".
     * NotificationManager compares this value to spot duplicates.
     */
    var orderId: Int = 0;

    /**
     * True only when the data object has the key and it holds true. A non-boolean value throws
     * JSONException, which is logged and gives false. infoFromServer must already be set.
     */
    val isPremiumOrder: Boolean
        get() = try {
            infoFromServer!!.has("isPremiumOrder") && infoFromServer!!.getBoolean("isPremiumOrder");
        } catch (e: JSONException) {
            Log.e(TAG, e.message);
            false;
        }

    /**
     * textRepresentation is the value of the server's "type" key for each constant.
     */
    enum class Type(val textRepresentation: String) {

        CANCEL_ORDER("cancelOrder"),
        ACCEPT_ORDER("acceptOrder"),
        NEW_ORDER("newOrder"),
        ASSIGN_ORDER("assignOrder"),
        INFORMATIVE("informative"),
        NEW_OFFER("newOffer"),
        NEW_ORDER_MESSAGE("newOrderMessage"),
        REQUEST_OFFER("requestOffer"),
        REJECT_OFFER("rejectOffer"),
        CANCEL_OFFER("cancelOffer"),
        OFFER_DELIVERED("offerDelivered"),
        OFFER_SEEN("offerSeen"),
        ORDER_MESSAGE_DELIVERED("orderMessageDelivered"),
        ORDER_MESSAGE_SEEN("orderMessageSeen"),
        OFFER_ACCEPTED_BY_ANOTHER_DRIVER("offerAcceptedByAnotherDriver"),
        UPDATED_OFFER("updatedOffer"),
        COMPANY_CANCEL_ORDER("companyCancelOrder"),
        LOGIN_PASSWORD("loginPassword"),

        NEW_ASSISTANT("newAssistant"),
        ASSISTANT_CANCEL_ASSISTING("assistantCancelAssisting"),
        DRIVER_CANCEL_ASSISTING("driverCancelAssisting"),
        ASSISTANT_ASSIGNED_ORDER("assistantAssignedOrder"),
        ASSISTANT_CANCELED_ORDER("assistantCanceledOrder"),
        DRIVER_CANCELED_ORDER("driverCanceledOrder"),
        ASSISTING_APPROVED("assistingApproved"),
        ORDER_DELIVERED("orderDelivered"),
        DRIVER_PAID_ORDER_COMMISSION("driverPaidOrderCommission"),
        DRIVER_APPROVED_ASSIGNED_ORDER("driverApprovedAssignedOrder"),

        RESTORE_ORDER_SEARCH("restoreOrderSearch"),
        REMIND_ABOUT_ORDER("remindAboutOrder"),

        DISCOUNT_PLACE_PUSH("discountPlacePush"),

        HOLD_ORDER_EXPIRES("holdOrderExpires"),
        HOLD_ORDER_EXPIRED("holdOrderExpired");

        companion object {
            /**
             * Scans the constants in order and ignores case, so "NEWOFFER" matches NEW_OFFER. An
             * unknown string returns null, which leaves Push.type null.
             */
            fun fromString(type: String): Type? {
                for (value in Type.values()) {
                    if (value.textRepresentation.equals(type, ignoreCase = true)) {
                        return value;
                    }
                }
                return null;
            }
        }
    }

    companion object {
        private var TAG = "PUSH";
    }

    constructor(json: JSONObject) {
        try {
            val type = json.getString("type");
            this.type = Type.fromString(type);

            // Runs before any key is read, so the sound is set even when parsing fails.
            addCustomSettingsToPush();

            title = json.getString("title");
            text = json.getString("alert");
            infoFromServer = json.getJSONObject("data");
            link = json.getString("link");
            orderId = if (infoFromServer!!.has("orderId")) infoFromServer!!.getInt("orderId") else -1;

            var mIntent = getIntentToActivityByType(this.type);
            if (mIntent != null) {
                // NEW_TASK lets the activity start from a notification or another non-activity
                // context.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent = mIntent;
            }
        } catch (e: JSONException) {
            Log.e(TAG, e.message)
        }
    }

    /**
     * The type is used only as the "fromPush" extra. The "___HOST_NAME___" placeholder in link is
     * replaced with the debug or release host from PushReceiver. The link extra is added only for
     * a logged-in user; otherwise MainActivity.pushLogout runs. The method also assigns the intent
     * field itself.
     */
    fun getIntentToActivityByType(type: Type?): Intent? {
        intent = Intent(ApplicationGlobals.getInstance().mContext, MainActivity::class.java);
        intent!!.putExtra("openedFromPush", true);
        infoFromServer!!;

        var notificationLink = link!!.replace("___HOST_NAME___", if (BuildConfig.DEBUG_MODE) PushReceiver.debugHostName else PushReceiver.hostName);
        var definedLink: Uri = Uri.parse(notificationLink);

        if (UserInfo.getInstance().isLoggedIn()) {
            intent!!.putExtra("link", definedLink.toString());
        } else {
            MainActivity.getInstance().pushLogout();
        }

        if (intent != null) {
            intent!!.putExtra("fromPush", type);
        }

        return intent;
    }

    /**
     * Copies each listed key found in the data object into the intent as a Serializable. A value
     * that is not Serializable, such as a nested JSONObject, throws inside the loop, and the
     * exception is logged, so keys after it are skipped. Returns the intent it was given.
     */
    fun addFieldsToIntent(intent: Intent?, fields: Array<String>): Intent? {
        try {
            for (field in fields) {
                if (infoFromServer!!.has(field)) {
                    intent!!.putExtra(field, infoFromServer!![field] as Serializable);
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message);
        }
        return intent;
    }

    private fun addCustomSettingsToPush() {
        addSound();
    }

    private fun addSound() {
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
