/*
 * Turns raw push payloads into Push objects, hands each one to every registered observer, then
 * passes it to NotificationManager.addNotification. The observer list is created lazily and shared
 * through this singleton, so subscribeObserver has to run before unsubscribeObserver. The
 * silentPush and onlyOnScreenPush string arrays classify a Push.Type by its text representation.
 */
package com.brinodex.transportica.Push

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

import com.brinodex.transortica.Push.NotificationManager
import com.brinodex.transportica.MainActivity
import com.brinodex.transportica.R

import org.json.JSONObject

object PushReceiver {
    private val TAG = PushReceiver::class.java.simpleName

    var hostName = "host.example"
    var debugHostName = "next.host.example"
    internal var pushObservers: ArrayList<IPushObserver>? = null
    internal var silentPush = arrayOf<String>()
    internal var onlyOnScreenPush = arrayOf<String>()
    /**
     * Does nothing when data is null. A missing "data", "link" or "type" key throws, and the
     * exception is only logged, so no observer or notification sees that push.
     */
    fun onPushReceive(context: Context, title: String, text: String, data: String?) {
        try {
            if (data != null) {
                val json = JSONObject(data)
                Log.e(TAG, "Push received: $json")
                val pushJson = JSONObject()
                pushJson.put("title", title)
                pushJson.put("alert", text)
                val dataJson = json.getJSONObject("data")
                val link = json.getString("link")
                // The title goes both into the top-level object and into the nested data object.
                dataJson.put("title", title)
                pushJson.put("data", dataJson)
                pushJson.put("link", link)
                pushJson.put("type", json.getString("type"))
                val push = Push(pushJson)
                pushObservers?.forEach { it.pushReceived(push) }
                NotificationManager.addNotification(push)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Push exception: " + e.message)
        }
    }

    fun subscribeObserver(pushObserver: IPushObserver) {
        if (pushObservers == null) {
            pushObservers = ArrayList()
        }
        pushObservers!!.add(pushObserver)
    }

    fun unsubscribeObserver(pushObserver: IPushObserver) {
        // Throws if subscribeObserver was never called, because only that method creates the list.
        pushObservers!!.remove(pushObserver)
    }

    fun isSilentPush(type: Push.Type): Boolean {
        // Membership is an exact string match against the configured array.
        return silentPush.asList().contains(type.textRepresentation)
    }

    fun isOnlyOnScreenPush(type: Push.Type): Boolean {
        return onlyOnScreenPush.asList().contains(type.textRepresentation)
    }

    // Digits following "/o/" in the currently open URL, or empty when the activity is hidden.
    private val openedOrderId: String
        private get() {
            val openedOrderId = StringBuilder("")
            if (MainActivity.isActivityVisible()) {
                val url: String = MainActivity.getCurrentOpenUrl()
                val orderIdEntryIndex = url.indexOf("/o/")
                var i = orderIdEntryIndex + 3
                // Stops at the first non-digit, so ".../o/4521/chat" yields "4521".
                while (i < url.length && url[i] >= '0' && url[i] <= '9') {
                    openedOrderId.append(url[i])
                    i++
                }
            }
            return openedOrderId.toString()
        }

    private fun playMessageSound() {
        // Uses the MainActivity instance as context and creates a new player on every call.
        val messageSound = MediaPlayer.create(MainActivity.getInstance(), R.raw.message_sound)
        messageSound.start()
    }
}
