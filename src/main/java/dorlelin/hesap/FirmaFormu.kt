/*
 * The company form used by the settings window: one field per Firma value and, when logo is true,
 * the logo with buttons to pick an image file or remove it. The caller owns the Firma; every edit
 * is reported through degisti as a new copy.
 */
package dorlelin.hesap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.Alan
import dorlelin.tasarim.CamDugme
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.Base64

@Composable
fun FirmaFormu(firma: Firma, degisti: (Firma) -> Unit, logo: Boolean = false) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (logo) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                FirmaLogosu(firma, 56.dp)
                CamDugme("Logo seç") { logoSec()?.let { degisti(firma.copy(logo = it)) } }
                if (firma.logo.isNotBlank()) CamDugme("Logoyu kaldır") { degisti(firma.copy(logo = "")) }
            }
        }
        Alan("Firma / dükkân adı", firma.ad, { degisti(firma.copy(ad = it)) }, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Alan("Yetkili", firma.yetkili, { degisti(firma.copy(yetkili = it)) }, Modifier.weight(1f))
            Alan("Telefon", firma.tel, { degisti(firma.copy(tel = it)) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Alan("İl", firma.il, { degisti(firma.copy(il = it)) }, Modifier.weight(1f))
            Alan("İlçe", firma.ilce, { degisti(firma.copy(ilce = it)) }, Modifier.weight(1f))
        }
        Alan("Adres", firma.adres, { degisti(firma.copy(adres = it)) }, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Alan("Vergi dairesi", firma.vergiDairesi, { degisti(firma.copy(vergiDairesi = it)) }, Modifier.weight(1f))
            Alan("Vergi no", firma.vergiNo, { degisti(firma.copy(vergiNo = it)) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Alan("E-posta", firma.eposta, { degisti(firma.copy(eposta = it)) }, Modifier.weight(1f))
            Alan("Web", firma.web, { degisti(firma.copy(web = it)) }, Modifier.weight(1f))
        }
        Alan("Fiş alt yazısı", firma.altYazi, { degisti(firma.copy(altYazi = it)) }, Modifier.fillMaxWidth())
    }
}

/** Bir resim dosyası seçtirir; seçilirse içeriği Base64 olarak döner. */
private fun logoSec(): String? {
    val d = FileDialog(null as Frame?, "Logo seç", FileDialog.LOAD)
    d.setFilenameFilter { _, ad -> ad.lowercase().let { it.endsWith(".png") || it.endsWith(".jpg") || it.endsWith(".jpeg") } }
    d.isVisible = true
    val ad = d.file ?: return null
    return Base64.getEncoder().encodeToString(File(d.directory, ad).readBytes())
}
