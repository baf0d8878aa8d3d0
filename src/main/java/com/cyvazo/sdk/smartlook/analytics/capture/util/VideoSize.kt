package com.cyvazo.sdk.smartlook.analytics.capture.util

/**
 * Size of the recorded frames in pixels.
 */
data class VideoSize(val width: Int, val height: Int)
