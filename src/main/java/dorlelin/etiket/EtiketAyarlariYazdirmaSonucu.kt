/*
 * Prints one sample label of the chosen type and reports the outcome as null on success, or as the
 * exception's message, falling back to its class name.
 */
package dorlelin.etiket

import dorlelin.veri.IkinciEl
import dorlelin.veri.Servis
import dorlelin.veri.Stok

/** Deneme etiketini basıp sonucu döner: null→başarı, String→hata. */
internal fun etiketAyarlariYazdirmaSonucu(
    t: EtiketTuru,
    ornekler: List<Servis>,
    no: Int,
    ayar: EtiketAyar,
    ieOrnekler: List<IkinciEl>,
    ie: IkinciElEtiketSecim,
    stOrnek: Stok,
    st: StokEtiketSecim
): String? =
    try {
        when (t) {
            // The index is clamped to 0..2, so no = 7 picks the third sample.
            EtiketTuru.SERVIS -> etiketYazdir(ornekler[no.coerceIn(0, 2)], ayar)
            EtiketTuru.IKINCI -> ikinciElEtiketYazdir(ieOrnekler[no.coerceIn(0, 1)], ayar, ie)
            EtiketTuru.STOK -> stokEtiketYazdirSec(stOrnek, ayar, st)
        }
        null
    } catch (e: Exception) {
        e.message ?: e.javaClass.simpleName
    }
