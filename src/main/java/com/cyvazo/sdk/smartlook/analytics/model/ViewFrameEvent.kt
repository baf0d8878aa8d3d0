/*
 * Tags a view frame with a type string and creation time; the frame serializes under the key
 * frame.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.google.gson.annotations.SerializedName

internal data class ViewFrameEvent(
    var type: String,
    @SerializedName("frame") var viewFrame: ViewFrame
) {

    var time = System.currentTimeMillis()

    override fun toString(): String =
        "KeyboardEvent(type=$type, viewFrame=$viewFrame)"
}
