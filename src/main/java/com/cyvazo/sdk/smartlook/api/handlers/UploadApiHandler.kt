/*
 * Uploads run on a single-thread worker of their own, separate from session calls. A record ZIP is
 * sent with the sid saved from that record's init answer, and an event batch with the in-memory
 * session's sid. A file is deleted only after post returns a body.
 */
package com.cyvazo.sdk.smartlook.api.handlers

import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.api.model.UploadPayload
import com.cyvazo.sdk.smartlook.di.CoreModule
import com.cyvazo.sdk.smartlook.di.ServiceLocator
import com.cyvazo.sdk.smartlook.webview.FileUtils
import java.io.File
import java.net.URLEncoder

/**
 * Sends records and events to the cloud service; what is sent is deleted, what fails stays on
 * disk.
 */
class UploadApiHandler {
    private val executor = apiExecutor("smartlook-upload-api")

    /**
     * Sends the record's upload file under the sid of its init answer; without one it waits.
     */
    fun upload(sessionName: String, closing: Boolean, record: String) {
        executor.execute {
            // Until the init answer file exists, this call ends without sending or deleting
            // anything.
            val initJson = FileUtils.readFile(FileUtils.getInitResponseFile(false, sessionName, record))
                ?: return@execute
            val sid = CoreModule.gson.fromJson(initJson, InitResponse::class.java).sid
            val uploadFile = FileUtils.getUploadFile(false, sessionName, record)
            if (!uploadFile.isFile) return@execute
            // URLEncoder writes spaces as plus signs, so a record a b goes out as a+b.
            val path = "record?sid=${encode(sid)}&record=${encode(record)}&closing=$closing"
            if (post(path, uploadFile.readBytes(), "application/zip") != null) {
                FileUtils.delete(uploadFile)
            }
        }
    }

    /**
     * Sends the events under the current session's sid, then deletes the files handed in.
     */
    fun upload(
        targetFile: File?,
        cachedEventsFiles: Array<File>?,
        payload: UploadPayload,
        isSessionFinished: Boolean,
        recordCount: String
    ) {
        // When no session sid is cached, the events are not sent and the files stay on disk.
        val sid = ServiceLocator.provideSessionHandler().getMemoryCachedSession("")?.sid ?: return
        // The payload is serialized before queuing, so changes made to its list afterwards are not
        // sent.
        val body = CoreModule.gson.toJson(payload).toByteArray()
        executor.execute {
            val path = "events?sid=${encode(sid)}&record=${encode(recordCount)}&finished=$isSessionFinished"
            if (post(path, body, SessionApiHandler.JSON) != null) {
                targetFile?.let { FileUtils.delete(it) }
                cachedEventsFiles?.forEach { FileUtils.delete(it) }
            }
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
