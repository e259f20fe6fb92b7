/*
 * Picks, opens and saves attachment files on the desktop through AWT's native file dialogs and
 * system handlers. Picking shows a multi-select load dialog on the main dispatcher and wraps each
 * chosen file as a PickedFile. Opening and saving both go through cachedCopy, which calls fetch at
 * most once per cached path and reuses that file later. Open then hands the cached file to the
 * system's default application, and save copies it to a path chosen in a save dialog.
 */
package com.cynoro.client.desktop

import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.NoAppToOpenException
import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.DesktopAppDirectories
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `AttachmentFiles` for the desktop app, over the JVM's native dialogs and handlers.
 */
class DesktopAttachmentFiles(
    private val cacheDirectory: File = File(DesktopAppDirectories.current.cache, "attachments"),
) : AttachmentFiles {

    override val isSupported: Boolean = true

    override suspend fun pick(): List<PickedFile> {
        // The picker dialog is shown on the main dispatcher.
        val chosen = withContext(Dispatchers.Main) {
            FileDialog(null as Frame?, "Add attachment", FileDialog.LOAD).apply {
                isMultipleMode = true
                isVisible = true
            }.files.toList()
        }

        // The content type is probed on the IO dispatcher while the list is built, but the file's
        // bytes are read only when readBytes is called.
        return chosen.map { file ->
            PickedFile(
                name = file.name,
                contentType = withContext(Dispatchers.IO) { Files.probeContentType(file.toPath()) },
                sizeBytes = file.length(),
                readBytes = { withContext(Dispatchers.IO) { file.readBytes() } },
            )
        }
    }

    override suspend fun open(attachment: Attachment, fetch: suspend () -> ByteArray) {
        val file = cachedCopy(attachment, fetch)
        // desktop is null when AWT has no desktop support or lacks the OPEN action; that case and
        // an IOException from open both end as NoAppToOpenException, with the IOException kept as
        // its cause.
        val desktop = if (!Desktop.isDesktopSupported()) null else Desktop.getDesktop().takeIf {
            it.isSupported(Desktop.Action.OPEN)
        }

        try {
            withContext(Dispatchers.IO) {
                if (desktop == null) throw NoAppToOpenException(attachment.fileName)
                desktop.open(file)
            }
        } catch (error: IOException) {
            throw NoAppToOpenException(attachment.fileName).apply { initCause(error) }
        }
    }

    override suspend fun saveToDevice(attachment: Attachment, fetch: suspend () -> ByteArray): Boolean {
        // dialog.file is null when the dialog is cancelled, so the method returns false before
        // anything is fetched.
        val destination = withContext(Dispatchers.Main) {
            FileDialog(null as Frame?, "Save attachment", FileDialog.SAVE).apply {
                file = attachment.fileName
                isVisible = true
            }.let { dialog ->
                dialog.file?.let { File(dialog.directory, it) }
            }
        } ?: return false

        val source = cachedCopy(attachment, fetch)
        withContext(Dispatchers.IO) {
            source.copyTo(destination, overwrite = true)
        }
        return true
    }

    private suspend fun cachedCopy(attachment: Attachment, fetch: suspend () -> ByteArray): File {
        // For id a1 and file name x:y.pdf the path is cacheDirectory/a1/x_y.pdf; an existing file
        // there is returned without calling fetch.
        val file = File(File(cacheDirectory, attachment.id.value), attachment.fileName.safeFileName())
        if (file.exists()) return file

        val bytes = fetch()
        withContext(Dispatchers.IO) {
            file.parentFile.mkdirs()
            // Bytes go to a side file first, so the cached name only ever holds a complete copy.
            val partial = File(file.parentFile, file.name + ".part")
            partial.writeBytes(bytes)
            Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        return file
    }

    // Replaces characters not allowed in file names; falls back to a fixed name when blank.
    private fun String.safeFileName(): String =
        replace(Regex("[/\\\\:*?\"<>|]"), "_").ifBlank { "attachment" }
}
