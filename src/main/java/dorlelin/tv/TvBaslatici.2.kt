/*
 * Draws a small "TV" chip that keeps polling TvBaslatici for its open state and calls
 * TvBaslatici.ac() when tapped. The text returned by ac() becomes the mesaj state, which is shown
 * in a bubble under the chip until a timer clears it. One effect runs the poll loop for as long as
 * the chip stays on screen, and a second effect, keyed on mesaj, runs the clearing timer.
 */
package dorlelin.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Renk
import kotlinx.coroutines.delay

/** TV düğmesi: açık durumunu yeşil noktayla gösterir, tıklanınca TV uygulamasını açar. */
@Composable
fun TvCipi() {
    // Null means no bubble is shown. remember keeps the value across recompositions, but it is
    // lost when the chip leaves composition.
    var mesaj by remember { mutableStateOf<String?>(null) }

    // Açık durumunu 2 saniyede bir yokla.
    LaunchedEffect(Unit) {
        // The loop never exits by itself. It stops only when the effect's coroutine is cancelled
        // as TvCipi leaves composition, and delay is where that cancellation takes effect.
        while (true) {
            TvBaslatici.durumuYokla()
            delay(2000)
        }
    }

    // Gösterilen mesajı 4 saniye sonra kaldır.
    LaunchedEffect(mesaj) {
        // A new non-null message cancels the running timer and starts a fresh 4 s wait. If the
        // same string is set again, the key does not change and the timer is not reset.
        if (mesaj != null) {
            delay(4000)
            mesaj = null
        }
    }

    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Renk.yazi.copy(alpha = 0.055f))
                .border(1.dp, Renk.altin.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                .clickable { mesaj = TvBaslatici.ac() }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With acik false the row holds only the label, so the chip is narrower by the 8 dp
            // dot plus its 8 dp spacing.
            if (TvBaslatici.acik) {
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Renk.yesil)
                )
            }
            Text("TV", color = Renk.altin, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // The offset moves the bubble 40 dp down from the Box's top centre without changing the
        // Box's measured size, so nearby layout does not shift.
        mesaj?.let { m ->
            Text(
                m,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = 40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Renk.kart)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Renk.soluk,
                fontSize = 11.sp
            )
        }
    }
}
