/*
 * Keeps at most one DownloadController per URL in tasks. enqueue starts a new DownloadTask only
 * when none is registered and the file is missing or force is set; otherwise it attaches the
 * callback to the existing task.
 */
package com.raltara.download

object DownloadManager {
    val tasks = hashMapOf<String, DownloadController>()
    fun enqueue(taskInfo: DownloadTaskInfo, callback: DownloadListener? = null, force: Boolean = false) {
        val currTask = tasks[taskInfo.url]
        if(currTask == null){
            // Without force, an existing target file means nothing starts and callback is never
            // called.
            if(!force && taskInfo.exists()){
                return
            }

            val initTask = DownloadTask(taskInfo, DownloadCallbackAdapter(callback, taskInfo))
            tasks[taskInfo.url] = initTask
            // On DownloadTask, start() builds the transfer and starts it.
            initTask.start()
        }else{
            callback?.apply{
                currTask.addListener(this)
            }
        }
    }

    fun isRunning(taskInfo: DownloadTaskInfo): Boolean {
        val currTask = tasks[taskInfo.url]
        return currTask != null && currTask.getStatus() == DownloadController.Status.CONNECTED
    }
}
