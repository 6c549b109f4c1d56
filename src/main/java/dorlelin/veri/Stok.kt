/*
 * Describes a stock item and derives its cost, sale value, per-unit margin and low-stock flag from
 * its prices and quantity.
 */
package dorlelin.veri

import java.time.LocalDate

data class Stok(
    val id: Long = 0,
    val ad: String = "",
    val kategori: String = "",
    val kod: String = "",
    val markaModel: String = "",
    val imei: String = "",
    val adet: Int = 0,
    val alis: Long = 0,
    val satis: Long = 0,
    val kritik: Int = 0,
    val not: String = "",
    val tarih: String = LocalDate.now().toString(),
    // Para birimi — "TL" ya da "USD".
    val doviz: String = "TL",
    val alisDoviz: Long = 0,
    val satisDoviz: Long = 0,
) {
    val dolar get() = doviz == "USD"
    val maliyet get() = alis * adet
    val satisDegeri get() = satis * adet
    /**
     * Counts as low at or below kritik: adet 3 with kritik 3 is low.
     */
    val dusuk get() = adet <= kritik
    val karBirim get() = satis - alis
}
