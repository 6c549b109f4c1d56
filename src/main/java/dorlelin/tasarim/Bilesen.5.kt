/*
 * Builds a rounded, 44 dp tall button row whose background is a two-stop linear gradient from r1
 * to r2 when enabled, or a flat Renk.cizgi fill when disabled. Hover state from one interaction
 * source both brightens the gradient's first stop and, in dark theme, raises the r1-tinted shadow.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a gradient, hover-aware button with an optional icon and a label.
@Composable
fun DegradeDugme(
    metin: String,
    simge: ImageVector?,
    r1: Color,
    r2: Color,
    etkin: Boolean = true,
    modifier: Modifier = Modifier,
    tikla: () -> Unit
) {
    // Hover takibi: üzerine gelince fırça hafifçe açılır.
    val kaynak = remember { MutableInteractionSource() }
    // The hoverable modifier further down reports into this same source, and without it this would
    // never turn true.
    val uzerinde by kaynak.collectIsHoveredAsState()
    // One shape is shared by the shadow and the clip, so the glow outline matches the rounded
    // background.
    val sekil = RoundedCornerShape(12.dp)

    // Modifier order matters here. The shadow comes before the clip so it can fall outside the
    // clipped bounds. The clip comes before the background so the gradient gets rounded corners.
    // Padding comes last, so it insets only the content and not the fill or click area. On hover,
    // r1 moves 12% toward white, so a pure black r1 starts at about 0.12 per channel.
    Row(
        modifier
            .height(44.dp)
            // Koyu temada renkli dış gölge = "parlama" etkisi.
            .then(
                if (etkin && Tema.koyu)
                    Modifier.shadow(
                        elevation = if (uzerinde) 12.dp else 6.dp,
                        shape = sekil,
                        ambientColor = r1,
                        spotColor = r1
                    )
                else Modifier
            )
            // Arka planı ve içeriği yuvarlak köşelere kırp.
            .clip(sekil)
            .background(
                if (etkin)
                    Brush.linearGradient(
                        listOf(
                            if (uzerinde) lerp(r1, Color.White, 0.12f)
                            else r1,
                            r2
                        )
                    )
                else SolidColor(Renk.cizgi)
            )
            .hoverable(kaynak)
            .then(if (etkin) Modifier.clickable { tikla() } else Modifier)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A single content color serves both the icon and the label: white on the gradient, or
        // Renk.soluk on the disabled fill.
        val icerik = if (etkin) Color.White else Renk.soluk
        // The icon has no content description, so the text label carries the meaning. The 7 dp gap
        // is placed only between children that are present.
        if (simge != null) Icon(simge, null, Modifier.size(18.dp), tint = icerik)
        // The one-line limit keeps the label inside the fixed 44 dp height, so longer text is cut
        // off rather than wrapping.
        Text(
            metin,
            color = icerik,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
