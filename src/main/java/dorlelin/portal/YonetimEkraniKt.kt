/*
 * Builds the body of the management window. It shows a usage statistics card, a row of tab chips,
 * any error, a loading spinner and then the list for the selected tab. Every piece of state comes
 * in as a MutableState owned by the caller. The same states and coroutine scope are passed down to
 * each row, so an action in a row can update the shared lists and counts. Filtering and sorting
 * are worked out again on every recomposition from sekme, arama and kapalilar, so nothing is
 * cached here.
 */
package dorlelin.portal

import dorlelin.TR
import dorlelin.tasarim.AramaKutusu
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Uyari
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * bekleyen and acikSikayet are plain counts used only by the tab chips. The list tabs read the
 * MutableState lists directly.
 */
@androidx.compose.runtime.Composable
private fun ColumnScope.YonetimPenceresiIcerik(
    ist: MutableState<PortalApi.Istatistik?>,
    bekleyen: Int,
    acikSikayet: Int,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sekme: MutableState<Sekme>,
    hata: MutableState<String?>,
    arama: MutableState<String>,
    kapsam: CoroutineScope,
    mesgul: MutableState<Boolean>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    engelle: MutableState<Boolean>,
    kapalilar: MutableState<Boolean>,
    gizle: MutableState<String?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Programı kullananların sayıları
        ist.value?.let { s ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Renk.altin.copy(alpha = 0.10f)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text("Programı kullananlar", color = Renk.altin, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("Son 24 saat: ${s.gun1} · son 7 gün: ${s.gun7} · son 30 gün: ${s.gun30} · kayıtlı: ${s.toplam}",
                    color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Versions are sorted by count, highest first. For example, the map {"3": 5, "2":
                // 9} gives " · sürümler: v2: 9, v3: 5". An empty map gives an empty suffix, so the
                // next line ends at the pending count.
                val surum = if (s.surumler.isEmpty()) "" else
                    " · sürümler: " + s.surumler.entries.sortedByDescending { it.value }.joinToString(", ") { "v${it.key}: ${it.value}" }
                Text("Pazar yeri üyesi: ${s.uye} · bekleyen: ${s.bekleyen}$surum", color = Renk.soluk, fontSize = 12.sp)
                // Site ziyaret ve indirme sayıları
                if (s.site.isNotEmpty()) {
                    // Any of these keys may be missing, and each shown value then falls back to 0.
                    // The whole site block is skipped when the map is empty.
                    val g1 = s.site["gun1"]; val g7 = s.site["gun7"]; val g30 = s.site["gun30"]; val top = s.site["toplam"]
                    Spacer(Modifier.height(6.dp))
                    Text("site.example", color = Renk.altin, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("Ziyaret · bugün ${g1?.tekil ?: 0} kişi · 7 gün ${g7?.tekil ?: 0} · 30 gün ${g30?.tekil ?: 0}",
                        color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("İndirme · bugün ${g1?.indirme ?: 0} · 7 gün ${g7?.indirme ?: 0} · 30 gün ${g30?.indirme ?: 0} · toplam ${top?.indirme ?: 0}",
                        color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("Sayfa açılışı 30 gün: ${g30?.ziyaret ?: 0} · program kendini güncelledi 30 gün: ${g30?.guncelleme ?: 0}",
                        color = Renk.soluk, fontSize = 12.sp)
                }
            }
        }

        // FlowRow wraps the chips onto extra lines when the window is too narrow for all of them.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SekmeCipleri(bekleyen, acikSikayet, gizliler, dukkanlar, sekme)
        }
        hata.value?.let { Uyari(it) }
        // A null shop list means the shops have not loaded yet. Later steps treat null as an empty
        // list, but they hold back their empty messages until it loads.
        if (dukkanlar.value == null)
            CircularProgressIndicator(Modifier.size(24.dp), Renk.altin, 3.dp)

        val secili = sekme.value
        when (secili) {
            Sekme.BASVURU, Sekme.UYE -> {
                // The query and each field are both lowercased with the TR locale, so the dotted
                // and dotless i letters compare the same way on both sides.
                val q = arama.value.trim().lowercase(TR)
                // Başvuru sekmesi bekleyenleri, üye sekmesi ötekileri gösterir
                val bekleyenMi = secili == Sekme.BASVURU
                // A shop stays only when its pending state matches the tab. For example, durum
                // "bekliyor" shows in BASVURU, and any other durum shows in UYE. When the query is
                // non-empty, at least one of the six fields must also contain it.
                val liste = (dukkanlar.value ?: emptyList()).filter { b ->
                    (b.durum == "bekliyor") == bekleyenMi &&
                            (q.isEmpty() || listOf(b.ad, b.yetkili, b.tel, b.il, b.ilce, b.no).any {
                                it.lowercase(TR).contains(q)
                            })
                }.let {
                    if (secili == Sekme.UYE)
                        // Sorting happens after filtering: by durum as a string in descending
                        // order, then by name.
                        it.sortedWith(compareByDescending<PortalApi.Basvuru> { b -> b.durum }.thenBy { b -> b.ad })
                    else it
                }
                // The search box appears only on the UYE tab. The query is shared, though, so text
                // typed there still filters the BASVURU list.
                if (secili == Sekme.UYE)
                    AramaKutusu(arama.value, { arama.value = it },
                        "Dükkân, yetkili, telefon, il…", Modifier.fillMaxWidth())
                if (dukkanlar.value != null && liste.isEmpty())
                    Text(if (bekleyenMi) "Bekleyen başvuru yok." else "Dükkân yok.",
                        modifier = Modifier.padding(12.dp), color = Renk.soluk, fontSize = 14.sp)
                liste.forEach { b ->
                    Satir {
                        BasvuruSatiri(b, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, engelle)
                    }
                }
            }
            Sekme.SIKAYET -> {
                // Tapping the chip flips kapalilar. The filter below then shows either only
                // complaints whose durum is "acik" or all of them.
                Cip("Kapatılanlar da", kapalilar.value,
                    Renk.soluk) { kapalilar.value = !kapalilar.value }
                val liste = (sikayetler.value ?: emptyList())
                    .filter { kapalilar.value || it.durum == "acik" }
                if (sikayetler.value != null && liste.isEmpty())
                    Text("Açık şikâyet yok.", modifier = Modifier.padding(12.dp),
                        color = Renk.soluk, fontSize = 14.sp)
                liste.forEach { s ->
                    val hedef = noIleBul(dukkanlar, s.hedef)
                    // Yalnız ilan ve genel şikâyetleri, ref'i varsa, gizlenebilir
                    val ilanSikayeti = (s.tur == "ilan" || s.tur == "genel") && s.ref.isNotBlank()
                    // A complaint counts as already hidden when any hidden entry has the same ref.
                    val gizlendi = gizliler.value
                        .any { it.ref == s.ref }
                    // Complaints that are not open are drawn at 0.55 opacity, so closed ones stay
                    // visible but fade back.
                    Satir(saydamlik = if (s.durum == "acik") 1f else 0.55f) {
                        SikayetSatiri(s, hedef, gizlendi, mesgul, ilanSikayeti, kapsam, gizle, engelle, hata, dukkanlar, sikayetler, gizliler, ist)
                    }
                }
            }
            Sekme.GIZLI -> {
                if (gizliler.value.isEmpty())
                    Text("Gizlenen ilan ya da mesaj yok.", modifier = Modifier.padding(12.dp),
                        color = Renk.soluk, fontSize = 14.sp)
                // Hidden entries are sorted by ref in descending string order, not by number.
                gizliler.value.sortedByDescending { it.ref }.forEach { g ->
                    Satir {
                        GizliSatiri(g, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist)
                    }
                }
            }
        }
    }
}
