/*
 * Serves demo data without Android APIs. Resources are found through the current thread's context
 * class loader, or through the class's own loader when that is null.
 */
package com.calrenia.app.data

import java.util.Base64

/**
 * Demo resources read from the classpath, with a fixed tiny JPEG as every camera frame.
 */
internal class ClasspathDemoResources : DemoResources {
    override fun entitiesJson(): String {
        val loader = Thread.currentThread().contextClassLoader ?: ClasspathDemoResources::class.java.classLoader
        // The first fixture found wins, so fixtures/ha_states.json shadows demo/entities.json when
        // both exist; a null loader finds neither.
        val resource = listOf("fixtures/ha_states.json", "demo/entities.json").firstNotNullOfOrNull { loader?.getResourceAsStream(it) }
        // Throws IllegalStateException when neither resource is present.
        return resource?.bufferedReader()?.use { it.readText() } ?: error("No demo entity fixture on the classpath.")
    }

    /**
     * The caption is ignored; each call decodes a new array holding the same bytes.
     */
    override fun cameraFrame(caption: String): ByteArray = Base64.getDecoder().decode(TINY_JPEG)

    private companion object {
        // Base64 of the JPEG returned for every demo camera frame.
        const val TINY_JPEG =
            "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAA0JCgsKCA0LCgsODg0PEyAVExISEyccHhcgLikxMC4pLSwzOko+MzZGNywtQFdBRkxOUlNSMj5aYVpQYEpRUk//2wBDAQ4ODhMREyYVFSZPNS01T09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT0//wAARCAAYACADASIAAhEBAxEB/8QAFwABAQEBAAAAAAAAAAAAAAAAAAIDB//EACIQAAICAQMEAwAAAAAAAAAAAAECAANRERMjU2GR0TJywv/EABYBAQEBAAAAAAAAAAAAAAAAAAABAv/EABQRAQAAAAAAAAAAAAAAAAAAAAD/2gAMAwEAAhEDEQA/AOfkoldfErFl1JJOSM9pO4nRr8t7iz4VfT9GZyNNNxOjX5b3KBR67OJVKrqCCcgZ7zGaV/C36foQKIR66+VVKroQQck47ydtOtX4b1EQhtp1q/DepQCJXZyqxZdAADkHHaIgf//Z"
    }
}
