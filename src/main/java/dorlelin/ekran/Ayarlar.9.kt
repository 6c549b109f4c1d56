/*
 * Validates and saves the user-edit form, the password-setting dialog and the user's own password
 * change. Each form reads and writes its Compose MutableState fields only through small getter and
 * setter pairs. Each save routine runs its checks in a fixed order and returns at the first
 * failure, so exactly one message is written per attempt. Exceptions from HesapDeposu calls are
 * caught and turned into a form message instead of escaping. The remaining pairs read or write one
 * state each for the appearance and security settings, so callers must pass the same state object
 * the screen displays.
 */
package dorlelin.ekran

import androidx.compose.runtime.MutableState
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Rol
import dorlelin.hesap.Sifre

// This file shows part 10 of 13 of the top-level declarations of the settings screens.
// This part holds the save routines for the user and password forms, and the state
// getters and setters that those forms and the settings screens use.
// Members used here and declared in other parts:
//   private fun ayarlarPenceresiBolumYaz(bolum: MutableState<AyarBolumu>, bolumu: AyarBolumu)
//   private fun kullaniciDuzenleAd(ad: MutableState<String>): String
//   private fun kullaniciDuzenleKadi(kadi: MutableState<String>): String
//   private fun kullaniciDuzenleRol(rol: MutableState<Rol>): Rol
//   private fun kullaniciDuzenleIzinler(izinler: MutableState<Set<Izin>>): Set<Izin>
//   private fun kullaniciDuzenleSifre(sifre: MutableState<String>): String
//   private fun kullaniciDuzenleTekrar(tekrar: MutableState<String>): String
//   private fun kullaniciDuzenleHataYaz(hata: MutableState<String?>, s: String?)
//   private fun kullaniciDuzenleSonYonetici(liste: List<Kullanici>, haric: Long?): Boolean
private fun ayarlarPenceresiBolumSecildi(b: AyarBolumu, bolum: MutableState<AyarBolumu>) {
    // Only forwards to the writer, with the two arguments in swapped order.
    ayarlarPenceresiBolumYaz(bolum, b)
}

/**
 * Whether k is null decides add or update, while yeniMi alone decides whether the password fields
 * are checked. liste is the current account list, used for the duplicate-name and last-admin
 * checks.
 */
private fun kullaniciDuzenleKaydet(
    liste: List<Kullanici>, yeniMi: Boolean, k: Kullanici?, ben: Boolean,
    depo: HesapDeposu,
    kaydedildi: (Kullanici, Boolean) -> Unit,
    hata: MutableState<String?>,
    ad: MutableState<String>,
    kadi: MutableState<String>,
    sifre: MutableState<String>,
    tekrar: MutableState<String>,
    rol: MutableState<Rol>,
    izinler: MutableState<Set<Izin>>,
) {
    // Clears the previous message first, so a save that passes every check leaves no stale error
    // on the form.
    kullaniciDuzenleHataYaz(hata, null)
    if (kullaniciDuzenleAd(ad).isBlank()) {
        kullaniciDuzenleHataYaz(hata, "Adı soyadı boş olamaz."); return
    }
    // The username is checked as returned, without trimming, so a single letter such as "a" is
    // rejected.
    if (kullaniciDuzenleKadi(kadi).length < 2) {
        kullaniciDuzenleHataYaz(hata, "Kullanıcı adı en az 2 harf olmalı."); return
    }
    // Case-insensitive, so "Ali" clashes with an existing "ali". The account being edited is
    // skipped by id, so saving it under its own name is allowed.
    if (liste.any { it.id != k?.id && it.kadi.equals(kullaniciDuzenleKadi(kadi), true) }) {
        kullaniciDuzenleHataYaz(hata, "Bu kullanıcı adı başka bir hesapta var."); return
    }
    // Only new accounts are checked for a password; an edit keeps the stored one through copy
    // below.
    if (yeniMi) {
        if (kullaniciDuzenleSifre(sifre).length < 4) {
            kullaniciDuzenleHataYaz(hata, "Şifre en az 4 karakter olmalı."); return
        }
        if (kullaniciDuzenleSifre(sifre) != kullaniciDuzenleTekrar(tekrar)) {
            kullaniciDuzenleHataYaz(hata, "Şifreler aynı değil."); return
        }
    }
    // Son etkin yöneticinin rolü kaldırılamaz
    if (k != null && k.yonetici &&
        kullaniciDuzenleRol(rol) != Rol.YONETICI && k.aktif &&
        kullaniciDuzenleSonYonetici(liste, k.id)) {
        // Blocks only when an active admin is being given another role and
        // kullaniciDuzenleSonYonetici reports no other admin once k.id is excluded. Demoting an
        // inactive admin passes this check.
        kullaniciDuzenleHataYaz(hata, "En az bir etkin yönetici kalmalı."); return
    }
    // Kişi kendi yöneticiliğini kaldıramaz
    if (ben && kullaniciDuzenleRol(rol) != Rol.YONETICI) {
        // The check uses the chosen role alone, so when ben is true any role other than YONETICI
        // is refused, whatever k's current role is.
        kullaniciDuzenleHataYaz(hata, "Kendi yöneticiliğinizi kaldıramazsınız."); return
    }
    // Depo hataları formda gösterilir
    try {
        if (k == null) {
            // The value returned by ekle, not the locally built record, is what reaches the
            // callback.
            val yeni = depo.ekle(
                Kullanici(
                    ad = kullaniciDuzenleAd(ad).trim(),
                    kadi = kullaniciDuzenleKadi(kadi),
                    rol = kullaniciDuzenleRol(rol),
                    sifre = Sifre.kayit(kullaniciDuzenleSifre(sifre)),
                    izinler = kullaniciDuzenleIzinler(izinler),
                ),
            )
            kaydedildi(yeni, true)
        } else {
            // copy carries over every field not listed here, including id and sifre, so an edit
            // never changes the password.
            val guncel = k.copy(
                ad = kullaniciDuzenleAd(ad).trim(),
                kadi = kullaniciDuzenleKadi(kadi),
                rol = kullaniciDuzenleRol(rol),
                izinler = kullaniciDuzenleIzinler(izinler),
            )
            depo.guncelle(guncel)
            // The callback receives the same object passed to guncelle, with false marking an
            // update.
            kaydedildi(guncel, false)
        }
    } catch (e: Exception) {
        // Falls back to the exception's simple class name when it has no message, so the text
        // after the colon is never empty.
        kullaniciDuzenleHataYaz(hata, "Kaydedilemedi: ${e.message ?: e.javaClass.simpleName}")
    }
}

