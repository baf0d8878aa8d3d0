/*
 * Event for a view appearing or disappearing, named through viewStateToEventType. Gson writes
 * screenName under screen_name, and the helpers build the event type and the view_type properties.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * A view (activity) appearing or disappearing; duration is -1 for an appearance.
 */
class ViewEvent(
    val id: String,
    @SerializedName("screen_name") val screenName: String,
    val duration: Long,
    eventType: String,
    properties: JSONObject?
) : AnalyticsEvent(eventType, properties) {

    companion object {
        /**
         * Any state other than exactly start, even stop or a typo, maps to view_end.
         */
        fun viewStateToEventType(viewState: String): String =
            if (viewState == "start") "view_start" else "view_end"

        fun generateViewTypeJson(viewType: String): JSONObject = JSONObject().put("view_type", viewType)
    }
}
