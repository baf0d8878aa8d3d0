/*
 * Builds every SDK path under one folder in the app's files directory, and reads and writes the
 * files there. A session folder holds the record JSON, the check and init answers, the upload ZIPs
 * and the frame folders. The analytics and cached_events folders each hold one subfolder per
 * session and record, with one randomly named JSON file per write. Events go through the shared
 * Gson, so readEvents gets each stored subclass back, and makeUploadFile packs a record and its
 * frames into the ZIP that UploadApiHandler sends.
 */
package com.cyvazo.sdk.smartlook.webview

import com.google.gson.reflect.TypeToken
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent
import com.cyvazo.sdk.smartlook.di.CoreModule
import com.cyvazo.sdk.smartlook.di.ServiceLocator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The SDK's files under the app's files folder: per session its records, API answers, upload
 * files and frames; per session and record the analytics and cached event files. The first
 * argument of each getter makes the missing parent folders; a folder getter's second one makes
 * the folder itself.
 */
object FileUtils {
    private const val SESSIONS = "sessions"
    private const val ANALYTICS = "analytics"
    private const val CACHED = "cached_events"
    /**
     * 1 MiB, that is 1,048,576 bytes; isStorageAvailable needs strictly more usable space than
     * this.
     */
    private const val MIN_FREE_BYTES = 1024 * 1024L

    private fun root() = File(ServiceLocator.getApplication().filesDir, "smartlook")

    private fun file(createParents: Boolean, vararg path: String?): File {
        // Null parts are skipped, so getFramesFolder with a null record returns the session folder
        // itself.
        val file = File(root(), path.filterNotNull().joinToString(File.separator))
        // Only the parent folders are made, and the result of mkdirs is not checked, so a failure
        // shows up at the write.
        if (createParents) file.parentFile?.mkdirs()
        return file
    }

    private fun folder(createParents: Boolean, create: Boolean, vararg path: String?): File =
        file(createParents, *path).also { if (create) it.mkdirs() }

    @JvmStatic
    fun getRecordFile(createParents: Boolean, sessionName: String, record: Int) =
        file(createParents, SESSIONS, sessionName, "record_$record.json")

    @JvmStatic
    fun getCheckResponseFile(createParents: Boolean, sessionName: String) =
        file(createParents, SESSIONS, sessionName, "check.json")

    @JvmStatic
    fun getInitResponseFile(createParents: Boolean, sessionName: String, record: String) =
        file(createParents, SESSIONS, sessionName, "init_$record.json")

    @JvmStatic
    fun getUploadFile(createParents: Boolean, sessionName: String, record: String) =
        file(createParents, SESSIONS, sessionName, "upload_$record.zip")

    @JvmStatic
    fun getFramesFolder(create: Boolean, sessionName: String, record: String?) =
        folder(create, create, SESSIONS, sessionName, record?.let { "frames_$it" })

    @JvmStatic
    @JvmOverloads
    fun getAnalyticsEventsFolder(createParents: Boolean, create: Boolean, sessionName: String, record: String? = null) =
        folder(createParents, create, ANALYTICS, sessionName, record)

    /**
     * A new file at each call, so every write keeps its own events.
     */
    @JvmStatic
    fun getAnalyticsEventsFile(createParents: Boolean, sessionName: String, record: Int) =
        file(createParents, ANALYTICS, sessionName, record.toString(), IdGenerator.generateId() + ".json")

    @JvmStatic
    @JvmOverloads
    fun getCachedEventsFolder(createParents: Boolean, create: Boolean, sessionName: String, record: String? = null) =
        folder(createParents, create, CACHED, sessionName, record)

    @JvmStatic
    fun getCachedEventsFile(createParents: Boolean, sessionName: String, record: Int) =
        file(createParents, CACHED, sessionName, record.toString(), IdGenerator.generateId() + ".json")

    @JvmStatic
    fun writeToFile(data: String, file: File) {
        try {
            file.parentFile?.mkdirs()
            // writeText overwrites any earlier content; only IOException is caught and logged.
            file.writeText(data)
        } catch (e: IOException) {
            DebugLogger.log(-1, TAG, e)
        }
    }

    @JvmStatic
    fun readFile(file: File): String? = if (file.isFile) file.readText() else null

    @JvmStatic
    fun writeEvents(file: File, events: List<AnalyticsEvent>) = writeToFile(CoreModule.gson.toJson(events), file)

    /**
     * The events of one file, or of every file in a folder; an unreadable file is skipped.
     */
    @JvmStatic
    fun readEvents(file: File): ArrayList<AnalyticsEvent> {
        val events = ArrayList<AnalyticsEvent>()
        // A folder's files are read oldest first by modification time. Subfolders read as null and
        // are skipped, so nothing is read recursively, and a missing path gives an empty list.
        val files = if (file.isDirectory) file.listFiles()?.sortedBy { it.lastModified() } ?: listOf() else listOf(file)
        for (eventsFile in files) {
            try {
                val json = readFile(eventsFile) ?: continue
                // The type token routes every element through CoreModule's AnalyticsEvent
                // deserializer, which rebuilds its subclass.
                events.addAll(CoreModule.gson.fromJson<List<AnalyticsEvent>>(json, EVENT_LIST))
            } catch (e: Exception) {
                // A file that fails to read or parse adds none of its events, and the other files
                // still load.
                DebugLogger.log(-1, TAG, e)
            }
        }
        return events
    }

    /**
     * Works on single files and whole folders; a false result means something was left behind.
     */
    @JvmStatic
    fun delete(file: File) = file.deleteRecursively()

    /**
     * The files folder exists or can be made, can be written and has some room left.
     */
    @JvmStatic
    fun isStorageAvailable(): Boolean {
        val root = root()
        // The checks run in order and stop at the first failure: the folder exists or is made, it
        // is writable, and it has more than 1 MiB usable.
        return (root.isDirectory || root.mkdirs()) && root.canWrite() && root.usableSpace > MIN_FREE_BYTES
    }

    /**
     * Writes the record's upload file: a ZIP of the record JSON and its frames, which are then
     * deleted.
     */
    @JvmStatic
    fun makeUploadFile(sessionName: String, record: String): File {
        val uploadFile = getUploadFile(true, sessionName, record)
        // record must be a decimal number: 7 and 07 both pick record_7.json, and any other text
        // throws NumberFormatException.
        val recordFile = getRecordFile(false, sessionName, record.toInt())
        // Frames are ordered by name as strings, so a frame named 10.jpg would come before 2.jpg.
        val frames = getFramesFolder(false, sessionName, record).listFiles()?.sortedBy { it.name } ?: listOf()
        ZipOutputStream(FileOutputStream(uploadFile)).use { zip ->
            for (entry in listOf(recordFile) + frames) {
                if (!entry.isFile) continue
                // The record JSON goes in first as record.json and each frame goes under frames/.
                // A missing record file is skipped, which leaves a ZIP of frames only.
                zip.putNextEntry(ZipEntry(if (entry == recordFile) "record.json" else "frames/" + entry.name))
                entry.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // The frames are deleted only after the ZIP has closed without an exception; the record
        // JSON itself is kept.
        delete(getFramesFolder(false, sessionName, record))
        return uploadFile
    }

    private val TAG = FileUtils::class.java.simpleName
    /**
     * An anonymous TypeToken keeps the List<AnalyticsEvent> element type, which a plain class
     * literal would lose.
     */
    private val EVENT_LIST = object : TypeToken<List<AnalyticsEvent>>() {}.type
}
