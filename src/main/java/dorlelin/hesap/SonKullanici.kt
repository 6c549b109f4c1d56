/*
 * Remembers the last signed-in user id in a file, returning null when it is missing or unreadable.
 */
package dorlelin.hesap

import dorlelin.veri.Klasor

import java.io.File

// Son başarılı girişin kullanıcı kimliğini bir dosyada tutar (yalnız numara).
internal object SonKullanici {
    private val dosya get() = File(Klasor.kok, "son-kullanici")

    fun oku(): Long? = try {
        dosya.readText().trim().toLongOrNull()
    } catch (e: Exception) {
        null
    }

    fun yaz(id: Long) {
        try {
            // Write failures are silently dropped.
            dosya.writeText(id.toString())
        } catch (e: Exception) {
        }
    }
}
