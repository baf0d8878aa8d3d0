/*
 * Event named start_trace that carries the trace string.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model

import org.json.JSONObject

class StartTraceEvent(val trace: String, properties: JSONObject?) : AnalyticsEvent("start_trace", properties)
