/*
 * Renders the remote-session UI from the shared UzakAna state: a consent dialog while an incoming
 * request (teklif) is pending, and a red top strip while someone is watching. The dialog replies
 * through UzakAna.cevapla, and the strip reads izleyen, izleyenAd, kontrolIzni and okunmamis on
 * each recomposition. Whether the chat is open is kept only in local remembered state, so it
 * resets whenever the strip leaves composition.
 */
package dorlelin.uzak

import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun UzakIzinPenceresi() {
    // Nothing is drawn unless a request is pending; a null teklif returns before any dialog is
    // built.
    val teklif = UzakAna.teklif ?: return
    val ad = teklif.ifBlank { "Biri" }
    // Dismissing counts as a refusal with no control, while picking an option accepts and passes
    // that option's Boolean as the control grant; default index 1 preselects granting control.
    Pencere(
        baslik = "Uzaktan bağlantı",
        altSecenekler = listOf("Göremesin" to false, "Kontrol etmesine de izin ver" to true),
        varsayilan = 1,
        ikon = Simge.sunucu,
        parlak = Renk.altin,
        driedGenislik = 340,
        onKapat = { UzakAna.cevapla(false, false) },
    ) { izinVer ->
        UzakAna.cevapla(true, izinVer)
    }
    Paragraf(
        "$ad telefonunuz için uzaktan bağlanmak istiyor. Size uzak kaynaklardan " +
            "ulaşan biri olacak. İstemediğinizde \"Uzak bağlantı\" kapısı buradan " +
            "her an yönetilir.",
        dolgu = 16,
    )
}
