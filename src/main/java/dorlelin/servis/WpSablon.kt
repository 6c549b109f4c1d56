/*
 * Picks a message template for a service status and fills its placeholders from a Servis record.
 * oku prefers the non-blank stored setting named wp_sablon_ plus the status over the built-in map.
 * yaz stores only customised text, so templates left unchanged keep following VARSAYILAN. doldur
 * collapses double spaces right after inserting musteri and cihaz, before any other field, and
 * then trims the result.
 */
package dorlelin.servis

import dorlelin.hesap.FirmaDurumu
import dorlelin.tl
import dorlelin.veri.Servis
import dorlelin.veri.Vt

object WpSablon {
    /**
     * A space-separated list of every placeholder that doldur replaces.
     */
    const val ALANLAR = "{musteri} {cihaz} {no} {durum} {ucret} {kalan} {odeme} {dukkan}"

    private val VARSAYILAN = mapOf(
        "ALINDI" to "Sayın {musteri}, {cihaz} cihazınız {no} numaralı servis kaydıyla teslim alınmıştır. Durumunu bu numarayla sorabilirsiniz. {dukkan}",
        "ONAY" to "Sayın {musteri}, {cihaz} cihazınızın onarım ücreti {ucret} TL'dir. Onaylıyorsanız lütfen bu mesaja yanıt verin. (Servis No {no}) {dukkan}",
        "ONARIMDA" to "Sayın {musteri}, {cihaz} cihazınızın onarımına başlanmıştır. (Servis No {no}) {dukkan}",
        "DIS" to "Sayın {musteri}, {cihaz} cihazınız onarım için yetkili servise gönderilmiştir; döndüğünde bilgi verilecektir. (Servis No {no}) {dukkan}",
        "HAZIR" to "Sayın {musteri}, {cihaz} cihazınız hazırdır, teslim alabilirsiniz.{odeme} (Servis No {no}) {dukkan}",
        "IPTAL" to "Sayın {musteri}, {cihaz} cihazınız maalesef onarılamamıştır; cihazınızı teslim alabilirsiniz. (Servis No {no}) {dukkan}",
        "TESLIM" to "Sayın {musteri}, {cihaz} cihazınızı teslim aldığınız için teşekkür ederiz. {dukkan}",
    )

    /**
     * An unknown status with no stored text falls back to ONARIMDA, so "XYZ" returns the ONARIMDA
     * template.
     */
    fun oku(vt: Vt, durum: String): String =
        vt.ayar("wp_sablon_$durum")?.takeIf { it.isNotBlank() }
            ?: (VARSAYILAN[durum] ?: VARSAYILAN.getValue("ONARIMDA"))

    fun yaz(vt: Vt, durum: String, metin: String?) {
        // Boş ya da varsayılanla aynı metin kaydedilmez; yerine null yazılır.
        val temiz = metin?.takeIf { it.isNotBlank() && it != VARSAYILAN[durum] }
        // Once null is written, oku uses VARSAYILAN whenever ayar returns null or blank.
        vt.ayarYaz("wp_sablon_$durum", temiz)
    }

    /**
     * Unlike oku, an unknown status gives an empty string here, not the ONARIMDA text.
     */
    fun varsayilan(durum: String): String = VARSAYILAN[durum] ?: ""

    /** {odeme} yalnızca kalan ödeme varsa doldurulur, yoksa boş bırakılır. */
    fun doldur(s: Servis, sablon: String): String = sablon
        .replace("{musteri}", s.musteri.ifBlank { "müşterimiz" })
        .replace("{cihaz}", s.cihaz)
        .replace("  ", " ")
        .replace("{no}", s.no)
        .replace("{durum}", s.durumu.ad)
        .replace("{ucret}", s.ucret.tl())
        .replace("{kalan}", s.kalan.tl())
        .replace("{odeme}", if (s.kalan > 0) " Kalan ödeme: ${s.kalan.tl()} TL." else "")
        .replace("{dukkan}", FirmaDurumu.firma.ad)
        .trim()
}
