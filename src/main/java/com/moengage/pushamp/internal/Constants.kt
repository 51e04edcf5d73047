/*
 * Shared log prefix, minimum sync delay, executor job tags and a request parameter name for push
 * amp.
 */
package com.moengage.pushamp.internal

internal const val MODULE_TAG = "PushAmp_5.1.0_"
internal const val MINIMUM_SYNC_DELAY = 900000

internal const val TAG_BACKGROUND_DATA_SYNC = "PUSH_AMP_BACKGROUND_DATA_SYNC"
internal const val TAG_PUSH_AMP_SERVER_SYNC = "PUSH_AMP_SERVER_SYNC"
internal const val PARAM_LAST_UPDATED = "last_updated"
