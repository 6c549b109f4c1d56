/*
 * Builds two pieces of the management screen: a confirmation dialog that collects a reason before
 * hiding an entry everywhere, and a rounded, lightly tinted row container that can be faded.
 */
package dorlelin.portal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.Renk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Asks for a reason, then hides the entry from every shop on the IO dispatcher.
@Composable
fun YoneticiGizlePenceresi(ref: String, baslik: String, kapat: () -> Unit) {
    // The confirm callback is kept with remember, keyed on ref and baslik, so the same lambda
    // survives recomposition and is rebuilt only when those values change.
    SebepPenceresi(
        baslik = "Herkesten gizle",
        aciklama = "$baslik · tüm dükkânlardan kalkar, Yönetim › Gizlenenler'den geri açılır",
        sebepler = SIKAYET_SEBEPLERI,
        onaylaIdi = "Gizle",
        onayRenk = Renk.kirmizi,
        kapat = kapat,
        onay = remember(ref, baslik) { { sebep -> withContext(Dispatchers.IO) { gizleIslemi(ref, sebep, baslik) } } },
    )
}

@Composable
private fun Satir(saydamlik: Float = 1f, icerik: @Composable RowScope.() -> Unit) {
    // The tint alpha is 0.04·saydamlik + 0.01, so the default of 1 gives 0.05 and 0 still leaves
    // 0.01. Clip comes before background so the tint follows the rounded corners, and padding
    // comes after it so the tint also covers the padded area.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Renk.yazi.copy(alpha = 0.04f * saydamlik + 0.01f)).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = icerik,
    )
}
