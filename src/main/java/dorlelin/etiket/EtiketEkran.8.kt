/*
 * Handlers and helpers for a label printing screen. Each edit, toggle or chip tap builds a changed
 * copy of EtiketAyar, IkinciElEtiketSecim or StokEtiketSecim and passes it to a change callback
 * supplied by the caller, so the state objects are never mutated. Typed sizes are always kept as
 * text but only reach the settings when they parse inside a range. Printing launches etiketYazdir
 * in the given scope and reports progress through status and error callbacks.
 */
package dorlelin.etiket

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dorlelin.tasarim.Cip
import dorlelin.tutarFiltrele
import dorlelin.ekran.Kisim
import dorlelin.veri.Vt
import dorlelin.veri.Stok
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun genMetniDegistir(
    v: String, genMetni: () -> String, ayar: EtiketAyar,
    setGenMetni: (String) -> Unit, degistir: (EtiketAyar) -> Unit,
) {
    // The filtered text, cut to five characters, is stored first, and the number is then read back
    // through genMetni rather than from v. A comma counts as a decimal point: "45,5" becomes 45.5
    // and is applied, while "12,5" parses to 12.5, falls outside 20 to 120, and changes only the
    // text.
    setGenMetni(tutarFiltrele(v).take(5))
    val g = genMetni().replace(',', '.').toDoubleOrNull()
    if (g != null && g in 20.0..120.0) degistir(ayar.copy(genMetinMm = g))
}

private fun yukMetniDegistir(
    v: String, yukMetni: () -> String, ayar: EtiketAyar,
    setYukMetni: (String) -> Unit, degistir: (EtiketAyar) -> Unit,
) {
    setYukMetni(tutarFiltrele(v).take(5))
    val y = yukMetni().replace(',', '.').toDoubleOrNull()
    // Same flow as the width handler, but height accepts values down to 15 mm, so "18" is applied
    // here although it would be rejected as a width.
    if (y != null && y in 15.0..120.0) degistir(ayar.copy(yukMetinMm = y))
}

private fun adetSec(n: Int, ayar: EtiketAyar, degistir: (EtiketAyar) -> Unit) =
    degistir(ayar.copy(adet = n))

private fun otoDegistir(ayar: EtiketAyar, degistir: (EtiketAyar) -> Unit) =
    degistir(ayar.copy(oto = !ayar.oto))

/**
 * Each of these flag setters fits the (Boolean) -> EtiketAyar shape and returns a copy with one
 * print option set to the given value.
 */
private fun ayarBayrak1(ayar: EtiketAyar, it: Boolean) =
    ayar.copy(bakimAsamalariYaz = it)

private fun ayarBayrak2(ayar: EtiketAyar, it: Boolean) =
    ayar.copy(checklistYaz = it)

private fun ayarBayrak3(ayar: EtiketAyar, it: Boolean) =
    ayar.copy(notYaz = it)

private fun ayarBayrak4(ayar: EtiketAyar, it: Boolean) =
    ayar.copy(aksesuarYaz = it)

private fun ayarBayrak5(ayar: EtiketAyar, it: Boolean) =
    ayar.copy(qrYaz = it)

private fun ayarBayrak6(ayar: EtiketAyar, it: Boolean) =
    ayar.copy(logoYaz = it)

private fun ayarBayrak7(ayar: EtiketAyar, it: Boolean) =
    ayar.copy(garantiYaz = it)

private fun ayarBayrak8(ayar: EtiketAyar, it: Boolean) =
    ayar.copy(dolumOlcusuYaz = it)

/**
 * The pair holds the current flag and a builder, and the builder gets the negated flag, so it
 * toggles: a pair of true and the qrYaz setter yields a copy with qrYaz false.
 */
private fun pairDegistir(d: Pair<Boolean, (Boolean) -> EtiketAyar>, degistir: (EtiketAyar) -> Unit) =
    degistir(d.second(!d.first))

private fun aksesuarSecildi(secenek: String, setAksSecenek: (String) -> Unit, db: Vt) {
    // The selection is shown before saving, and any exception from ayarYaz is swallowed, so a
    // failed write leaves the on-screen choice as it is. A list that joins to blank text is stored
    // as null.
    setAksSecenek(secenek)
    try {
        db.ayarYaz(
            "servis_aksesuarlar",
            aksesuarListesi(secenek).joinToString(", ").ifBlank { null }
        )
    } catch (e: Exception) {
    }
}

