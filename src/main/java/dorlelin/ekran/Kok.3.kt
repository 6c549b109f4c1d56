/*
 * Draws the vertical navigation rail: company logo, the Ana entry, a scrollable list of the
 * sections the session may see, then theme, settings and account controls. Selection lives in
 * Gezinme: each item reads Gezinme.kisim to decide its highlight and calls Gezinme.git when
 * tapped. Badge counts are gathered once in Ray from the stores and passed to each item as a
 * nullable Int.
 */
package dorlelin.ekran

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dorlelin.Depolar
import dorlelin.hesap.FirmaDurumu
import dorlelin.hesap.FirmaLogosu
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Oturum
import dorlelin.portal.Portal
import dorlelin.portal.PortalDepo
import dorlelin.portal.UyelikDurumu
import dorlelin.tasarim.Avatar
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.SimgeDugme
import dorlelin.tasarim.Tema
import dorlelin.tasarim.TemaSecimi
import dorlelin.tasarim.kart

/**
 * One rail entry. Its background animates between three states, with selected (accent at 13%
 * alpha) taking priority over hovered (yuzeyAlt), and hovered over transparent.
 */
@Composable
private fun RayOgesi(b: Kisim, secili: Boolean, rozet: Int?, tikla: () -> Unit) {
    var gezgin by remember { mutableStateOf(false) }
    val bg by animateColorAsState(
        if (secili) Renk.vurgu.copy(alpha = 0.13f) else if (gezgin) Renk.yuzeyAlt else Color.Transparent
    )
    val tint = if (secili) Renk.vurgu else Renk.soluk
    Box(
        Modifier
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The flag is true only right after an Enter event; every other event
                        // type, Exit included, writes false. Keyed on Unit, so the loop is never
                        // restarted by recomposition.
                        gezgin = awaitPointerEvent().type == PointerEventType.Enter
                    }
                }
            }
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = tikla)
    ) {
        Box(Modifier.background(bg).padding(horizontal = 10.dp, vertical = 8.dp)) {
            if (secili) {
                // A 3×14 dp pill pulled 9 dp left into the 10 dp horizontal padding, so it sits at
                // the item's left edge rather than over the icon.
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = (-9).dp)
                        .width(3.dp)
                        .height(14.dp)
                        .background(Renk.vurgu, androidx.compose.foundation.shape.CircleShape)
                )
            }
            Simge(b.simge, size = 22.dp, tint = tint)
            // SOHBET is tested first, so the chat item always gets a plain dot and never a number.
            // Other items show Rozet only for a count above zero, so both null and 0 hide it.
            when {
                b == Kisim.SOHBET -> Nokta(Renk.tehlike, Modifier.align(Alignment.TopEnd).offset(x = 3.dp, y = (-3).dp))
                (rozet ?: 0) > 0 -> Rozet(
                    rozet ?: 0,
                    Renk.altın,
                    Modifier.align(Alignment.TopEnd).offset(x = 7.dp, y = (-6).dp)
                )
            }
        }
    }
}

/**
 * The middle scroll group takes the leftover height through weight(1f), which keeps the theme,
 * settings, avatar and version text at the bottom of the 78 dp rail.
 */
