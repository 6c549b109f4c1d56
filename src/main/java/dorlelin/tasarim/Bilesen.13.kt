/*
 * Compose helpers for a suggestion field: a glow modifier for cards, plus handlers that keep
 * caller-owned focus, menu-open and highlighted-index states in step. Losing focus closes the
 * menu, typing reopens it and clears the highlight, and choosing an entry reports it, closes the
 * menu and clears the highlight.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Soft radial glow in the accent colour, centred just outside the card's top-right corner.
private fun Modifier.kartParilti(vurgu: Color): Modifier = drawBehind {
            // The same 220 dp radius bounds the gradient and the circle, so the glow fades to
            // transparent right at the circle's edge.
            val r = 220.dp.toPx()
            // With the centre 30 dp inside the right edge and 40 dp above the top, only the glow's
            // lower-left part lands on the card.
            drawCircle(
                Brush.radialGradient(listOf(vurgu.copy(alpha = 0.26f), Color.Transparent), Offset(size.width - 30.dp.toPx(), -40.dp.toPx()), r), r, Offset(size.width - 30.dp.toPx(), -40.dp.toPx()))
        }


// Tracks focus; losing focus closes the suggestion menu.
private fun alanOdakDegisti(odaktaBit: MutableState<Boolean>, acikBit: MutableState<Boolean>, fs: FocusState) {
    odaktaBit.value = fs.isFocused
    // Gaining focus leaves the menu state unchanged.
    if (!fs.isFocused) acikBit.value = false
}

// Typing reopens the suggestion menu and clears the highlighted suggestion.
private fun alanMetinDegisti(degisti: (String) -> Unit, acikBit: MutableState<Boolean>, seciliIdx: MutableState<Int>, metin: String) {
    degisti(metin)
    acikBit.value = true
    // -1 means no entry is highlighted, since menu indices start at 0.
    seciliIdx.value = -1
}

// Menu entries for the filtered suggestions; the highlighted one is bold on a gold tint.
@Composable
private fun ColumnScope.alanFiltreliSecenekler(filtreli: List<String>, degisti: (String) -> Unit, seciliIdx: MutableState<Int>, acikBit: MutableState<Boolean>) {
    // Each entry's click lambda is remembered per callback and option.
    filtreli.forEachIndexed { idx, o ->
        val tikla = remember(degisti, o) { { degisti(o); acikBit.value = false; seciliIdx.value = -1 } }
        DropdownMenuItem(
            text = { Text(o, fontWeight = if (idx == seciliIdx.value) FontWeight.Bold else FontWeight.Normal) }, onClick = tikla,
            modifier = if (idx == seciliIdx.value) Modifier.background(Renk.altin.copy(alpha = 0.15f)) else Modifier
        )
    }
}
