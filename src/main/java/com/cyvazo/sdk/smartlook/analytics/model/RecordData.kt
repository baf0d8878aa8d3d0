/*
 * Describes one recording by index and formatted start and close times.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.webview.TimeUtils

internal data class RecordData(
    val index: Int,
    val timeStart: String,
    val timeClose: String
) {

    /**
     * Parses the order string with toInt, which throws NumberFormatException on non-numeric input;
     * for example, "3" gives index 3.
     */
    constructor(recordingOrder: String, timeStartInMillis: Long, timeCloseInMillis: Long) : this(
        index = recordingOrder.toInt(),
        timeStart = TimeUtils.format(timeStartInMillis),
        timeClose = TimeUtils.format(timeCloseInMillis)
    )

    override fun toString(): String =
        "RecordData(index=$index, timeStart=$timeStart, timeClose=$timeClose)"

}
