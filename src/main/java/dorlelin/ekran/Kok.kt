/*
 * Chooses the top-level screen from the shared Gezinme state: its current Kisim picks the
 * background colour, home page or section screen, and its ayarlarAcik flag shows the settings
 * window. Every section screen receives a callback that sends navigation back to Kisim.ANA.
 *
 * Shows a full-screen placeholder page for one Kisim section. A page header is built from the
 * section's icon, two colors, name and description. Below it, a card fills the remaining space and
 * centers a large icon box with two lines of text. All styling comes from the Kisim's own colors
 * and the shared Renk palette.
 *
 * Draws the vertical navigation rail: company logo, the Ana entry, a scrollable list of the
 * sections the session may see, then theme, settings and account controls. Selection lives in
 * Gezinme: each item reads Gezinme.kisim to decide its highlight and calls Gezinme.git when
 * tapped. Badge counts are gathered once in Ray from the stores and passed to each item as a
 * nullable Int.
 *
 * Draws one tile of a navigation rail as a fixed-width column: a hover-tinted background, a 40dp
 * icon square with an optional count badge at its corner, and a one-line caption below. The secili
 * flag drives every visual difference (shadow, gradient fill, icon tint, caption colour and
 * weight). Taps go straight to the caller's callback, so the caller owns the selection state.
 *
 * Draws a tappable chip with the current session user's avatar, first name and role, and opens an
 * account menu through a local flag.
 *
 * Builds the account dropdown body: a header with the user's name, handle and role, then actions
 * that end the session or open settings. Both actions call kapat first so the menu closes, then
 * write shared state in Oturum and Gezinme that other screens read.
 */
package dorlelin.ekran

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dorlelin.Depolar
import dorlelin.guncelleme.GuncellemeSeridi
import dorlelin.hesap.FirmaDurumu
import dorlelin.hesap.FirmaLogosu
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.ikinciel.IkinciElEkrani
import dorlelin.kasa.KasaEkrani
import dorlelin.portal.PazarEkrani
import dorlelin.portal.Portal
import dorlelin.portal.PortalDepo
import dorlelin.portal.SohbetEkrani
import dorlelin.portal.UyelikDurumu
import dorlelin.servis.ServisEkrani
import dorlelin.stok.StokEkrani
import dorlelin.tasarim.Avatar
import dorlelin.tasarim.Renk
import dorlelin.tasarim.SayfaBasligi
import dorlelin.tasarim.Simge
import dorlelin.tasarim.SimgeDugme
import dorlelin.tasarim.SimgeKutusu
import dorlelin.tasarim.Tema
import dorlelin.tasarim.TemaSecimi
import dorlelin.tasarim.kart
import dorlelin.tasarim.zemin
import dorlelin.uzak.UzakSeridi
import dorlelin.veresiye.VeresiyeEkrani

// The main screen composable: lays out the update and remote bars, then the
// home page or the section chosen in the navigation state beside the rail,
// and opens the settings window when it is requested.
@Composable
fun Kok(depo: HesapDeposu) {
    // The background colour follows the current section, so it changes with every navigation.
    Column(Modifier.fillMaxSize().zemin(Gezinme.kisim.renk)) {
        GuncellemeSeridi()
        UzakSeridi()
        // weight(1f) gives this box all the height the two bars leave free.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            if (Gezinme.kisim == Kisim.ANA) {
                AnaSayfa(depo)
            } else {
                // Only non-home sections get the Ray rail, with the section screen filling the
                // width beside it.
                Row(Modifier.fillMaxSize()) {
                    Ray(depo)
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        when (Gezinme.kisim) {
                            Kisim.VERESIYE -> VeresiyeEkrani(Depolar.veresiye, { Gezinme.git(Kisim.ANA) })
                            Kisim.KASA -> KasaEkrani(Depolar.kasa, { Gezinme.git(Kisim.ANA) })
                            Kisim.SERVIS -> ServisEkrani(Depolar.servis, { Gezinme.git(Kisim.ANA) })
                            Kisim.STOK -> StokEkrani(Depolar.stok, { Gezinme.git(Kisim.ANA) })
                            Kisim.IKINCI -> IkinciElEkrani(Depolar.ikinciEl, { Gezinme.git(Kisim.ANA) })
                            // PAZAR and SOHBET take no store from Depolar, only the back callback.
                            // Any section not listed here falls through to BolumEkrani.
                            Kisim.PAZAR -> PazarEkrani { Gezinme.git(Kisim.ANA) }
                            Kisim.SOHBET -> SohbetEkrani { Gezinme.git(Kisim.ANA) }
                            else -> BolumEkrani(Gezinme.kisim)
                        }
                    }
                }
            }
        }
    }
    // The window sits outside the Column, and closing it only clears the flag.
    if (Gezinme.ayarlarAcik) {
        AyarlarPenceresi(depo, onKapat = { Gezinme.ayarlarAcik = false })
    }
}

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

