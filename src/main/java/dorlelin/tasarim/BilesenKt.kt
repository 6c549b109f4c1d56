/*
 * Draws a tappable settings row: a rounded surface, two text lines that fill the free width, and a
 * trailing Anahtar whose state comes from the caller.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row-shaped list item that pairs a title and a subtitle with a switch.
@Composable
fun AnahtarSatiri(
    baslik: String,
    alt: String,
    acik: Boolean,
    modifier: Modifier = Modifier,
    tikla: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and ripple keep the 12dp corners;
    // padding comes last so the whole padded area takes taps.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Renk.yuzey)
            .clickable(onClick = tikla)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // weight(1f) gives the text all the width Anahtar leaves, so long text is cut short rather
        // than pushing Anahtar out of the row.
        Column(Modifier.weight(1f)) {
            Text(baslik, color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(alt, color = Renk.soluk, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The row and Anahtar share tikla, and acik is never changed here, so the caller must flip
        // it.
        Anahtar(acik = acik, tikla = tikla)
    }
}
