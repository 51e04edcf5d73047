// Stand-in for the MoEngage SDK (not served by any registry): the push message listener. By default it shows
// the payload's gcm_title / gcm_alert as a notification with the default instance's NotificationConfig.
package com.moengage.pushbase.push

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.moengage.core.internal.SdkInstanceManager
import java.util.concurrent.atomic.AtomicInteger

open class PushMessageListener {

    open fun onMessageReceived(context: Context, payload: Map<String, String>) {
        val config = SdkInstanceManager.defaultInstance?.initConfig?.notificationConfig ?: return
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("General").build()
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(config.smallIcon)
            .setContentTitle(payload["gcm_title"])
            .setContentText(payload["gcm_alert"])
            .setAutoCancel(true)
            .build()
        // Without multiple notifications in the drawer, each one replaces the last.
        val id = if (config.isMultipleNotificationInDrawerEnabled) nextId.incrementAndGet() else 0
        manager.notify(id, notification)
    }

    private companion object {
        const val CHANNEL_ID = "moe_default_channel"
        val nextId = AtomicInteger()
    }
}
