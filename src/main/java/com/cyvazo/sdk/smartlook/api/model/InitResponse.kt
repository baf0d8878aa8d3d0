package com.cyvazo.sdk.smartlook.api.model

import com.google.gson.annotations.SerializedName

/**
 * The init answer of one record: the session id on the server and its dashboard URL.
 */
data class InitResponse(
    val sid: String,
    @SerializedName("play_url") val playUrl: String?
)
