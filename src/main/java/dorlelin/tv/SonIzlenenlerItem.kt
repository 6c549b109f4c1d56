/*
 * Adds one clickable row per recently watched channel to a lazy list, reading the current channel,
 * channel numbers and favourites from the shared IptvModel. Each row shows a number, logo,
 * optional prefix badge, name, favourite star and a remove button. Clicking the row passes the
 * channel to kanalSec, and the remove button passes it to sonIzlenenSil.
 */
package dorlelin.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun LazyListScope.SonIzlenenlerItem(
    items: List<Kanal>,
    model: IptvModel
) {
    items(items) { kanal ->
        val secili = model.simdiki?.kanal?.id == kanal.id
        // kanalAyir runs again only when the channel name changes; a null prefix means no badge is
        // drawn.
        val (onek, ad) = remember(kanal.ad) { kanalAyir(kanal.ad) }
        // The source is remembered per item so the hover state read by uzerindeMi survives
        // recomposition.
        val kaynak = remember { MutableInteractionSource() }
        val uzerinde = kaynak.uzerindeMi()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    when {
                        // Selection is checked before hover, so a selected row that is hovered
                        // still uses VURGU_ZEMIN.
                        secili -> TvRenk.VURGU_ZEMIN
                        uzerinde -> TvRenk.KART
                        else -> Color.Transparent
                    }
                )
                .hoverable(kaynak)
                .clickable { kanalSec(model, kanal) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Kanal numarası (1, 2, 3…)
            val numara = model.numaralar[kanal.id]
            // A missing, zero or negative number shows blank, but the fixed 44dp width still keeps
            // logos and names aligned across rows.
            Text(
                text = if (numara != null && numara > 0) numara.toString() else "",
                color = TvRenk.SONUK, fontSize = 12.sp,
                textAlign = TextAlign.End,
                maxLines = 1,
                modifier = Modifier.width(44.dp)
            )
            Logo(kanal.logo, ad, 44.dp, 28.dp)
            if (onek != null) OnekRozeti(onek)
            // The weight gives the name all remaining width, which keeps the star and remove
            // button at the right edge; long names end in an ellipsis.
            Text(
                ad, modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                fontWeight = if (secili) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (kanal.id in model.favoriler) {
                TvIkon(TvSimge.yildiz, TvRenk.ALTIN, 15.dp)
            }
            // Listeden silme
            TvSimgeDugme(
                simge = TvSimge.kapat,
                ipucu = "Son izlenenlerden sil",
                boyut = 26.dp,
                simgeBoyut = 14.dp,
                tikla = { sonIzlenenSil(model, kanal) }
            )
        }
    }
}
