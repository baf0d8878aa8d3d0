/*
 * Collects analytics events while a session is active and tracking isn't paused, adds the stored
 * user and session properties to each one, and buffers them in memory before they are written to
 * per-session files and passed to the upload handler. Every public track, stop and cancel method
 * checks canTrack, builds merged properties through JsonUtils.mergeAll and hands the event to
 * queueEvent. queueEvent appends under the instance lock and starts a periodic flush the first
 * time it runs. Each flush drains the buffer into a fresh list, writes the drained events to disk
 * and uploads them when recording is allowed. A finished session pauses tracking and stops the
 * timer until resumeTracking is called.
 */
package com.cyvazo.sdk.smartlook.analytics.events

import android.os.Bundle
import com.google.gson.Gson
import com.cyvazo.sdk.smartlook.analytics.SessionHandler
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent
import com.cyvazo.sdk.smartlook.analytics.events.model.CrashEvent
import com.cyvazo.sdk.smartlook.analytics.events.model.InteractionEvent
import com.cyvazo.sdk.smartlook.analytics.events.model.NetworkEvent
import com.cyvazo.sdk.smartlook.analytics.events.model.StartTraceEvent
import com.cyvazo.sdk.smartlook.analytics.events.model.TimedCustomEvent
import com.cyvazo.sdk.smartlook.analytics.events.model.ViewEvent
import com.cyvazo.sdk.smartlook.analytics.model.FocusEvent
import com.cyvazo.sdk.smartlook.api.handlers.UploadApiHandler
import com.cyvazo.sdk.smartlook.api.model.UploadPayload
import com.cyvazo.sdk.smartlook.di.CoreModule
import com.cyvazo.sdk.smartlook.di.ServiceLocator
import com.cyvazo.sdk.smartlook.intercept.model.InterceptedRequest
import com.cyvazo.sdk.smartlook.webview.DebugLogger
import com.cyvazo.sdk.smartlook.webview.FileUtils
import com.cyvazo.sdk.smartlook.webview.IdGenerator
import com.cyvazo.sdk.smartlook.webview.JsonUtils
import com.cyvazo.sdk.smartlook.webview.Logger
import com.cyvazo.sdk.smartlook.webview.PreferenceStorage
import org.json.JSONObject
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Analytics event tracker.
 */
class EventTracker {

    /**
     * These are resolved lazily, so ServiceLocator and CoreModule are first asked for them when an
     * event is tracked, flushed or merged.
     */
    private val uploadApiHandler: UploadApiHandler by lazy { ServiceLocator.provideUploadApiHandler() }
    private val sessionHandler: SessionHandler by lazy { ServiceLocator.provideSessionHandler() }
    private val gson: Gson by lazy { CoreModule.provideGson() }

    /**
     * This is a var because drainCachedEvents and clearSessionEvents swap in a new list instead of
     * clearing it, so a list already handed to a writer is never changed afterwards.
     */
    private var cachedEvents: ArrayList<AnalyticsEvent> = ArrayList()
    /**
     * Entries are keyed by the id returned from startTimedEvent and stay here until stopTimedEvent
     * or cancelTimedEvent removes them while tracking is allowed.
     */
    private val timedEvents: HashMap<String, TimedEvent> = HashMap()

    /**
     * The first queued event creates the executor, and stopFlushExecutor sets it back to null, so
     * an event queued after that starts a new schedule.
     */
    private var flushExecutor: ScheduledThreadPoolExecutor? = null
    /**
     * flush sets this when a session finishes, and from then on canTrack returns false until
     * resumeTracking clears it.
     */
    private var paused = false
    /**
     * Null means the set isn't loaded yet; getUserProperties and getSessionProperties fill these
     * from PreferenceStorage on demand.
     */
    private var userProperties: JSONObject? = null
    private var sessionProperties: JSONObject? = null

    @JvmOverloads
    fun trackEvent(eventName: String, properties: JSONObject? = null) {
        Logger.log(-1, TAG, "track(): eventName=[$eventName] canTrack=[${canTrack()}]")
        if (canTrack()) {
            // The event's own properties come first in the list, followed by the user and then the
            // session properties; JsonUtils.mergeAll decides which value wins when keys collide.
            val mergedProperties = JsonUtils.mergeAll(
                listOf(
                    properties,
                    getUserProperties(),
                    getSessionProperties()
                ),
                false
            )
            queueEvent(AnalyticsEvent(eventName, mergedProperties))
        }
    }

