/*
 * Stores the two stock-label flags as "1" or "0" settings under "stok_etiket_" keys, and reads
 * them back with true as the default.
 */
package dorlelin.etiket

import dorlelin.veri.Vt

/** Stok etiketine ne yazılacağı. */
data class StokEtiketSecim(
    val fiyat: Boolean = true,
    val marka: Boolean = true,
) {
    fun kaydet(vt: Vt) {
        vt.ayarYaz("stok_etiket_fiyat", if (fiyat) "1" else "0")
        vt.ayarYaz("stok_etiket_marka", if (marka) "1" else "0")
    }

    companion object {
        fun yaz(vt: Vt, s: StokEtiketSecim) = s.kaydet(vt)

        fun oku(vt: Vt): StokEtiketSecim {
            // A missing key gives the default, and any stored value other than "1" gives false.
            fun f(k: String, def: Boolean) = vt.ayar("stok_etiket_$k")?.let { it == "1" } ?: def
            return StokEtiketSecim(fiyat = f("fiyat", true), marka = f("marka", true))
        }
    }
}
