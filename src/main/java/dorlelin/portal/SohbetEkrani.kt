/*
 * The chat screen behind the membership gate: the general room, the private conversations that
 * PortalDepo holds and the member list on the left, the open conversation on the right. Opening a
 * conversation marks it read and tells Bildirim which one is open; a notification click or the
 * marketplace hands the other party in through Gezinme's filter. Each message of another shop has
 * a menu to report it and, for portal admins in the general room, to hide it. The private
 * composables give the text labels and 16 dp icons for the hide-from-everyone and report actions;
 * the icons have no content description, so only the label text describes them to screen readers.
 */
package dorlelin.portal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.ekran.Gezinme
import dorlelin.ekran.Kisim
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Rozet
import dorlelin.tasarim.SayfaBasligi
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable private fun herkestenGizleYazisi() { Text("Herkesten gizle") }

@Composable private fun gozKapaliSimgesi() {
    Icon(Simge.gozKapali, contentDescription = null,
        modifier = Modifier.size(16.dp))
}

@Composable private fun sikayetEtYazisi() { Text("Şikâyet et") }

@Composable private fun uyariSimgesi() {
    Icon(Simge.uyari, contentDescription = null,
        modifier = Modifier.size(16.dp))
}

/** Sohbet: genel oda ve dükkânlarla şifreli özel mesajlar. Üyelik onaylı değilse başvuru ekranı görünür. */
@Composable
fun SohbetEkrani(anaSayfa: () -> Unit) = PortalKapisi(Kisim.SOHBET, anaSayfa) { SohbetIcerigi(anaSayfa) }

private fun saatYazi(zaman: Long): String =
    java.time.Instant.ofEpochSecond(zaman).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime().toString().take(16).replace('T', ' ')

@Composable
private fun SohbetIcerigi(anaSayfa: () -> Unit) {
    val k = Kisim.SOHBET
    var secili by remember { mutableStateOf("genel") }
    var sohbetler by remember { mutableStateOf<List<SohbetOzeti>>(emptyList()) }
    var mesajlar by remember { mutableStateOf<List<Mesaj>>(emptyList()) }
    var genelOkunmamis by remember { mutableStateOf(0) }
    var metin by remember { mutableStateOf("") }
    var hata by remember { mutableStateOf<String?>(null) }
    var mesgul by remember { mutableStateOf(false) }
    val kapsam = rememberCoroutineScope()
    val liste = rememberLazyListState()

    // Bildirimden ya da ilandan gelen istek, ekran açıkken de karşıyı seçer.
    LaunchedEffect(Gezinme.istek) { Gezinme.al(k)?.filtre?.let { secili = it } }
    DisposableEffect(secili) {
        Bildirim.acikSohbet = secili
        onDispose { Bildirim.acikSohbet = null }
    }
    LaunchedEffect(PortalDepo.surum, secili, Portal.uyeler, Portal.gizli) {
        withContext(Dispatchers.IO) {
            // Okundu yazmak surum'u artırır; yalnız okunmamış varken yazılır ki döngü olmasın.
            if (PortalDepo.okunmamis(secili) > 0) PortalDepo.okunduYap(secili)
            sohbetler = PortalDepo.sohbetler()
            mesajlar = PortalDepo.mesajlar(secili)
            genelOkunmamis = PortalDepo.okunmamis("genel")
        }
        if (mesajlar.isNotEmpty()) liste.scrollToItem(mesajlar.size - 1)
    }

    fun gonder() {
        val m = metin.trim()
        if (m.isEmpty()) { hata = "Mesaj yazın."; return }
        hata = null; mesgul = true
        kapsam.launch {
            try {
                withContext(Dispatchers.IO) { if (secili == "genel") PortalGonder.genel(m) else PortalGonder.mesaj(secili, m) }
                metin = ""
            } catch (e: Exception) { hata = e.message ?: e.javaClass.simpleName } finally { mesgul = false }
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SayfaBasligi(k.simge(), k.renk, k.renk2, k.ad, "Mesajlar uçtan uca şifreli · ${k.aciklama}") {
            CamDugme("◀ Ana sayfa") { anaSayfa() }
        }
        if (!Relay.bagli) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Uyari(Relay.hata ?: "Pazar yeri sunucusuna bağlanılıyor…", Renk.turuncu)
            CamDugme("Yeniden bağlan", Simge.sifirla) { Relay.yenidenBaglan() }
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Sol: oda, sohbetler, dükkânlar
            Column(Modifier.width(290.dp).fillMaxHeight().kart(k.renk, 18.dp).verticalScroll(rememberScrollState()).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SohbetSatiri("Genel oda", "Bütün dükkânlar", genelOkunmamis, secili == "genel") { secili = "genel" }
                Text("Sohbetler", color = Renk.soluk, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, start = 6.dp))
                if (sohbetler.isEmpty()) Text("Henüz özel mesaj yok.", color = Renk.soluk, fontSize = 13.sp, modifier = Modifier.padding(6.dp))
                sohbetler.forEach { o ->
                    SohbetSatiri(Portal.ad(o.karsi), (if (o.son.benim) "Siz: " else "") + o.son.metin, o.okunmamis, secili == o.karsi) { secili = o.karsi }
                }
                Text("Dükkânlar (${Portal.uyeler.size})", color = Renk.soluk, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, start = 6.dp))
                Portal.uyeler.values.sortedBy { it.ad }.forEach { u ->
                    if (u.pubkey == Kimlik.acik) SohbetSatiri(u.ad.ifBlank { "Siz" }, "Sizin dükkânınız · ${u.konum}", 0, false) {}
                    else SohbetSatiri(u.ad, listOf(u.yetkili, u.konum).filter { it.isNotBlank() }.joinToString(" · "), 0, secili == u.pubkey) { secili = u.pubkey }
                }
            }
            // Sağ: açık sohbet
            Column(Modifier.weight(1f).fillMaxHeight().kart(k.renk, 18.dp).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val uye = Portal.uye(secili)
                Text(if (secili == "genel") "Genel oda" else Portal.ad(secili), color = Renk.yazi, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text(if (secili == "genel") "Herkese açık; bütün üye dükkânlar görür."
                     else listOfNotNull(uye?.yetkili, uye?.tel, uye?.konum, "uçtan uca şifreli").filter { it.isNotBlank() }.joinToString(" · "),
                    color = Renk.soluk, fontSize = 12.sp)
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = liste, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(mesajlar, key = { it.id }) { m -> MesajSatiri(m, secili == "genel") }
                }
                if (mesajlar.isEmpty()) Text("Henüz mesaj yok. İlk mesajı siz yazın.", color = Renk.soluk, fontSize = 13.sp)
                hata?.let { Uyari(it) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Alan("Mesaj", metin, { metin = it.take(2000) }, Modifier.weight(1f), enter = { gonder() })
                    AltinDugme("Gönder", Simge.ileri, etkin = !mesgul) { gonder() }
                }
            }
        }
    }
}

