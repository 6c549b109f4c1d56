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

@Composable
fun Avatar(basHarf: String, boyut: Dp = 44.dp, renkler: List<Color>? = null, soluk: Boolean = false) {
    // Corner radius grows with size: the default 44.dp gives 13.2.dp corners.
    val sekil = RoundedCornerShape(boyut * 0.30f)
    val altinMi = renkler == null
    Box(
        modifier = Modifier
            .size(boyut)
            .clip(sekil)
            .background(
                when {
                    soluk -> SolidColor(Renk.yuzeyGuclu)
                    altinMi -> altinFirca()
                    else -> Brush.linearGradient(renkler)
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Font size is 36% of the box side, so 44.dp gives 15.84.sp.
        Text(
            text = basHarf,
            color = when {
                soluk -> Renk.soluk
                altinMi -> Renk.altinUstu
                else -> Color.White
            },
            fontSize = (boyut.value * 0.36f).sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}

@Composable
fun Rozet(metin: String, renk: Color) {
    // Dark theme moves the text 45% toward white and light theme 15% toward black, keeping it
    // readable on the tint of the same hue.
    val yazi = if (Tema.koyu) lerp(renk, Color.White, 0.45f) else lerp(renk, Color.Black, 0.15f)
    Text(
        text = metin,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(renk.copy(alpha = if (Tema.koyu) 0.20f else 0.14f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = yazi,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}

@Composable
fun Nokta(renk: Color, boyut: Dp = 8.dp) {
    Box(
        modifier = Modifier
            .size(boyut)
            .clip(CircleShape)
            .background(renk)
    )
}

/** İnce ayırıcı çizgi. */
@Composable
fun Ayirac(atlaSoldan: Dp = 0.dp) {
    // fillMaxWidth fixes the width, so the zero width in size is coerced to full width and only
    // the 0.5.dp height takes effect; the padding before them indents the line from the start.
    Box(
        modifier = Modifier
            .padding(start = atlaSoldan)
            .fillMaxWidth()
            .size(width = 0.dp, height = 0.5.dp)
            .clip(RoundedCornerShape(0.5f))
            .background(Renk.ayrac)
    )
}
