/*
 * One callback per file action, each receiving the chosen file's list position.
 */
package com.renbevik.tddrivetool.interfaces

interface FileOptionsSelectedListener {
    fun onFileViewSelected(position: Int)
    fun onFileDeleteSelected(position: Int)
    fun onFileTransferSelected(position: Int)
    fun onFileShareSelected(position: Int)
}
