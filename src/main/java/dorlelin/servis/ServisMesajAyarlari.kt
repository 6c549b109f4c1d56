/*
 * The "Servis mesajları" settings page: one editable WhatsApp template per service status, saved
 * through WpSablon (only customised text is stored), with a reset to the built-in text and a
 * preview filled from a sample record.
 */
package dorlelin.servis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.Depolar
import dorlelin.tasarim.Alan
import dorlelin.tasarim.BilgiNotu
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Rozet
import dorlelin.veri.Servis
import dorlelin.veri.ServisDurum

@Composable
fun ServisMesajAyarlari() {
    val vt = Depolar.vt
    val ornek = remember { Servis(id = 42, musteri = "Ayşe Yılmaz", telefon = "0532 000 00 00", cihaz = "iPhone 11", durum = "HAZIR", ucret = 1500, alinan = 500) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        BilgiNotu("Kullanılabilen alanlar: ${WpSablon.ALANLAR}")
        for (d in ServisDurum.entries) {
            var metin by remember(d) { mutableStateOf(WpSablon.oku(vt, d.name)) }
            var kayitli by remember(d) { mutableStateOf(true) }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Rozet(d.ad, durumRengi(d))
                    if (metin != WpSablon.varsayilan(d.name)) Text("özel", color = Renk.soluk, fontSize = 11.sp)
                    Row(Modifier.weight(1f)) {}
                    if (!kayitli) CamDugme("Kaydet") { WpSablon.yaz(vt, d.name, metin); kayitli = true }
                    CamDugme("Varsayılan") { WpSablon.yaz(vt, d.name, null); metin = WpSablon.oku(vt, d.name); kayitli = true }
                }
                Alan("", metin, { metin = it; kayitli = false }, Modifier.fillMaxWidth(), tekSatir = false, yukseklik = 72.dp)
                Text(WpSablon.doldur(ornek.copy(durum = d.name), metin), color = Renk.soluk, fontSize = 12.sp)
            }
        }
    }
}