    @JvmOverloads
    fun startTimedEvent(eventName: String, properties: JSONObject? = null): String? {
        Logger.log(
            -1,
            TAG,
            "startTimedCustomEvent(): eventName=[$eventName] canTrack=[${canTrack()}]"
        )
        if (canTrack()) {
            val id = IdGenerator.generateId()
            // The start time is taken when TimedEvent is constructed, so the duration is measured
            // from this call.
            timedEvents[id] = TimedEvent(eventName, properties)
            return id
        }
        // With tracking off, no event is started and there is no id to stop later.
        return null
    }

    @JvmOverloads
    fun stopTimedEvent(eventId: String, properties: JSONObject? = null) {
        Logger.log(
            -1,
            TAG,
            "stopTimedCustomEvent(): eventId=[$eventId] canTrack=[${canTrack()}]"
        )
        if (canTrack()) {
            // An unknown or already finished id is ignored without any log beyond the one above.
            timedEvents[eventId]?.let {
                // The entry is removed before the event is queued, so a second stop or cancel for
                // the same id does nothing.
                timedEvents.remove(eventId)
                // Properties given at start time come before those given at stop time, followed by
                // the user and session properties.
                val mergedProperties = JsonUtils.mergeAll(
                    listOf(
                        it.properties,
                        properties,
                        getUserProperties(),
                        getSessionProperties()
                    ),
                    false
                )
                // For example, an event started at 1,000 ms and stopped at 4,500 ms gets a
                // duration of 3,500 ms.
                val duration = System.currentTimeMillis() - it.startTime
                queueEvent(TimedCustomEvent(it.eventName, duration, mergedProperties))
            }
        }
    }

    /**
     * False once the event is stopped or cancelled, for example when its session ended.
     */
    fun hasTimedEvent(eventId: String) = timedEvents.containsKey(eventId)

    /**
     * Stops the event the same as [stopTimedEvent] does and attaches the [reason] to it.
     */
    @JvmOverloads
    fun cancelTimedEvent(
        eventId: String,
        reason: String,
        properties: JSONObject? = null
    ) {
        Logger.log(
            -1,
            TAG,
            "cancelTimedCustomEvent(): " +
                "eventId=[$eventId]" +
                "canTrack=[${canTrack()}]"
        )
        // When tracking is off, the entry stays in the map and hasTimedEvent still reports it.
        if (canTrack()) {
            timedEvents[eventId]?.let {
                timedEvents.remove(eventId)
                val mergedProperties = JsonUtils.mergeAll(
                    listOf(
                        it.properties,
                        properties,
                        getUserProperties(),
                        getSessionProperties()
                    ),
                    false
                )
                val duration = System.currentTimeMillis() - it.startTime
                queueEvent(
                    TimedCustomEvent(
                        it.eventName,
                        duration,
                        mergedProperties,
                        reason
                    )
                )
            }
        }
    }

    /**
     * Each entry is cancelled with no extra properties; if canTrack is false, cancelTimedEvent
     * returns early and no entry is removed.
     */
    fun cancelAllTimedEvents(reason: String) {
        Logger.log(-1, TAG, "Canceling all timed events because of: $reason")
        // iterate over a copy, canceling removes the event from the map
        for (it in ArrayList(timedEvents.entries)) {
            cancelTimedEvent(it.key, reason)
        }
    }

    fun trackInteraction(type: String, selector: FocusEvent) {
        if (canTrack()) {
            // Interactions, crashes and start traces carry only the user and session properties
            // beside their own fields.
            val properties = buildCommonProperties()
            queueEvent(InteractionEvent(type, selector, properties))
        }
    }

    fun trackViewEvent(id: String, screenName: String, timestamp: Long, viewType: String, viewState: String) {
        if (canTrack()) {
            // ViewEvent.viewStateToEventType maps the view state string to the event type, and the
            // view type becomes a property through buildViewTypeProperties.
            val eventType = ViewEvent.viewStateToEventType(viewState)
            queueEvent(
                ViewEvent(id, screenName, timestamp, eventType, buildViewTypeProperties(viewType))
            )
        }
    }

    fun trackCrash(crashStackTrace: String) {
        if (canTrack()) {
            val properties = buildCommonProperties()
            queueEvent(
                CrashEvent(
                    crashStackTrace,
                    properties
                )
            )
        }
    }

    fun trackStartTrace(startTrace: String) {
        if (canTrack()) {
            val properties = buildCommonProperties()
            queueEvent(
                StartTraceEvent(
                    startTrace,
                    properties
                )
            )
        }
    }

