/*
 * Draws a tappable checkbox row: a rounded square that fills with the gold brush and shows a tick
 * when checked, next to a title and an optional dimmer subtitle. The caller owns the checked
 * state, so the box changes only when the caller passes a new isaretli after tikla runs.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Isaret(
    isaretli: Boolean,
    metin: String,
    alt: String? = null,
    kalin: Boolean = true,
    tikla: () -> Unit
) {
    // Clipping before clickable keeps the press ripple inside the rounded corners, and padding
    // after clickable keeps the vertical inset within the tappable area.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable{tikla()}.padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The 1dp top padding lines the box up with the first text line, because the row aligns
        // children to the top.
        Box(
            modifier = Modifier
                .padding(top = 1.dp)
                .size(22.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(if (isaretli) altinFirca() else SolidColor(Renk.yazi.copy(0.06f)))
                .border(1.dp, if (isaretli) Color.Transparent else Renk.yazi.copy(0.25f), RoundedCornerShape(7.dp)),
            contentAlignment = Alignment.Center
        ) {
            if (isaretli) Icon(Simge.tik, null, modifier = Modifier.size(15.dp), tint = Renk.altinUstu)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(metin, color = Renk.yazi, fontSize = 14.sp, fontWeight = if (kalin) FontWeight.Bold else FontWeight.Normal)
            // The subtitle line is added only when alt is non-null, so the row is shorter without
            // it.
            if (alt != null) Text(alt, color = Renk.soluk, fontSize = 12.sp)
        }
    }
}
