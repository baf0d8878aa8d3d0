/*
 * Holds the shared, lazily built Gson, whose AnalyticsEvent deserializer picks the subclass from
 * the stored kind.
 */
package com.cyvazo.sdk.smartlook.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent

/**
 * The shared Gson. Stored events are read back as the subclass their kind names.
 */
object CoreModule {

    val gson: Gson by lazy {
        // A separate plain Gson does the parsing, so that a missing kind, which means
        // AnalyticsEvent itself, does not loop back into this deserializer.
        val plain = Gson()
        GsonBuilder()
            .registerTypeAdapter(AnalyticsEvent::class.java, JsonDeserializer { json, _, _ ->
                plain.fromJson(json, AnalyticsEvent.classOf(json.asJsonObject.get("kind")?.asString))
            })
            .create()
    }

    fun provideGson(): Gson = gson
}