@Composable
private fun Ray(depo: HesapDeposu) {
    Column(
        // sağ kenarda dolgu yok
        Modifier
            .padding(start = 12.dp, top = 12.dp, end = 0.dp, bottom = 12.dp)
            .width(78.dp)
            .fillMaxHeight()
            .kart(radius = 22.dp)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Markaya tıklayınca Ana sayfa
        Box(
            Modifier.clip(RoundedCornerShape(13.dp)).clickable { Gezinme.git(Kisim.ANA) }
        ) { FirmaLogosu(FirmaDurumu.firma, size = 44.dp) }
        Spacer(Modifier.height(6.dp))

        // Ana sayfa + ince ayraç + dikey kaydırmalı grup
        RayOgesi(Kisim.ANA, Gezinme.kisim == Kisim.ANA, null) { Gezinme.git(Kisim.ANA) }
        Box(Modifier.padding(vertical = 4.dp).width(32.dp).height(1.dp).background(Renk.cizgi))

        // Rozetler yalnızca seçili kısım ya da depo sürümleri değişince yeniden hesaplanır.
        val rozetler: Map<Kisim, Int> =
            remember(Gezinme.kisim, Depolar.servis.surum, Depolar.stok.surum, Depolar.ikinciEl.surum, PortalDepo.surum) {
                // Any exception from one store's summary empties the whole map, so every badge is
                // hidden, not just that store's.
                try {
                    val so = Depolar.stok.ozet()
                    val onayli = Portal.durum == UyelikDurumu.ONAYLI
                    // For example, a stok summary with dusuk 2 and tukenen 1 gives a STOK badge of
                    // 3. Chat and market counts need ONAYLI membership, and the market count is
                    // zeroed while PAZAR is the open section. Sections missing from the map get
                    // null.
                    mapOf(
                        Kisim.SERVIS to Depolar.servis.sayaclar().acik,
                        Kisim.IKINCI to Depolar.ikinciEl.ozet().stoktaAdet,
                        Kisim.STOK to (so.dusuk + so.tukenen),
                        Kisim.SOHBET to (if (onayli) PortalDepo.okunmamisToplam() else 0),
                        Kisim.PAZAR to (if (onayli && Gezinme.kisim != Kisim.PAZAR) PortalDepo.yeniIlanSayisi() else 0)
                    )
                } catch (e: Exception) { emptyMap() }  // hata olursa rozet gösterilmez
            }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Items follow Kisim declaration order. ANA is left out because it is drawn above the
            // divider.
            for (b in gorunenKisimlar()) {
                RayOgesi(b, Gezinme.kisim == b, rozetler[b]) { Gezinme.git(b) }
            }
        }

        // Tema
        SimgeDugme(if (Tema.koyu) Simge.gunes else Simge.ay, "Tema") { temaDegistir(depo) }
        // Ayarlar
        SimgeDugme(Simge.ayarlar, "Ayarlar") { Gezinme.ayarlarAcik = true }
        // Oturum menüsü
        val k = Oturum.kullanici
        if (k != null) {
            // The open flag is local to the rail; the avatar click sets it and OturumMenusu clears
            // it through kapat. It only exists while a user is signed in.
            var menu by remember { mutableStateOf(false) }
            Box(Modifier) {
                Box(Modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(11.dp)).clickable { menu = true }) {
                    Avatar(k.basHarfler, 34.dp, k.renkler)
                }
                OturumMenusu(depo, acik = menu, kapat = { menu = false })
            }
        }
        Text("v2.2.2", color = Renk.soluk.copy(0.7f), fontSize = 9.sp)
    }
}

/** Ana dışındaki kısımlardan oturumun iznine göre görünenler. */
fun gorunenKisimlar(): List<Kisim> = Kisim.values()
    .filter { it != Kisim.ANA }
    .filter { k ->
        when (k) {
            // Sections not named in this when are always shown, and the filters keep enum order.
            Kisim.KASA -> Oturum.izin(Izin.KASA)
            // Sohbet de pazar iznine bağlı.
            Kisim.PAZAR, Kisim.SOHBET -> Oturum.izin(Izin.PAZAR)
            else -> true
        }
    }

/**
 * Chooses the new value from the effective Tema.koyu flag rather than the previous secim, so the
 * result is always an explicit GUNDUZ or GECE. It then stores the enum name under "tema".
 */
fun temaDegistir(depo: HesapDeposu) {
    Tema.secim = if (Tema.koyu) TemaSecimi.GUNDUZ else TemaSecimi.GECE
    YerelAyar.yaz("tema", Tema.secim.name)
}
