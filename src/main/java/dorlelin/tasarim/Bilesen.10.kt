/*
 * Small stateless Compose pieces: a clickable visibility icon, a tinted full-width warning box, a
 * bordered note and an uppercase section label. Each gets its text or state from the caller and
 * keeps none itself, while colours come from Renk and icons from Simge.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.TR

/** Görünürlük aç-kapat düğmesi. */
@Composable
fun GozDugmesi(acik: Boolean, degistir: () -> Unit) {
    // The icon and its description are both picked from acik, so they always switch together. clip
    // comes before clickable so the touch ripple stays inside the 20 dp circle.
    Icon(
        imageVector = if (acik) Simge.gozKapali else Simge.goz,
        contentDescription = if (acik) "Gizle" else "Göster",
        modifier = Modifier.size(20.dp).clip(CircleShape).clickable(onClick = degistir),
        tint = Renk.soluk,
    )
}

@Composable
fun Uyari(metin: String, renk: Color = Renk.kirmizi) {
    // clip precedes background so the 12% tint of renk gets rounded corners. padding comes after
    // background so the tint also fills the space around the text.
    Text(
        text = metin,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(renk.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        color = renk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun BilgiNotu(metin: String) {
    Text(
        text = metin,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Renk.altin.copy(alpha = 0.10f))
            .border(1.dp, Renk.altin.copy(alpha = 0.30f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = Renk.yazi.copy(alpha = 0.85f), fontSize = 13.sp,
    )
}

@Composable
fun BolumEtiketi(metin: String, modifier: Modifier = Modifier) {
    // Uppercasing with TR instead of the default locale keeps the label the same on every device.
    Text(
        text = metin.uppercase(TR),
        modifier = modifier,
        color = Renk.soluk, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
    )
}
