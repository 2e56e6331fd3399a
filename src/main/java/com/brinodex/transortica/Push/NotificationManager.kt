/*
 * Keeps an in-memory list of (notification id, Push) pairs and posts each push to the system
 * notification service through one shared builder. addNotification filters out duplicates, gives
 * the push an id based on the clock, stores the pair, writes the id into the push's intent and
 * shows it. The cancel and remove methods drop pairs from the list, and the cancel methods also
 * clear the tray. updateNotificationsDestination reposts stored notifications so a tap opens
 * MainActivity, recording the real target class under "destination";
 * returnNotificationsDestination later rebuilds intents from that extra, so it depends on an
 * earlier update. The list is created on the first add, and the list-walking methods do nothing
 * before then.
 */
package com.brinodex.transortica.Push

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.brinodex.transportica.Application
import com.brinodex.transportica.ApplicationGlobals
import com.brinodex.transportica.MainActivity
import com.brinodex.transportica.Push.NotificationDismissedReceiver
import com.brinodex.transportica.Push.Push
import com.brinodex.transportica.Push.Push.Type
import com.brinodex.transportica.R

object NotificationManager
{
    // One builder serves every notification; showNotification sets or clears each value a push may
    // lack. It holds the application, not whichever activity was current when it was made.
    private val builder: NotificationCompat.Builder = NotificationCompat.Builder(Application.getContext(), "asddfg").setAutoCancel(true);
    // Null until the first addNotification; each pair holds the id passed to notify and the push
    // shown under it.
    private var pushForNotifications: ArrayList<Pair<Int, Push>>? = null;

    // Returns the new notification id, or -1 when samePushExist finds a matching pair, in which
    // case nothing is shown or stored.
    fun addNotification(push: Push): Int
    {
        if (pushForNotifications == null)
        {
            pushForNotifications = ArrayList();
        }
        if (!samePushExist(push))
        {
            // Current millis modulo Int.MAX_VALUE always fits in an Int without going negative;
            // for example, 1,700,000,000,000 gives 1,340,435,223.
            val pair: Pair<Int, Push> = Pair((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), push);
            pushForNotifications!!.add(pair);

            // Set before showNotification wraps the intent in a PendingIntent, so the opened
            // activity can read which notification launched it.
            push.intent?.putExtra("notificationId", pair.first);
            showNotification(push, pair.first);

            Log.e("NOTIFICATION_ADDED", pair.first.toString());
            return pair.first;
        }
        else
        {
            return -1;
        }
    }

