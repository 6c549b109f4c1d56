/*
 * Shows a preview of a rendered label image inside a rounded, padded surface card. The label's
 * millimetre size fixes the preview's proportions and the caller picks its width. The image is
 * converted once to a Compose bitmap, and a message is shown instead when there is no image.
 */
package dorlelin.etiket

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.Renk
import dorlelin.tasarim.bitmap
import java.awt.image.BufferedImage

// ---------------- önizleme ----------------

@Composable
fun EtiketOnizleme(img: BufferedImage?, a: EtiketAyar, genislik: Dp = 340.dp) {
    // Width over height, for example 100 by 50 mm gives 2.0, so the default 340 dp preview is 170
    // dp tall.
    val oran = (a.genMm / a.yukMm).toFloat()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Renk.yuzey)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on img, so the conversion reruns only when a different image reference arrives,
        // not on every recomposition.
        val ib = remember(img) { img?.bitmap() }
        if (ib != null) {
            // The size comes from genislik and oran, not from the bitmap's pixel size, so the
            // preview keeps the label's proportions. The white fill shows behind any transparent
            // pixels.
            Image(
                bitmap = ib,
                contentDescription = "Etiket önizleme",
                modifier = Modifier
                    .width(genislik)
                    .aspectRatio(oran)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.White),
            )
        } else {
            // Reached when img is null.
            Text("Önizleme oluşturulamadı", color = Renk.soluk)
        }
    }
}
