/*
 * Builds group keys prefixed by content type and formats epoch times, millisecond durations and
 * programme progress for display, reading only the clock and system time zone.
 */
package dorlelin.tv

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Azami deneme sayısı. */
const val AZAMI_DENEME = 5

/** Grup için tür önekli anahtar (önek, farklı türlerdeki aynı adlı grupları ayırır). */
fun grupAnahtari(tur: IcerikTuru, grup: String): String {
    val onek = when (tur) {
        IcerikTuru.CANLI -> "c:"
        IcerikTuru.FILM -> "f:"
        IcerikTuru.DIZI -> "d:"
    }
    return onek + grup
}

private val SAAT = DateTimeFormatter.ofPattern("HH:mm")

/** Epoch saniyesini yerel saatle SS:dd biçiminde yazar. */
fun saatYaz(epoch: Long): String =
    LocalDateTime.ofInstant(java.time.Instant.ofEpochSecond(epoch),
        ZoneId.systemDefault()).format(SAAT)

/** Süreyi (ms) s:dk:sn veya dk:sn biçiminde yazar. */
fun sureYaz(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600; val m = s % 3600 / 60; val sn = s % 60
    // Example: 3 723 000 ms gives 1:02:03 and 65 000 ms gives 01:05, since the hour field appears
    // only when nonzero.
    return if (h > 0) "%d:%02d:%02d".format(h, m, sn) else "%02d:%02d".format(m, sn)
}

/** Programın şu andaki ilerleme oranı (0f..1f). */
fun ilerleme(p: EpgProgram, simdi: Long = java.time.Instant.now().epochSecond): Float {
    // A zero or negative span returns 0 rather than dividing by zero; times outside the programme
    // clamp to 0 or 1.
    if (p.bit <= p.bas) return 0f
    return ((simdi - p.bas).toFloat() / (p.bit - p.bas)).coerceIn(0f, 1f)
}
