/*
 * Wraps an optional caller DownloadListener and forwards every event unchanged. On completion or
 * error, it also removes the task's entry from DownloadManager.tasks by URL, so a later enqueue
 * for that URL creates a new task. Cancellation keeps the entry.
 */
package com.raltara.download

class DownloadCallbackAdapter(private val callback: DownloadListener?,
                              private val taskInfo: DownloadTaskInfo): DownloadListener{

    override fun onStart() {
        callback?.onStart()
    }

    override fun onProgress(totalLength: Long) {
        callback?.onProgress(totalLength)
    }

    override fun onBlockProgress(current: Long, total: Long) {
        callback?.onBlockProgress(current, total)
    }

    override fun onCanceled(taskInfo: DownloadTaskInfo) {
        callback?.onCanceled(taskInfo)
    }

    override fun onCompleted(taskInfo: DownloadTaskInfo) {
        callback?.onCompleted(taskInfo)
        DownloadManager.tasks.remove(taskInfo.url)
    }

    override fun onError(e: Exception) {
        callback?.onError(e)
        DownloadManager.tasks.remove(taskInfo.url)
    }
}
