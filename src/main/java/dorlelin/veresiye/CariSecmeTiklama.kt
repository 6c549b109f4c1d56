/*
 * Click handler that selects the summary's account by writing its id into the shared selection
 * state.
 */
package dorlelin.veresiye

import androidx.compose.runtime.MutableState

internal class CariSecmeTiklama(private val o: CariOzet, private val seciliId: MutableState<Long>) : () -> Unit {
    override fun invoke() {
        seciliId.value = o.cari.id
    }
}
