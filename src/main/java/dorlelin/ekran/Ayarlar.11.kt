/*
 * Holds the event handlers behind a settings screen: company details with revert and save, a user
 * list with selection, saving and password resets, a user edit form, and a set-password dialog.
 * None of the functions keeps state of its own. Every value lives in MutableState holders handed
 * in by the caller and is read or written only through the matching accessor helpers. Outcomes
 * reach the user through message and error states, since exceptions are caught inside the
 * handlers.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dorlelin.hesap.Firma
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Sifre
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Simge

/**
 * Any edit clears the current message so a stale save result does not stay on screen.
 */
private fun firmaAyarlariFirmaDegisti(f: MutableState<Firma>, mesaj: MutableState<Pair<String, Boolean>?>, it: Firma) {
    firmaAyarlariLambda5(f, it)
    firmaAyarlariLambda8(mesaj, null)
}

/**
 * Restores the form from ilk, the baseline that firmaAyarlariKaydet refreshes after each
 * successful save.
 */
private fun firmaAyarlariGeriAl(ilk: MutableState<Firma>, f: MutableState<Firma>, mesaj: MutableState<Pair<String, Boolean>?>) {
    firmaAyarlariLambda5(f, firmaAyarlariLambda1(ilk))
    firmaAyarlariLambda8(mesaj, null)
}

private fun firmaAyarlariKaydet(
    depo: HesapDeposu,
    f: MutableState<Firma>,
    mesaj: MutableState<Pair<String, Boolean>?>,
    ilk: MutableState<Firma>,
) {
    // The blank check runs before storage, so a name made only of spaces never reaches
    // firmaKaydet.
    if (firmaAyarlariLambda4(f).ad.isBlank()) {
        firmaAyarlariLambda8(mesaj, "Firma / dükkân adı boş olamaz." to true)
        return
    }
    try {
        depo.firmaKaydet(firmaAyarlariLambda4(f))
        // Reached only after firmaKaydet returns, so a failed save leaves the old baseline in
        // place for a later revert.
        firmaAyarlariLambda2(ilk, firmaAyarlariLambda4(f))
        // The Boolean in the message pair marks errors: true for the blank name and the failure
        // branch, false only here.
        firmaAyarlariLambda8(mesaj, "Firma bilgileri kaydedildi." to false)
    } catch (e: Exception) {
        // An exception without a message falls back to its class name, for example "Kaydedilemedi:
        // IOException".
        val message = e.message ?: e.javaClass.simpleName
        firmaAyarlariLambda8(mesaj, "Kaydedilemedi: $message" to true)
    }
}

private fun kullaniciAyarlariSec(k: Kullanici, yeni: MutableState<Boolean>, seciliId: MutableState<Long?>) {
    // Picking an existing user leaves new-user mode first, so the form edits that user rather than
    // a blank entry.
    kullaniciAyarlariLambda11(yeni, false)
    kullaniciAyarlariLambda8(seciliId, k.id)
}

private fun kullaniciAyarlariKaydedildi(
    depo: HesapDeposu,
    liste: MutableState<List<Kullanici>>,
    yeni: MutableState<Boolean>,
    seciliId: MutableState<Long?>,
    bilgi: MutableState<String>,
    g: Kullanici,
    y: Boolean,
) {
    // The list is reloaded from depo before the saved user's id is selected, so the selection
    // matches the fresh entry.
    kullaniciAyarlariTazele(depo, liste)
    kullaniciAyarlariLambda11(yeni, false)
    kullaniciAyarlariLambda8(seciliId, g.id)
    // y chooses the wording: true gives "<ad> eklendi.", false gives "<ad> kaydedildi.".
    kullaniciAyarlariLambda17(bilgi, if (y) "${g.ad} eklendi." else "${g.ad} kaydedildi.")
}

private fun kullaniciAyarlariSifreSifirla(sifreSifirla: MutableState<Kullanici?>, it: Kullanici) {
    kullaniciAyarlariLambda14(sifreSifirla, it)
}

