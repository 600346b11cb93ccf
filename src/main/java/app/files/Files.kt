/*
 * Extension helpers that read a file's whole text or overwrite it with bytes or text, defaulting
 * to UTF-8. Each stream is closed by use, even on exception.
 */
package app.files

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

fun File.readFileText(charset: Charset = Charsets.UTF_8): String = InputStreamReader(FileInputStream(this), charset).use { it.readText() }
fun File.writeFileBytes(data: ByteArray) = FileOutputStream(this).use { it.write(data) }
fun File.writeFileText(text: String, charset: Charset = Charsets.UTF_8) = writeFileBytes(text.toByteArray(charset))
