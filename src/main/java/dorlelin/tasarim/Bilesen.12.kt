/*
 * Builds a full-screen dialog with a Compose `Dialog`. It layers a nearly opaque backdrop, an
 * optional bar pinned to the bottom and a centred rounded card. The card holds a header with an
 * icon tile, a title, an optional subtitle and a close mark, then a divider and the caller's
 * content column. Colours come from `Tema.renkler`, and the `kapatilabilir` flag governs both
 * system dismiss requests and the visible close mark. A private modifier draws two radial glows
 * behind content, but only when `Tema.koyu` is true.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import kotlin.collections.listOf


// =============================================================================
// PENCERE (DIALOG) — yarı saydam örtü + her türlü ekrana ortalanan kart
// =============================================================================


@Composable
fun Pencere(
    baslik: String,
    alt: String,
    simge: ImageVector,
    renk: Color,
    genislik: Dp,
    kapat: () -> Unit,
    renk2: Color? = null,
    kapatilabilir: Boolean = true,
    altKisim: (@Composable RowScope.() -> Unit)? = {},
    icerik: @Composable ColumnScope.() -> Unit
) {
    // Keyed on both `kapatilabilir` and `kapat`, so the lambda is rebuilt when either changes.
    // Back presses and outside taps reach `kapat` only when `kapatilabilir` is true.
    val kapatKurali = remember(kapatilabilir, kapat) {
        { if (kapatilabilir) kapat() }
    }

    // Turning off the platform default width lets the dialog window span the screen, so the Box
    // below can cover it and do its own centring.
    Dialog(
        onDismissRequest = kapatKurali,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        val c = Tema.renkler

        // The background comes before the inset paddings, so the backdrop also covers the status
        // bar, navigation bar and keyboard areas. Only the children are kept clear of them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            c.zemin.copy(alpha = 0.96f),
                            c.zemin.copy(alpha = 0.98f)
                        )
                    )
                )
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
        ) {
            // Only an explicit null removes the bar. The default is an empty lambda, which still
            // draws the 6dp padded strip in `kenarlik`.
            if (altKisim != null) {
                // This Row is the first child, so the card Box below draws over it wherever the
                // two overlap.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(2.dp))
                        .background(c.kenarlik)
                        .padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    content = altKisim
                )
            }
            // `contentAlignment` centres the card both ways, with 28dp of margin on the left and
            // right.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 28.dp)
                    .widthIn(max = 460.dp),
                contentAlignment = Alignment.Center
            ) {
                // `wrapContentHeight` drops the minimum height to zero, so the card sizes to its
                // content up to twice `genislik`. For example, `genislik` = 300dp caps the height
                // at 600dp.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .widthIn(max = genislik)
                        .heightIn(max = genislik * 2),
                    shape = RoundedCornerShape(16.dp),
                    color = c.yuzey,
                    border = androidx.compose.foundation.BorderStroke(1.dp, c.kenarlik),
                    shadowElevation = 4.dp
                ) {
                    Column {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(
                                    width = 0.dp,
                                    color = Color.Transparent
                                )
                                .padding(
                                    horizontal = 16.dp,
                                    vertical = 12.dp
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The tile fades from `renk` at 15% alpha to `renk2` at 9% and is
                            // bordered in `renk2` at 28%. When `renk2` is null, `renk` fills both
                            // roles and the tile is one hue.
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        Brush.linearGradient(
                                            listOf(
                                                renk.copy(alpha = 0.15f),
                                                (renk2
                                                    ?: renk).copy(alpha = 0.09f)
                                            )
                                        )
                                    )
                                    .border(
                                        1.dp,
                                        (renk2 ?: renk).copy(alpha = 0.28f),
                                        RoundedCornerShape(10.dp)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // A null content description marks the icon as decorative, so the
                                // title text carries the meaning.
                                Icon(
                                    simge,
                                    null,
                                    tint = renk,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                            // `weight(1f)` gives the text all leftover width, which pushes the
                            // close mark to the row's end.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    baslik,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = c.yazi
                                )
                                // A blank or whitespace-only `alt` leaves the header with the
                                // title alone.
                                if (alt.isNotBlank()) Text(
                                    alt,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = c.yazi3
                                )
                            }
                            if (kapatilabilir)
                                // `clip` comes before `clickable` so the ripple is rounded. The
                                // padding after `clickable` lies inside the touch area, which
                                // enlarges the tap target around the glyph.
                                Text(
                                    "✕",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = c.yazi2,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable{ kapat() }
                                        .padding(6.dp)
                                )
                        }
                        HorizontalDivider(color = c.kenarlik)
                        // Caller content is laid out in a ColumnScope with 16dp padding and 12dp
                        // between children.
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            content = icerik
                        )

                    }
                }
            }
        }
    }
}


// Koyu temada arka plana iki yumuşak ışık halkası çizer
private fun zemin(vurgu: Color): Modifier = Modifier.drawBehind {
    // In the light theme the modifier draws nothing at all.
    if (!Tema.koyu) return@drawBehind
    // The radius is 0.75 of the shorter side, and the centre sits on the top edge at 12% of the
    // width. For a 400×800 area that gives radius 300 at (48, 0). The gradient radius equals the
    // circle radius, so the glow fades to transparent exactly at the rim.
    val yer = size.minDimension * 0.75f
    val merkez = Offset(size.width * 0.12f, 0f)
    drawCircle(
        brush = Brush.radialGradient(listOf(vurgu.copy(alpha = 0.20f), Color.Transparent), merkez, yer),
        radius = yer, center = merkez
    )
    // The second glow is centred on the bottom edge at 96% of the width, with radius 0.7 of the
    // shorter side. For 400×800 that gives radius 280 at (384, 800), drawn in a fixed colour at
    // 10% alpha.
    val ber = size.minDimension * 0.7f
    val m2 = Offset(size.width * 0.96f, size.height)
    drawCircle(
        brush = Brush.radialGradient(
            listOf(Color(0xFFFFAA3C).copy(alpha = 0.10f), Color.Transparent), m2, ber
        ),
        radius = ber, center = m2
    )
}
