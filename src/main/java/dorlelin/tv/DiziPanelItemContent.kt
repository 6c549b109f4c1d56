/*
 * Draws one series poster card for a lazy grid index. Clicking it stores that series in detay,
 * which hands the selection to whatever reads that state.
 */
package dorlelin.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DiziPanelKartIcerik(
    private val items: List<Dizi>,
    private val m: IptvModel,
    private val detay: MutableState<Dizi?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val s = items.get(index)
        // Tıklama işleyicisi dizi değişmedikçe yeniden oluşturulmaz.
        val tikla: () -> Unit = remember(s) { { detay.value = s } }
        AfisKarti(
            s.ad,
            s.poster,
            s.yil,
            s.puan,
            m.favoriler.contains(s.id),
            null,
            false,
            onClick = tikla,
        )
    }
}
