/*
 * Renders a Compose form that either creates an account or edits an existing one through
 * HesapDeposu. Remembered local state holds the typed fields, the chosen role and the permission
 * set. A LaunchedEffect keyed on the name refills the username until the user types one. Saving
 * calls kullaniciEkle or kullaniciGuncelle, then reports the matching entry from the passed list
 * through kaydedildi. Any exception message from a store call is kept in hata and shown as an
 * Uyari above the buttons.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.hesap.Rol
import dorlelin.hesap.Sifre
import dorlelin.hesap.SifreGucu
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.AnahtarSatiri
import dorlelin.tasarim.Avatar
import dorlelin.tasarim.BilgiNotu
import dorlelin.tasarim.BolumEtiketi
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart

/**
 * Kullanici olusturma/duzenleme formu: avatarli baslik, ad/kullanici adi, yeni kullanicida sifre,
 * rol ve personel izinleri, Vazgec / Kaydet dugmeleri.
 */
@Composable
private fun KullaniciDuzenle(
    depo: HesapDeposu, k: Kullanici?, liste: List<Kullanici>,
    kaydedildi: (Kullanici, Boolean) -> Unit, vazgec: () -> Unit,
    sifreSifirla: (Kullanici) -> Unit,
    durumDegisti: () -> Unit,
) {
    // A null k selects create mode, which decides the initial defaults, the password fields, the
    // header texts and which store call kaydet makes.
    val yeniMi = k == null
    var ad by remember { mutableStateOf(k?.ad ?: "") }
    var kadi by remember { mutableStateOf(k?.kadi ?: "") }
    // Editing starts with this flag true, so the name-derived username never overwrites an
    // existing one; in create mode it becomes true on the first edit of the username field.
    var kadiElle by remember { mutableStateOf(!yeniMi) }
    var rol by remember { mutableStateOf(k?.rol ?: Rol.PERSONEL) }
    // A new personnel account starts with only SATIS; an existing user's set is taken unchanged.
    var izinler by remember { mutableStateOf(k?.izinler ?: setOf(Izin.SATIS)) }
    var sifre by remember { mutableStateOf("") }
    var tekrar by remember { mutableStateOf("") }
    // Holds the message of the last failed store call; within this form it is only set, never
    // reset to null.
    var hata by remember { mutableStateOf<String?>(null) }

    // Kullanici adi elle degistirilmediyse adin ilk kelimesinden turetilir
    LaunchedEffect(ad) { if (!kadiElle) kadi = Sifre.kadiSade(ad.trim().split(Regex("\\s+")).firstOrNull().orEmpty()) }

    // True when the signed-in user is the one being edited, and also when both ids are null, as
    // with create mode and no session; it hides the active toggle and is passed to
    // kullaniciGuncelle.
    val ben = Oturum.kullanici?.id == k?.id

    // An update passes null in the password slot and never sends sifre or tekrar. The callback
    // gets the list entry with the returned id rather than kaydi itself, so if liste has no such
    // id, nothing is reported.
    fun kaydet() {
        try {
            val kaydi =
                if (yeniMi) depo.kullaniciEkle(ad, kadi, sifre, tekrar, rol, izinler)
                else depo.kullaniciGuncelle(k!!.id, ad, kadi, rol, izinler, null, ben)
            liste.firstOrNull { it.id == kaydi.id }?.let { kaydedildi(it, false) }
        } catch (e: Exception) { hata = e.message }
    }

    Column(
        Modifier.fillMaxWidth()
            .kart(null, 20.dp)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Avatar onizlemesi canli form verisinden uretilir; pasif hesap soluk gosterilir.
            val ornek = Kullanici(k?.id ?: 1L, ad.ifBlank { "Yeni" }, kadi, rol, "", emptySet())
            Avatar(
                basHarfler = ornek.basHarfler,
                boyut = 52.dp,
                renkler = ornek.renkler,
                devredisi = k != null && !k.aktif,
            )
            Column(Modifier.weight(1f)) {
                Text(if (yeniMi) "Yeni kullanıcı" else k!!.ad,
                    color = Renk.yazi, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (yeniMi) "Personel ya da yönetici hesabı" else "@${k!!.kadi}" + if (ben) " · siz" else "",
                    color = Renk.soluk, fontSize = 12.sp)
            }
            // Sifre sifirlama yalniz mevcut kullanici duzenlenirken gosterilir.
            if (k != null) {
                CamDugme("Şifre sıfırla", Simge.anahtar, onClick = { sifreSifirla(k) })
                // Kullanici kendi hesabini pasif yapamaz.
                if (!ben) {
                    CamDugme(if (k.aktif) "Pasif yap" else "Etkinleştir") {
                        // durumDegisti runs only if kullaniciAktifSet does not throw; the new
                        // value is the negation of k.aktif as captured in this composition.
                        try { depo.kullaniciAktifSet(k.id, !k.aktif); durumDegisti() }
                        catch (e: Exception) { hata = e.message }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Alan("Adı soyadı", ad, { ad = it }, Modifier.weight(1f))
            // Setting kadiElle here stops the LaunchedEffect from replacing the username on later
            // name changes.
            Alan("Kullanıcı adı", kadi, { kadi = it; kadiElle = true }, Modifier.weight(1f))
        }
        if (yeniMi) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Alan("Şifre", sifre, { sifre = it }, Modifier.weight(1f), sifre = true)
                Alan("Şifre (tekrar)", tekrar, { tekrar = it }, Modifier.weight(1f), sifre = true)
            }
            // The strength meter appears only once at least one character is typed.
            if (sifre.isNotEmpty()) SifreGucu(sifre, Modifier.fillMaxWidth())
        }

        BolumEtiketi("Rol")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Cip("Yönetici — her şey açık", etkin = rol == Rol.YONETICI, etki = Renk.altinKoyu) { rol = Rol.YONETICI }
            Cip("Personel — izinleri seç", etkin = rol == Rol.PERSONEL, etki = Renk.mavi) { rol = Rol.PERSONEL }
        }

        // Choosing YONETICI hides the toggles but leaves izinler untouched, and that set is still
        // sent to the store on save.
        if (rol == Rol.YONETICI) {
            BilgiNotu("Yönetici programın tüm bölümlerine girer; kullanıcıları ve firma bilgilerini yönetir.")
        } else {
            // Personel icin her izin ayri bir anahtarla acilip kapatilir.
            BolumEtiketi("İzinler")
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Izin.entries.forEach { izin ->
                    AnahtarSatiri(izin.ad, izin.aciklama, izin in izinler, Modifier.fillMaxWidth()) {
                        // Builds a new set rather than mutating it, so the state assignment is
                        // seen and recomposes the toggles.
                        izinler = if (izin in izinler) izinler - izin else izinler + izin
                    }
                }
            }
        }

        hata?.let { Uyari(it) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel only calls vazgec; no typed value is written to the store.
            CamDugme("Vazgeç") { vazgec() }
            AltinDugme(if (yeniMi) "Ekle" else "Kaydet", Simge.tik, onClick = { kaydet() })
        }
    }
}
