package com.cyvazo.sdk.smartlook.api.model

import com.google.gson.annotations.SerializedName

/**
 * The check answer: what the project lets this session do.
 */
data class CheckResponse(
    @SerializedName("recording_allowed") val isRecordingAllowed: Boolean,
    @SerializedName("analytics_allowed") val isAnalyticsAllowed: Boolean
)
