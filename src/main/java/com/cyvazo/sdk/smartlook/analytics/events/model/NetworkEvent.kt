/*
 * Event named network_request that carries the intercepted request it describes.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model

import com.cyvazo.sdk.smartlook.intercept.model.InterceptedRequest
import org.json.JSONObject

class NetworkEvent(val request: InterceptedRequest, properties: JSONObject?) :
    AnalyticsEvent("network_request", properties)
