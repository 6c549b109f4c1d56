/*
 * The firm's logo: the stored Base64 image when there is one that decodes, else the firm's
 * initials on the gold avatar.
 */
package dorlelin.hesap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.Avatar
import java.util.Base64
import org.jetbrains.skia.Image as SkiaImage

@Composable
fun FirmaLogosu(firma: Firma, size: Dp = 44.dp) {
    val resim = remember(firma.logo) {
        firma.logo.takeIf { it.isNotBlank() }?.let {
            try { SkiaImage.makeFromEncoded(Base64.getDecoder().decode(it)).toComposeImageBitmap() } catch (e: Exception) { null }
        }
    }
    if (resim != null) Image(resim, firma.ad, Modifier.size(size).clip(RoundedCornerShape(size * 0.30f)), contentScale = ContentScale.Crop)
    else Avatar(firma.basHarfler, size)
}
