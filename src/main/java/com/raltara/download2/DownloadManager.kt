/*
 * Parses a JSON catalog into a tree of AppBean nodes, indexes each node by id, and turns each bean
 * that has a download URL into a DownloadTaskInfo for the shared downloader. parseJson runs either
 * on the caller's thread or on TaskExecutor, builds a fresh map, and only then replaces rootBean
 * and beanMap, which getBean reads. buildTaskInfo is the one route from a bean to its save
 * location, and getTaskKey, isDownloaded, isRunning and download all recompute it on each call.
 * DownloadListenerProxy logs progress and completion, then forwards every callback to the caller's
 * optional listener.
 */
package com.raltara.download2

import android.text.TextUtils
import com.android.absbase.AppContextHolder
import com.android.absbase.helper.log.Logger
import com.android.absbase.utils.StorageUtils
import com.android.absbase.utils.TaskExecutor
import com.raltara.device.CacheKeyUtils
import com.raltara.download.DownloadListener
import com.raltara.download.DownloadTaskInfo
import com.raltara.download.DownloadManager as Downloader
import org.json.JSONObject
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.util.regex.Pattern

object DownloadManager {
    private val TAG = this::class.java.name
    /**
     * This is computed when the object is first touched, so AppContextHolder must already hold a
     * context by then.
     */
    private val baseDir = StorageUtils.getDirPath(AppContextHolder.getContext(), "data", true)
    private var primaryDirName = "319db9d128e3b3f9d2bfca3bd667e287"
    private var primaryDir = baseDir + File.separator + primaryDirName
    private var secondaryDirName = "6311ae17c1ee52b36e68aaf4ad066387"
    private var secondaryDir = baseDir + File.separator + secondaryDirName
    private var rootBean: AppBean? = null
    /**
     * Each synchronous parse replaces this map as a whole, and until the first parse getBean
     * returns null for every id.
     */
    private var beanMap: MutableMap<String, AppBean> = mutableMapOf()

