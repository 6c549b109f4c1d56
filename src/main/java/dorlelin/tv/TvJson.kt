/*
 * A native file picker and the date pattern of the TV screens. The loosely typed map helpers and
 * Turkish weekday names that stood here are in the root package (dorlelin/Yardimci.kt).
 */
package dorlelin.tv

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.format.DateTimeFormatter

val GUN: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** Yerel dosya diyaloğu (AWT FileDialog). */
fun dosyaSec(kaydet: Boolean, ad: String = "", baslangic: File? = null,
             baslik: String? = null): File? {
    val d = FileDialog(null as Frame?, baslik ?: if (kaydet) "Kaydet" else "Dosya seç",
        if (kaydet) FileDialog.SAVE else FileDialog.LOAD)
    if (kaydet) d.file = ad
    baslangic?.let { d.directory = it.absolutePath }
    // FileDialog is modal, so this blocks until the user picks a file or cancels; a cancel leaves
    // file null.
    d.isVisible = true
    val f = d.file ?: return null
    return File(d.directory, f)
}
