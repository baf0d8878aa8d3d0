/*
 * Pairs a pointer's x and y with its id to tell simultaneous touches apart.
 */
package com.cyvazo.sdk.smartlook.analytics.model

internal data class PointerTouch(
    var x: Int,
    var y: Int,
    var id: Int /* id pointeru */
) {

    override fun toString(): String =
        "PointerTouch(x=$x, y=$y, id=$id)"
}
