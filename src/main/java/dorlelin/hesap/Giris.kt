/*
 * Login screen that lists the active users from HesapDeposu as cards, preselects one, and checks
 * the typed password against the selected user's stored password. A successful login goes through
 * a single path: it stores the last user, tells the store, and hands the user to the caller's
 * callback. Wrong passwords are counted, and the fifth one starts a 30-second countdown that
 * disables the login button. A recovery dialog resets an administrator's password with the
 * installation recovery code, then logs that user in through the same path. All screen state lives
 * in remembered Compose state inside GirisEkrani, and the card and dialog composables receive it
 * only through parameters and callbacks.
 */
package dorlelin.hesap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.ayAdi
import dorlelin.gunAdi
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Avatar
import dorlelin.tasarim.BilgiNotu
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.GozDugmesi
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

@Composable
fun GirisEkrani(depo: HesapDeposu, girdi: (Kullanici) -> Unit) {
    // Remembered without a key, so the active-user list is read once while the screen stays
    // composed, and later changes in depo do not show here.
    val kullanicilar = remember { depo.kullanicilar().filter { it.aktif } }
    val firma = FirmaDurumu.firma
    // Default selection falls through in order: the active user whose id matches
    // SonKullanici.oku(), then the one with the largest sonGiris, then the first user, then null
    // when the list is empty.
    var secili by remember { mutableStateOf(kullanicilar.firstOrNull { it.id == SonKullanici.oku() } ?: kullanicilar.maxByOrNull { it.sonGiris } ?: kullanicilar.firstOrNull()) }
    var sifre by remember { mutableStateOf("") }
    var gorunur by remember { mutableStateOf(false) }
    var hata by remember { mutableStateOf<String?>(null) }
    var yanlisSayisi by remember { mutableStateOf(0) }
    var bekle by remember { mutableStateOf(0) }
    var kurtarmaAcik by remember { mutableStateOf(false) }
    val odak = remember { FocusRequester() }
    var saat by remember { mutableStateOf(LocalDateTime.now()) }
    // The clock shows only HH:mm, so refreshing every 10 seconds makes a minute change appear
    // within at most 10 seconds.
    LaunchedEffect(Unit) { while (true) { delay(10_000); saat = LocalDateTime.now() } }
    // Keyed on bekle, so each decrement relaunches the effect, which waits one second and
    // decrements again; starting from 30 this counts down to 0 over about 30 seconds.
    LaunchedEffect(bekle) { if (bekle > 0) { delay(1000); bekle -= 1 } }
    // A change of selection clears the password and the error, then focuses the field. A failure
    // from requestFocus is swallowed, for example when the requester is not yet attached to a
    // field.
    LaunchedEffect(secili) { sifre = ""; hata = null; try { odak.requestFocus() } catch (_: Exception) {} }

    // The order here is to persist the last user id, notify depo, and only then pass the user on.
    // Both the password login and the recovery dialog finish here.
    fun ac(k: Kullanici) { SonKullanici.yaz(k.id); depo.girisYapildi(k); girdi(k) }
    // The early return during the countdown matters because pressing Enter in the field calls dene
    // directly, bypassing the disabled button.
    fun dene() {
        val k = secili ?: return
        if (bekle > 0) return
        // On success the selected user and the plain typed password go to yedekKilidi before login
        // completes.
        if (Sifre.dogru(sifre, k.sifre)) { depo.yedekKilidi(k, sifre); ac(k) }
        else {
            yanlisSayisi += 1; sifre = ""
            // Attempts one to four show "Şifre yanlış". The fifth sets a 30-second wait and resets
            // the counter, so another five failures are needed for the next wait. The counter is
            // shared across users, because changing secili does not reset it.
            if (yanlisSayisi >= 5) { bekle = 30; yanlisSayisi = 0; hata = "Çok sayıda yanlış deneme. Biraz bekleyin." } else hata = "Şifre yanlış"
            // Every failed attempt is logged with the user's full name and username.
            depo.gunluk("Hatalı giriş denemesi", "${k.ad} (@${k.kadi})")
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Saat — sağ üst
        Column(Modifier.align(Alignment.TopEnd).padding(28.dp), horizontalAlignment = Alignment.End) {
            Text(saat.format(DateTimeFormatter.ofPattern("HH:mm")), color = Renk.yazi, fontSize = 34.sp, fontWeight = FontWeight.Light)
            Text(gunAdi(saat.toLocalDate()) + ", " + saat.dayOfMonth + " " + ayAdi(saat.monthValue), color = Renk.soluk, fontSize = 13.sp)
        }

        Column(Modifier.align(Alignment.Center).widthIn(max = 760.dp).verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            FirmaLogosu(firma, 68.dp)
            Spacer(Modifier.height(20.dp))
            // A blank company name falls back to the product title, and the subtitle then drops
            // its prefix.
            Text(firma.ad.ifBlank { "Ay Pro Portal" }, color = Renk.yazi, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(if (firma.ad.isBlank()) "Kim çalışıyor?" else "Ay Pro Portal · Kim çalışıyor?", color = Renk.soluk, fontSize = 14.sp)
            Spacer(Modifier.height(28.dp))

            // With no active users, the only route offered is the recovery dialog, and only if
            // depo has a recovery code.
            if (kullanicilar.isEmpty()) {
                Uyari("Etkin kullanıcı bulunamadı.")
                Spacer(Modifier.height(12.dp))
                if (depo.kurtarmaVar()) CamDugme("Kurtarma kodu ile aç", Simge.anahtar) { kurtarmaAcik = true }
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    for (k in kullanicilar) {
                        // Selection is compared by id, not by object identity.
                        val sec = secili?.let { k.id == it.id } ?: false
                        KullaniciKarti(k, sec) { secili = k }
                    }
                }
                Spacer(Modifier.height(28.dp))
                secili?.let { k ->
                    Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                        Alan("Şifre · ${k.ilkAd}", sifre, { sifre = it; hata = null }, Modifier.fillMaxWidth(), gizli = !gorunur, odak = odak, bastikli = { dene() },
                            sonEk = { GozDugmesi(gorunur) { gorunur = !gorunur } })
                        // While counting down, the error shows the remaining seconds, for example
                        // "… (12 sn)".
                        hata?.let { Uyari(if (bekle > 0) "$it ($bekle sn)" else it) }
                        AltinDugme(if (bekle > 0) "Bekleyin ($bekle)" else "Giriş", Simge.ileri,
                            modifier = Modifier.fillMaxWidth().height(52.dp), bas = ::dene, etkin = bekle == 0)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (depo.kurtarmaVar()) Text("Şifremi unuttum — kurtarma kodu",
                                modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { kurtarmaAcik = true }.padding(vertical = 4.dp),
                                color = Renk.soluk, fontSize = 13.sp)
                            else Text("Şifrenizi unuttuysanız başka bir yönetici sıfırlayabilir.", color = Renk.soluk, fontSize = 13.sp)
                            Spacer(Modifier.weight(1f))
                            Text("v2.2.2", color = Renk.soluk, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }

    // The dialog is placed after the Box so it draws over the screen. On success it closes first
    // and then logs in through ac.
    if (kurtarmaAcik) KurtarmaPenceresi(depo, secili, { kurtarmaAcik = false }) { k -> kurtarmaAcik = false; ac(k) }
}

@Composable
private fun KullaniciKarti(k: Kullanici, secili: Boolean, tikla: () -> Unit) {
    // This interaction source feeds both hoverable and the hover state that drives the background
    // alpha below.
    val et = remember { MutableInteractionSource() }
    val uzerinde by et.collectIsHoveredAsState()
    val sekil = RoundedCornerShape(20.dp)
    // Background alpha is 0.08 when selected, 0.06 when hovered and 0.035 otherwise. The golden
    // shadow is applied before clip so it can render outside the rounded shape.
    Column(Modifier.width(160.dp)
        .then(if (secili) Modifier.shadow(16.dp, sekil, ambientColor = Renk.altin, spotColor = Renk.altin) else Modifier)
        .clip(sekil).background(Renk.yazi.copy(alpha = if (secili) 0.08f else if (uzerinde) 0.06f else 0.035f))
        .border(if (secili) 1.5.dp else 1.dp, if (secili) Renk.altin.copy(alpha = 0.7f) else Renk.cizgi, sekil)
        .hoverable(et).clickable(onClick = tikla)
        .padding(horizontal = 12.dp, vertical = 20.dp)
        , verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Avatar(k.basHarfler, 64.dp, k.renkler)
        Spacer(Modifier.height(2.dp))
        Text(k.ilkAd, color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(k.rol.ad, color = Renk.soluk, fontSize = 13.sp)
    }
}

@Composable
private fun KurtarmaPenceresi(depo: HesapDeposu, secili: Kullanici?, kapat: () -> Unit, acildi: (Kullanici) -> Unit) {
    // Read once when the dialog opens. It decides both the form contents and whether the confirm
    // button appears.
    val kodVar = remember { depo.kurtarmaVar() }
    var kod by remember { mutableStateOf("") }; var yeni by remember { mutableStateOf("") }; var tekrar by remember { mutableStateOf("") }
    var hata by remember { mutableStateOf<String?>(null) }; var deneme by remember { mutableStateOf(0) }
    // The target is the selected user if that user is an administrator; otherwise it is the first
    // active administrator, or null if there is none. It is fixed for the dialog's lifetime.
    val hedef = remember { if (secili?.yonetici == true) secili else depo.kullanicilar().firstOrNull { it.aktif && it.yonetici } }
    // Checks run in a fixed order: target exists, attempt limit, recovery code, minimum length,
    // then matching repeat. Because the limit is checked before the code, after five wrong codes
    // no further code is checked in this dialog.
    fun tamam() {
        hata = null
        val h = hedef ?: run { hata = "Yönetici hesabı bulunamadı."; return }
        if (deneme >= 5) { hata = "Çok sayıda yanlış deneme. Programı kapatıp yeniden açın."; return }
        if (!depo.kurtarmaDogru(kod)) { deneme += 1; hata = "Kurtarma kodu yanlış."; depo.gunluk("Hatalı kurtarma kodu denemesi"); return }
        if (yeni.length < 4) { hata = "Yeni şifre en az 4 karakter olmalı."; return }
        if (yeni != tekrar) { hata = "Şifreler aynı değil."; return }
        // The target's password is replaced, and the user is re-read by id so the callback gets
        // the stored record, falling back to h if the lookup returns null. Any exception is shown
        // using its message, or its class name when the message is null.
        try { depo.sifreDegistir(h, yeni, true); acildi(depo.kullanici(h.id) ?: h) } catch (e: Exception) { hata = "Kaydedilemedi: ${e.message ?: e.javaClass.simpleName}" }
    }
    Pencere("Şifremi unuttum", hedef?.let { "${it.ad} · yönetici şifresini yenileyin" } ?: "Kurtarma kodu",
        Simge.anahtar, Color(0xFFD99A3A), 520.dp, kapat,
        alt = {
            CamDugme("Vazgeç", bas = kapat)
            if (kodVar) AltinDugme("Şifreyi yenile", Simge.tik, bas = { tamam() })
        }) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (!kodVar) BilgiNotu("Bu kurulumda kurtarma kodu oluşturulmamış. Personel şifrelerini yönetici Ayarlar › Kullanıcılar'dan sıfırlar.")
            else {
                Text("Kurulumda verilen 12 karakterlik kodu girin (ör. 7KQ4-M2XD-9PRA). Personel şifrelerini yönetici Ayarlar › Kullanıcılar'dan sıfırlar.", color = Renk.soluk, fontSize = 13.sp)
                // Input is upper-cased and cut to 20 characters, which leaves room for the
                // separators of the 12-character code shown in the example.
                Alan("Kurtarma kodu", kod, { kod = it.uppercase().take(20); hata = null }, Modifier.fillMaxWidth(), placeholder = "XXXX-XXXX-XXXX", mono = true)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Alan("Yeni şifre", yeni, { yeni = it }, Modifier.weight(1f), gizli = true)
                    Alan("Yeni şifre (tekrar)", tekrar, { tekrar = it }, Modifier.weight(1f), gizli = true, bastikli = { tamam() })
                }
            }
            hata?.let { Uyari(it) }
        }
    }
}
