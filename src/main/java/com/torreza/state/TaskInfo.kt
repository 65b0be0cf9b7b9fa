/*
 * Read-only pair; TaskExecutor fills in the cache path even when success is false.
 */
package com.torreza.state

/** Result of a download: whether it succeeded and the file it was saved to. */
class TaskInfo(private val success: Boolean, private val path: String) {
    fun isSuccess(): Boolean = success

    fun filePath(): String = path
}
