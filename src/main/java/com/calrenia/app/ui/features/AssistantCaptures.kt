/*
 * Tracks in-use capture files in a cache subdirectory: protect marks a path so sweep deletes only
 * unmarked files. Every method locks the object, keeping the set and the disk in step.
 */
package com.calrenia.app.ui.features

import java.io.File

object AssistantCaptures {
    private const val DIRECTORY = "assistant-captures"
    private val active = mutableSetOf<String>()

    fun directory(cacheDir: File): File = File(cacheDir, DIRECTORY)

    @Synchronized
    fun protect(file: File) { active += file.absolutePath }

    @Synchronized
    fun delete(file: File) {
        active.remove(file.absolutePath)
        file.delete()
    }

    @Synchronized
    fun sweep(cacheDir: File) {
        directory(cacheDir).listFiles().orEmpty()
            .filterNot { it.absolutePath in active }
            .forEach { it.delete() }
    }

    @Synchronized
    fun clear(cacheDir: File) {
        val directory = directory(cacheDir)
        // The trailing separator keeps a sibling such as "assistant-captures2" from matching.
        active.removeAll { it.startsWith(directory.absolutePath + File.separator) }
        directory.deleteRecursively()
    }
}
