/*
 * Click callback bound to one Stok; invoking it writes that item's id into the shared seciliId
 * state.
 */
package dorlelin.stok

import androidx.compose.runtime.MutableState
import dorlelin.veri.Stok

// Satıra dokununca kalemi seçili yapar.
internal class StokEkraniSecimIslemi(
    private val st: Stok,
    private val seciliId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        seciliId.value = st.id
    }
}
