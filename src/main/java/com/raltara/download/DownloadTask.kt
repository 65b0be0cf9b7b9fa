/*
 * Downloads one file through OkDownload into "<fileName>_tmp" inside path and renames it to
 * fileName once the transfer completes, so the final name only appears for a finished file.
 * OkDownload events are sent to every registered DownloadListener. status tracks the lifecycle:
 * CONNECTED after start() enqueues, COMPLETED after a successful rename, NONE after any error and
 * RUNNING after a cancel. The OkDownload task and listener are built on the first start() and
 * reused afterwards.
 */
package com.raltara.download

import com.android.absbase.helper.log.Logger
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class DownloadTask(
    private val taskInfo: DownloadTaskInfo,
    callback: DownloadListener?
) : DownloadController {

    private var okListener: com.liulishuo.okdownload.DownloadListener? = null
    private var okTask: com.liulishuo.okdownload.DownloadTask? = null
    private var status = DownloadController.Status.PENDING
    /**
     * Iteration works on a snapshot, so an addListener call made during a callback does not
     * disturb the loop in progress.
     */
    private val callbacks = CopyOnWriteArrayList<DownloadListener>()
    val fileName: String = taskInfo.fileName
    /**
     * For example, for fileName "a.apk" the transfer writes "a.apk_tmp".
     */
    private val tempFileName: String = "${taskInfo.fileName}_tmp"
    val path: String = taskInfo.path
    private val url: String = taskInfo.url

    init {
        if(callback != null){
            callbacks.add(callback)
        }
    }

    private fun initOkDownload() {
        okListener = object : DownloadListener1() {
            override fun taskEnd(task: com.liulishuo.okdownload.DownloadTask, cause: EndCause, realCause: Exception?, model: Listener1Assist.Listener1Model) {
                when (cause) {
                    EndCause.COMPLETED -> try {
                        val newTaskTempFile = File(path, tempFileName)
                        val newTaskCurrFile = File(path, fileName)
                        // renameTo reports failure by returning false, so both this branch and the
                        // catch end with onError and status NONE.
                        if (newTaskTempFile.renameTo(newTaskCurrFile)) {
                            setStatus(DownloadController.Status.COMPLETED)
                            callbacks.forEach { it.onCompleted(taskInfo) }
                        } else {
                            setStatus(DownloadController.Status.NONE)
                            callbacks.forEach { it.onError(Exception("rename error")) }
                        }
                    } catch (exception: Exception) {
                        callbacks.forEach { it.onError(exception) }
                        setStatus(DownloadController.Status.NONE)
                    }

                    // A busy file or task and a failed preallocation end the task as an error too.
                    EndCause.ERROR, EndCause.FILE_BUSY, EndCause.SAME_TASK_BUSY, EndCause.PRE_ALLOCATE_FAILED -> {
                        setStatus(DownloadController.Status.NONE)
                        // When OkDownload supplies no exception, the cause's name becomes the
                        // message, for example "FILE_BUSY".
                        callbacks.forEach { it.onError(realCause ?: Exception(cause.name)) }
                    }

                    // The status leaves CONNECTED, so a later start() starts the transfer again;
                    // the DownloadManager entry is kept.
                    EndCause.CANCELED -> {
                        setStatus(DownloadController.Status.RUNNING)
                        callbacks.forEach { it.onCanceled(taskInfo) }
                    }
                }
            }

            override fun taskStart(task: com.liulishuo.okdownload.DownloadTask, model: Listener1Assist.Listener1Model) {
                callbacks.forEach { it.onStart() }
            }

            // The builder's setMinIntervalMillisCallbackProcess(100) spaces these calls at least
            // 100 ms apart.
            override fun progress(task: com.liulishuo.okdownload.DownloadTask, currentOffset: Long, totalLength: Long) {
                callbacks.forEach { it.onBlockProgress(currentOffset, totalLength) }
            }

            override fun retry(task: com.liulishuo.okdownload.DownloadTask, cause: ResumeFailedCause) {

            }

            override fun connected(
                task: com.liulishuo.okdownload.DownloadTask,
                blockCount: Int,
                currentOffset: Long,
                totalLength: Long
            ) {
                callbacks.forEach { it.onProgress(totalLength) }
            }
        }
        // setPassIfAlreadyCompleted(false) makes OkDownload transfer again even when it judges the
        // file already complete.
        okTask = com.liulishuo.okdownload.DownloadTask.Builder(
            url,
            path,
            tempFileName
        ).setFilename(tempFileName).setMinIntervalMillisCallbackProcess(100).setPassIfAlreadyCompleted(false).build()
    }

    override fun start() {
        if (okTask == null) {
            initOkDownload()
        }

        // The guard stops a repeated start() from enqueuing the running transfer twice. Every end
        // cause moves status off CONNECTED, so start() can enqueue again afterwards.
        if (status != DownloadController.Status.CONNECTED) {
            okTask?.enqueue(okListener)
            setStatus(DownloadController.Status.CONNECTED)
        }
    }

    override fun getStatus(): Int {
        return status
    }

    override fun addListener(callback: DownloadListener) {
        // A listener already in the list, compared with equals, is not added again, so it gets
        // each event once.
        if(!callbacks.contains(callback)){
            callbacks.add(callback)
        }
    }

    private fun setStatus(status: Int) {
        Logger.info(TAG, "setStatus: status = $status")
        this.status = status
    }


    companion object {
        private val TAG = DownloadTask::class.java.simpleName
    }
}
