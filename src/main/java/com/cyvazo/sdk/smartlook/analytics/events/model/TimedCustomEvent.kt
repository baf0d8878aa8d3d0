package com.cyvazo.sdk.smartlook.analytics.events.model

import org.json.JSONObject

/**
 * A custom event that ran from its start to its stop; reason tells why it was cancelled.
 */
class TimedCustomEvent(
    name: String,
    val duration: Long,
    properties: JSONObject?,
    val reason: String? = null
) : AnalyticsEvent(name, properties)
