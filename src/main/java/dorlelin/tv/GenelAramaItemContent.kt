/*
 * Draws one row of the general search list as a lazy-list item lambda: invoke reads the channel at
 * the given index and lays out its logo, optional prefix badge, name, subtitle, favourite star and
 * menu. Derived values are cached with remember, keyed on the channel fields or model state they
 * depend on, so recomposition recomputes them only when those change.
 */
package dorlelin.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Genel arama listesindeki tek bir kanal satiri. */
private class GenelAramaItemContent(
    private val items: List<Kanal>,
    private val model: IptvModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // The index must lie within items, or this lookup throws.
            val k = items[index]
            // Keyed on the name alone, so the split reruns only when the channel's name changes.
            val (onek, ad) = remember(k.ad) { kanalAyir(k.ad) }
            // EPG verisi ya da kanal degisince simdiki programi yeniden hesapla.
            val program = remember(model.epg, k.id) { model.epg.programlar(k).suankiProgram() }
            // Hover durumu MutableInteractionSource uzerinden okunur.
            val kaynak = remember { MutableInteractionSource() }
            // Hover is read from the same source that hoverable feeds below, so the card
            // background follows the pointer.
            val uzerinde = uzerindeMi(kaynak)
            val onClick = remember(model, k) { GenelAramaKanalTikla(model, k) }

            // clip comes before background so the highlight has rounded corners, and padding comes
            // last so the hover and click area includes it.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (uzerinde) TvRenk.KART else Color.Transparent)
                    .hoverable(interactionSource = kaynak)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Logo(k.logo, ad, 54.dp, 36.dp)
                // Kanal onek rozeti
                onek?.let { OnekRozeti(it) }
                // weight(1f) gives the text the remaining width, keeping the star and menu at the
                // end while long text ellipsizes.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(ad, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // Alt satir: "grup · Şimdi: program"; bos olanlar atlanir.
                    val grup = grupAyir(k.grup).second
                    // With a blank group and a current program titled "Haberler", this gives
                    // "Şimdi: Haberler" with no separator; with neither, it gives an empty string.
                    val altBilgi = listOfNotNull(
                        grup.takeIf { it.isNotBlank() },
                        program?.let { "Şimdi: ${it.baslik}" },
                    ).joinToString("  ·  ")
                    Text(altBilgi, color = TvRenk.SOLUK, fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                if (model.favoriler.contains(k.id))
                    TvIkon(TvSimge.yildiz, TvRenk.ALTIN, 16.dp)
                KanalMenusu(model, k)
            }
    }
}
