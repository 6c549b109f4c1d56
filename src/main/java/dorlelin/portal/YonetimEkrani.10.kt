/*
 * Draws one complaint entry in a moderation list as a row. A weighted text column on the left
 * shows badges, the reason, the excerpt and who reported it. On the right is either a progress
 * spinner or the action buttons. All state comes in as shared MutableState holders, and the
 * buttons pass them on to the yonetimPenceresi helpers.
 */
package dorlelin.portal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import dorlelin.ekran.Kisim
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Rozet
import dorlelin.tasarim.Simge
import kotlinx.coroutines.CoroutineScope

// Draws one complaint row: its badges, texts and the action buttons for the item.
@Composable
private fun RowScope.Sikayet(
    sikayet: PortalApi.Sikayet,
    hedef: PortalApi.Basvuru?,
    gizlendi: Boolean,
    mesgul: MutableState<String>,
    gizlenebilir: Boolean,
    kapsam: CoroutineScope,
    gizle: MutableState<PortalApi.Sikayet?>,
    engelle: MutableState<PortalApi.Basvuru?>,
    hata: MutableState<String>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>>,
    sikayetler: MutableState<List<PortalApi.Sikayet>>,
    gizliler: MutableState<Set<String>>,
    ist: MutableState<List<PortalApi.LogGirdi>>,
) {
    // The weight(1f) gives the text column all the leftover width, so the buttons keep their
    // natural size at the right edge; that is why the function extends RowScope.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any tur outside the three listed values, including an empty one, is labelled
            // "Dükkân".
            Rozet(
                when (sikayet.tur) { "mesaj" -> "Özel mesaj"; "genel" -> "Genel oda"; "ilan" -> "İlan"; else -> "Dükkân" },
                Kisim.PAZAR.renk
            )
            Text(sikayet.hedefAd.ifBlank { "Dükkân" }, color = Renk.yazi, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null hedef shows no badge; only durum "kaldirildi" adds "Engelli".
            if (hedef?.durum == "kaldirildi") Rozet("Engelli", Renk.kirmizi)
            if (gizlendi) Rozet("Gizlendi", Renk.soluk)
        }
        // A blank reason prints as "Sebep: -" instead of an empty label.
        Text("Sebep: ${sikayet.sebep.ifBlank { "-" }}", color = Renk.turuncu, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (sikayet.ozet.isNotBlank())
            Text("“${sikayet.ozet}”", color = Renk.yazi, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        Text("Şikâyet eden: ${sikayet.sikayetciAd} · ${tarihKisa(sikayet.zaman)}",
            color = Renk.soluk, fontSize = 12.sp)
    }
    // The mesgul value holds the id of the complaint currently being handled. When it matches, the
    // spinner replaces every button in this row only, so the row cannot be acted on twice.
    if (mesgul.value == sikayet.id) {
        CircularProgressIndicator(Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
            // The hide button needs both gizlenebilir and not yet hidden. Its label says "İlanı
            // gizle" only for tur "ilan".
            if (gizlenebilir && !gizlendi) {
                CamDugme(
                    if (sikayet.tur == "ilan") "İlanı gizle" else "Mesajı gizle", Simge.gozKapali,
                    onClick = { yonetimPenceresiSikayetGizle(sikayet, gizle) }
                )
            }
            // The block button needs a non-null hedef with durum "onayli" and a pubkey different
            // from Kimlik.acik.
            if (hedef != null && hedef.durum == "onayli" && hedef.pubkey != Kimlik.acik) {
                CamDugme("Dükkânı engelle", Simge.kilit,
                    onClick = { yonetimPenceresiEngelle(hedef, engelle) })
            }
            // Only durum "acik" offers "Kapat"; every other status, including unknown ones, offers
            // "Yeniden aç".
            if (sikayet.durum == "acik") {
                AltinDugme("Kapat", Simge.tik,
                    onClick = {
                        yonetimPenceresiKapat(sikayet, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist)
                    })
            } else {
                CamDugme("Yeniden aç", Simge.iade,
                    onClick = {
                        yonetimPenceresiYenidenAc(sikayet, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist)
                    })
            }
        }
    }
}
