/*
 * Keeps one shared logger. getInstance makes the object, and open chooses the folder and limit and
 * opens the stream for appending. d formats, writes and flushes each line, calling rollOver first
 * when the limit would be passed. open and d run under the object's lock, so lines from several
 * threads do not interleave and the byte count stays in step with the file.
 */
package com.renbevik.tddrivetool.utils

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One log file per app, kept in the folder given to open(). Every d() line also goes to logcat.
 * When the next line would take the file past maxSize bytes, the file is renamed to the ".1"
 * name (replacing the older one) and a new file is started, so at most about 2 × maxSize stays
 * on disk.
 */
class FileLog private constructor() {

    private val TAG: String = FileLog::class.java.simpleName

    private var logFile: File? = null
    private var stream: FileOutputStream? = null
    private var maxSize: Long = 0
    /**
     * Counts the bytes in the file, starting from its length at open and reset to 0 on rollover;
     * it is compared against maxSize without asking the file.
     */
    private var currentSize: Long = 0
    /**
     * Used only inside the synchronized d, so one formatter serves every thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)

    companion object {
        private const val LOG_FILE_NAME = "TDDriveTool.log"
        private const val OLD_LOG_FILE_NAME = "TDDriveTool.log.1"

        private var instance: FileLog? = null

        // Locks the companion, so two threads cannot both see null and create two loggers.
        @JvmStatic
        @Synchronized
        fun getInstance(): FileLog {
            if (instance == null) {
                instance = FileLog()
            }
            return instance!!
        }
    }

    /**
     * Opens (or creates) the log file in [dir] for appending. A second call moves the log to the
     * new folder and size limit.
     */
    @Synchronized
    fun open(dir: String, maxSize: Int) {
        close()
        this.maxSize = maxSize.toLong()
        try {
            val folder = File(dir)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            logFile = File(folder, LOG_FILE_NAME)
            // Counting from the existing length makes the limit apply across app restarts, since
            // the file is appended to.
            currentSize = if (logFile!!.exists()) logFile!!.length() else 0
            stream = FileOutputStream(logFile!!, true)
        } catch (e: IOException) {
            Log.d(TAG, "open: ${e.message}")
            stream = null
        }
    }

    /**
     * Writes "date D/tag: msg" as one line. Before open() only logcat gets the message.
     */
    @Synchronized
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        if (stream == null) return
        val line = "${dateFormat.format(Date())} D/$tag: $msg\n".toByteArray(Charsets.UTF_8)
        try {
            // A maxSize of 0 or less turns rollover off. Example: limit 1000, 990 bytes written,
            // 20-byte line: 1010 > 1000, so the file rolls over and the line starts the new file
            // at 20 bytes. A line longer than the limit is still written, alone in a fresh file.
            if (maxSize > 0 && currentSize + line.size > maxSize) {
                rollOver()
            }
            stream?.write(line)
            stream?.flush()
            currentSize += line.size
        } catch (e: IOException) {
            Log.d(TAG, "d: ${e.message}")
        }
    }

    /**
     * The full file becomes the ".1" file and an empty file takes its place.
     */
    private fun rollOver() {
        val file = logFile ?: return
        stream?.close()
        stream = null
        val oldFile = File(file.parentFile, OLD_LOG_FILE_NAME)
        if (oldFile.exists()) {
            oldFile.delete()
        }
        // If the rename fails, the full file is deleted and its lines are lost.
        if (!file.renameTo(oldFile)) {
            file.delete()
        }
        // If opening the new file throws, d's catch logs it and stream stays null, so later lines
        // reach only logcat until open is called again.
        stream = FileOutputStream(file, false)
        currentSize = 0
    }

    private fun close() {
        try {
            stream?.close()
        } catch (e: IOException) {
            Log.d(TAG, "close: ${e.message}")
        }
        stream = null
    }
}
