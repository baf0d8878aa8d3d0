/*
 * Base event whose kind (the runtime class's simple name) and creation time are set at
 * construction; when CoreModule's Gson reads events, it passes kind through classOf to rebuild the
 * subclass.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONObject

/**
 * A tracked event. The kind names the class, so an event read back from a file is of the same
 * class and still knows whether it is a custom one.
 */
open class AnalyticsEvent(val name: String, properties: JSONObject?) {
    val kind: String = javaClass.simpleName
    val time: Long = System.currentTimeMillis()
    /**
     * The org.json object is reparsed into a new Gson tree, so later changes to the argument do
     * not reach the event.
     */
    val properties: JsonObject? = properties?.let { JsonParser.parseString(it.toString()).asJsonObject }

    /**
     * Only plain AnalyticsEvent and TimedCustomEvent count, so CrashEvent or ViewEvent give false.
     */
    fun isCustomEvent(): Boolean = kind == KIND || kind == TimedCustomEvent::class.java.simpleName

    override fun toString(): String = "$kind(name=$name, time=$time, properties=$properties)"

    companion object {
        private val KIND = AnalyticsEvent::class.java.simpleName

        /**
         * Kind CrashEvent resolves to the class of that name in this package. An unknown kind
         * throws ClassNotFoundException, and a class outside this hierarchy throws
         * ClassCastException.
         */
        fun classOf(kind: String?): Class<out AnalyticsEvent> =
            if (kind == null) AnalyticsEvent::class.java
            else Class.forName(AnalyticsEvent::class.java.name.removeSuffix(KIND) + kind).asSubclass(AnalyticsEvent::class.java)
    }
}
