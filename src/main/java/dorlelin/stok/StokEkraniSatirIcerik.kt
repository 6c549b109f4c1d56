/*
 * Draws one entry of a lazy stock list as a StokSatiri row, highlighted when its id equals
 * seciliId. All rows read and write the same seciliId, so tapping a row moves the highlight to it.
 */
package dorlelin.stok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dorlelin.veri.Stok

// Listedeki bir stok satırını çizer; satıra dokununca kalem seçilir.
internal class StokEkraniSatirIcerik(
    private val items: List<Any?>,
    private val alisGorur: Boolean,
    private val seciliId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a Stok, or this cast throws.
        val st = items[index] as Stok
        // Because remember is keyed on st, the row keeps the same click callback across
        // recompositions until its item changes.
        StokSatiri(
            s = st,
            secili = seciliId.value == st.id,
            alisGorur = alisGorur,
            onClick = remember(st) { StokEkraniSecimIslemi(st, seciliId) },
        )
    }
}
