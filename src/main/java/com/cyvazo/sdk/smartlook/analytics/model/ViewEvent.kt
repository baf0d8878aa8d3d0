/*
 * Records a named view event's type, state and duration, shown as JSON.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.google.gson.annotations.SerializedName
import com.cyvazo.sdk.smartlook.di.CoreModule
import com.cyvazo.sdk.smartlook.webview.IdGenerator
import com.cyvazo.sdk.smartlook.webview.jsonFormat

internal data class ViewEvent(
    var time: Long,
    @SerializedName("vc_class_name") private val name: String,
    private val type: String,
    private val state: String,
    private val duration: Long
) {
    /**
     * Body property: a fresh id per instance, excluded from equals, hashCode and copy.
     */
    var id: String = IdGenerator.generateId()

    override fun toString(): String =
        CoreModule.gson.toJson(this).jsonFormat() ?: "undefined"
}
