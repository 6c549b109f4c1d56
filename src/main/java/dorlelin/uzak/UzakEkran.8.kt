/*
 * Renders the body of a remote-access consent prompt from a UzakIstek; the caller owns the two
 * MutableState flags, and the toggles here only flip them, so the caller reads the user's final
 * choices from those same states.
 */
package dorlelin.uzak

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Isaret
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart

// Content of the remote permission window: the status card with the name and address, the
// warning text and the three permission toggles.
@Composable
private fun UzakIzinPenceresiIcerik(ist: UzakIstek, kontrol: MutableState<Boolean>, pano: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .kart(if (ist.dogrulandi) Renk.yesil else Renk.turuncu, 14.dp)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A blank or whitespace-only name is shown as a fallback label rather than an empty
            // heading.
            Text(ist.ad.ifBlank { "Adı bilinmiyor" }, color = Renk.yazi, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                if (ist.dogrulandi) "✓ Doğrulanmış Ay Pro hesabı" else "Doğrulanmamış (hesapsız bağlanıyor)",
                color = if (ist.dogrulandi) Renk.yesil else Renk.turuncu, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
            // With a blank ip the address row is left out entirely.
            if (ist.ip.isNotBlank()) Text("Adres: ${ist.ip}", color = Renk.soluk, fontSize = 12.sp)
        }

        Uyari("Tanımadığınız birine izin vermeyin. Kendini banka, kargo, operatör ya da devlet görevlisi diye tanıtıp bağlanmak isteyenler dolandırıcı olabilir.", Renk.turuncu)

        // Always shown as on, with an empty handler, so tapping it changes nothing.
        Isaret(true, "Ekranımı görsün", "Bağlantı için gerekli") {}
        // Each tap negates the caller's state in place.
        Isaret(kontrol.value, "Fare ve klavyemi kullansın", "Kapalıysa yalnız izler") { kontrol.value = !kontrol.value }
        Isaret(pano.value, "Panoyu paylaşsın", "Kopyalanan yazılar iki bilgisayar arasında geçer") { pano.value = !pano.value }
    }
}
