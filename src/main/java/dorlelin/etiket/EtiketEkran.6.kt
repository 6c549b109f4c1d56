/*
 * Renders the bottom button row and the body of the label print window, and the printer choice in
 * label settings. Shared MutableState holders for the printing flag, status text and error flag
 * are passed to helper functions that read and change them. The print button is disabled while the
 * printing flag is set. The status message is shown red or green according to the error flag.
 */
package dorlelin.etiket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.veri.Vt
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope

// Composable content of the label print window and of the label settings,
// plus the small callbacks they use.
@Composable
internal fun penceresiAltSatir(
    kapat: () -> Unit, kapsam: CoroutineScope,
    yazdir: (EtiketAyar) -> Unit, a: EtiketAyar,
    yaziliyor: MutableState<Boolean>, durum: MutableState<String?>, hata: MutableState<Boolean>
) {
    CamDugme("Kapat", onClick = { penceresiKapatma(kapat, yaziliyor) })
    // The label and the enabled state both read the same printing flag, so the button stays
    // disabled until that flag is cleared.
    AltinDugme(
        if (penceresiYaziliyor(yaziliyor)) "Yazdırılıyor…" else "Yazdır", Simge.yazdir,
        enabled = !penceresiYaziliyor(yaziliyor),
        onClick = { penceresiYazdir(kapsam, yaziliyor, durum, hata, a, yazdir) })
}

@Composable
internal fun penceresiIcerik(
    img: BufferedImage?, a: EtiketAyar,
    durum: MutableState<String?>, hata: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        EtiketOnizleme(img, a)
        Text(
            "${etiketAyarOzeti(a)} — Ayarlar › Etiket'ten değiştirilir.",
            color = Renk.soluk, fontSize = 12.sp
        )
        // Nothing is shown while the status is null.
        penceresiDurum(durum)?.let {
            Uyari(it, if (penceresiHata(hata)) Renk.kirmizi else Renk.yesil)
        }
    }
}

@Composable
internal fun ayarlariYaziciSatiri(y: String, a: MutableState<EtiketAyar>) {
    // Unselected names get leading spaces so they line up roughly with the check-marked selected
    // printer.
    Text((if (y == ayarlariAyar(a).yazici) "✓ " else "    ") + y)
}

internal fun ayarlariYaziciSec(
    y: String, a: MutableState<EtiketAyar>, vt: Vt,
    tur: MutableState<EtiketTuru>,
    yaziciMenu: MutableState<Boolean>
) {
    // copy keeps every other label setting and replaces only the printer before the change is
    // applied.
    ayarlariDegistir(vt, a, tur, ayarlariAyar(a).copy(yazici = y))
    ayarlariYaziciMenuAyarla(yaziciMenu, false)
}