private fun kullaniciAyarlariSifreBelirlendi(
    k: Kullanici,
    sifreSifirla: MutableState<Kullanici?>,
    depo: HesapDeposu,
    liste: MutableState<List<Kullanici>>,
    bilgi: MutableState<String>,
) {
    // The reset target is cleared first, then the list is reloaded from depo, then the info text
    // names the user.
    kullaniciAyarlariLambda14(sifreSifirla, null)
    kullaniciAyarlariTazele(depo, liste)
    kullaniciAyarlariLambda17(bilgi, "${k.ad} için yeni şifre belirlendi.")
}

private fun kullaniciDuzenleAktifDegistir(
    k: Kullanici,
    depo: HesapDeposu,
    durumDegisti: () -> Unit,
    liste: List<Kullanici>,
    hata: MutableState<String>,
) {
    // Son etkin yönetici pasifleştirilemez.
    if (k.aktif && k.yonetici && kullaniciDuzenleSonYonetici(liste, k.id)) {
        // This guard fires only when an active admin would be switched off, so turning any user
        // on, or a non-admin off, always goes on to depo.
        kullaniciDuzenleLambda23(hata, "En az bir etkin yönetici kalmalı.")
        return
    }
    try {
        // The copy flips only aktif, and durumDegisti runs only after guncelle returns without
        // throwing.
        depo.guncelle(k.copy(aktif = !k.aktif))
        durumDegisti()
    } catch (e: Exception) {
        kullaniciDuzenleLambda23(hata, "Kaydedilemedi: " + e.message)
    }
}

private fun kullaniciDuzenleAdDegisti(ad: MutableState<String>, it: String) {
    kullaniciDuzenleLambda2(ad, it)
}

private fun kullaniciDuzenleKadiDegisti(kadi: MutableState<String>, kadiElle: MutableState<Boolean>, it: String) {
    // The typed text passes through Sifre.kadiSade before it is stored, and kadiElle is set so the
    // value counts as entered by hand.
    kullaniciDuzenleLambda5(kadi, Sifre.kadiSade(it))
    kullaniciDuzenleLambda8(kadiElle, true)
}

private fun kullaniciDuzenleSifreDegisti(sifre: MutableState<String>, it: String) {
    kullaniciDuzenleLambda17(sifre, it)
}

private fun kullaniciDuzenleTekrarDegisti(tekrar: MutableState<String>, it: String) {
    kullaniciDuzenleLambda20(tekrar, it)
}

private fun kullaniciDuzenleIzinDegistir(i: Izin, izinler: MutableState<Set<Izin>>) {
    // Toggles one permission: with {A, B} selected, choosing A leaves {B}, and choosing C gives
    // {A, B, C}.
    kullaniciDuzenleLambda14(
        izinler,
        if (kullaniciDuzenleLambda13(izinler).contains(i)) kullaniciDuzenleLambda13(izinler) - i
        else kullaniciDuzenleLambda13(izinler) + i,
    )
}

@Composable
private fun RowScope.SifreBelirlePenceresiDugmeler(
    kapat: () -> Unit,
    depo: HesapDeposu,
    k: Kullanici,
    bitti: () -> Unit,
    yeni: MutableState<String>,
    hata: MutableState<String?>,
    tekrar: MutableState<String>,
) {
    // Vazgeç only calls kapat. All checking and saving sits in sifreBelirlePenceresiTamam behind
    // Kaydet.
    CamDugme("Vazgeç") { kapat() }
    AltinDugme("Kaydet", Simge.tik) {
        sifreBelirlePenceresiTamam(depo, k, bitti, yeni, hata, tekrar)
    }
}

private fun sifreBelirlePenceresiYeniDegisti(yeni: MutableState<String>, hata: MutableState<String?>, it: String) {
    sifreBelirlePenceresiLambda2(yeni, it)
    // Each keystroke in either field clears hata, so an earlier error message disappears once the
    // user edits.
    sifreBelirlePenceresiLambda8(hata, null)
}

private fun sifreBelirlePenceresiTekrarDegisti(tekrar: MutableState<String>, hata: MutableState<String?>, it: String) {
    sifreBelirlePenceresiLambda5(tekrar, it)
    sifreBelirlePenceresiLambda8(hata, null)
}
