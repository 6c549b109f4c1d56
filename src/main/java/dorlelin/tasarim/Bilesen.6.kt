/*
 * Draws a small rounded icon button that runs a callback on click and brightens its background
 * while the pointer hovers over it.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Üzerine gelince görünür tepkisi olan küçük simge düğmesi. */
@Composable
fun SimgeDugme(simge: ImageVector, aciklama: String, boyut: Dp = 38.dp, renk: Color = Renk.Soluk, tikla: () -> Unit) {
    // Remembered so the same source survives recomposition. A new one on each pass would drop the
    // hover state it tracks.
    val kaynak = remember { MutableInteractionSource() }
    // Becomes true while the hoverable modifier reports a hover on kaynak. Each change recomposes,
    // which moves the background alpha from 0.05 to 0.10.
    val uzerinde by kaynak.collectIsHoveredAsState()
    // Clip comes before background and clickable so that the tint and the click feedback keep the
    // 11.dp corners.
    Box(
        modifier = Modifier.size(boyut).clip(RoundedCornerShape(11.dp))
            .background(Renk.Yazi.copy(alpha = if (uzerinde) 0.10f else 0.05f))
            .hoverable(interactionSource = kaynak)
            .clickable(onClick = tikla),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes half the button size, for example 19.dp for the default 38.dp.
        Icon(imageVector = simge, contentDescription = aciklama, tint = renk, modifier = Modifier.size(boyut * 0.5f))
    }
}