// ---------------------------------------------------------------------------
// Şifre belirleme penceresi
// ---------------------------------------------------------------------------

private fun sifreBelirlePenceresiYeni(yeni: MutableState<String>): String = yeni.value

private fun sifreBelirlePenceresiYeniYaz(yeni: MutableState<String>, s: String) {
    yeni.value = s
}

private fun sifreBelirlePenceresiTekrar(tekrar: MutableState<String>): String = tekrar.value

private fun sifreBelirlePenceresiTekrarYaz(tekrar: MutableState<String>, s: String) {
    tekrar.value = s
}

/**
 * This dialog keeps its error as a non-null String, unlike the nullable one in the user form.
 */
private fun sifreBelirlePenceresiHata(hata: MutableState<String>): String = hata.value

private fun sifreBelirlePenceresiHataYaz(hata: MutableState<String>, s: String) {
    hata.value = s
}

/**
 * Sets k's password without asking for the current one. bitti runs only after sifreDegistir
 * returns normally, so a failed check or store error keeps the dialog open with its fields intact.
 */
private fun sifreBelirlePenceresiTamam(
    depo: HesapDeposu, k: Kullanici, bitti: () -> Unit,
    yeni: MutableState<String>, hata: MutableState<String>, tekrar: MutableState<String>,
) {
    if (sifreBelirlePenceresiYeni(yeni).length < 4) {
        sifreBelirlePenceresiHataYaz(hata, "Şifre en az 4 karakter olmalı."); return
    }
    if (sifreBelirlePenceresiYeni(yeni) != sifreBelirlePenceresiTekrar(tekrar)) {
        sifreBelirlePenceresiHataYaz(hata, "Şifreler aynı değil."); return
    }
    try {
        depo.sifreDegistir(k, sifreBelirlePenceresiYeni(yeni))
        bitti()
    } catch (e: Exception) {
        sifreBelirlePenceresiHataYaz(hata, "Kaydedilemedi: ${e.message ?: e.javaClass.simpleName}")
    }
}

// ---------------------------------------------------------------------------
// Hesap ayarları — parolamı değiştir
// ---------------------------------------------------------------------------

private fun sifremAyariEski(eski: MutableState<String>): String = eski.value

private fun sifremAyariEskiYaz(eski: MutableState<String>, s: String) {
    eski.value = s
}

private fun sifremAyariYeni(yeni: MutableState<String>): String = yeni.value

