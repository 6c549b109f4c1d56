/*
 * Wraps the label screen's Compose state in small read and write helpers and builds its actions on
 * them: choosing a label type, changing and saving a setting, closing the window and starting a
 * print. Type selection derives the starting setting from the database and the printer list, then
 * refills the size texts from that setting. Printing flags are set before the print job is
 * launched, and both close paths check that flag, so the window cannot be closed while a print is
 * running.
 */
package dorlelin.etiket

import dorlelin.veri.Vt
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each Oku/Yaz pair only reads or assigns the value of the MutableState it receives; an assignment
 * makes Compose recompose whatever reads that state.
 */
private fun penceresiDurumOku(durum: MutableState<String?>): String? {
    return durum.value
}

private fun penceresiDurumYaz(durum: MutableState<String?>, s: String?) {
    durum.value = s
}

private fun penceresiHataOku(hata: MutableState<Boolean>): Boolean {
    return hata.value
}

private fun penceresiHataYaz(hata: MutableState<Boolean>, z: Boolean) {
    hata.value = z
}

private fun penceresiYaziliyorOku(yaziliyor: MutableState<Boolean>): Boolean {
    return yaziliyor.value
}

private fun penceresiYaziliyorYaz(yaziliyor: MutableState<Boolean>, z: Boolean) {
    yaziliyor.value = z
}

private fun ayarlariYaziciMenuOku(yaziciMenu: MutableState<Boolean>): Boolean {
    return yaziciMenu.value
}

private fun ayarlariYaziciMenuYaz(yaziciMenu: MutableState<Boolean>, z: Boolean) {
    yaziciMenu.value = z
}

// Seçimi günceller ve kaydeder; kayıt hatası yok sayılır.
private fun ayarlariIkinciElKaydet(vt: Vt, ieSec: MutableState<IkinciElEtiketSecim>, y: IkinciElEtiketSecim) {
    // The state is assigned before saving, so the screen shows the new choice even when kaydet
    // throws.
    ayarlariIkinciElYaz(ieSec, y)
    try { y.kaydet(vt) } catch (e: Exception) { }
}

// Seçimi günceller ve kaydeder; kayıt hatası yok sayılır.
private fun ayarlariStokKaydet(vt: Vt, stSec: MutableState<StokEtiketSecim>, y: StokEtiketSecim) {
    // As with the second-hand choice, the screen state changes first and a failed save leaves it
    // changed.
    ayarlariStokSecYaz(stSec, y)
    try { y.kaydet(vt) } catch (e: Exception) { }
}

private fun ayarlariTurOku(tur: MutableState<EtiketTuru>): EtiketTuru {
    return tur.value
}

private fun ayarlariTurYaz(tur: MutableState<EtiketTuru>, t: EtiketTuru) {
    tur.value = t
}

/**
 * Bir etiket türünün başlangıç ayarını belirler: kaydedilmiş yazıcı boş değilse
 * ve listede varsa kaydedilmiş ayar olduğu gibi kullanılır; değilse
 * [etiketYazicisiTahmin] ile bulunan yazıcı, o da yoksa kaydedilmiş yazıcı adı alınır.
 */
private fun ayarlariIlkAyar(vt: Vt, yaziciListesi: List<String>, t: EtiketTuru): EtiketAyar {
    // Example: saved printer "A" with list ["B", "C"] is not in the list, so the guess is used; if
    // the guess is null, "A" is kept. Only the yazici field changes in the copy.
    val varsayilan = t.ayar(vt)
    return if (varsayilan.yazici.isNotBlank() && yaziciListesi.contains(varsayilan.yazici)) {
        varsayilan
    } else {
        varsayilan.copy(yazici = etiketYazicisiTahmin(yaziciListesi) ?: varsayilan.yazici)
    }
}

private fun ayarlariAyarOku(a: MutableState<EtiketAyar>): EtiketAyar {
    return a.value
}

private fun ayarlariAyarYaz(a: MutableState<EtiketAyar>, ayar: EtiketAyar) {
    a.value = ayar
}

private fun ayarlariIkinciElSecimOku(ieSec: MutableState<IkinciElEtiketSecim>): IkinciElEtiketSecim {
    return ieSec.value
}

private fun ayarlariIkinciElYaz(ieSec: MutableState<IkinciElEtiketSecim>, secim: IkinciElEtiketSecim) {
    ieSec.value = secim
}

private fun ayarlariStokSecimOku(stSec: MutableState<StokEtiketSecim>): StokEtiketSecim {
    return stSec.value
}

private fun ayarlariStokSecYaz(stSec: MutableState<StokEtiketSecim>, secim: StokEtiketSecim) {
    stSec.value = secim
}

