/*
 * Holds one service record with status as an enum-name string and dates as ISO text, deriving
 * status, balance, document number and waiting days on every read.
 */
package dorlelin.veri

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Servis kaydı.
 *  - [durum] ServisDurum adını tutar; [durumu] ile çözülür.
 *  - [teslimTarih] teslim günü.
 */
data class Servis(
    val id: Long = 0,
    val tarih: String = LocalDate.now().toString(),
    val teslimTarih: String = "",
    val musteri: String = "",
    val telefon: String = "",
    val cihaz: String = "",
    val imei: String = "",
    val renk: String = "",
    val sifre: String = "",
    val ariza: String = "",
    val aksesuar: String = "",
    val not: String = "",
    val durum: String = "ALINDI",
    val ucret: Long = 0,
    val alinan: Long = 0,
    val kullanici: String = "",
) {
    val durumu: ServisDurum get() = ServisDurum.bul(durum)
    /**
     * Overpayment is clamped, so ucret 500 with alinan 700 gives 0, not -200.
     */
    val kalan: Long get() = (ucret - alinan).coerceAtLeast(0)
    /** Fişte basılan belge numarası. */
    val no: String get() = servisBarkodu(id)
    /** Alındığı günden bugüne kaç gün geçti (tarih okunamazsa 0). */
    val bekledigiGun: Long get() = try {
        // A blank or malformed tarih makes parse throw, which yields 0; a future date gives a
        // negative count.
        ChronoUnit.DAYS.between(LocalDate.parse(tarih), LocalDate.now())
    } catch (_: Exception) { 0 }
}
