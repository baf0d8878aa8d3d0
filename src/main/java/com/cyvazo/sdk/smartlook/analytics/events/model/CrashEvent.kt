/*
 * Event named crash that also carries a stack trace string.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model

import org.json.JSONObject

class CrashEvent(val stackTrace: String, properties: JSONObject?) : AnalyticsEvent("crash", properties)