@Composable
private fun SohbetSatiri(ad: String, alt: String, okunmamis: Int, secili: Boolean, tikla: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (secili) Kisim.SOHBET.renk.copy(alpha = 0.16f) else Renk.yazi.copy(alpha = 0.0f))
            .clickable(onClick = tikla).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(ad, color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (alt.isNotBlank()) Text(alt, color = Renk.soluk, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (okunmamis > 0) Rozet(okunmamis.toString(), Renk.kirmizi)
    }
}

@Composable
private fun MesajSatiri(m: Mesaj, genel: Boolean) {
    var menu by remember { mutableStateOf(false) }
    var sikayet by remember { mutableStateOf(false) }
    var gizle by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (m.benim) Arrangement.End else Arrangement.Start) {
        Box {
            Column(
                Modifier.widthIn(max = 520.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (m.benim) Kisim.SOHBET.renk.copy(alpha = 0.22f) else Renk.yazi.copy(alpha = 0.06f))
                    .clickable(enabled = !m.benim) { menu = true }.padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                if (genel && !m.benim) Text(Portal.ad(m.yazar), color = Kisim.SOHBET.renk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                m.ilanBaslik?.let { Text("İlan: $it", color = Renk.altin, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                Text(m.metin, color = Renk.yazi, fontSize = 14.sp)
                Text(saatYazi(m.zaman), color = Renk.soluk, fontSize = 10.sp)
            }
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem(text = { sikayetEtYazisi() }, leadingIcon = { uyariSimgesi() }, onClick = { menu = false; sikayet = true })
                if (genel && Portal.yonetici)
                    DropdownMenuItem(text = { herkestenGizleYazisi() }, leadingIcon = { gozKapaliSimgesi() }, onClick = { menu = false; gizle = true })
            }
        }
    }
    if (sikayet) SikayetPenceresi(if (genel) "genel" else "mesaj", m.yazar, m.id, m.metin.take(300)) { sikayet = false }
    if (gizle) YoneticiGizlePenceresi(m.id, m.metin.take(120)) { gizle = false }
}
