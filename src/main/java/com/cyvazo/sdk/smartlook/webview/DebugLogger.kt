/*
 * Thin wrappers over Android Log. Throwables go to warn or error with their stack trace, file
 * lists go to debug, and toLogString prints null for a missing value.
 */
package com.cyvazo.sdk.smartlook.webview

import android.util.Log
import java.io.File

/**
 * Logs errors, file lists and objects for debugging.
 */
object DebugLogger {

    @JvmStatic
    fun log(aspect: Int, tag: String, throwable: Throwable) {
        Log.w(tag, throwable.toString(), throwable)
    }

    @JvmStatic
    fun log(aspect: Int, tag: String, files: List<File>, format: String) {
        // format needs exactly one %s for the list: with two files, Files: %s prints Files: a, b.
        Log.d(tag, String.format(format, files.joinToString { it.path }))
    }

    @JvmStatic
    fun logException(aspect: Int, tag: String, throwable: Throwable) {
        Log.e(tag, "Uncaught exception", throwable)
    }

    @JvmStatic
    fun toLogString(value: Any?): String = value?.toString() ?: "null"
}
