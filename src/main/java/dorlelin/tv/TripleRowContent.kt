/*
 * Draws one custom-group row for a lazy list from the triple at the given position, marking it
 * active when its key equals the selected key.
 */
package dorlelin.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Özel grup satırı (anahtar, ad, adet); seçilince [sec] anahtarla çağrılır.
internal class TripleRowContent(
    private val items: List<Triple<String, String, Int>>,
    private val secili: String,
    private val sec: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (g, ad, adet) = items[index]
        GrupSatiri(
            onek = null, isim = ad, adet = adet, aktif = g == secili, simgeli = false,
            ozelSimge = ozelSimge(g), uzunMenu = null,
            onSec = remember(sec, g) { GrupSecAksiyonu(sec, g) },
        )
    }
}
