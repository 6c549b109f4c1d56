/*
 * Renders the user settings panel: the accounts from HesapDeposu are listed on the left, and the
 * right column holds an editor for the selected account or for a new draft. A password dialog can
 * be opened over both. All state lives in remembered Compose variables. liste is a cached copy of
 * depo.kullanicilar() and is read again after saves, password changes and editor refresh
 * callbacks. seciliId and yeni together decide what the editor shows. Saves are checked here
 * before depo.kullaniciEkle or kullaniciGuncelle is called, and each outcome is reported through
 * bilgi, a short-lived message shown under the list.
 */
package dorlelin.ekran

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.goreliZaman
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.AnahtarSatiri
import dorlelin.tasarim.Avatar
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Rozet
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import kotlinx.coroutines.delay

// User settings: account list on the left, editor of the selected account on the right,
// and the switch that decides whether a user is asked for at startup.
@Composable
private fun KullaniciAyarlari(depo: HesapDeposu) {
    // liste is only a snapshot and does not follow the store, so every path that changes accounts
    // must assign it again.
    var liste by remember { mutableStateOf(depo.kullanicilar()) }
    var giris by remember { mutableStateOf(depo.girisSorulsun()) }
    // The panel starts on the signed-in user from Oturum if there is one, otherwise on the first
    // listed account. With no session and an empty list this is null, and the right column stays
    // empty.
    var seciliId by remember { mutableStateOf(Oturum.kullanici?.id ?: liste.firstOrNull()?.id) }
    var yeni by remember { mutableStateOf(false) }
    // When this is non-null, it holds the account whose password dialog is drawn at the bottom.
    var sifreSifirla by remember { mutableStateOf<Kullanici?>(null) }
    var bilgi by remember { mutableStateOf<String?>(null) }

    fun tazele() { liste = depo.kullanicilar() }

    // The info message disappears on its own after a while
    LaunchedEffect(bilgi) {
        if (bilgi != null) {
            // The effect is keyed on bilgi, so a different message restarts the 3.5-second
            // countdown.
            delay(3500L)
            bilgi = null
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(0.95f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AltinDugme("Yeni kullanıcı", Simge.ekle, modifier = Modifier.fillMaxWidth()) {
                // Clearing seciliId makes the next save an insert, because the save lambda tests
                // seciliId == null to choose kullaniciEkle.
                yeni = true
                seciliId = null
            }
            liste.forEach { k ->
                val secili = !yeni && k.id == seciliId
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Renk.yazi.copy(alpha = if (secili) 0.08f else 0.035f))
                        .border(1.dp, if (secili) Renk.altin.copy(alpha = 0.5f) else Color.Transparent, RoundedCornerShape(14.dp))
                        .clickable {
                            yeni = false
                            seciliId = k.id
                        }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The last argument is true for inactive accounts.
                    Avatar(k.basHarfler, 38.dp, k.renkler, !k.aktif)
                    Column(Modifier.weight(1f)) {
                        Text(k.ad, color = if (k.aktif) Renk.yazi else Renk.soluk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        val son = goreliZaman(k.sonGiris)
                        // goreliZaman can return an empty string, and then the "son giriş" suffix
                        // is left off.
                        Text("@" + k.kadi + (if (son.isNotEmpty()) " · son giriş $son" else ""), color = Renk.soluk, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    when {
                        !k.aktif -> Rozet("Pasif", Renk.soluk)
                        k.yonetici -> Rozet("Yönetici", Renk.altin)
                        else -> Rozet("Personel", Color(0xFF60A5FA))
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            AnahtarSatiri(
                "Açılışta kullanıcı sorulsun",
                if (giris) "Program açılınca kullanıcı seçilir, şifre girilir" else "Kapalı: program yönetici olarak açılır",
                giris,
                Modifier.fillMaxWidth()
            ) {
                // The store is written first. The local switch flips only if that call did not
                // throw, so the switch never shows a value that failed to save.
                try {
                    depo.girisSorulsunAyarla(!giris)
                    giris = !giris
                } catch (e: Exception) {
                    bilgi = "Kaydedilemedi: " + e.message
                }
            }
            bilgi?.let { Uyari(it, Renk.yesil) }
        }
        Column(Modifier.weight(1.3f)) {
            // k is null both for a new draft and when seciliId matches no listed account, but only
            // the draft case opens the editor.
            val k = if (yeni) null else liste.firstOrNull { it.id == seciliId }
            if (yeni || k != null) {
                // A new key per account resets the editor's state
                key(if (yeni) -1L else k!!.id) {
                    KullaniciDuzenle(
                        depo, k, liste,
                        kaydet@{ kayit, sifreliMi ->
                            try {
                                val ad = kayit.ad.trim(); if (ad.isEmpty()) { bilgi = "Görünen ad boş olamaz"; return@kaydet }
                                // Login names are trimmed and lowercased before the duplicate
                                // check, so "Ali " and "ali" count as the same name.
                                val kadi = kayit.kadi.trim().lowercase(); if (kadi.isEmpty()) { bilgi = "Giriş adı boş olamaz"; return@kaydet }
                                // When editing, the account's own row is skipped by its id. When
                                // adding, seciliId is null, so every row is checked.
                                val kopya = liste.any { b -> b.kadi == kadi && (seciliId == null || b.id != seciliId) }
                                if (kopya) { bilgi = "Bu giriş adı başkasında var"; return@kaydet }
                                // Blank initials fall back to the whole trimmed display name.
                                val temiz = if (kayit.basHarfler.trim().isEmpty()) ad else kayit.basHarfler.trim()
                                val yeniKayit = Kullanici(id = seciliId ?: 0L, ad = ad, kadi = kadi, basHarfler = temiz, yonetici = kayit.yonetici, aktif = kayit.aktif, renkler = kayit.renkler, sonGiris = kayit.sonGiris)
                                // sifreliMi is passed only to the insert. An update counts as a
                                // success as soon as kullaniciGuncelle returns without throwing.
                                val sonuc = if (seciliId == null) depo.kullaniciEkle(yeniKayit, sifreliMi) else { depo.kullaniciGuncelle(yeniKayit); true }
                                if (sonuc) { liste = depo.kullanicilar(); seciliId = yeniKayit.id; yeni = false; bilgi = "Kaydedildi ✓" } else bilgi = "Kaydedilemedi"
                            } catch (e: Exception) { bilgi = "Hata: ${e.message}" }
                        },
                        {
                            // On cancel of a draft, the first account is selected again, so the
                            // right column is not left empty while accounts exist.
                            yeni = false
                            if (seciliId == null) {
                                seciliId = liste.firstOrNull()?.id
                            }
                        },
                        { sifreSifirla = it },
                        { tazele() }
                    )
                }
            }
        }
    }

    // The dialog is drawn after the Row, outside both columns. Closing it only clears
    // sifreSifirla, while a success also reloads liste and names the changed login.
    sifreSifirla?.let { k1 ->
        SifreBelirlePenceresi(
            depo, k1,
            { sifreSifirla = null },
            {
                sifreSifirla = null
                tazele()
                bilgi = "Şifre güncellendi: @${k1.kadi}"
            }
        )
    }
}
