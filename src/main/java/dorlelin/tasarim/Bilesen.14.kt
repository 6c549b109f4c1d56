/*
 * Draws a modal window frame: a header with an icon box, a one-line title, an optional subtitle
 * and an optional close button, then the caller's content, then a footer row of caller buttons.
 * The window's width comes from genislik and its height is capped at 900dp. Theme colours come
 * from Renk, and the border colour also depends on Tema.koyu.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Model pencere iskeleti ─────────────────────────────────────────
@Composable
fun Pencere(
    baslik: String,
    alt: String = "",
    simge: ImageVector,
    renk: Color = Renk.mor,
    genislik: Dp = 440.dp,
    kapat: () -> Unit,
    renk2: Color? = null,
    kapatilabilir: Boolean = true,
    altKisim: @Composable RowScope.() -> Unit = {},
    icerik: @Composable ColumnScope.() -> Unit
) {
    // One shape serves the shadow, the clip and the border, so all three follow the same 24dp
    // corners.
    val sekil = RoundedCornerShape(24.dp)
    // The shadow comes before the clip so the shadow is not cut off. The padding comes last so it
    // sits inside the border.
    Column(
        Modifier
            .width(genislik)
            .heightIn(max = 900.dp)
            .shadow(40.dp, sekil)
            .clip(sekil)
            .background(Brush.verticalGradient(listOf(Renk.pencere1, Renk.pencere2)))
            .border(1.dp, if (Tema.koyu) Color.White.copy(alpha = 0.11f) else Renk.cizgi, sekil)
            .padding(26.dp)
    ) {
        // Başlık
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            SimgeKutusu(simge, renk, 48.dp, renk2)
            // Weight 1f gives the text the width left over after the icon and the button, so long
            // titles get an ellipsis instead of pushing the button out.
            Column(Modifier.weight(1f)) {
                Text(baslik, color = Renk.yazi, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank or whitespace-only subtitle is skipped, so the header gets shorter.
                if (alt.isNotBlank()) Text(alt, color = Renk.soluk, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // When kapatilabilir is false, no button is drawn and kapat is never called from here.
            if (kapatilabilir) SimgeDugme(Simge.carpi, "Kapat", 36.dp, tikla = { kapat() })
        }
        // Below this, the content column uses weight(1f, fill = false): it takes only the height
        // it needs, and it scrolls only once the 900dp cap would otherwise push out the footer.
        Spacer(Modifier.height(20.dp))
        // içerik — uzun olursa kaydırılır
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) { icerik() }
        // alt düğmeler
        Row(Modifier.fillMaxWidth().padding(top = 22.dp), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            // The footer stays visible whatever the content's height, and its buttons line up to
            // the right with 10dp gaps.
            altKisim()
        }
    }
}
