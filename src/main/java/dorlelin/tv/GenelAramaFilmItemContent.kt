/*
 * Draws one film as a 140 dp poster card in a lazy list row. It reads the item at the given index,
 * builds a caption from the year and grupAyir's second part, and marks the card as a favorite when
 * the film's id is in the model's favorites.
 */
package dorlelin.tv

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class GenelAramaFilmItemContent(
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
    // Any item that is not a Film throws ClassCastException here.
    val f = items[index] as Film
    val ad = f.ad
    val poster = f.poster
    // Blank parts are dropped, so a year of "2019" with a blank second part gives "2019" with no
    // stray separator.
    val s4 = listOf(*arrayOf<String>(f.yil, grupAyir(f.kategori).second)).filter({
                     s ->
                     s.isNotBlank()
    }).joinToString(" · ")
    val puan = f.puan
    val favori = m.favoriler.contains(f.id)
    AfisKarti(ad = ad, poster = poster, altMetin = s4, puan = puan, favori = favori,
              tanim = null, devamVar = false,
              modifier = Modifier.width(140.dp),
              onClick = remember(m, f) {
                GenelAramaFilmTiklama(m, f)
              })
  }
}
