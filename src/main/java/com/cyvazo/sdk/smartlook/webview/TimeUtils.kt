/*
 * Formats epoch milliseconds as UTC timestamps. Each call builds its own SimpleDateFormat, so
 * calls from different threads never share one, and Locale.US keeps the digits ASCII whatever the
 * default locale is.
 */
package com.cyvazo.sdk.smartlook.webview

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtils {

    /**
     * ISO 8601 in UTC, for example 1970-01-01T00:00:01.500Z for 1500.
     */
    @JvmStatic
    fun format(timeInMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(timeInMillis))
}
