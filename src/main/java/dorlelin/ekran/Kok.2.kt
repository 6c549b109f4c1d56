/*
 * Shows a full-screen placeholder page for one Kisim section. A page header is built from the
 * section's icon, two colors, name and description. Below it, a card fills the remaining space and
 * centers a large icon box with two lines of text. All styling comes from the Kisim's own colors
 * and the shared Renk palette.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Renk
import dorlelin.tasarim.SayfaBasligi
import dorlelin.tasarim.SimgeKutusu
import dorlelin.tasarim.kart

/** Henüz kodlanmamış bölüm iskeleti. */
@Composable private fun BolumEkrani(k: Kisim) {
    Column(Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // The trailing block is empty, so the header gets no extra content.
        SayfaBasligi(k.simge(), k.renk, k.renk2, k.ad, k.aciklama) {}
        // The Column measures the header first, so this card takes the height left after it and
        // the 18 dp gap.
        Box(kart(Modifier.fillMaxSize(), k.renk, 22.dp), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // This reuses the header's icon and colors at 72 dp, so the card matches the
                // header.
                SimgeKutusu(k.simge(), k.renk, 72.dp, k.renk2)
                Text("${k.ad} yazılıyor", color = Renk.yazi, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text("Bu bölüm Ay Pro Portal 2.0'da sıradaki adımlarda gelecek.", color = Renk.soluk, fontSize = 14.sp)
            }
        }
    }
}
