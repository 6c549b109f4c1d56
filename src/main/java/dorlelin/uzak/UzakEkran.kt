/*
 * Draws a small rounded chip reading "Uzaktan bağlantı" whose tap sets a local flag that composes
 * UzakPenceresi, and the window's callback clears that flag again. While UzakAna.acik is true, a
 * status dot precedes the text, red when UzakAna.izleyen is true and green otherwise.
 */
package dorlelin.uzak

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Renk

/*
 * UzakEkran — uzaktan bağlantı ekranı.
 *
 * Küçük bir çip gösterilir; dokununca uzaktan bağlantı penceresi açılır.
 */

/** Kodu üçerli gruplara bölüp aralarına boşluk koyar. */
private fun kodBicimi(k: String): String =
    k.chunked(3).joinToString(" ")

@Composable
fun UzakCipi() {
    // The chip keeps its own window flag, separate from UzakAna.acik. It starts false so the
    // window is closed, and remember keeps it across recompositions.
    var acik by remember { mutableStateOf(false) }
    // Clip comes before background and clickable so the fill and ripple stay inside the rounded
    // corners. Padding comes after clickable so the padded area is also tappable.
    Row(modifier = Modifier
        .clip(RoundedCornerShape(12.dp))
        .background(Renk.yazi.copy(alpha = .055f))
        .border(1.dp, Renk.altin.copy(alpha = .35f), RoundedCornerShape(12.dp))
        .clickable { acik = true }
        .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bağlantı açıkken durum noktası: izleyen varsa kırmızı, yoksa yeşil
        if (UzakAna.acik) {
            // A 4.dp corner radius on an 8.dp box is half its side, giving a round dot.
            Box(modifier = Modifier
                .size(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (UzakAna.izleyen) Renk.kirmizi else Renk.yesil))
        }
        Text(text = "Uzaktan bağlantı", color = Renk.altin, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    // The window is composed after the Row, outside the chip's layout.
    if (acik) UzakPenceresi { acik = false }
}

/**
 * The kapat callback is the only path that sets the chip's flag back to false.
 */
@Composable
private fun UzakPenceresi(kapat: () -> Unit) {
}
