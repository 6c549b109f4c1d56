/*
 * Pairs of private accessors read and write single Compose MutableState holders, so callers pass
 * the holder itself and every change goes through .value, which recomposes any readers.
 * uzakPenceresiBaglan is the one routine with logic. It checks the input states and sets the
 * mesgul flag. On an IO coroutine it then calls UzakIzleyici.baglan, records the result in
 * UzakDefter, starts it and publishes it to the izleyici state. mesgul is cleared on every
 * outcome, and a call made while it is set returns at once.
 */
package dorlelin.uzak

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each get/set pair only reads or assigns .value, and the holder stays with whoever created it.
 */
private fun getUzakCipiAcik(acik: MutableState<Boolean>) = acik.value
private fun setUzakCipiAcik(acik: MutableState<Boolean>, value: Boolean) { acik.value = value }

private fun getUzakSeridiSohbetAcik(sohbetAcik: MutableState<Boolean>) = sohbetAcik.value
private fun setUzakSeridiSohbetAcik(sohbetAcik: MutableState<Boolean>, value: Boolean) { sohbetAcik.value = value }

private fun getUzakIzinPenceresiKontrol(kontrol: MutableState<Boolean>) = kontrol.value
private fun setUzakIzinPenceresiKontrol(kontrol: MutableState<Boolean>, value: Boolean) { kontrol.value = value }

private fun getUzakIzinPenceresiPano(pano: MutableState<Boolean>) = pano.value
private fun setUzakIzinPenceresiPano(pano: MutableState<Boolean>, value: Boolean) { pano.value = value }

private fun getUzakIzinPenceresiKalan(kalan: MutableState<Long>) = kalan.value
private fun setUzakIzinPenceresiKalan(kalan: MutableState<Long>, value: Long) { kalan.value = value }

private fun getSohbetPaneliYazi(yazi: MutableState<String>) = yazi.value
private fun setSohbetPaneliYazi(yazi: MutableState<String>, value: String) { yazi.value = value }

private fun getUzakPenceresiSekme(sekme: MutableState<Int>) = sekme.value
private fun setUzakPenceresiSekme(sekme: MutableState<Int>, value: Int) { sekme.value = value }

private fun getUzakPenceresiKod(kod: MutableState<String>) = kod.value
private fun setUzakPenceresiKod(kod: MutableState<String>, value: String) { kod.value = value }

private fun getUzakPenceresiBsifre(bsifre: MutableState<String>) = bsifre.value
private fun setUzakPenceresiBsifre(bsifre: MutableState<String>, value: String) { bsifre.value = value }

private fun getUzakPenceresiMesgul(mesgul: MutableState<Boolean>) = mesgul.value
private fun setUzakPenceresiMesgul(mesgul: MutableState<Boolean>, value: Boolean) { mesgul.value = value }

private fun getUzakPenceresiHata(hata: MutableState<String?>) = hata.value
private fun setUzakPenceresiHata(hata: MutableState<String?>, value: String?) { hata.value = value }

private fun getUzakPenceresiIzleyici(izleyici: MutableState<dorlelin.uzak.UzakIzleyici?>) = izleyici.value
private fun setUzakPenceresiIzleyici(izleyici: MutableState<dorlelin.uzak.UzakIzleyici?>, value: dorlelin.uzak.UzakIzleyici?) { izleyici.value = value }

/**
 * Returns no value. When the guard passes, the result shows up later in hata, izleyici and mesgul.
 */
private fun uzakPenceresiBaglan(
    kapsam: CoroutineScope,
    mesgul: MutableState<Boolean>,
    kod: MutableState<String>,
    bsifre: MutableState<String>,
    hata: MutableState<String?>,
    izleyici: MutableState<dorlelin.uzak.UzakIzleyici?>,
) {
    // A set mesgul flag, a kod whose length is not exactly 9 (8 or 10 characters both fail), or a
    // bsifre shorter than 4 makes the call a no-op.
    if (getUzakPenceresiMesgul(mesgul) || getUzakPenceresiKod(kod).length != 9 || getUzakPenceresiBsifre(bsifre).length < 4) return
    // Clearing hata first removes any earlier error message as soon as a new attempt starts.
    setUzakPenceresiHata(hata, null); setUzakPenceresiMesgul(mesgul, true)
    // The work runs on Dispatchers.IO, so the state writes below happen off the caller's thread.
    kapsam.launch(Dispatchers.IO) {
        try {
            // kod and bsifre are read again inside the coroutine, so edits made after the launch
            // are the values used.
            val o = dorlelin.uzak.UzakIzleyici.baglan(getUzakPenceresiKod(kod), getUzakPenceresiBsifre(bsifre))
            dorlelin.uzak.UzakDefter.ekle(getUzakPenceresiKod(kod), o.ad)
            // If baslat throws, the UzakDefter entry is already added, but izleyici and bsifre
            // stay unchanged.
            o.baslat(); setUzakPenceresiIzleyici(izleyici, o); setUzakPenceresiBsifre(bsifre, "")
        } catch (e: Exception) {
            // An exception with a null message falls back to the fixed text.
            setUzakPenceresiHata(hata, e.message ?: "Bağlanılamadı.")
        } finally { setUzakPenceresiMesgul(mesgul, false) }
    }
}

/**
 * Same accessor pattern, here for a nullable String.
 */
private fun getAdresDefteriDuzenlenen(duzenlenen: MutableState<String?>) = duzenlenen.value
private fun setAdresDefteriDuzenlenen(duzenlenen: MutableState<String?>, value: String?) { duzenlenen.value = value }

private fun getAdresDefteriYeniAd(yeniAd: MutableState<String>) = yeniAd.value
private fun setAdresDefteriYeniAd(yeniAd: MutableState<String>, value: String) { yeniAd.value = value }

private fun getUzakEkraniSigdir(sigdir: MutableState<Boolean>) = sigdir.value
private fun setUzakEkraniSigdir(sigdir: MutableState<Boolean>, value: Boolean) { sigdir.value = value }

private fun getUzakEkraniSohbetAcik(sohbetAcik: MutableState<Boolean>) = sohbetAcik.value
private fun setUzakEkraniSohbetAcik(sohbetAcik: MutableState<Boolean>, value: Boolean) { sohbetAcik.value = value }
