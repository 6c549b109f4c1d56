/*
 * Renders one row of a lazy list of account movements, chosen by index: either a month header with
 * that month's debt and collection totals, or a movement line with its running balance followed by
 * a thin divider. The edit and delete actions do nothing themselves; they write into the shared
 * form and pending-delete states passed in, so whatever observes those states reacts.
 */
package dorlelin.veresiye

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tl
import dorlelin.tasarim.Renk

internal class CariDetayOge(
    private val items: List<HareketOgesi>,
    private val hareketFormu: MutableState<Pair<Boolean, Hareket?>?>,
    private val silinecek: MutableState<Hareket?>,
) {
    @Composable
    operator fun invoke(LazyItemScope: LazyItemScope, index: Int) {
            // The index is used without a bounds check, so it must lie within items or this
            // throws.
            when (val x = items[index]) {
                is HareketOgesi.Baslik -> Row(
                    Modifier.fillMaxWidth().background(ARKA)
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        ayBasligi(x.yilAy), Modifier.weight(1f),
                        color = Renk.soluk, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                    if (x.borc > 0) Text("borç ${x.borc.tl()}", color = Renk.kirmizi, fontSize = 11.sp)
                    // The separator shows only when both totals are positive; with borc 0 and
                    // tahsilat 50, only the collection text appears, with no stray dot.
                    if (x.borc > 0 && x.tahsilat > 0) Text("  ·  ", color = Renk.soluk, fontSize = 11.sp)
                    if (x.tahsilat > 0) Text("tahsilat ${x.tahsilat.tl()}", color = Renk.yesil, fontSize = 11.sp)
                }

                is HareketOgesi.Satir -> {
                    val h = x.h
                    val s = x.bakiyeSonra
                    // Keyed on x, so the same lambda is reused across recompositions of an
                    // unchanged item; editing sets the form state to the movement's borc flag
                    // paired with the movement itself.
                    val onDuzenle = remember(x) { { hareketFormu.value = x.h.borc to x.h } }
                    val onSil = remember(x) { { silinecek.value = x.h } }
                    HareketSatiri(
                        h = h, bakiyeSonra = s,
                        onDuzenle = onDuzenle,
                        onSil = onSil,
                    )
                    Cizgi(0.5f)
                }
            }
    }
}
