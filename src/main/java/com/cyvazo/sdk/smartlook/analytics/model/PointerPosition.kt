/*
 * Stores one pointer coordinate with its timestamp and prints it as JSON.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.di.CoreModule
import com.cyvazo.sdk.smartlook.webview.jsonFormat

internal data class PointerPosition(
    var x: Int,
    var y: Int,
    var time: Long
) {
    /**
     * Stamps the position with the current wall-clock time in milliseconds.
     */
    constructor(x: Int, y: Int) : this(x, y, System.currentTimeMillis())

    override fun toString(): String =
        CoreModule.gson.toJson(this).jsonFormat() ?: "undefined"

}
