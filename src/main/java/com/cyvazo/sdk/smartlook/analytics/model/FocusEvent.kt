/*
 * Data class for a tapped or focused view; its equality and hash cover all four mutable fields,
 * including time.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.di.CoreModule
import com.cyvazo.sdk.smartlook.webview.jsonFormat

/**
 * A view the user tapped or focused: its selector (class and id names from the root down) and
 * frame. duration is set when focus leaves it.
 */
data class FocusEvent @JvmOverloads constructor(
    var selector: String,
    var viewFrame: ViewFrame,
    var time: Long = System.currentTimeMillis(),
    var duration: Long = 0
) {

    /**
     * Renders as indented JSON through the shared Gson; it shows undefined only when that output
     * is not an object.
     */
    override fun toString(): String =
        CoreModule.gson.toJson(this).jsonFormat() ?: "undefined"
}
