/*
 * A non-200 reply arrives at onComplete with isSuccess false, not at onError.
 */
package com.torreza.state

/** Called on the main thread when a download ends. */
interface TaskListener {
    fun onComplete(taskInfo: TaskInfo)

    fun onError(exception: Exception)
}
