/*
 * Copies every character from a Reader to a Writer in bufferSize chunks until read returns -1,
 * returning the count. readText collects the characters in a StringWriter.
 */
package app.files

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var charsCopied = 0L
    val buffer = CharArray(bufferSize)
    var chars = read(buffer)
    while (chars >= 0) {
        out.write(buffer, 0, chars)
        charsCopied += chars
        chars = read(buffer)
    }
    return charsCopied
}

fun Reader.readText(): String {
    val textBuilder = StringWriter()
    // The count from copyTo is discarded, and only the collected string is returned.
    return copyTo(textBuilder).let { textBuilder.toString() }
}
