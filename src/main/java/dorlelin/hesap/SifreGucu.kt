/*
 * Password strength meter: a four-part bar and a word, from length and the kinds of characters used.
 */
package dorlelin.hesap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Renk

@Composable
fun SifreGucu(sifre: String, modifier: Modifier = Modifier) {
    val cesit = listOf(sifre.any { it.isLowerCase() }, sifre.any { it.isUpperCase() }, sifre.any { it.isDigit() },
        sifre.any { !it.isLetterOrDigit() }).count { it }
    val puan = when {
        sifre.length < 4 -> 0
        sifre.length < 8 -> if (cesit >= 2) 2 else 1
        else -> if (cesit >= 3) 3 else 2
    } + if (sifre.length >= 12 && cesit >= 3) 1 else 0
    val (ad, renk) = when (puan) {
        0 -> "Çok zayıf" to Renk.kirmizi
        1 -> "Zayıf" to Renk.kirmizi
        2 -> "Orta" to Renk.altin
        3 -> "İyi" to Renk.yesil
        else -> "Güçlü" to Renk.yesil
    }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(4) { i ->
            Box(Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(3.dp))
                .background(if (i < puan.coerceAtLeast(1)) renk else Renk.yazi.copy(alpha = .1f)))
        }
        Text(ad, color = renk, fontSize = 11.sp)
    }
}
