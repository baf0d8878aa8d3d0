/*
 * The events of one upload, which Gson writes under an events key.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent

data class UploadPayload(val events: List<AnalyticsEvent>)
