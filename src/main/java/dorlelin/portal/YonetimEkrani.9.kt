/*
 * Draws one admin row for a shop application, and holds small helpers that forward complaint and
 * selection actions. The left column shows the name, the complaint badge, contact details, an info
 * line and any reason. A status badge follows, and any status other than the three known ones
 * shows as "Bekliyor". The action area is chosen by branch order: the busy spinner first, then
 * buttons by status. Every click handler receives the same shared MutableState holders (busy
 * marker, error, the shop, complaint and hidden lists, and ist), so all actions update the screen
 * through one set of state.
 */
package dorlelin.portal

import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Rozet
import dorlelin.tasarim.Simge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Bir başvurunun yönetim satırı: bilgiler, durum etiketi ve eylem düğmeleri.
@Composable
private fun RowScope.yonetimSatir(
    b: PortalApi.Basvuru,
    kapsam: CoroutineScope,
    mesgul: MutableState<String>,
    hata: MutableState<String>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>>,
    sikayetler: MutableState<List<PortalApi.Sikayet>>,
    gizliler: MutableState<List<PortalApi.Basvuru>>,
    ist: MutableState<Int>,
    engelle: MutableState<PortalApi.Basvuru?>,
) {
    // İçerik
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Ad + şikâyet sayısı
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank name falls back to "Dükkân " plus the record number, kept to one line with
            // an ellipsis.
            Text(b.ad.ifBlank { "Dükkân ${b.no}" }, color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The badge appears only for a positive count, so zero shows nothing.
            if (b.sikayet > 0) Rozet("${b.sikayet} şikâyet", Renk.turuncu)
        }
        // Blank parts are dropped at both levels. For example, with yetkili X, an empty phone, an
        // empty ilçe and il Y, the inner join gives "Y" and the result is "X · Y".
        val iletisim = listOf(b.yetkili, b.tel, listOf(b.ilce, b.il).filter { it.isNotBlank() }.joinToString(", "))
            .filter { it.isNotBlank() }.joinToString(" · ")
        Text(iletisim, color = Renk.soluk, fontSize = 13.sp)
        // Künye: numara + başvuru tarihi; son görülme ve sürüm yalnız doluysa.
        val kunye = buildList {
            // Number and application date are always listed, while the last two entries appear
            // only when non-blank, so the line has two to four parts joined by " · ".
            add("No ${b.no}")
            add("Başvuru: ${tarihKisa(b.basvuru)}")
            if (b.sonGorulme.isNotBlank()) add("son görülme: ${tarihKisa(b.sonGorulme)}")
            if (b.surum.isNotBlank()) add("sürüm ${b.surum}")
        }.joinToString(" · ")
        Text(kunye, color = Renk.soluk, fontSize = 12.sp)
        // The reason line appears only when the reason is non-blank and is drawn in red.
        if (b.sebep.isNotBlank()) Text("Sebep: ${b.sebep}", color = Renk.kirmizi, fontSize = 12.sp)
    }
    // Etiket
    when (b.durum) {
        "onayli" -> Rozet("Onaylı", Renk.yesil)
        "red" -> Rozet("Reddedildi", Renk.kirmizi)
        "kaldirildi" -> Rozet("Engelli", Renk.kirmizi)
        else -> Rozet("Bekliyor", Renk.turuncu)
    }
    // Eylemler
    when {
        // İşlem sürerken düğmeler yerine gösterge; açık anahtarı bizimkiyle
        // aynı olan onaylı kayıt için düğme yok.
        mesgulNo(mesgul) == b.no ->
            CircularProgressIndicator(Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
        // This branch comes after the busy check, so a row whose action is running shows the
        // spinner whatever its status. Its lambda is keyed only on b because it uses the engelle
        // holder and not the scope.
        b.durum == "onayli" && b.pubkey != Kimlik.acik ->
            CamDugme("Engelle", Simge.kilit, onClick = remember(b) { { engelleIstegi(b, engelle) } })
        // This branch is reached only by an approved record whose key equals Kimlik.acik, and it
        // shows nothing.
        b.durum == "onayli" -> Unit
        // The lambdas are remembered per scope and record, so holders passed later with the same
        // kapsam and b are not picked up.
        b.durum == "bekliyor" -> {
            AltinDugme("Onayla", Simge.tik, onClick = remember(kapsam, b) { { onaylaIstegi(b, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist) } })
            CamDugme("Reddet", Simge.carpi, onClick = remember(kapsam, b) { { reddetIstegi(b, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist) } })
        }
        // A blocked record offers only the unblock button.
        b.durum == "kaldirildi" ->
            CamDugme("Engeli kaldır", Simge.iade, onClick = remember(kapsam, b) { { engeliKaldirIstegi(b, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist) } })
        else ->
            AltinDugme("Onayla", Simge.tik, onClick = remember(kapsam, b) { { onaylaVarsayilanIstegi(b, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist) } })
    }
}

// ———————————————————————————— Komut aracıları ————————————————————————————

private fun gizleSecimi(s: PortalApi.Sikayet, gizle: MutableState<PortalApi.Sikayet?>) {
    // Only forwards the selected complaint to gizleGuncelle, with no other work.
    gizleGuncelle(gizle, s)
}

private fun engelleSecimi(hedef: PortalApi.Basvuru, engelle: MutableState<PortalApi.Basvuru?>) {
    // Only forwards the target record to engelleGuncelle.
    engelleGuncelle(engelle, hedef)
}

// Şikâyet işlemleri: sikayetIslem'e true (onay) ya da false (ret) ile gider.
private fun sikayetOnayla(
    s: PortalApi.Sikayet,
    kapsam: CoroutineScope,
    mesgul: MutableState<String>,
    hata: MutableState<String>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>>,
    sikayetler: MutableState<List<PortalApi.Sikayet>>,
    gizliler: MutableState<List<PortalApi.Basvuru>>,
    ist: MutableState<Int>,
) = islem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, s.id) { PortalApi.sikayetIslem(s.id, true) }

/**
 * Same path as sikayetOnayla but passes false, and s.id is handed to islem in both.
 */
private fun sikayetReddet(
    s: PortalApi.Sikayet,
    kapsam: CoroutineScope,
    mesgul: MutableState<String>,
    hata: MutableState<String>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>>,
    sikayetler: MutableState<List<PortalApi.Sikayet>>,
    gizliler: MutableState<List<PortalApi.Basvuru>>,
    ist: MutableState<Int>,
) = islem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, s.id) { PortalApi.sikayetIslem(s.id, false) }