    fun trackNetworkRequest(interceptedRequest: InterceptedRequest) {
        if (canTrack()) {
            // The request is serialized with Gson and parsed back into a JSONObject, so its fields
            // are merged as properties next to the user and session ones.
            val mergedProperties = JsonUtils.mergeAll(
                listOf(
                    JSONObject(gson.toJson(interceptedRequest)),
                    getUserProperties(),
                    getSessionProperties()
                ),
                false
            )
            queueEvent(NetworkEvent(interceptedRequest, mergedProperties))
        }
    }

    private fun buildCommonProperties(): JSONObject? {
        return JsonUtils.mergeAll(
            listOf(
                getUserProperties(),
                getSessionProperties()
            ),
            false
        )
    }

    private fun buildViewTypeProperties(viewType: String): JSONObject? {
        return JsonUtils.mergeAll(
            listOf(
                ViewEvent.generateViewTypeJson(viewType),
                getUserProperties(),
                getSessionProperties()
            ),
            false
        )
    }

    /**
     * Each Bundle overload converts the bundle with JsonUtils.fromBundle and then calls the
     * JSONObject version, so the same canTrack check and merging apply.
     */
    fun startTimedEvent(eventName: String, bundle: Bundle?): String? =
        startTimedEvent(eventName, JsonUtils.fromBundle(bundle))

    fun stopTimedEvent(eventId: String, bundle: Bundle?) =
        stopTimedEvent(eventId, JsonUtils.fromBundle(bundle))

    fun trackEvent(eventName: String, bundle: Bundle?) = trackEvent(eventName, JsonUtils.fromBundle(bundle))

    fun cancelTimedEvent(eventId: String, reason: String, bundle: Bundle?) =
        cancelTimedEvent(eventId, reason, JsonUtils.fromBundle(bundle))

    fun resumeTracking() {
        paused = false
    }

    /**
     * The in-memory events are drained and written for sessionKey, and the analytics folder of the
     * given record is read and then deleted. The drained events are appended to what was read, and
     * only those whose isCustomEvent is true are returned.
     */
    fun getWholeSessionEventsStack(sessionKey: String, recordOrder: Int): ArrayList<AnalyticsEvent> {
        Logger.log(
            -1,
            TAG,
            "getWholeSessionEventsStack(): sessionKey=[$sessionKey] recordOrder=[$recordOrder]"
        )
        val cachedEvents = drainCachedEvents()
        writeEvents(cachedEvents, sessionKey)
        val file = FileUtils.getAnalyticsEventsFolder(
            true,
            false,
            sessionKey,
            recordOrder.toString()
        )
        val jsonEventsStore = FileUtils.readEvents(file)
        FileUtils.delete(file)
        jsonEventsStore.addAll(cachedEvents)

        return ArrayList(jsonEventsStore.filter { it.isCustomEvent() })
    }

    private fun scheduleFlush(task: Runnable) {
        if (this.flushExecutor == null) {
            // The pool has two threads but holds one task. It first runs 20 seconds after the
            // first queued event and then every 20 seconds; while an executor exists, the task
            // passed in by later calls is dropped.
            flushExecutor = ScheduledThreadPoolExecutor(2).apply {
                scheduleAtFixedRate(
                    task,
                    FLUSH_INTERVAL_MS,
                    FLUSH_INTERVAL_MS,
                    TimeUnit.MILLISECONDS
                )
            }
        }
    }

    private fun flushCachedEvents() {
        // Returning early avoids writing empty files and sending empty uploads.
        if (cachedEvents.isEmpty()) {
            return
        }

        val events = drainCachedEvents()

        // When a cached session exists, the same events are also written to the cached events
        // location.
        if (sessionHandler.hasCachedSession()) {
            val cachedSession = sessionHandler.getMemoryCachedSession("")
            writeCachedEvents(events, cachedSession.sessionName)
        }

        val cachedSession = sessionHandler.getMemoryCachedSession("")
        val file = writeEvents(events, cachedSession.sessionName)

        // The file is written whatever happens here, but it is uploaded only while recording is
        // allowed and the session is active.
        if (sessionHandler.isRecordingAllowed() && sessionHandler.isSessionActive()) {
            uploadApiHandler.upload(
                targetFile = file,
                cachedEventsFiles = null,
                payload = UploadPayload(events),
                isSessionFinished = false,
                recordCount = sessionHandler.getRecordCount().toString()
            )
        }
    }