    private fun showNotification(push: Push, id: Int)
    {
        builder.setSmallIcon(R.drawable.app_icon)
            .setContentTitle(push.title)
            .setWhen(System.currentTimeMillis())
            .setOnlyAlertOnce(true)
            .setContentText(push.text);

        // Swiping the notification away sends a broadcast carrying this id to
        // NotificationDismissedReceiver.
        builder.setDeleteIntent(createOnDismissedIntent(ApplicationGlobals.getInstance().mContext, id));

        if (push.intent != null)
        {
            // The clock-based request code gives each call its own PendingIntent, so a later push
            // does not take over an earlier notification's intent.
            builder.setContentIntent(PendingIntent.getActivity(ApplicationGlobals.getInstance().mContext, System.currentTimeMillis().toInt(), push.intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else
        {
            builder.setContentIntent(null);
        }

        if (push.soundUri != null)
        {
            builder.setSound(push.soundUri);
        }
        else
        {
            builder.setSound(null);
        }

        // Channels exist only from API 26. Creating a channel again with the same id does not
        // reset settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create channel to show notifications.
            val channelId = "tr_channel"
            val channelName: String = "Transportica Driver notifications"
            val notificationChannel = NotificationChannel(channelId,
                channelName, android.app.NotificationManager.IMPORTANCE_HIGH)
            Application.notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId(notificationChannel.id);
        }

        // Posting with an id that is already shown replaces that notification.
        Application.notificationManager.notify(id, builder.build());
    }

    fun cancelNotificationById(id: Int)
    {
        removeFromListById(id);
        Application.notificationManager.cancel(id);
    }

    // Only updates the list; a notification already in the tray stays there.
    fun removeNotificationById(id: Int)
    {
        removeFromListById(id);
    }

    fun cancelNotificationsByType(type: Type)
    {
        if (pushForNotifications != null)
        {
            // Uses the explicit iterator so that matching pairs can be removed during the walk
            // without a ConcurrentModificationException.
            val iterator = pushForNotifications!!.iterator()
            while (iterator.hasNext())
            {
                val pair = iterator.next()
                if (pair.second.type === type)
                {
                    Application.notificationManager.cancel(pair.first);
                    iterator.remove();
                }
            }
        }
    }

    // Needs push.intent and its component to be non-null, or the !! and component calls throw.
    // Here the notification id is also the request code.
    fun updateNotificationDestination(pushPair: Pair<Int, Push>)
    {
        val push = pushPair.second
        val newIntent = Intent(ApplicationGlobals.getInstance().mContext, MainActivity::class.java);
        newIntent.putExtra("destinationBundle", push.intent!!.extras);
        newIntent.putExtra("destination", push.intent!!.component.className)
        // Written back onto the stored intent so that returnNotificationDestination can later find
        // the original class.
        push.intent!!.putExtra("destination", push.intent!!.component.className)
        builder.setSmallIcon(R.drawable.app_icon)
            .setContentTitle(push.title)
            .setContentText(push.text)
            .setDeleteIntent(createOnDismissedIntent(ApplicationGlobals.getInstance().mContext, pushPair.first))
            .setContentIntent(PendingIntent.getActivity(ApplicationGlobals.getInstance().mContext, pushPair.first, newIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Application.notificationManager.notify(pushPair.first, builder.build());
    }

    fun updateNotificationsDestination()
    {
        if (NotificationManager.pushForNotifications != null)
        {
            for (pair in NotificationManager.pushForNotifications!!)
            {
                // LOGIN_PASSWORD notifications keep their own intent.
                if (pair.second.type !== Type.LOGIN_PASSWORD)
                {
                    updateNotificationDestination(pair)
                }
            }
        }
    }

    // Any failure, such as a missing "destination" extra, a class that cannot be loaded or a null
    // intent, is swallowed, and that notification stays as it was.
    fun returnNotificationDestination(pushPair: Pair<Int, Push>)
    {
        try
        {
            val push = pushPair.second
            val newIntent: Intent = Intent(ApplicationGlobals.getInstance().mContext, Class.forName(push.intent!!.extras.getString("destination")));
            // Copies every extra of the stored intent, including notificationId and destination.
            newIntent.putExtras(push.intent);
            builder.setSmallIcon(R.drawable.app_icon)
                .setContentTitle(push.title)
                .setContentText(push.text)
                .setDeleteIntent(createOnDismissedIntent(ApplicationGlobals.getInstance().mContext, pushPair.first))
                .setContentIntent(PendingIntent.getActivity(ApplicationGlobals.getInstance().mContext, pushPair.first, newIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            Application.notificationManager.notify(pushPair.first, builder.build());
        }
        catch (e: Exception)
        {}
    }

    fun returnNotificationsDestination()
    {
        if (NotificationManager.pushForNotifications != null)
        {
            for (pair in NotificationManager.pushForNotifications!!)
            {
                returnNotificationDestination(pair);
            }
        }
    }

    private fun createOnDismissedIntent(context: Context, notificationId: Int): PendingIntent
    {
        val intent = Intent(context, NotificationDismissedReceiver::class.java);
        intent.putExtra("notificationId", notificationId);

        // Because the notification id is the request code, each notification gets a separate
        // broadcast PendingIntent. With flags 0, an existing one with the same code is reused, and
        // it carries the same id.
        return PendingIntent.getBroadcast(context.applicationContext, notificationId, intent, 0);
    }
    // Deduplicates only NEW_OFFER and NEW_ORDER_MESSAGE, by type plus orderId. Two NEW_OFFER
    // pushes for order 42 make the second one a duplicate. Relies on addNotification having
    // created the list.
    private fun samePushExist(push: Push): Boolean
    {
        if (push.type === Type.NEW_OFFER || push.type === Type.NEW_ORDER_MESSAGE)
        {
            for (pair in pushForNotifications!!)
            {
                if (push.type === pair.second.type && push.orderId == pair.second.orderId)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private fun removeFromListById(id: Int)
    {
        if (pushForNotifications != null)
        {
            for (pair in (pushForNotifications!!.iterator()))
            {
                if (pair.first == id)
                {
                    pushForNotifications!!.remove(pair);
                    // The break is required: removing from the list and then advancing the same
                    // loop would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }
}
