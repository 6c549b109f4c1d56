/*
 * Holds which fields to print on second-hand labels. Each flag is stored in Vt as a "1" or "0"
 * setting under an "ie_etiket_" key. kaydet writes all seven flags, and oku rebuilds them, so both
 * must use the same key suffixes.
 */
package dorlelin.etiket

import dorlelin.veri.Vt

/**
 * İkinci elde işletmenin etiketlerine ne yazacağı.
 */
data class IkinciElEtiketSecim(
    val hafiza: Boolean = true,
    val renk: Boolean = true,
    val pil: Boolean = true,
    val garanti: Boolean = true,
    val seri: Boolean = false,
    val fiyat: Boolean = true,
    val kutuFatura: Boolean = true,
) {
    fun kaydet(vt: Vt) {
        vt.ayarYaz("ie_etiket_hafiza", kaydetB(hafiza))
        vt.ayarYaz("ie_etiket_renk", kaydetB(renk))
        vt.ayarYaz("ie_etiket_pil", kaydetB(pil))
        vt.ayarYaz("ie_etiket_garanti", kaydetB(garanti))
        vt.ayarYaz("ie_etiket_seri", kaydetB(seri))
        vt.ayarYaz("ie_etiket_fiyat", kaydetB(fiyat))
        vt.ayarYaz("ie_etiket_kutu", kaydetB(kutuFatura))
    }

    private fun kaydetB(v: Boolean) = if (v) "1" else "0"

    companion object {
        fun yaz(vt: Vt, s: IkinciElEtiketSecim) = s.kaydet(vt)

        fun oku(vt: Vt): IkinciElEtiketSecim {
            val d = IkinciElEtiketSecim()
            // Only a missing setting falls back to the constructor default. Any stored value other
            // than "1", such as "0" or "true", reads as false. The "kutu" suffix feeds kutuFatura,
            // matching the key kaydet writes.
            fun f(k: String, def: Boolean) = vt.ayar("ie_etiket_$k")?.let { it == "1" } ?: def
            return IkinciElEtiketSecim(
                hafiza = f("hafiza", d.hafiza),
                renk = f("renk", d.renk),
                pil = f("pil", d.pil),
                garanti = f("garanti", d.garanti),
                seri = f("seri", d.seri),
                fiyat = f("fiyat", d.fiyat),
                kutuFatura = f("kutu", d.kutuFatura),
            )
        }
    }
}
