/*
 * Describes one download target. exists() checks whether the file path/fileName is already on
 * disk.
 */
package com.raltara.download

import java.io.File

class DownloadTaskInfo(
    val fileName: String,
    val path: String,
    val url: String,
){
    fun exists() = File(path, fileName).exists()
}
