/*
 * Renders row i of liste through ServisSatiri and marks it selected when its id equals seciliId.
 * Clicking writes that id back, so the caller owns the selection state shared by all rows.
 */
package dorlelin.servis

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dorlelin.veri.Servis

// Servis listesindeki tek satır; tıklanınca satırın kaydı seçili olur.
@Composable
internal fun ServisElemaniGoster(
    pEleman: LazyItemScope,
    i: Int,
    liste: List<Servis>,
    seciliId: MutableState<Long?>,
) {
    val mevcutDurum = liste[i]
    val mevcutId = mevcutDurum.id
    val secili = (seciliId.value == mevcutId)
    ServisSatiri(mevcutDurum, secili) {
        seciliId.value = mevcutDurum.id
    }
}
