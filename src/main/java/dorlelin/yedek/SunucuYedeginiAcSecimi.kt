/*
 * Opens a chosen server backup by passing it, along with the shared credential, confirmation and
 * step states, to sunucuYedeginiAc.
 */
package dorlelin.yedek

import androidx.compose.runtime.MutableState

/** Seçilen sunucu yedeğini açar. */
internal suspend fun sunucuYedeginiAcSecimi(
    y: SunucuYedegi,
    anahtar: MutableState<String>,
    eposta: MutableState<String>,
    epostaSifre: MutableState<String>,
    kadi: MutableState<String>,
    kod: MutableState<String>,
    sunucuSifre: MutableState<String>,
    sunucuKadi: MutableState<String>,
    onay: MutableState<Boolean>,
    adim: MutableState<GyAdim>
) {
    // The backup moves from the first argument position to the last here.
    sunucuYedeginiAc(anahtar, eposta, epostaSifre, kadi, kod, sunucuSifre, sunucuKadi, onay, adim, y)
}
