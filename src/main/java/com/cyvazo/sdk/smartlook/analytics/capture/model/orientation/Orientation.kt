/*
 * Maps a rotation code to the same 0 portrait, 1 landscape scheme that DeviceInfo uses: code 3
 * (270 degrees) gives 1, and code 4 gives null.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.model.orientation

/**
 * Orientation codes: 0 to 3 are the rotations 0, 90, 180 and 270 degrees.
 */
class Orientation {
    companion object {
        /**
         * 0 for portrait rotations (0, 2), 1 for landscape ones (1, 3), null for any other code.
         */
        fun toSimpleOrientation(orientation: Int): Int? = when (orientation) {
            0, 2 -> 0
            1, 3 -> 1
            else -> null
        }
    }
}
