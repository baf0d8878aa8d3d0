/*
 * Talks to the session API. checkSession and initRecord build a JSON body on the calling thread,
 * ask queues it on a single daemon worker, post sends it to the server picked by serverId, and a
 * parsed answer is posted back to the main thread. The session name is read when the request is
 * made and handed to the SessionHandler callback. A failed request ends quietly: post logs and
 * returns null, and no callback runs.
 */
package com.cyvazo.sdk.smartlook.api.handlers

import android.os.Handler
import android.os.Looper
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.di.CoreModule
import com.cyvazo.sdk.smartlook.di.ServiceLocator
import com.cyvazo.sdk.smartlook.webview.Logger
import com.cyvazo.sdk.smartlook.webview.PreferenceStorage
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private val TAG = SessionApiHandler::class.java.simpleName

/**
 * Each executor has one worker thread, which runs tasks one at a time in submission order; daemon
 * threads do not keep the process alive.
 */
internal fun apiExecutor(name: String): ExecutorService =
    Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }

/**
 * POSTs the body to the path under the chosen server's base URL, the system property
 * smartlook.server.N. Returns the answer's body, or null when no server is set or the call fails.
 */
internal fun post(path: String, body: ByteArray, contentType: String): String? {
    // serverId is volatile, so a change made on another thread is seen by the next post on the
    // worker.
    val serverId = ServiceLocator.sessionApi().serverId
    val base = System.getProperty("smartlook.server.$serverId")
    if (base == null) {
        Logger.log(-1, TAG, "No URL for server $serverId: $path not sent")
        return null
    }
    return try {
        // Trailing slashes are trimmed so that joining never doubles them: a base ending in /v1/
        // with path check gives /v1/check.
        val connection = URL(base.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", contentType)
        connection.outputStream.use { it.write(body) }
        // responseCode sends the request and blocks until the status line arrives.
        val status = connection.responseCode
        // Any 2xx status passes, so 204 counts as success, while 301 or 404 returns null.
        if (status / 100 != 2) {
            Logger.log(-1, TAG, "POST $path answered $status")
            connection.disconnect()
            return null
        }
        // An empty 2xx body comes back as an empty string, not null, so callers treat it as
        // success.
        connection.inputStream.bufferedReader().use { it.readText() }.also { connection.disconnect() }
    } catch (e: Exception) {
        Logger.log(-1, TAG, "POST $path failed: $e")
        null
    }
}

/**
 * Asks the cloud service whether the session may record (check) and for the session id of each
 * record (init). Answers land in the session that asked.
 */
class SessionApiHandler {
    private val executor = apiExecutor("smartlook-session-api")
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The server chosen with Smartlook.changeServer.
     */
    @Volatile
    var serverId = 0

    fun checkSession(background: Boolean) {
        val sessionHandler = ServiceLocator.provideSessionHandler()
        val sessionName = sessionHandler.getSessionName()
        // org.json drops a key that is put with a null value, so a null referrer or referring URL
        // is left out of the body.
        val body = JSONObject()
            .put("api_key", ServiceLocator.smartlookCore().apiKey)
            .put("session", sessionName)
            .put("background", background)
            .put("referrer", sessionHandler.referrer)
            .put("referring_url", sessionHandler.referringUrl)
        ask("check", body, CheckResponse::class.java) { sessionHandler.onCheckResponse(sessionName, it) }
    }

    fun initRecord(background: Boolean, record: String) {
        val sessionHandler = ServiceLocator.provideSessionHandler()
        val sessionName = sessionHandler.getSessionName()
        val body = JSONObject()
            .put("api_key", ServiceLocator.smartlookCore().apiKey)
            .put("session", sessionName)
            .put("record", record)
            .put("background", background)
            .put("user_identifier", PreferenceStorage.getUserIdentifier())
        ask("init", body, InitResponse::class.java) { sessionHandler.onInitResponse(sessionName, record, it) }
    }

    /**
     * Sends the request off the main thread and hands its answer, if any, to the main thread.
     */
    private fun <T> ask(path: String, body: JSONObject, type: Class<T>, deliver: (T) -> Unit) {
        executor.execute {
            // Without an answer, the task ends and the callback is never called.
            val answer = post(path, body.toString().toByteArray(), JSON) ?: return@execute
            val response = CoreModule.gson.fromJson(answer, type)
            // Parsing runs on the worker thread; only the callback runs on the main thread.
            mainHandler.post { deliver(response) }
        }
    }

    companion object {
        const val JSON = "application/json"
    }
}
