package com.vellalor.flip_mobile

import com.moengage.pushbase.push.PushMessageListener

/**
 * The app's push message listener, registered in MainApplication; the default behaviour shows
 * each MoEngage payload as a notification.
 */
class CustomPushMessageListener : PushMessageListener()
