/*
 * Lets the user choose a JPEG or PNG image through a modal AWT file dialog and wraps the choice as
 * a PickedFile whose bytes are read lazily on the IO dispatcher.
 */
package com.cynoro.client.desktop

import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.profile.PhotoPicker
import java.awt.FileDialog
import java.awt.Frame
import java.io.FilenameFilter
import java.nio.file.Files
import kotlin.io.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop [PhotoPicker] backed by [FileDialog] (AWT file chooser, shown on the main dispatcher).
 */
class DesktopPhotoPicker : PhotoPicker {
    override fun isSupported(): Boolean = true

    override suspend fun pickPhoto(): PickedFile? {
        val selected = withContext(Dispatchers.Main) {
            val dialog = FileDialog(null as Frame?, "Choose a profile photo", FileDialog.LOAD).apply {
                // Matches the text after the last dot, lowercased, so "Me.PNG" passes; a name
                // without a dot is compared whole.
                filenameFilter = FilenameFilter { _, name ->
                    name.substringAfterLast('.').lowercase() in EXTENSIONS
                }
                file = "*.jpg;*.jpeg;*.png"
            }
            dialog.isVisible = true // blocks until a file is chosen or the dialog is cancelled
            // A cancelled dialog leaves files empty, so firstOrNull yields null and pickPhoto
            // returns null.
            dialog.files.firstOrNull()
        } ?: return null

        // probeContentType can return null, which is passed on as contentType.
        val mimeType = withContext(Dispatchers.IO) { Files.probeContentType(selected.toPath()) }
        // Size is captured now, but the bytes are read only when readBytes is invoked.
        return PickedFile(
            name = selected.name,
            contentType = mimeType,
            sizeBytes = selected.length(),
            readBytes = { withContext(Dispatchers.IO) { selected.readBytes() } },
        )
    }

    private companion object {
        val EXTENSIONS = setOf("jpg", "jpeg", "png")
    }
}