// A single rail tile: a hover-aware, clickable card with an icon, an
// optional badge and a caption.
@Composable
private fun RayOgesi(b: Kisim, secili: Boolean, rozet: Int?, tikla: () -> Unit) {
    // Remembered so the same source survives recomposition; hoverable writes hover events into it
    // and collectIsHoveredAsState reads them, so both must share this one instance.
    val kaynak = remember { MutableInteractionSource() }
    // Delegating with by makes the tile recompose whenever hover starts or ends.
    val uzerinde by kaynak.collectIsHoveredAsState()
    // Modifier order matters: clip comes before background and clickable, so the hover tint and
    // ripple get the 14dp rounded corners. Padding comes last, so the 5dp inset stays inside the
    // tappable, tinted area. Selected tiles skip the hover tint.
    Column(
        modifier = Modifier
            .width(68.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (uzerinde && !secili) Renk.yazi.copy(alpha = .06f) else Color.Transparent
            )
            .hoverable(kaynak, enabled = true)
            .clickable(onClick = tikla)
            .padding(vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // The shadow and the clip share this one shape, so the glow follows the gradient's
        // outline.
        val sekil = RoundedCornerShape(12.dp)
        // seçili dolgu — kısmın kendi renginden gradyan
        Box(Modifier.size(40.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .let {
                        // The shadow is added before clip because a later clip would cut it off;
                        // it is coloured with b.renk to match the gradient's start.
                        if (secili) it.shadow(8.dp, sekil, ambientColor = b.renk, spotColor = b.renk)
                        else it
                    }
                    .clip(sekil)
                    .background(
                        if (secili) Brush.linearGradient(listOf(b.renk, b.renk2))
                        else SolidColor(Color.Transparent)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // b.ad serves as the content description, while the visible caption uses b.kisa.
                Icon(b.simge(), b.ad, Modifier.size(21.dp),
                    tint = if (secili) Color.White else Renk.soluk)
            }
            // Rozet — yalnızca sıfırdan büyükse gösterilir
            if (rozet != null && rozet > 0) {
                // TopEnd alignment plus a 6dp right and 4dp up offset pushes the badge partly
                // outside the icon square. RoundedCornerShape(50) means 50 percent corners, giving
                // a pill shape.
                Text(
                    rozet.toString(),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 6.dp, y = (-4).dp)
                        .clip(RoundedCornerShape(50))
                        .background(b.renk)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
        // The tile is fixed at 68dp, so a long caption is cut with an ellipsis rather than
        // wrapping.
        Text(
            b.kisa,
            color = if (secili) Renk.yazi else Renk.soluk,
            fontSize = 10.sp,
            fontWeight = if (secili) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun OturumCipi(depo: HesapDeposu) {
    // Returns early and emits nothing while Oturum.kullanici is null, so the chip appears only
    // when a user is set.
    val k = Oturum.kullanici ?: return
    // Kept with remember so the open state survives recomposition; it starts closed.
    var menu by remember { mutableStateOf(false) }
    Box {
        // Clip comes before clickable, so the click ripple keeps the rounded shape; tapping
        // anywhere in the row sets menu to true.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Renk.yazi.copy(alpha = 0.055f))
                .clickable { menu = true }
                .padding(start = 6.dp, end = 14.dp, top = 6.dp, bottom = 6.dp)
        ) {
            Avatar(k.basHarfler, 32.dp, k.renkler)
            Column {
                // maxLines = 1 here and on the role keeps long text from growing the chip's
                // height.
                Text(k.ilkAd, color = Renk.yazi, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(k.rol.ad, color = Renk.soluk, fontSize = 11.sp, maxLines = 1)
            }
        }
        // Gets the flag and a callback that resets it to false, so only the menu closes itself.
        OturumMenusu(depo, menu) { menu = false }
    }
}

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

/** Hesap menüsü: oturumdaki kullanıcı ve çıkış/ayarlar öğeleri. */
@Composable
fun OturumMenusu(depo: HesapDeposu, acik: Boolean, kapat: () -> Unit) {
    val k = Oturum.kullanici ?: return
    DropdownMenu(expanded = acik, onDismissRequest = kapat) { oturumMenuIcerik(kapat, depo, k) }
}

/** Hesap menüsünün simgeleri (tasarımdaki Simge'ler). */
object Ikonlar {
    val CikisYap: ImageVector get() = Simge.kapat
    val Ayarlar: ImageVector get() = Simge.ayarlar
}
