/*
 * Draws one tile of a navigation rail as a fixed-width column: a hover-tinted background, a 40dp
 * icon square with an optional count badge at its corner, and a one-line caption below. The secili
 * flag drives every visual difference (shadow, gradient fill, icon tint, caption colour and
 * weight). Taps go straight to the caller's callback, so the caller owns the selection state.
 */
package dorlelin.ekran

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Renk

// A single rail tile: a hover-aware, clickable card with an icon, an
// optional badge and a caption.
@Composable
private fun RayOgesi(b: Kisim, secili: Boolean, rozet: Int?, tikla: () -> Unit) {
    // Remembered so the same source survives recomposition; hoverable writes hover events into it
    // and collectIsHoveredAsState reads them, so both must share this one instance.
    val kaynak = remember { MutableInteractionSource() }
    // Delegating with by makes the tile recompose whenever hover starts or ends.
    val uzerinde by kaynak.collectIsHoveredAsState()
    // Modifier order matters: clip comes before background and clickable, so the hover tint and
    // ripple get the 14dp rounded corners. Padding comes last, so the 5dp inset stays inside the
    // tappable, tinted area. Selected tiles skip the hover tint.
    Column(
        modifier = Modifier
            .width(68.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (uzerinde && !secili) Renk.yazi.copy(alpha = .06f) else Color.Transparent
            )
            .hoverable(kaynak, enabled = true)
            .clickable(onClick = tikla)
            .padding(vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // The shadow and the clip share this one shape, so the glow follows the gradient's
        // outline.
        val sekil = RoundedCornerShape(12.dp)
        // seçili dolgu — kısmın kendi renginden gradyan
        Box(Modifier.size(40.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .let {
                        // The shadow is added before clip because a later clip would cut it off;
                        // it is coloured with b.renk to match the gradient's start.
                        if (secili) it.shadow(8.dp, sekil, ambientColor = b.renk, spotColor = b.renk)
                        else it
                    }
                    .clip(sekil)
                    .background(
                        if (secili) Brush.linearGradient(listOf(b.renk, b.renk2))
                        else SolidColor(Color.Transparent)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // b.ad serves as the content description, while the visible caption uses b.kisa.
                Icon(b.simge(), b.ad, Modifier.size(21.dp),
                    tint = if (secili) Color.White else Renk.soluk)
            }
            // Rozet — yalnızca sıfırdan büyükse gösterilir
            if (rozet != null && rozet > 0) {
                // TopEnd alignment plus a 6dp right and 4dp up offset pushes the badge partly
                // outside the icon square. RoundedCornerShape(50) means 50 percent corners, giving
                // a pill shape.
                Text(
                    rozet.toString(),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 6.dp, y = (-4).dp)
                        .clip(RoundedCornerShape(50))
                        .background(b.renk)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
        // The tile is fixed at 68dp, so a long caption is cut with an ellipsis rather than
        // wrapping.
        Text(
            b.kisa,
            color = if (secili) Renk.yazi else Renk.soluk,
            fontSize = 10.sp,
            fontWeight = if (secili) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
