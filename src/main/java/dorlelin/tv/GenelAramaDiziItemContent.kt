/*
 * Draws one series as a 140 dp poster card in a lazy list row. It reads the item at the given
 * index, builds a caption from the year and grupAyir's second part, and marks the card as a
 * favorite when the series id is in the model's favorites.
 */
package dorlelin.tv

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class GenelAramaDiziItemContent(
  private val items: List<*>,
  private val m: IptvModel
): Function4<LazyItemScope, Int, Composer?, Int, Unit> {
  @Composable
  override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer?,
    `$changed`: Int
  ) {
    // Any item that is not a Dizi throws ClassCastException here.
    val d = items[index] as Dizi
    val ad = d.ad
    val poster = d.poster
    // Blank parts are dropped, so a year of "2019" with a blank second part gives "2019" with no
    // stray separator.
    val s4 = listOf(*arrayOf<String>(d.yil, grupAyir(d.kategori).second)).filter({
                     s ->
                     s.isNotBlank()
    }).joinToString(" · ")
    val puan = d.puan
    val favori = m.favoriler.contains(d.id)
    AfisKarti(ad = ad, poster = poster, altMetin = s4, puan = puan, favori = favori,
              tanim = null, devamVar = false,
              modifier = Modifier.width(140.dp),
              onClick = remember(m, d) {
                GenelAramaDiziTiklama(m, d)
              })
  }
}
