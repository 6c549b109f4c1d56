/*
 * Renders one row of the management list of hidden entries and wires its reopen button. The row
 * shows a title, a source-and-date line and an optional reason. Tapping the button hands the
 * entry's ref to yonetimPenceresiIslem as the busy key along with the shared list states. The row
 * shows a spinner instead of the button while the busy state equals that ref.
 */
package dorlelin.portal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import kotlinx.coroutines.CoroutineScope

// Unhides a hidden entry again.
private fun yonetimGizleIslemi(g: PortalApi.Gizli, kapsam: CoroutineScope, mesgul: MutableState<String>, hata: MutableState<String?>, dukkanlar: MutableState<List<PortalApi.DukkanBildirim>?>, sikayetler: MutableState<List<PortalApi.SikayetKaydi>?>, gizliler: MutableState<List<PortalApi.Gizli>?>, ist: MutableState<List<PortalApi.IslemGunlugu>?>) = yonetimPenceresiIslem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, g.ref) { PortalApi.gizle(g.ref, false) }

@Composable
private fun androidx.compose.foundation.layout.RowScope.yonetimSatirIcerigi(g: PortalApi.Gizli, kapsam: CoroutineScope, mesgul: MutableState<String>, hata: MutableState<String?>, dukkanlar: MutableState<List<PortalApi.DukkanBildirim>?>, sikayetler: MutableState<List<PortalApi.SikayetKaydi>?>, gizliler: MutableState<List<PortalApi.Gizli>?>, ist: MutableState<List<PortalApi.IslemGunlugu>?>) {
            // The weighted column takes the row's spare width, so the trailing spinner or button
            // keeps its own size.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                // A blank title falls back by ref prefix, so refs starting with "30402:" read as a
                // listing and all others as a general room message.
                Text(g.baslik.ifBlank { if (g.ref.startsWith("30402:")) "İlan" else "Genel oda mesajı" }, color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // For "30402:abc:x" the second colon field, "abc", goes to Portal.ad, and a ref
                // with no second field passes an empty string.
                Text(listOf(if (g.ref.startsWith("30402:")) Portal.ad(g.ref.split(":").getOrElse(1) { "" }) else "Genel oda", tarihKisa(g.zaman)).joinToString(" · "), color = Renk.soluk, fontSize = 12.sp)
                // The reason line appears only when a non-blank reason exists.
                if (g.sebep.isNotBlank()) Text("Sebep: ${g.sebep}", color = Renk.kirmizi, fontSize = 12.sp)
            }
            // Matching the busy state against this row's ref keeps the spinner on the one row
            // being processed and hides its button, so that row cannot be tapped again meanwhile.
            if (mesgul.value == g.ref) CircularProgressIndicator(Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
            else CamDugme("Geri aç", Simge.goz) { yonetimGizleIslemi(g, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist) }
}
