/*
 * Records an orientation value with its time; toString renders JSON through the shared Gson, or
 * "undefined" when that yields null.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.di.CoreModule
import com.cyvazo.sdk.smartlook.webview.jsonFormat

internal data class OrientationEvent(
    var time: Long,
    var orientation: Int
) {

    override fun toString(): String =
        CoreModule.gson.toJson(this).jsonFormat() ?: "undefined"

}
