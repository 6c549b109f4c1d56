/*
 * Builds the account dropdown body: a header with the user's name, handle and role, then actions
 * that end the session or open settings. Both actions call kapat first so the menu closes, then
 * write shared state in Oturum and Gezinme that other screens read.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.tasarim.Renk

// Hesap menüsünün içeriği: kullanıcı bilgisi, ardından çıkış ve ayarlar öğeleri.
@Composable
private fun ColumnScope.oturumMenuIcerik(kapat: () -> Unit, depo: HesapDeposu, k: Kullanici) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(k.ad, color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("@${k.kadi} · ${k.rol.ad}", color = Renk.soluk, fontSize = 12.sp)
    }
    HorizontalDivider()
    // Keyed on kapat and depo, so the same lambda survives recompositions until either changes.
    // The steps run in order: log the logout, mark the session as exited, clear the user, then
    // navigate to ANA.
    val cikis: () -> Unit = remember(kapat, depo) { {
        kapat()
        depo.gunluk("Çıkış yapıldı")
        Oturum.cikildi = true
        Oturum.kullanici = null
        Gezinme.git(Kisim.ANA)
    } }
    DropdownMenuItem(
        text = { Text("Çıkış yap") },
        onClick = cikis,
        leadingIcon = {
            Icon(Ikonlar.CikisYap, contentDescription = null, modifier = Modifier.size(18.dp), tint = Renk.tehlike)
        },
    )
    // Keyed only on kapat because this action does not touch depo. It closes the menu and then
    // raises the settings flag on Gezinme.
    val ayarlar: () -> Unit = remember(kapat) { {
        kapat()
        Gezinme.ayarlarAcik = true
    } }
    DropdownMenuItem(
        text = { Text("Ayarlar") },
        onClick = ayarlar,
        leadingIcon = {
            Icon(Ikonlar.Ayarlar, contentDescription = null, modifier = Modifier.size(18.dp), tint = Renk.yazi)
        },
    )
}