    /**
     * Lines are joined with their line breaks dropped; on any read error the result is empty.
     * Closing the reader also closes inputStream.
     */
    fun readAll(inputStream: InputStream): String {
        return StringBuilder().also { result ->
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(InputStreamReader(inputStream))
                var lineStr = ""
                while (reader.readLine()?.also { lineStr = it } != null) {
                    result.append(lineStr)
                }
                closeQuietly(reader)

            } catch (e: Exception) {
                e.printStackTrace()
                // A part read is no config; callers skip an empty one.
                result.clear()
                closeQuietly(reader)
            }
        }.toString()
    }

    /**
     * The async path only enqueues a task, and that task calls back with async = false, so the
     * parse itself takes this lock on the worker thread.
     */
    @Synchronized
    fun parseJson(jsonStr: String, async: Boolean = true) {
        if (async) {
            TaskExecutor.execute(JsonParseTask(jsonStr))
        } else {
            // JSONObject throws on malformed text before any field is assigned, so the previous
            // tree stays in place.
            val jsonObj = JSONObject(jsonStr)
            val beanMap = mutableMapOf<String, AppBean>()
            // The root gets parentId "0", and its direct children get the root's id as their
            // parentId.
            rootBean = parseBean("0", jsonObj, null, null, beanMap)
            this.beanMap = beanMap
        }
    }

    fun getBean(id: String): AppBean? = beanMap[id]

    class JsonParseTask(private val jsonStr: String) : Runnable {
        override fun run() {
            parseJson(jsonStr, false)
        }
    }

    /**
     * A null range list accepts every version, while an empty list accepts none. For ranges
     * [[3,5]], version 4 passes and version 6 fails. Arrays whose size is not 2 never match.
     */
    fun isVersionSupported(bean: AppBean, version: Int): Boolean {
        return bean.supportVersions?.let { ranges ->
            ranges.any {
                if (it.size != 2) return@any false
                val left = it[0]
                val right = it[1]
                version in left..right
            }
        } ?: true
    }

    /**
     * A bean without a downloadUrl yields the literal "null/null".
     */
    fun getTaskKey(bean: AppBean): String {
        val taskInfo = buildTaskInfo(bean)
        return "${taskInfo?.path}/${taskInfo?.fileName}"
    }

    fun isDownloaded(bean: AppBean?): Boolean =
        bean?.let { buildTaskInfo(it)?.exists() ?: false } ?: false

    private fun buildTaskInfo(bean: AppBean): DownloadTaskInfo? {
        // The return inside ifEmpty leaves buildTaskInfo itself, so a bean with no URL gives no
        // task.
        val path = bean.downloadUrl.ifEmpty {
            return null
        }

        // The comparison is against the string id, so only beans whose direct parent has id "1"
        // land in primaryDir.
        val saveDir = if (bean.parentId == "1") primaryDir else secondaryDir
        return DownloadTaskInfo(
            CacheKeyUtils.getKey(path) ?: System.currentTimeMillis().toString(),
            saveDir, path
        )
    }

    fun isRunning(bean: AppBean): Boolean {
        return buildTaskInfo(bean)?.let { Downloader.isRunning(it) } ?: false
    }

    fun download(bean: AppBean, listener: DownloadListener?): DownloadTaskInfo? {
        // The run block reports the error and yields null, which falls through to the outer return
        // null, so nothing is enqueued.
        val task = buildTaskInfo(bean) ?: run {
            listener?.onError(Exception("url is null"))
            null
        } ?: return null
        Downloader.enqueue(task, DownloadListenerProxy(listener))
        return task
    }

    /**
     * A null listener still lets the download run. Only block progress and completion are logged
     * here.
     */
    class DownloadListenerProxy(
        private val listener: DownloadListener?
    ) : DownloadListener {
        override fun onStart() {
            listener?.onStart()
        }

        override fun onProgress(totalLength: Long) {
            listener?.onProgress(totalLength)
        }

        override fun onBlockProgress(cur: Long, total: Long) {
            Logger.log(TAG, "download progress: $cur / $total")
            listener?.onBlockProgress(cur, total)
        }

        override fun onCanceled(taskInfo: DownloadTaskInfo) {
            listener?.onCanceled(taskInfo)
        }

        override fun onCompleted(taskInfo: DownloadTaskInfo) {
            Logger.log(TAG, "download completed: ${taskInfo.path}")
            listener?.onCompleted(taskInfo)
        }

        override fun onError(e: Exception) {
            listener?.onError(e)
        }
    }

    /**
     * Entries are comma-separated, each either "low-high" or a single number. For example, "3-5,
     * 8, 10-" gives [3,5], [8,8] and [10, Int.MAX_VALUE]. Text that is not a number becomes -1.
     */
    private fun parseVersionRanges(s: String?): List<Array<Int>>? {
        // optString("sv") gives "" when the key is absent, so a missing key means no restriction.
        if (TextUtils.isEmpty(s)) return null
        val ranges = s?.split(Pattern.compile("\\s*,\\s*"))
        return mutableListOf<Array<Int>>().also { result ->
            ranges?.forEach {
                val numbers = it.split(Pattern.compile("\\s*-\\s*"))
                    .map { numStr -> numStr.toIntOrNull() ?: -1 }
                val left: Int
                val right: Int
                if (numbers.size >= 2) {
                    left = numbers[0]
                    // An empty or non-numeric upper bound makes the range open-ended, because the
                    // Pattern split keeps trailing empty pieces.
                    right = numbers[1]
                        .let { num -> if (num == -1) Int.MAX_VALUE else num }
                } else if (numbers.size == 1) {
                    left = numbers[0]
                    right = numbers[0]
                } else {
                    left = 0
                    right = Int.MAX_VALUE
                }
                result.add(
                    Array<Int>(2) {
                        when (it) {
                            0 -> left
                            else -> if (right < left) left else right
                        }
                    }
                )
            }
        }
    }

    /**
     * Builds one bean and recurses through "child", passing down hostname and path. Every node is
     * registered in beanMap keyed by its id.
     */
    private fun parseBean(
        parentId: String,
        jsonObj: JSONObject,
        parentHostname: String?,
        parentPath: String?,
        beanMap: MutableMap<String, AppBean>?
    ): AppBean {
        val bean = AppBean().also { it.parentId = parentId }

        // Each opt call keeps AppBean's default when the key is absent.
        bean.id = jsonObj.optString("id", bean.id)
        bean.type = jsonObj.optInt("type", bean.type)
        bean.name = jsonObj.optString("name", bean.name)
        bean.pkgName = jsonObj.optString("pkgName", bean.pkgName)
        bean.buy = jsonObj.optBoolean("buy", bean.buy)
        bean.score = jsonObj.optString("score", bean.score)
        bean.nss = jsonObj.optBoolean("nss", bean.nss)
        bean.supportVersions = parseVersionRanges(jsonObj.optString("sv"))

        // Hostname & Path; a path starting with "/" keeps the parent path
        val hostname = jsonObj.optString("hostname", null) ?: parentHostname
        // A relative path is appended to the parent's path, so parent "/a" with "b" gives "/a/b".
        val path = jsonObj.optString("path", null)?.let {
            if (it.startsWith("/")) parentPath else joinPaths(parentPath, it)
        } ?: parentPath
        bean.hostname = hostname ?: ""
        bean.path = path ?: ""

        // Downloads & Images
        jsonObj.optString("downloadUrl").takeIf { it.isNotEmpty() }?.let {
            bean.downloadUrl = joinPaths(hostname, path, it)
        }
        jsonObj.optString("smallImg").takeIf { it.isNotEmpty() }?.let {
            bean.smallImg = joinPaths(hostname, path, it)
        }
        jsonObj.optString("mediumImg").takeIf { it.isNotEmpty() }?.let {
            bean.mediumImg = joinPaths(hostname, path, it)
        }
        jsonObj.optString("bigImg").takeIf { it.isNotEmpty() }?.let {
            bean.bigImg = joinPaths(hostname, path, it)
        }

        // Parse children recursively
        val childArray = jsonObj.optJSONArray("child")
        // After parsing, children is always a list, possibly empty.
        val children: MutableList<AppBean> = ArrayList()
        if (childArray != null) {
            for (i in 0 until childArray.length()) {
                children.add(
                    parseBean(
                        bean.id, childArray.optJSONObject(i),
                        hostname, path, beanMap
                    )
                )
            }
        }
        bean.children = children
        // The put comes after the recursion, so an ancestor overwrites a descendant with the same
        // id, and beans without an id all share the "" key.
        beanMap?.put(bean.id, bean)
        return bean
    }

    private fun joinPaths(vararg parts: String?): String {
        return buildString {
            parts.forEach {
                if (it.isNullOrEmpty()) return@forEach
                if (it.startsWith("http://", ignoreCase = true)
                    || it.startsWith("https://", ignoreCase = true)
                ) clear()
                else if (!it.startsWith("/")) append("/")
                append(it)
            }
        }
    }

    /**
     * Errors from close are printed and swallowed.
     */
    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