    /**
     * In-memory events are first saved under key. Then each record folder of the current session's
     * cached events is read, and records that have events are uploaded when the app isn't active
     * and the folder matches the active session.
     */
    fun flush(isSessionFinished: Boolean, isAppActive: Boolean, key: String) {
        Logger.log(-1, TAG, String.format("Flushing events: isSessionFinished=[%b]", isSessionFinished))

        // Setting paused before draining makes canTrack fail for later calls, so nothing is queued
        // after the final drain of a finished session.
        if (isSessionFinished) {
            paused = true
            stopFlushExecutor()
        }

        val inMemoryAnalyticsEvents = drainCachedEvents()
        saveEvents(inMemoryAnalyticsEvents, key)

        val sessionName = sessionHandler.getSessionName()
        val cachedEventsSessionFolder: File =
            FileUtils.getCachedEventsFolder(true, true, sessionName)

        // every record of the session has its own folder of stored events
        val recordFolders = cachedEventsSessionFolder.listFiles() ?: arrayOf()
        for (recordIndex in recordFolders.indices) {
            val fileName = recordFolders[recordIndex].name
            val analyticsFolderPath = FileUtils.getCachedEventsFolder(
                true,
                true,
                sessionName,
                fileName
            )
            // These are the stored events of a single record, and they become that record's upload
            // payload.
            val analyticsEvents = FileUtils.readEvents(analyticsFolderPath)

            val cachedEventsFiles: ArrayList<File> = ArrayList()
            cachedEventsFiles.addAll(recordFolders[recordIndex].listFiles())
            Logger.log(
                -1,
                TAG,
                "flush(): just before loadAnalyticsEventsFromFolder: isSessionFinished=[$isSessionFinished]"
            )
            // While the app is active, nothing is uploaded from here; the periodic flush covers
            // that case.
            if (!isAppActive && analyticsEvents.isNotEmpty()) {
                Logger.log(
                    -1,
                    TAG,
                    String.format("flush(): analyticsFolderPath=[%s]", analyticsFolderPath.path)
                )
                DebugLogger.log(
                    -1,
                    TAG,
                    cachedEventsFiles,
                    "flush(): cachedEventsFiles=[%s]"
                )
                if (sessionHandler.matchesSession(recordFolders[recordIndex].name)
                    && sessionHandler.isSessionActive()
                ) {
                    uploadApiHandler.upload(
                        targetFile = if (isSessionFinished) analyticsFolderPath else null,
                        cachedEventsFiles = cachedEventsFiles.toTypedArray(),
                        payload = UploadPayload(analyticsEvents),
                        isSessionFinished = false,
                        recordCount = recordFolders[recordIndex].name
                    )
                }
            }
        }
    }

    /**
     * An empty list writes nothing. Otherwise the events go to the cached location when a cached
     * session exists, and always to the analytics location.
     */
    private fun saveEvents(events: ArrayList<AnalyticsEvent>, sessionKey: String) {
        if (events.isNotEmpty()) {
            if (sessionHandler.hasCachedSession()) {
                writeCachedEvents(events, sessionKey)
            }
            writeEvents(events, sessionKey)
        }
    }

    private fun stopFlushExecutor() {
        // shutdown cancels further periodic runs but lets a flush that is already running finish.
        flushExecutor?.shutdown()
        flushExecutor = null
    }

    /**
     * The current session's cached and analytics event folders are deleted and unflushed in-memory
     * events are dropped; timed events and properties are kept.
     */
    fun clearSessionEvents() {
        val sessionName = sessionHandler.getSessionName()
        val cachedEventsPath =
            FileUtils.getCachedEventsFolder(true, false, sessionName)
        FileUtils.delete(cachedEventsPath)

        val analyticsEventsPath =
            FileUtils.getAnalyticsEventsFolder(true, false, sessionName)
        FileUtils.delete(analyticsEventsPath)

        cachedEvents = ArrayList()
    }

    private fun writeEvents(events: ArrayList<AnalyticsEvent>, sessionKey: String): File {
        // The file comes from the session name and record counter of the session looked up by
        // sessionKey, so each record writes to its own file. The file is returned so
        // flushCachedEvents can upload it.
        val cachedSession = sessionHandler.getMemoryCachedSession(sessionKey)
        return FileUtils.getAnalyticsEventsFile(
            true,
            cachedSession.sessionName,
            cachedSession.recordCounter
        ).also {
            FileUtils.writeEvents(
                it,
                events
            )
        }
    }