private fun sifremAyariYeniYaz(yeni: MutableState<String>, s: String) {
    yeni.value = s
}

private fun sifremAyariTekrar(tekrar: MutableState<String>): String = tekrar.value

private fun sifremAyariTekrarYaz(tekrar: MutableState<String>, s: String) {
    tekrar.value = s
}

private fun sifremAyariGoster(goster: MutableState<Boolean>): Boolean = goster.value

private fun sifremAyariGosterYaz(goster: MutableState<Boolean>, z: Boolean) {
    goster.value = z
}

// (metin, hatali mi)
private fun sifremAyariMesaj(mesaj: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? = mesaj.value

private fun sifremAyariMesajYaz(mesaj: MutableState<Pair<String, Boolean>?>, pair: Pair<String, Boolean>?) {
    mesaj.value = pair
}

/**
 * Changes the signed-in user's own password, and unlike the dialog above it requires the current
 * one. The message Pair carries the text and true when it is an error.
 */
private fun sifremAyariDegistir(
    depo: HesapDeposu, k: Kullanici,
    mesaj: MutableState<Pair<String, Boolean>?>, eski: MutableState<String>,
    yeni: MutableState<String>, tekrar: MutableState<String>,
) {
    // Resets the message so an earlier result does not linger while the new checks run.
    sifremAyariMesajYaz(mesaj, null)
    // Depodaki güncel kayıt yoksa eldeki kullanıcının şifresiyle karşılaştırılır
    val mevcut = depo.kullanici(k.id)?.sifre ?: k.sifre
    // The entered old password is checked against mevcut before the length and match rules, so a
    // wrong old password is reported even when the new one is also invalid.
    if (!Sifre.dogru(sifremAyariEski(eski), mevcut)) {
        sifremAyariMesajYaz(mesaj, "Şu anki şifre yanlış." to true); return
    }
    if (sifremAyariYeni(yeni).length < 4) {
        sifremAyariMesajYaz(mesaj, "Yeni şifre en az 4 karakter olmalı." to true); return
    }
    if (sifremAyariYeni(yeni) != sifremAyariTekrar(tekrar)) {
        sifremAyariMesajYaz(mesaj, "Yeni şifreler aynı değil." to true); return
    }
    try {
        depo.sifreDegistir(k, sifremAyariYeni(yeni))
        // The three fields are emptied only after a successful store call; on an exception they
        // keep their values for another try.
        sifremAyariEskiYaz(eski, ""); sifremAyariYeniYaz(yeni, ""); sifremAyariTekrarYaz(tekrar, "")
        // false marks this as a success message rather than an error.
        sifremAyariMesajYaz(mesaj, "Şifreniz değiştirildi." to false)
    } catch (e: Exception) {
        sifremAyariMesajYaz(mesaj, "Kaydedilemedi: ${e.message ?: e.javaClass.simpleName}" to true)
    }
}

// ---------------------------------------------------------------------------
// Görünüm ayarları
// ---------------------------------------------------------------------------

private fun gorunumAyariKose(kose: MutableState<Boolean>): Boolean = kose.value

/**
 * Writing any of these states lets Compose recompose the readers of that state; the pairs do no
 * checking of their own.
 */
private fun gorunumAyariKoseYaz(kose: MutableState<Boolean>, z: Boolean) {
    kose.value = z
}

private fun gorunumAyariUzakBildirim(uzakBildirim: MutableState<Boolean>): Boolean = uzakBildirim.value

private fun gorunumAyariUzakBildirimYaz(uzakBildirim: MutableState<Boolean>, z: Boolean) {
    uzakBildirim.value = z
}

private fun gorunumAyariUzakIzin(uzakIzin: MutableState<Boolean>): Boolean = uzakIzin.value

private fun gorunumAyariUzakIzinYaz(uzakIzin: MutableState<Boolean>, z: Boolean) {
    uzakIzin.value = z
}

// ---------------------------------------------------------------------------
// Güvenlik ayarları
// ---------------------------------------------------------------------------

private fun guvenlikAyariYeniKod(yeniKod: MutableState<String>): String = yeniKod.value

/**
 * Stores the text as given, with no length or format check.
 */
private fun guvenlikAyariYeniKodYaz(yeniKod: MutableState<String>, s: String) {
    yeniKod.value = s
}

private fun guvenlikAyariKopyalandi(kopyalandi: MutableState<Boolean>): Boolean = kopyalandi.value

private fun guvenlikAyariKopyalandiYaz(kopyalandi: MutableState<Boolean>, z: Boolean) {
    kopyalandi.value = z
}
