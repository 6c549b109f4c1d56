/*
 * Draws a pill-shaped on/off switch whose track and knob colours follow acik. It holds no state
 * and only reports taps through tikla, so the caller must flip acik for the knob to move.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

/// DorleLin'ya özel küçük altın açık-kapalı anahtar; düğme açıkken sağa, kapalıyken sola yaslanır.
@Composable
fun Anahtar(acik: Boolean, tikla: () -> Unit) {
    // The 3.dp padding inside the 46 by 26 track leaves a 40 by 20 area, so the 20.dp knob fills
    // its height and shifts 20.dp between start and end.
    Box(
        Modifier.size(46.dp, 26.dp).clip(RoundedCornerShape(50))
            .background(if (acik) altinFirca() else SolidColor(Renk.yazi.copy(alpha = 0.14f)))
            .clickable(onClick = tikla).padding(3.dp),
        contentAlignment = if (acik) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(
            Modifier.size(20.dp).clip(CircleShape)
                .background(if (acik) Renk.altinUstu else Renk.yazi.copy(alpha = 0.45f))
        )
    }
}
