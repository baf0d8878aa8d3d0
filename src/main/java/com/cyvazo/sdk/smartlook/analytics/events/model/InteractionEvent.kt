/*
 * Event named by its type argument, carrying the FocusEvent of the view involved.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model

import com.cyvazo.sdk.smartlook.analytics.model.FocusEvent
import org.json.JSONObject

class InteractionEvent(type: String, val selector: FocusEvent, properties: JSONObject?) :
    AnalyticsEvent(type, properties)
