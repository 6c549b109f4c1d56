/*
 * Draws a rounded, bordered, clickable button whose fill tracks pointer hover, taking dark-mode
 * and colour choices from the shared Tema and Renk values.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Button whose background gets stronger on hover; an optional icon precedes the text.
@Composable
fun CamDugme(
    metin: String,
    simge: ImageVector? = null,
    modifier: Modifier = Modifier,
    tikla: () -> Unit
) {
    // The source is remembered so hover state survives recomposition; hoverable below feeds it.
    val kaynak = remember { MutableInteractionSource() }
    val uzerinde = kaynak.collectIsHoveredAsState()
    // Fill is the text colour at low alpha, so hovering doubles it from 0.055 to 0.11.
    val arkaPlan = if (uzerinde.value) 0.11f else 0.055f
    val kenar = if (Tema.koyu) Color.White.copy(alpha = 0.10f) else Renk.cizgi
    // Order matters: clip comes before background and clickable so fill and ripple stay rounded,
    // and padding comes last so the padded area is clickable.
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Renk.yazi.copy(alpha = arkaPlan))
            .border(1.dp, kenar, RoundedCornerShape(14.dp))
            .hoverable(kaynak)
            .clickable(onClick = tikla)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so the text beside it names the button.
        if (simge != null) Icon(simge, null, Modifier.size(17.dp), tint = Renk.yazi.copy(alpha = 0.85f))
        // With maxLines = 1, longer labels are cut rather than wrapped.
        Text(metin, color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