    private fun writeCachedEvents(events: ArrayList<AnalyticsEvent>, sessionKey: String): File {
        // This mirrors writeEvents but targets the cached events location.
        val cachedSession = sessionHandler.getMemoryCachedSession(sessionKey)
        return FileUtils.getCachedEventsFile(
            true,
            cachedSession.sessionName,
            cachedSession.recordCounter
        ).also {
            FileUtils.writeEvents(
                it,
                events
            )
        }
    }

    private fun canTrack(): Boolean {
        // Both conditions are checked on every call, so an inactive session or a paused tracker
        // blocks every track, stop and cancel method.
        return sessionHandler.isSessionActive() && !paused
    }

    fun updateProperties(properties: JSONObject?, isSession: Boolean) {
        // A null argument leaves both property sets and storage untouched.
        if (properties == null) return
        val copiedProperties = JsonUtils.copy(properties)
        if (isSession) {
            // The getter loads the stored set first, so the new values are merged into what was
            // persisted and don't replace it. The result is saved right away.
            sessionProperties = JsonUtils.merge(getSessionProperties(), copiedProperties, isSession)
            persistSessionProperties()
        } else {
            userProperties = JsonUtils.merge(getUserProperties(), copiedProperties, isSession)
            persistUserProperties()
        }
    }

    private fun persistUserProperties() {
        PreferenceStorage.saveUserProperties(userProperties.toString())
    }

    private fun persistSessionProperties() {
        PreferenceStorage.saveSessionProperties(sessionProperties.toString())
    }

    private fun getUserProperties(): JSONObject? {
        // If storage has nothing or the JSON can't be parsed (the error is logged), the field
        // stays null and the next call tries to load it again.
        if (userProperties == null) {
            try {
                PreferenceStorage.getUserProperties()?.let {
                    userProperties = JSONObject(it)
                }
            } catch (e: Exception) {
                DebugLogger.log(-1, TAG, e)
            }
        }
        return userProperties
    }

    private fun getSessionProperties(): JSONObject? {
        if (sessionProperties == null) {
            try {
                PreferenceStorage.getSessionProperties()?.let {
                    sessionProperties = JSONObject(it)
                }
            } catch (e: Exception) {
                DebugLogger.log(-1, TAG, e)
            }
        }
        return sessionProperties
    }

    fun removeProperty(propertyKey: String) {
        // Both sets are loaded first so that a key stored only in preferences is still removed and
        // the result persisted; without this, a null field would skip the removal.
        getUserProperties()
        getSessionProperties()
        if (userProperties != null) {
            userProperties?.remove(propertyKey)
            persistUserProperties()
        }
        if (sessionProperties != null) {
            sessionProperties?.remove(propertyKey)
            persistSessionProperties()
        }
    }

    fun clearProperties() {
        // Once storage is cleared as well, the getters find nothing to reload and both sets stay
        // null until updateProperties runs.
        userProperties = null
        sessionProperties = null
        PreferenceStorage.clearProperties()
    }

    private fun drainCachedEvents(): ArrayList<AnalyticsEvent> {
        // The copy and the swap happen under the same lock as queueEvent's add, so every event
        // ends up in exactly one drained list, in the order it arrived.
        synchronized(this) {
            val backup = ArrayList(cachedEvents)
            cachedEvents = ArrayList()
            return backup
        }
    }

    private fun queueEvent(event: AnalyticsEvent) {
        // Under the drain's lock, so an event is never added to a list that is being handed back.
        synchronized(this) { cachedEvents.add(event) }
        // Only the first call actually schedules; afterwards scheduleFlush sees the executor and
        // returns.
        scheduleFlush(Runnable { flushCachedEvents() })
        // Once the list exceeds 100 events, meaning the 101st, the flush runs at once on the
        // calling thread instead of waiting for the timer.
        if (cachedEvents.size > MAX_IN_MEMORY_EVENTS_COUNT) {
            flushCachedEvents()
        }
    }

    companion object {
        private val TAG: String = EventTracker::class.java.simpleName
        /**
         * 20 seconds, which is 20,000 ms, between periodic flushes.
         */
        private val FLUSH_INTERVAL_MS: Long = TimeUnit.SECONDS.toMillis(20L)
        private const val MAX_IN_MEMORY_EVENTS_COUNT = 100
    }

    class TimedEvent(val eventName: String, val properties: JSONObject?) {
        /**
         * Set when the object is created, which is during startTimedEvent, and later subtracted
         * from the stop or cancel time.
         */
        val startTime: Long = System.currentTimeMillis()
    }
}
