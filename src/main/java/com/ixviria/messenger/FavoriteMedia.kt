/*
 * Stores favorite attachments as sealed files under filesDir/favorites, one folder per owner.
 * persist writes a new file and returns the Media reference whose local path and Base64 key read
 * later needs, and remove or clear delete it.
 */
package com.ixviria.messenger

import android.content.Context
import java.io.File
import java.util.UUID

class FavoriteMedia(context: Context) {
    private val root = File(context.filesDir, "favorites")

    private fun folder(owner: String): File {
        // Letters, digits and hyphens only, 1 to 80 characters, so the owner resolves to a single
        // child of root.
        require(Regex("[a-zA-Z0-9-]{1,80}").matches(owner))
        return root.resolve(owner)
    }

    private fun file(owner: String, ref: Media): File {
        // Path must be local/ plus 36 hex-or-hyphen characters; the part after the slash is the
        // file name.
        require(ref.path.matches(Regex("local/[a-fA-F0-9-]{36}"))) { "Недопустимое вложение" }
        return folder(owner).resolve(ref.path.substringAfter('/'))
    }

    fun persist(owner: String, upload: Upload): Media {
        val id = UUID.randomUUID().toString()
        val key = WireCrypto.randomBytes()
        val ref = Media("local/$id", b64(key), upload.extension, upload.bytes.size, upload.name)
        val directory = folder(owner)
        directory.mkdirs()
        // Writing to a temp file first and renaming keeps a partial write from appearing under the
        // final name.
        val temporary = File.createTempFile("asset-", ".part", directory)
        try {
            temporary.writeBytes(WireCrypto.seal(upload.bytes, key))
            check(temporary.renameTo(file(owner, ref))) { "Не удалось сохранить вложение" }
        } finally {
            // After a successful rename the temp file is gone, so this only cleans up after a
            // failure.
            temporary.delete()
        }
        return ref
    }

    fun read(owner: String, ref: Media): ByteArray {
        val protected = file(owner, ref)
        val length = protected.length()
        // Rejects files too small or too large to be a sealed attachment.
        require(length in 28L..31_457_308L) { "Вложение повреждено" }
        return WireCrypto.open(protected.readBytes(), unb64(ref.key))
    }

    fun remove(owner: String, refs: List<Media>) {
        // References not starting with local/ are skipped; a malformed local path throws and stops
        // the loop.
        refs.filter { it.path.startsWith("local/") }.forEach { file(owner, it).delete() }
    }

    fun clear(owner: String) {
        folder(owner).deleteRecursively()
    }
}
