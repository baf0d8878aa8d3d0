/*
 * Holds a rectangle as origin plus size and converts to and from Android Rect.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import android.graphics.Rect
import com.google.gson.annotations.SerializedName
import com.cyvazo.sdk.smartlook.di.CoreModule
import com.cyvazo.sdk.smartlook.webview.jsonFormat

data class ViewFrame(
    var x: Int,
    var y: Int,
    @SerializedName("w") var width: Int,
    @SerializedName("h") var height: Int
) {

    constructor() : this(0, 0, 0, 0)

    constructor(viewFrame: ViewFrame) : this(viewFrame.x, viewFrame.y, viewFrame.width, viewFrame.height)

    /**
     * Converts edges to size; for example, Rect(10, 20, 50, 80) gives x=10, y=20, width=40,
     * height=60.
     */
    constructor(rect: Rect) : this(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top)

    override fun toString(): String =
        CoreModule.gson.toJson(this).jsonFormat() ?: "undefined"

    /**
     * Inverse of the Rect constructor: right and bottom are recomputed as origin plus size.
     */
    fun getRectangle(): Rect = Rect(x, y, x + width, y + height)
}
