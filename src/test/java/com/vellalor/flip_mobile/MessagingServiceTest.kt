/*
 * Robolectric test of MessagingService. A payload without "push_from" set to "moengage" posts no
 * notification. A MoEngage payload posts exactly one, with the app's notification icon, gcm_title
 * as the title and gcm_alert as the text.
 */
package com.vellalor.flip_mobile

import android.app.Notification
import android.app.NotificationManager
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

    @Test
    fun moEngagePayloadPostsNotificationOthersNone() {
        val service = Robolectric.setupService(MessagingService::class.java)
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))

        service.onMessageReceived(RemoteMessage(bundleOf("gcm_title" to "Not from MoEngage")))
        // The payload without a MoEngage marker posted nothing.
        assertEquals(0, notifications.size())

        service.onMessageReceived(RemoteMessage(bundleOf("push_from" to "moengage", "gcm_title" to "Offer", "gcm_alert" to "Today")))
        // single() fails unless exactly one notification was posted.
        val notification = notifications.allNotifications.single()
        assertEquals(R.drawable.icon_notification, notification.smallIcon.resId)
        assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Today", notification.extras.getString(Notification.EXTRA_TEXT))
    }
}
