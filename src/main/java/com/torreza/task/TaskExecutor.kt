/*
 * Downloads a URL into cacheDir/media under the MD5 hex of the URL and reports on the main thread.
 * execute runs the existence check and the download on a two-thread pool, then posts onComplete
 * with whether the file exists, or onError with any exception.
 */
package com.torreza.task

import android.os.Handler
import android.os.Looper
import com.android.absbase.AppContextHolder
import com.torreza.state.TaskInfo
import com.torreza.state.TaskListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/** Downloads a URL to a cache file on a worker thread; an already cached file is reused. */
object TaskExecutor {
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun execute(url: String, listener: TaskListener) {
        val dir = File(AppContextHolder.getContext().cacheDir, "media")
        val file = File(dir, md5(url))
        executor.execute {
            try {
                if (!file.exists()) download(url, dir, file)
                val info = TaskInfo(file.exists(), file.absolutePath)
                mainHandler.post { listener.onComplete(info) }
            } catch (e: Exception) {
                mainHandler.post { listener.onError(e) }
            }
        }
    }

    private fun download(url: String, dir: File, file: File) {
        dir.mkdirs()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return
            // Written to a .tmp file and renamed, so the cache name only appears once the body is
            // complete; a failed copy throws to onError.
            val temp = File(dir, file.name + ".tmp")
            connection.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
            temp.renameTo(file)
        } finally {
            connection.disconnect()
        }
    }

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
