/*
 * Renders a reusable Compose button whose hover state, tracked through one remembered interaction
 * source, picks the gradient from altinFirca, while the etkin flag controls colours, click
 * handling and the text colour used by every child.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Gold button with a hover-aware background, an optional icon and an optional key hint.
// When disabled it uses a plain surface colour and ignores clicks.
@Composable
fun AltinDugme(
    metin: String,
    simge: ImageVector? = null,
    tus: String? = null,
    modifier: Modifier = Modifier,
    etkin: Boolean = true,
    tikla: () -> Unit,
) {
    // Remembered so the same source survives recomposition; a fresh one each time would lose the
    // tracked hover state.
    val source = remember { MutableInteractionSource() }
    // hoverable is attached even when disabled, so this still updates then, but the disabled
    // background ignores it.
    val uzerinde by source.collectIsHoveredAsState()
    val yazi = Renk.altinUstu
    // Modifier order matters: clip comes before background so the fill takes the rounded shape,
    // and padding comes last so the clickable and tinted area includes it.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (etkin) altinFirca(uzerinde) else SolidColor(Renk.yuzeyGuclu)
            )
            .hoverable(source)
            .then(if (etkin) Modifier.clickable(onClick = tikla) else Modifier)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Computed once and shared by the icon, label and key hint so they always match.
        val y = if (etkin) yazi else Renk.soluk
        simge?.let {
            Icon(it, contentDescription = null, modifier = Modifier.size(18.dp), tint = y)
        }
        // maxLines = 1 keeps the label on a single line.
        Text(
            metin, color = y, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1
        )
        tus?.let {
            // Both alphas come from y, so a disabled button shows the hint in Renk.soluk at 0.7
            // and its border at 0.3.
            Text(
                it,
                color = y.copy(alpha = .7f),
                fontSize = 10.sp,
                maxLines = 1,
                modifier = Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .border(1.dp, y.copy(alpha = .3f), RoundedCornerShape(5.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp)
            )
        }
    }
}
