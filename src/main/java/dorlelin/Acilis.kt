/*
 * Startup states: still opening, ready with the database and account store, or failed with a
 * message.
 */
package dorlelin

import dorlelin.hesap.HesapDeposu
import dorlelin.veri.Vt

/** Uygulamanın açılış hâli: açılıyor, hazır ya da hata. */
sealed interface Acilis {
    data object Aciliyor : Acilis
    data class Hazir(val vt: Vt, val depo: HesapDeposu) : Acilis
    data class Hata(val mesaj: String) : Acilis
}
