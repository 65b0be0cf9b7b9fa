/*
 * Holds one node of a catalog tree that DownloadManager.parseBean fills from JSON, with children
 * linking the nodes into that tree.
 */
package com.raltara.download2

open class AppBean {
    companion object
    var id: String = ""

    var parentId: String = ""

    var hostname: String = ""

    var path: String = ""

    var name: String = ""

    var pkgName: String = ""

    var downloadUrl: String = ""

    var smallImg: String = ""

    var mediumImg: String = ""

    var bigImg: String = ""

    var score: String = ""

    var buy: Boolean = false

    var type: Int = 2

    var remark: String = ""

    var nss: Boolean = true

    var children: List<AppBean>? = null

    /**
     * Each array is a closed [low, high] range; null means every version passes.
     */
    var supportVersions: List<Array<Int>>? = null
}
