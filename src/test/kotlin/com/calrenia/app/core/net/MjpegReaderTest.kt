/*
 * Feeds MjpegReader an in-memory multipart body with a quoted boundary and pulls frames in order.
 * The first part is cut by its Content-Length header. The second has no length, so it runs to the
 * next boundary line and keeps its inner CRLF.
 */
package com.calrenia.app.core.net

import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MjpegReaderTest {
    @Test fun readsPartsByLengthAndByBoundary() {
        val stream = Buffer().writeUtf8(
            "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 3\r\n\r\nabc\r\n" +
                "--frame\r\nContent-Type: image/jpeg\r\n\r\nxy\r\nz\r\n--frame\r\n\r\nlast",
        )
        val reader = MjpegReader(stream, "multipart/x-mixed-replace; boundary=\"--frame\"")
        assertEquals("abc", String(reader.nextFrame()!!))
        assertEquals("xy\r\nz", String(reader.nextFrame()!!))
        // a part cut off before its next boundary ends the stream
        assertNull(reader.nextFrame())
    }
}
