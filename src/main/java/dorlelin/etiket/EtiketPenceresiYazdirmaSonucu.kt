/*
 * Wraps a supplied print action so that a failure becomes a message string and success becomes
 * null.
 */
package dorlelin.etiket

/** Etiketi basar; hatayı yakalayıp mesajını döner (null = başarı). */
internal fun etiketPenceresiYazdirmaSonucu(yazdir: (EtiketAyar) -> Unit, a: EtiketAyar): String? =
    try {
        yazdir(a)
        null
    } catch (e: Exception) {
        e.message ?: e.javaClass.simpleName
    }
