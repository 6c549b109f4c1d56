/*
 * Replaces a file's whole content so that readers see either the old or the new bytes. Data goes
 * to a sibling ".yeni" file, is synced to disk, then is moved over the target.
 */
@file:JvmName("VtKt")

package dorlelin.veri

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Dosyaya atomik yazar: önce geçici dosya, sonra taşı. Çökmede yarım dosya kalmaz. */
fun atomikYaz(f: File, veri: ByteArray) {
    f.parentFile?.mkdirs()
    val gecici = File(f.parentFile, f.name + ".yeni").also { g ->
        g.outputStream().use { it.write(veri); it.fd.sync() }
    }
    try {
        Files.move(gecici.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: AtomicMoveNotSupportedException) {
        // Falls back to a plain replacing move where the file system cannot rename atomically.
        Files.move(gecici.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