private fun ayarlariGenMetniOku(genMetni: MutableState<String>): String {
    return genMetni.value
}

private fun ayarlariGenMetniYaz(genMetni: MutableState<String>, s: String) {
    genMetni.value = s
}

private fun ayarlariYukMetniOku(yukMetni: MutableState<String>): String {
    return yukMetni.value
}

private fun ayarlariYukMetniYaz(yukMetni: MutableState<String>, s: String) {
    yukMetni.value = s
}

private fun ayarlariDurumOku(durum: MutableState<String?>): String? {
    return durum.value
}

private fun ayarlariDurumYaz(durum: MutableState<String?>, s: String?) {
    durum.value = s
}

private fun ayarlariHataOku(hata: MutableState<Boolean>): Boolean {
    return hata.value
}

private fun ayarlariHataYaz(hata: MutableState<Boolean>, z: Boolean) {
    hata.value = z
}

private fun ayarlariOrnekNoOku(ornekNo: MutableState<Int>): Int {
    return ornekNo.value
}

private fun ayarlariOrnekNoYaz(ornekNo: MutableState<Int>, i: Int) {
    ornekNo.value = i
}

private fun ayarlariAksSecenekOku(aksSecenek: MutableState<String>): String {
    return aksSecenek.value
}

private fun ayarlariAksSecenekYaz(aksSecenek: MutableState<String>, s: String) {
    aksSecenek.value = s
}

/** Ayarı günceller ve seçili türe kaydeder; kayıt hatası yok sayılır. */
private fun ayarlariDegistir(vt: Vt, a: MutableState<EtiketAyar>, tur: MutableState<EtiketTuru>, y: EtiketAyar) {
    ayarlariAyarYaz(a, y)
    // The type is read at call time, so the setting is saved under whichever type is selected now.
    try { ayarlariTurOku(tur).kaydet(vt, y) } catch (e: Exception) { }
}

/**
 * Etiket türünü değiştirir: türün başlangıç ayarını yükler, ölçü metinlerini
 * yeni ayardan doldurur, örnek numarasını ve durum mesajını sıfırlar.
 */
private fun ayarlariTurSec(tur: MutableState<EtiketTuru>, vt: Vt, yaziciListesi: List<String>, a: MutableState<EtiketAyar>, genMetni: MutableState<String>, yukMetni: MutableState<String>, ornekNo: MutableState<Int>, durum: MutableState<String?>, t: EtiketTuru) {
    ayarlariTurYaz(tur, t)
    // The setting must be written before the next two lines, because they read the size texts back
    // from the state rather than from a local.
    ayarlariAyarYaz(a, ayarlariIlkAyar(vt, yaziciListesi, t))
    ayarlariGenMetniYaz(genMetni, mmYaz(ayarlariAyarOku(a).genMm))
    ayarlariYukMetniYaz(yukMetni, mmYaz(ayarlariAyarOku(a).yukMm))
    // Resetting to 0 means a new type always starts from its first sample.
    ayarlariOrnekNoYaz(ornekNo, 0)
    ayarlariDurumYaz(durum, null)
}

private fun penceresiKapatIlk(kapat: () -> Unit, yaziliyor: MutableState<Boolean>) {
    // While yaziliyor is true, the close request is dropped, not queued.
    if (!penceresiYaziliyorOku(yaziliyor)) kapat()
}

private fun penceresiKapatIkinci(kapat: () -> Unit, yaziliyor: MutableState<Boolean>) {
    // Same guard as the first close path, for the window's second close trigger.
    if (!penceresiYaziliyorOku(yaziliyor)) kapat()
}

/**
 * Yazdırma durumunu başlatır ve yazdırma işini verilen kapsamda bir
 * eşyordamda çalıştırır.
 */
private fun penceresiYazdirBaslat(
    kapsam: CoroutineScope,
    yaziliyor: MutableState<Boolean>,
    durum: MutableState<String?>,
    hata: MutableState<Boolean>,
    a: EtiketAyar,
    yazdir: (String) -> Unit,
) {
    // The flag is set synchronously before launch, so a close request in the same frame already
    // sees a print in progress.
    penceresiYaziliyorYaz(yaziliyor, true)
    penceresiDurumYaz(durum, "Yazdırılıyor…")
    // Clears an error left from an earlier attempt so the new status is not shown as a failure.
    penceresiHataYaz(hata, false)
    kapsam.launch {
        // The setting passed here is the one given at call time and is not re-read from state
        // inside the coroutine.
        etiketYazdirmaIslemi(a, yazdir, yaziliyor, durum, hata)
    }
}
