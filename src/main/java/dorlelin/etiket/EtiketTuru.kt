/*
 * Defines the label types and where each keeps its settings in Vt: SERVIS uses the shared
 * EtiketAyar as is, while the others override size, copy count and auto flag under keys prefixed
 * with onEk.
 */
package dorlelin.etiket

import dorlelin.veri.Vt

/**
 * Etiket türleri. Servis dışındaki her tür boyut, kopya ve oto değerlerini
 * kendi önekli anahtarlarında saklar.
 */
enum class EtiketTuru(val ad: String, val onEk: String, val otoVarsayilan: Boolean) {
    SERVIS("Servis", "etiket_", true),
    IKINCI("İkinci el", "ie_etiket_", true),
    STOK("Stok", "stok_etiket_", true);

    /** Bu türün [EtiketAyar]'ı. Servis genel ayarları döner; diğerleri genel ayarları temel alıp
     *  boyut, kopya ve oto değerlerini kendi önekli anahtarlarından okur. */
    fun ayar(vt: Vt): EtiketAyar {
        val temel = EtiketAyar.oku(vt)
        if (this == SERVIS) return temel
        return temel.copy(
            genMm = vt.ayar(onEk + "gen")?.toDoubleOrNull()?.coerceIn(20.0, 120.0) ?: temel.genMm,
            yukMm = vt.ayar(onEk + "yuk")?.toDoubleOrNull()?.coerceIn(15.0, 120.0) ?: temel.yukMm,
            kopya = vt.ayar(onEk + "kopya")?.toIntOrNull()?.coerceIn(1, 5) ?: 1,
            oto = vt.ayar(onEk + "oto")?.let { it == "1" } ?: otoVarsayilan
        )
    }

    /** Bu türün ayarını kaydeder. Servis ayarları doğrudan kaydedilir; diğer türlerde genel ayarlar
     *  boyut, kopya, oto ve alan seçimleri genelden korunarak yazılır, türün boyut/kopya/oto
     *  değerleri önekli anahtarlara gider. */
    fun kaydet(vt: Vt, a: EtiketAyar) {
        if (this == SERVIS) { a.kaydet(vt); return }
        // The shared fields are re-read, so saving another type leaves the SERVIS size, field
        // choices, copy count and auto flag unchanged.
        val genel = EtiketAyar.oku(vt)
        a.copy(
            genMm = genel.genMm, yukMm = genel.yukMm,
            telefon = genel.telefon, cihaz = genel.cihaz, ariza = genel.ariza,
            tarih = genel.tarih, sifre = genel.sifre, ucret = genel.ucret,
            kopya = genel.kopya, oto = genel.oto,
            aksesuar = genel.aksesuar, odeme = genel.odeme
        ).kaydet(vt)
        vt.ayarYaz(onEk + "gen", a.genMm.toString())
        vt.ayarYaz(onEk + "yuk", a.yukMm.toString())
        vt.ayarYaz(onEk + "kopya", a.kopya.toString())
        vt.ayarYaz(onEk + "oto", if (a.oto) "1" else "0")
    }
}
