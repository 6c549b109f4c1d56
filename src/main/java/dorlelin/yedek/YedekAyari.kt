/*
 * The Settings › Yedekleme page: the last local and server backup and the last error, back up now,
 * the automatic backup, the backup server (on/off, address, the update address), the backup lock
 * under the signed-in admin's password, this computer's backups and the restore dialog. Every value
 * is read again when YedekDurumu.surum moves.
 */
package dorlelin.yedek

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.Depolar
import dorlelin.guncelleme.Guncelleme
import dorlelin.hesap.Oturum
import dorlelin.hesap.Sifre
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AnahtarSatiri
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Ayarlar › Yedekleme sayfası. */
@Composable
fun YedekAyari() {
    // Reading surum here ties every remember block below that is keyed on it to that value: those
    // blocks recompute when it changes, and the unkeyed ones keep what they first computed.
    val vt = Depolar.vt
    val surum = YedekDurumu.surum
    val ayar = remember(surum) {
        // The four status settings are read in one pass into a key-to-value map. A key that is not
        // stored maps to null, which zaman and the optional lines below treat as absent.
        listOf("yedek_son_yerel", "yedek_son_sunucu", "yedek_son_deneme", "yedek_son_hata").associateWith { vt.ayar(it) }
    }
    // The local backup list is taken again only when surum changes, so the count and rows below
    // can lag until something bumps it.
    val yerel = remember(surum) { Yedek.yerelYedekler() }
    // Holds the last button result as text plus an error flag. True paints the warning red, false
    // paints it green, and null shows nothing.
    val mesaj = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var geriYukle by remember { mutableStateOf(false) }
    val kapsam = rememberCoroutineScope()
    // Keeps the first 16 characters and swaps the T separator for a space, so a stored value
    // shaped yyyy-MM-ddTHH:mm:ss shows as yyyy-MM-dd HH:mm. An unset key shows "henüz yok".
    fun zaman(k: String) = ayar[k]?.take(16)?.replace('T', ' ') ?: "henüz yok"

    // Durum ve şimdi yedekle
    Column(Modifier.fillMaxWidth().kart(Renk.altin, 18.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Yedek durumu", color = Renk.yazi, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text("Son yedek (bu bilgisayar): ${zaman("yedek_son_yerel")}", color = Renk.yazi, fontSize = 13.sp)
        // The last-attempt note is appended only when yedek_son_deneme is stored; otherwise the
        // line ends after the server time.
        Text("Son yedek (sunucu): ${zaman("yedek_son_sunucu")}" +
            (ayar["yedek_son_deneme"]?.let { " · son deneme ${zaman("yedek_son_deneme")}" } ?: ""),
            color = Renk.yazi, fontSize = 13.sp)
        // The red error line appears only while a server error is stored. Saving a different
        // server address clears it.
        ayar["yedek_son_hata"]?.let { Uyari("Sunucu hatası: $it") }
        Text("Otomatik yedek: program açıkken günde bir kez alınır (sunucu açıksa oraya da gönderilir). Bu bilgisayarda en yeni 10 yedek saklanır.",
            color = Renk.soluk, fontSize = 13.sp)
        YedekDurumu.mesaj?.let { Text(it, color = Renk.soluk, fontSize = 13.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // While YedekDurumu.calisiyor is true the button is disabled and relabelled, so a
            // second click cannot start another backup from here.
            AltinDugme(if (YedekDurumu.calisiyor) "Yedekleniyor…" else "Şimdi yedekle", Simge.yukle, etkin = !YedekDurumu.calisiyor) {
                // The backup runs on the IO dispatcher inside this composition's scope. The string
                // yedekAyariYedekle returns is shown as a success, and any Exception becomes a red
                // message built from its text, or from its class name when it has none.
                kapsam.launch {
                    mesaj.value = try {
                        withContext(Dispatchers.IO) { yedekAyariYedekle() } to false
                    } catch (e: Exception) {
                        "Yedek alınamadı: ${e.message ?: e.javaClass.simpleName}" to true
                    }
                }
            }
            // Only sets the flag; the restore dialog itself is added at the very end of the page.
            CamDugme("Yedekten geri yükle…", Simge.geri) { geriYukle = true }
        }
        mesaj.value?.let { (m, h) -> Uyari(m, if (h) Renk.kirmizi else Renk.yesil) }
    }

    // Sunucu
    var adres by remember { mutableStateOf(vt.ayar("yedek_sunucu").orEmpty()) }
    // Both address fields start from the stored settings, or empty when unset. They are remembered
    // without a key, so edits in progress survive a surum change.
    var gAdres by remember { mutableStateOf(vt.ayar("guncelleme_sunucu").orEmpty()) }
    Column(Modifier.fillMaxWidth().kart(null, 18.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Ay Pro sunucusu", color = Renk.yazi, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        // Re-read on each surum change, which the switch below triggers after writing.
        val acik = remember(surum) { YedekSunucu.acik() }
        // Flipping writes "1" to yedek_sunucu_kapali when sending is on and clears that key when
        // it is off. It then bumps surum so acik is read again.
        AnahtarSatiri("Yedekleri sunucuya da gönder",
            if (YedekSunucu.bagli()) "Bağlı: ${YedekSunucu.dukkanAdi().ifBlank { "dükkan" }}"
            else "Bağlı değil; ilk gönderimde bu bilgisayar kendiliğinden kaydolur.",
            acik) {
            vt.ayarYaz("yedek_sunucu_kapali", if (acik) "1" else null); YedekDurumu.surum++
        }
        Alan("Sunucu adresi", adres, { adres = it }, ipucu = YedekSunucu.VARSAYILAN)
        Alan("Güncelleme adresi", gAdres, { gAdres = it }, ipucu = "https://dorlelin.example")
        CamDugme("Adresleri kaydet", Simge.tik) {
            // A blank or whitespace-only address becomes null, which clears the stored setting
            // rather than saving an empty string.
            val yeni = adres.trim().ifBlank { null }
            // The reset below runs only when the address differs from the stored one, so saving
            // the same address keeps the existing registration.
            if (yeni != vt.ayar("yedek_sunucu")) {
                vt.ayarYaz("yedek_sunucu", yeni)
                // Başka sunucuya geçildi: eski bağlantı orada geçmez, ilk gönderimde yeniden kaydolunur.
                listOf("yedek_anahtar", "yedek_dukkan", "yedek_dukkan_ad", "yedek_son_hata").forEach { vt.ayarYaz(it, null) }
                if (vt.ayar("yedek_erisim") != null) vt.ayarYaz("yedek_erisim_gonder", "1")
            }
            // The update address is written on every save, with the same blank-to-null rule.
            vt.ayarYaz("guncelleme_sunucu", gAdres.trim().ifBlank { null })
            // The message reads YedekSunucu.adres and Guncelleme.adres after the writes, so it
            // shows the addresses now in effect rather than the raw field text.
            mesaj.value = "Adresler kaydedildi (sunucu: ${YedekSunucu.adres}, güncelleme: ${Guncelleme.adres})." to false
            // Bumping surum refreshes every keyed value on the page, including the cleared error
            // line.
            YedekDurumu.surum++
        }
    }

    // Yedek kilidi: yedeği oturumdaki yöneticinin şifresiyle açılır kılar.
    val k = Oturum.kullanici
    // Only a signed-in admin sees the lock card; for anyone else it is not composed at all.
    if (k != null && k.yonetici) {
        var sifre by remember { mutableStateOf("") }
        val kilitMesaji = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
        Column(Modifier.fillMaxWidth().kart(null, 18.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Yedek kilidi", color = Renk.yazi, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text("Başka bilgisayarda yedeği @${k.kadi} kullanıcı adı ve şifrenizle açabilmek için şifrenizi yazın.",
                color = Renk.soluk, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Alan("Şifreniz", sifre, { sifre = it }, Modifier.weight(1f), sifreli = true)
                CamDugme("Kilitle", Simge.kilit) {
                    // The typed password is checked against the stored hash before any work
                    // starts. A mismatch sets the red message and returns from the click without
                    // launching.
                    if (!Sifre.dogru(sifre, k.sifre)) { kilitMesaji.value = "Şifre yanlış." to true; return@CamDugme }
                    kapsam.launch {
                        // The field is cleared only if locking finishes without throwing.
                        // yedekAyariKilitle receives kilitMesaji so it can post its own result,
                        // and a thrown Exception shows its message or a fallback text.
                        try { yedekAyariKilitle(k, sifre, kilitMesaji); sifre = "" }
                        catch (e: Exception) { kilitMesaji.value = (e.message ?: "Kilitlenemedi.") to true }
                    }
                }
            }
            kilitMesaji.value?.let { (m, h) -> Uyari(m, if (h) Renk.kirmizi else Renk.yesil) }
        }
    }

    // Bu bilgisayardaki yedekler
    Column(Modifier.fillMaxWidth().kart(null, 18.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Bu bilgisayardaki yedekler (${yerel.size})", color = Renk.yazi, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        if (yerel.isEmpty()) Text("Henüz yedek yok.", color = Renk.soluk, fontSize = 13.sp)
        yerel.forEach { y ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(y.dosya.name, color = Renk.yazi, fontSize = 13.sp)
                // Rounds up to whole kilobytes. 1 byte and 1024 bytes both show 1 KB, 1025 bytes
                // shows 2 KB, and an empty file shows 0 KB.
                Text("${(y.boyut + 1023) / 1024} KB", color = Renk.soluk, fontSize = 13.sp)
            }
        }
    }
    // The dialog's close callback resets the flag, which removes the dialog from the page.
    if (geriYukle) GeriYuklePenceresi { geriYukle = false }
}
