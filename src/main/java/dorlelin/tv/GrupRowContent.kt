/*
 * Builds each group row from a (group, count) pair, the model and the content type. Lock state
 * comes from a key built from both the type and the group. Locking, hiding and selecting are
 * handed to remembered actions.
 */
package dorlelin.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Grup satırı: kilitliyse simge gösterir, uzun menüde kilitle/gizle seçenekleri
// sunar; kilitli grup seçilince önce [kilitliAc] ile kilit açılır.
internal class GrupRowContent(
    private val items: List<Pair<String, Int>>,
    private val model: IptvModel,
    private val tur: IcerikTuru,
    private val secili: String,
    private val kilitliAc: ((() -> Unit) -> Unit),
    private val sec: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (g, adet) = items[index]
        // Membership is tested with the combined type-and-group key, not the bare group name.
        val kilit = grupAnahtari(tur, g) in model.kilitli
        val (onek, ad0) = grupAyir(g)
        // An empty or whitespace-only name shows as "(Grupsuz)".
        val ad = ad0.ifBlank { "(Grupsuz)" }
        // The icon shows only while the group is locked and the PIN session is closed.
        GrupSatiri(onek = onek, isim = ad, adet = adet, aktif = g == secili,
            simgeli = kilit && !model.pinAcik, ozelSimge = null, uzunMenu = { kapat ->
                TvMenuSatiri(
                    etiket = if (kilit) "Kilidi kaldır" else "Kilitle (PIN)",
                    simge = TvSimge.kilit,
                    onAc = remember(kapat, model, kilitliAc, tur, g) { GrupKilitAksiyonu(kapat, model, kilitliAc, tur, g) })
                TvMenuSatiri("Grubu gizle", TvSimge.gizle,
                    onAc = remember(kapat, model, tur, g) { GrupGizleAksiyonu(kapat, model, tur, g) })
            },
            onSec = remember(model, tur, g, kilitliAc, sec) {
                {
                    // The lock is checked again at tap time through the model, not taken from
                    // kilit.
                    if (model.kilitliMi(tur, g)) kilitliAc { sec(g) } else sec(g)
                }
            })
    }
}
