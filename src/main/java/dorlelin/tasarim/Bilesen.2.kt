/*
 * Small stateless Compose pieces for the design layer: a gold gradient brush, a rounded-square
 * initials avatar, a pill-shaped tag, a round dot and a thin divider. Colors come from Renk, and
 * Tema.koyu switches the light and dark tints. Avatar falls back to altinFirca when no colors are
 * given, so both share the gold palette.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The three gold stops run from the origin to (300, 300) px, so on larger elements the last stop
 * fills everything past that point; z reverses their order.
 */
fun altinFirca(z: Boolean = false): Brush {
    val renkler = listOf(Renk.altin, Renk.altinSicak, Renk.altinPasif)
    return Brush.linearGradient(
        colors = if (z) renkler.reversed() else renkler,
        start = Offset.Zero,
        end = Offset(300f, 300f)
    )
}
