/*
 * Screens get their styling from Modifier extensions and one composable. zemin paints the
 * Renk.zemin fill and, only in dark mode, three soft radial glows. kart clips to a rounded shape,
 * fills it, may add an accent glow in dark mode, and then draws a border. altinFirca picks a
 * two-stop gradient by theme and the uzerinde flag. SimgeKutusu draws a shadowed gradient tile
 * with a centred white icon. Every function reads Tema.koyu when it is called, so the result
 * follows the theme at that moment.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/* --- Arka plan ---------------------------------------------------- */

fun Modifier.zemin(vurgu: Color = Renk.mor): Modifier = this
    .background(Renk.zemin)
    .drawBehind {
        // In light mode only the flat Renk.zemin fill shows; the glows exist only when Tema.koyu
        // is true.
        if (Tema.koyu) {
            // All glow radii scale from the shorter side, so a 400 by 800 area gives radii of 240,
            // 220 and 200.
            val kisa = size.minDimension
            // Each glow fades from a translucent colour at its centre to transparent at its
            // radius, so overlapping glows blend softly.
            drawRect(Brush.radialGradient(
                listOf(vurgu.copy(alpha = 0.30f), Color.Transparent),
                center = Offset(size.width * 0.14f, size.height * 0.04f),
                radius = kisa * 0.6f,
            ))
            drawRect(Brush.radialGradient(
                listOf(Color(0xFFFF4D8D).copy(alpha = 0.12f), Color.Transparent),
                center = Offset(size.width * 0.95f, size.height * 0.88f),
                radius = kisa * 0.55f,
            ))
            drawRect(Brush.radialGradient(
                listOf(Color(0xFF22D3EE).copy(alpha = 0.08f), Color.Transparent),
                center = Offset(size.width * 0.96f, size.height * 0.18f),
                radius = kisa * 0.5f,
            ))
        }
    }

fun Modifier.kart(vurgu: Color? = null, kose: Dp = 20.dp): Modifier {
    // The same shape feeds both clip and border, so the outline follows the clipped corners
    // exactly.
    val sekil = RoundedCornerShape(kose)
    // Clipping first keeps the fill and glow inside the rounded corners, and the border comes last
    // so it is drawn over them.
    return this
        .clip(sekil)
        .background(
            if (Tema.koyu)
                Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.055f), Color.White.copy(alpha = 0.025f)),
                )
            else
                SolidColor(Color(0xFFFFFFFF)),
        )
        .let { dis ->
            // Koyu modda vurgu rengi kartın arkasına hafif bir ışıltı olarak çizilir.
            if (vurgu != null && Tema.koyu)
                // The centre lies above the card, so only the lower rim of the glow is visible; a
                // 300 by 100 card gets centre (264, -25) and radius 225.
                dis.drawBehind {
                    drawRect(
                        Brush.radialGradient(
                            listOf(vurgu.copy(alpha = 0.16f), Color.Transparent),
                            center = Offset(size.width * 0.88f, -size.height * 0.25f),
                            radius = size.maxDimension * 0.75f,
                        ),
                    )
                }
            else dis
        }
        .border(
            1.dp,
            if (Tema.koyu) Color.White.copy(alpha = 0.085f) else Renk.cizgi,
            sekil,
        )
}

/* --- Vurgular ----------------------------------------------------- */

/**
 * Altın fırçası; koyu modda daha açık, açık modda daha koyu tonlar döner.
 */
fun altinFirca(uzerinde: Boolean = false): Brush = Brush.linearGradient(
    if (Tema.koyu)
        listOf(
            if (uzerinde) Color(0xFFFFE2A6) else Color(0xFFF6D38A),
            Color(0xFFD99A3A),
        )
    else
        // Açık modda iki ton da daha koyu.
        listOf(
            if (uzerinde) Color(0xFFC98A2B) else Color(0xFFB7791F),
            Color(0xFF975A16),
        ),
)

@Composable
fun SimgeKutusu(
    simge: ImageVector,
    renk: Color,
    boyut: Dp = 48.dp,
    renk2: Color? = null,
) {
    // The corner radius is 30% of the tile size, so a 48dp tile gets 14.4dp corners.
    val sekil = RoundedCornerShape(boyut * 0.3f)
    // The shadow is tinted with renk and applied before clip, so it is not cut away. The fill runs
    // from renk lightened 10% toward white to renk2, or to renk darkened 22% toward black when
    // renk2 is null.
    Box(
        Modifier
            .size(boyut)
            .shadow(10.dp, sekil, ambientColor = renk, spotColor = renk)
            .clip(sekil)
            .background(
                Brush.linearGradient(
                    listOf(lerp(renk, Color.White, 0.1f), renk2 ?: lerp(renk, Color.Black, 0.22f)),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is always white and half the tile size, 24dp in a 48dp tile, with no content
        // description.
        Icon(simge, null, Modifier.size(boyut * 0.5f), Color.White)
    }
}
