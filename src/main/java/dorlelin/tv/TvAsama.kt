/*
 * Closed set of TV states; Indiriliyor carries inen and toplam counters plus a message.
 */
package dorlelin.tv

sealed interface TvAsama {
    data object Hazirlaniyor : TvAsama
    data class Indiriliyor(val inen: Long, val toplam: Long, val mesaj: String) : TvAsama
    data class Hata(val mesaj: String) : TvAsama
    data object MotorYok : TvAsama
    data object Hazir : TvAsama
}
