package com.brinodex.transportica.Push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brinodex.transortica.Push.NotificationManager

// Told by a notification's delete intent which id the user swiped away.
class NotificationDismissedReceiver : BroadcastReceiver()
{
    override fun onReceive(context: Context, intent: Intent)
    {
        NotificationManager.removeNotificationById(intent.getIntExtra("notificationId", 0))
    }
}
