/*
 * Makes random UUID strings; generateId keeps the 36-character hyphenated form and names the
 * per-write event files.
 */
package com.cyvazo.sdk.smartlook.webview

import java.util.UUID

object IdGenerator {

    /**
     * A session name: 32 hex digits, safe in file names.
     */
    @JvmStatic
    fun generate(): String = UUID.randomUUID().toString().replace("-", "")

    @JvmStatic
    fun generateId(): String = UUID.randomUUID().toString()
}
