/*
 * Draws one film poster card for a grid index. It adds a resume fraction from devamHaritasi and a
 * watched flag from izlenenler, and clicking stores the film in detay.
 */
package dorlelin.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class FilmPanelKartIcerik(
    private val items: List<Film>,
    private val devamHaritasi: Map<String, DevamBilgisi>,
    private val m: IptvModel,
    private val izlenenler: Set<String>,
    private val detay: MutableState<Film?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val f = items.get(index)
        val dv = devamHaritasi.get(f.id)
        // Tıklama işleyicisi film değişmedikçe yeniden oluşturulmaz.
        val tikla = remember(f) { FilmDetaySecKart(f, detay) }
        // Progress is konumMs divided by sureMs, so 30000 of 120000 ms gives 0.25. A missing entry
        // or a zero duration gives null, which avoids dividing by zero.
        AfisKarti(
            f.ad,
            f.poster,
            f.yil,
            f.puan,
            m.favoriler.contains(f.id),
            if (dv != null && dv.sureMs > 0L) dv.konumMs.toFloat() / dv.sureMs else null,
            izlenenler.contains(f.id),
            onClick = tikla,
        )
    }
}
