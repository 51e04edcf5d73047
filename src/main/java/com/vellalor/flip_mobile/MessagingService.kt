/*
 * Receives FCM messages and passes any payload that MoEngage recognises as its own to MoEngage's
 * Firebase helper. It then calls the base handler for every message, whatever its source.
 */
package com.vellalor.flip_mobile

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.moengage.firebase.MoEFireBaseHelper
import com.moengage.pushbase.MoEPushHelper

class MessagingService: FirebaseMessagingService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    if (MoEPushHelper.getInstance().isFromMoEngagePlatform(remoteMessage.data)) {
      MoEFireBaseHelper.getInstance().passPushPayload(applicationContext, remoteMessage.data)
    }
    super.onMessageReceived(remoteMessage)
  }
}
