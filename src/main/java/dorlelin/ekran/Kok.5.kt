/*
 * Draws a tappable chip with the current session user's avatar, first name and role, and opens an
 * account menu through a local flag.
 */
package dorlelin.ekran

import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Oturum
import dorlelin.tasarim.Avatar
import dorlelin.tasarim.Renk
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable

@Composable
fun OturumCipi(depo: HesapDeposu) {
    // Returns early and emits nothing while Oturum.kullanici is null, so the chip appears only
    // when a user is set.
    val k = Oturum.kullanici ?: return
    // Kept with remember so the open state survives recomposition; it starts closed.
    var menu by remember { mutableStateOf(false) }
    Box {
        // Clip comes before clickable, so the click ripple keeps the rounded shape; tapping
        // anywhere in the row sets menu to true.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Renk.yazi.copy(alpha = 0.055f))
                .clickable { menu = true }
                .padding(start = 6.dp, end = 14.dp, top = 6.dp, bottom = 6.dp)
        ) {
            Avatar(k.basHarfler, 32.dp, k.renkler)
            Column {
                // maxLines = 1 here and on the role keeps long text from growing the chip's
                // height.
                Text(k.ilkAd, color = Renk.yazi, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(k.rol.ad, color = Renk.soluk, fontSize = 11.sp, maxLines = 1)
            }
        }
        // Gets the flag and a callback that resets it to false, so only the menu closes itself.
        OturumMenusu(depo, menu) { menu = false }
    }
}
