/*
 * Groups pointer touches into one event, stamped with wall-clock time at creation.
 */
package com.cyvazo.sdk.smartlook.analytics.model

internal data class MultitouchEvent(
    var touches: List<PointerTouch>
) {

    var time = System.currentTimeMillis()

    override fun toString(): String =
        "Multitouch(touches=$touches)"
}