/**
 * Each of these flips one field of the second-hand label selection.
 */
private fun hafizaDegistir(ieSec: IkinciElEtiketSecim, ieDegistir: (IkinciElEtiketSecim) -> Unit) =
    ieDegistir(ieSec.copy(hafiza = !ieSec.hafiza))

private fun pilDegistir(ieSec: IkinciElEtiketSecim, ieDegistir: (IkinciElEtiketSecim) -> Unit) =
    ieDegistir(ieSec.copy(pil = !ieSec.pil))

private fun renkDegistir(ieSec: IkinciElEtiketSecim, ieDegistir: (IkinciElEtiketSecim) -> Unit) =
    ieDegistir(ieSec.copy(renk = !ieSec.renk))

private fun kutuFaturaDegistir(ieSec: IkinciElEtiketSecim, ieDegistir: (IkinciElEtiketSecim) -> Unit) =
    ieDegistir(ieSec.copy(kutuFatura = !ieSec.kutuFatura))

private fun fiyatDegistir(ieSec: IkinciElEtiketSecim, ieDegistir: (IkinciElEtiketSecim) -> Unit) =
    ieDegistir(ieSec.copy(fiyat = !ieSec.fiyat))

private fun garantiDegistir(ieSec: IkinciElEtiketSecim, ieDegistir: (IkinciElEtiketSecim) -> Unit) =
    ieDegistir(ieSec.copy(garanti = !ieSec.garanti))

private fun seriDegistir(ieSec: IkinciElEtiketSecim, ieDegistir: (IkinciElEtiketSecim) -> Unit) =
    ieDegistir(ieSec.copy(seri = !ieSec.seri))

/**
 * Flips the price or brand field of the stock label selection.
 */
private fun stFiyatDegistir(stSec: StokEtiketSecim, stDegistir: (StokEtiketSecim) -> Unit) =
    stDegistir(stSec.copy(fiyat = !stSec.fiyat))

private fun stMarkaDegistir(stSec: StokEtiketSecim, stDegistir: (StokEtiketSecim) -> Unit) =
    stDegistir(stSec.copy(marka = !stSec.marka))

@Composable
private fun FlowRowScope.ornekSecenekleri(turu: EtiketTuru, ornekNo: Int, setOrnekNo: (Int) -> Unit, sr: Kisim) {
    // STOK has no sample choices, so no chips are drawn for it.
    val secenekler: List<String> = when (turu) {
        EtiketTuru.SERVIS -> listOf("Ödendi + desen", "Kalan + şifre", "Kilitsiz")
        EtiketTuru.IKINCI -> listOf("Fiyatlı, garantili", "Garantisiz")
        EtiketTuru.STOK -> listOf()
    }
    // A chip is highlighted when ornekNo equals its index, and tapping it selects that index.
    secenekler.forEachIndexed { i, ad ->
        val secili = ornekNo == i
        Cip(
            ad = ad, secili = secili, renk = sr.renk, onClick = remember(i) { { setOrnekNo(i) } }
        )
    }
}

private fun baskiBaslat(scope: CoroutineScope, setDurum: (String) -> Unit, setHata: (Boolean) -> Unit, ayar: EtiketAyar, turu: EtiketTuru, ornekNo: Int, ieSec: IkinciElEtiketSecim, stSec: StokEtiketSecim, ornekler: List<Any>, ieOrnekler: List<Any>, stOrnek: Stok?) {
    // Status is set and the error flag is cleared before the coroutine starts, so the screen shows
    // progress at once.
    setDurum("Yazdırılıyor…"); setHata(false)
    // The print request always carries a count of one, whatever adet was selected.
    val ayar1 = ayar.copy(adet = 1)
    val t = turu; val no = ornekNo; val ie = ieSec; val st = stSec
    scope.launch { etiketYazdir(t, ornekler, no, ayar1, ieOrnekler, ie, stOrnek, st, setDurum, setHata) }
}
