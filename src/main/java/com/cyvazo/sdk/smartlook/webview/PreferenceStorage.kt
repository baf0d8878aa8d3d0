/*
 * Keeps a few values across process restarts in one private SharedPreferences file: the user and
 * session property strings, the user identifier, and the last video width and height. Every call
 * looks the file up again through the service locator's application, so no call may run before
 * that application is available. Writes use apply, which updates the in-memory copy at once and
 * writes to disk in the background, so a read straight after a save already sees the new value.
 */
package com.cyvazo.sdk.smartlook.webview

import android.content.Context
import android.content.SharedPreferences
import com.cyvazo.sdk.smartlook.analytics.capture.util.VideoSize
import com.cyvazo.sdk.smartlook.di.ServiceLocator

/**
 * What outlives the process: event properties, the user identifier and the video size.
 */
object PreferenceStorage {
    private const val USER_PROPERTIES = "user_properties"
    private const val SESSION_PROPERTIES = "session_properties"
    private const val USER_IDENTIFIER = "user_identifier"
    private const val VIDEO_WIDTH = "video_width"
    private const val VIDEO_HEIGHT = "video_height"

    private fun preferences(): SharedPreferences =
        ServiceLocator.getApplication().getSharedPreferences("smartlook", Context.MODE_PRIVATE)

    @JvmStatic
    fun saveUserProperties(properties: String) = preferences().edit().putString(USER_PROPERTIES, properties).apply()

    @JvmStatic
    fun saveSessionProperties(properties: String) =
        preferences().edit().putString(SESSION_PROPERTIES, properties).apply()

    @JvmStatic
    fun getUserProperties(): String? = preferences().getString(USER_PROPERTIES, null)

    @JvmStatic
    fun getSessionProperties(): String? = preferences().getString(SESSION_PROPERTIES, null)

    /**
     * Removes both property strings in one edit and leaves the identifier and the video size in
     * place.
     */
    @JvmStatic
    fun clearProperties() = preferences().edit().remove(USER_PROPERTIES).remove(SESSION_PROPERTIES).apply()

    @JvmStatic
    fun saveUserIdentifier(identifier: String) = preferences().edit().putString(USER_IDENTIFIER, identifier).apply()

    @JvmStatic
    fun getUserIdentifier(): String? = preferences().getString(USER_IDENTIFIER, null)

    @JvmStatic
    fun saveVideoSize(size: VideoSize) =
        preferences().edit().putInt(VIDEO_WIDTH, size.width).putInt(VIDEO_HEIGHT, size.height).apply()

    /**
     * The size last recorded with; the current one before any frame.
     */
    @JvmStatic
    fun getVideoSize(): VideoSize {
        val preferences = preferences()
        // Only the width key is checked, because saveVideoSize always writes width and height in
        // the same edit, so a stored width means the height was stored too.
        if (!preferences.contains(VIDEO_WIDTH)) return ServiceLocator.getVideoConfig()
        return VideoSize(preferences.getInt(VIDEO_WIDTH, 0), preferences.getInt(VIDEO_HEIGHT, 0))
    }
}
