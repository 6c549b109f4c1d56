/*
 * Saves label print settings as "etiket_"-prefixed string values in the Vt settings store and
 * rebuilds them from it. kaydet writes every field, and oku reads each key back, falling back to
 * the class defaults when a key is missing or cannot be parsed.
 */
package dorlelin.etiket

import dorlelin.veri.Vt

/** Etiket ayarları — DB'de ("etiket_" prefix'iyle) saklanır. */
data class EtiketAyar(
    val genMm: Double = 50.0,        // etiket genişliği (mm)
    val yukMm: Double = 30.0,        // etiket yüksekliği (mm)
    val yazici: String = "",         // yazıcı adı
    val dukkan: String = "",         // işletme adı
    val telefon: Boolean = true,     // müşteri telefonu
    val cihaz: Boolean = true,       // cihaz bilgisi
    val ariza: Boolean = true,       // arıza
    val tarih: Boolean = true,       // tarih
    val sifre: Boolean = false,      // cihaz şifresi
    val ucret: Boolean = false,      // ücret
    val kopya: Int = 1,              // kaç adet basılsın (1-5)
    val dondur: Boolean = false,     // etiketi döndür
    val dpi: Int = 203,              // yazıcı çözünürlüğü (150-600)
    val oto: Boolean = true,
    val firma: Boolean = true,
    val logo: Boolean = true,
    val bant: Boolean = true,
    val aksesuar: Boolean = true,
    val odeme: Boolean = true,
    val kisim: String = "",          // ayar ekranında seçilen bölüm (Kisim adı)
) {
    /**
     * Writes every field on each call. The key names must match the ones oku reads.
     */
    fun kaydet(vt: Vt) {
        vt.ayarYaz("etiket_gen", genMm.toString())
        vt.ayarYaz("etiket_yuk", yukMm.toString())
        vt.ayarYaz("etiket_yazici", yazici)
        vt.ayarYaz("etiket_dukkan", dukkan)
        // Stores a Boolean as "1" or "0". oku treats any other stored text as false.
        fun b(ad: String, v: Boolean) = vt.ayarYaz("etiket_$ad", if (v) "1" else "0")
        b("telefon", telefon); b("cihaz", cihaz); b("ariza", ariza); b("tarih", tarih)
        b("sifre", sifre); b("ucret", ucret)
        vt.ayarYaz("etiket_kopya", kopya.toString())
        b("dondur", dondur)
        vt.ayarYaz("etiket_dpi", dpi.toString())
        b("oto", oto); b("firma", firma); b("logo", logo); b("bant", bant); b("aksesuar", aksesuar); b("odeme", odeme)
        vt.ayarYaz("etiket_kisim", kisim)
    }

    companion object {
        fun oku(vt: Vt): EtiketAyar {
            // A default instance that supplies each field's fallback value.
            val d = EtiketAyar()
            // Returns the stored text, or v only when the key is absent. A stored empty string is
            // kept as it is.
            fun s(anahtar: String, v: String) = vt.ayar("etiket_$anahtar") ?: v
            // kayıt varsa yalnızca "1" true sayılır; yoksa varsayılan
            fun b(ad: String, v: Boolean) = vt.ayar("etiket_$ad")?.let { it == "1" } ?: v
            // Sizes are clamped: a stored width of "200" gives 120.0, and "abc" gives 50.0. A
            // kopya of "9" becomes 5. dpi is range-checked, not clamped, so 700 falls back to 203
            // rather than 600.
            return EtiketAyar(
                genMm = s("gen", "").toDoubleOrNull()?.coerceIn(20.0, 120.0) ?: d.genMm,
                yukMm = s("yuk", "").toDoubleOrNull()?.coerceIn(15.0, 120.0) ?: d.yukMm,
                yazici = s("yazici", d.yazici),
                dukkan = s("dukkan", d.dukkan),
                telefon = b("telefon", d.telefon), cihaz = b("cihaz", d.cihaz),
                ariza = b("ariza", d.ariza), tarih = b("tarih", d.tarih),
                sifre = b("sifre", d.sifre), ucret = b("ucret", d.ucret),
                kopya = s("kopya", "1").toIntOrNull()?.coerceIn(1, 5) ?: 1,
                dondur = b("dondur", d.dondur),
                dpi = s("dpi", "").toIntOrNull()?.takeIf { it in 150..600 } ?: 203,
                oto = b("oto", d.oto), firma = b("firma", d.firma),
                logo = b("logo", d.logo), bant = b("bant", d.bant),
                aksesuar = b("aksesuar", d.aksesuar), odeme = b("odeme", d.odeme),
                kisim = s("kisim", d.kisim),
            )
        }
    }
}
