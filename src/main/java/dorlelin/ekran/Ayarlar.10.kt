/*
 * Renders the body of the settings window as one row: a navigation column built from the given
 * section list and a scrolling page column for the selected section. Which section is selected
 * lives in the caller's MutableState. Clicking an entry writes to that state, and recomposition
 * then moves the highlight and swaps the header and page on the right. The account store passed in
 * goes only to the pages that need it, while the label page reads its store from Depolar.
 */
package dorlelin.ekran

import dorlelin.Depolar
import dorlelin.etiket.EtiketAyarlari
import dorlelin.hesap.HesapDeposu
import dorlelin.servis.ServisMesajAyarlari
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.SimgeDugme
import dorlelin.tasarim.SimgeKutusu
import dorlelin.tasarim.Tema
import dorlelin.tasarim.altinFirca
import dorlelin.yedek.YedekAyari
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the settings window: a side list of sections on the left and the page of the
// chosen section on the right.
@Composable
private fun AyarlarIcerigi(
    bolumler: List<AyarBolumu>,
    bolum: MutableState<AyarBolumu>,
    depo: HesapDeposu,
    kapat: () -> Unit
) {
    // One shape is shared by shadow, clip and border so their outlines match. Clip comes after
    // shadow, so the shadow is still drawn outside the rounded edge.
    val sekil = RoundedCornerShape(24.dp)
    // The width is fixed at 1120 dp, and the height follows the content but stays between 560 and
    // 800 dp. The border is faint white in the dark theme and Renk.cizgi otherwise.
    Row(
        Modifier
            .width(1120.dp)
            .heightIn(min = 560.dp, max = 800.dp)
            .shadow(40.dp, sekil)
            .clip(sekil)
            .background(Brush.verticalGradient(listOf(Renk.pencere1, Renk.pencere2)))
            .border(1.dp, if (Tema.koyu) Color.White.copy(alpha = .11f) else Renk.cizgi, sekil),
        verticalAlignment = Alignment.Top
    ) {
        // The navigation column is a fixed 290 dp and fills the row's height, so the page column
        // gets the remaining 830 dp.
        Column(
            Modifier.width(290.dp).fillMaxHeight().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                Modifier.padding(start = 4.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SimgeKutusu(Simge.ayarlar, Kisim.ANA.renk, boyut = 44.dp, renk2 = Kisim.ANA.renk2)
                Column {
                    Text("Ayarlar", color = Renk.yazi, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Ay Pro Portal · v2.2.2", color = Renk.soluk, fontSize = 12.sp)
                }
            }
            // Entries keep the order of bolumler. An entry is highlighted when it equals the
            // current state value. If the list lacks that value, nothing is highlighted, yet its
            // page still shows on the right.
            bolumler.forEach { b ->
                val secili = b == bolum.value
                // The selected entry gets a 9% tint of the text colour and a gold border at 45%
                // alpha. Others get 3.5% and a transparent border of the same 1 dp width, so
                // selecting an entry never shifts the layout.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(Renk.yazi.copy(alpha = if (secili) .09f else .035f))
                        .border(1.dp, if (secili) Renk.altin.copy(alpha = .45f) else Color.Transparent, RoundedCornerShape(14.dp))
                        .clickable { bolum.value = b }
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(32.dp).clip(RoundedCornerShape(10.dp))
                            .background(if (secili) altinFirca() else SolidColor(Renk.yuzeyGuclu)),
                        Alignment.Center
                    ) {
                        Icon(b.simge(), null, Modifier.size(17.dp), tint = if (secili) Renk.altinUstu else Renk.soluk)
                    }
                    // The weight lets the text take whatever width the icon leaves. Both lines are
                    // limited to one line, and only the description is ellipsized.
                    Column(Modifier.weight(1f)) {
                        Text(b.ad, color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(b.aciklama, color = Renk.soluk, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // The scroll state is remembered at this call site, so switching sections keeps the
        // current scroll position instead of returning to the top.
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(bolum.value.ad, color = Renk.yazi, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(bolum.value.aciklama, color = Renk.soluk, fontSize = 13.sp)
                }
                // This button only calls kapat. Actually closing the window is up to the caller.
                SimgeDugme(Simge.carpi, "Kapat", boyut = 36.dp, onClick = { kapat() })
            }
            // Each section maps to exactly one page. The password, company, user and security
            // pages receive depo. A new AyarBolumu value needs its own branch here before it shows
            // any page.
            when (bolum.value) {
                AyarBolumu.SIFREM -> SifremAyari(depo)
                AyarBolumu.GORUNUM -> GorunumAyari()
                AyarBolumu.FIRMA -> FirmaAyarlari(depo)
                AyarBolumu.ETIKET -> EtiketAyarlari(Depolar.vt)
                AyarBolumu.SERVIS -> ServisMesajAyarlari()
                AyarBolumu.KULLANICI -> KullaniciAyarlari(depo)
                AyarBolumu.YEDEK -> YedekAyari()
                AyarBolumu.GUVENLIK -> GuvenlikAyari(depo)
                AyarBolumu.KAYITLAR -> KayitlarAyari()
            }
        }
    }
}
