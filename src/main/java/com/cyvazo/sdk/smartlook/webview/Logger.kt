/*
 * Sends the SDK's messages to the Android log under the caller's tag: debug writes at debug level
 * and log writes at info level.
 */
package com.cyvazo.sdk.smartlook.webview

import android.util.Log

/**
 * The SDK's log. The first argument of each call is the log aspect; -1 is the general one.
 */
object Logger {

    @JvmStatic
    fun debug(aspect: Int, tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun log(aspect: Int, tag: String, message: String) {
        Log.i(tag, message)
    }
}
