/*
 * Builds the parts of a label settings screen: printer menu items, DPI and band or frame chips,
 * size chips and on/off toggles. Each control reads the current EtiketAyar through ayarOku(a),
 * copies it with one field changed and passes it with vt and tur to degistir, so every control
 * works on the shared state a. Click lambdas are wrapped in remember, keyed on the values they
 * capture, so they are rebuilt only when those keys change.
 */
package dorlelin.etiket

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dorlelin.ekran.Kisim
import dorlelin.tasarim.Cip
import dorlelin.veri.Vt

@Composable
private fun ColumnScope.yaziciMenuItems(
    yaziciListesi: List<String>,
    yaziciMenu: MutableState<Boolean>,
    vt: Vt,
    a: MutableState<EtiketAyar>,
    tur: MutableState<EtiketTuru>
) {
    // Yazıcı yoksa yalnızca menüyü kapatan bir öğe gösterilir
    if (yaziciListesi.isEmpty()) {
        DropdownMenuItem(
            text = { },
            onClick = remember { { setYaziciMenu(yaziciMenu, false) } }
        )
    }
    // Each printer name gets its own item, and its click hands that name to yaziciSec along with
    // the settings, vt, tur and the menu state.
    yaziciListesi.forEach { y ->
        DropdownMenuItem(
            text = { yaziciEtiketi(y, a) },
            onClick = remember(vt, y) { { yaziciSec(y, a, vt, tur, yaziciMenu) } }
        )
    }
}

/**
 * Only reorders arguments, so the clicked type t goes last in the call to turSec.
 */
private fun turTikla(
    t: EtiketTuru,
    tur: MutableState<EtiketTuru>,
    vt: Vt,
    yaziciListesi: List<String>,
    a: MutableState<EtiketAyar>,
    genMetni: MutableState<String>,
    yukMetni: MutableState<String>,
    ornekNo: MutableState<Int>,
    durum: MutableState<String>
) = turSec(tur, vt, yaziciListesi, a, genMetni, yukMetni, ornekNo, durum, t)

@Composable
// DPI + bant/çerçeve
private fun FlowRowScope.dpiVeCerceve(
    sr: Kisim,
    vt: Vt,
    a: MutableState<EtiketAyar>,
    tur: MutableState<EtiketTuru>
) {
    // Only 203 and 300 are offered; clicking 300, for example, saves a copy with dpi = 300.
    listOf(203, 300).forEach { d ->
        Cip("$d dpi", ayarOku(a).dpi == d, sr.renk, onClick = remember(vt, d) {
            {
                degistir(vt, a, tur, ayarOku(a).copy(dpi = d))
            }
        })
    }
    Cip("Siyah bant", ayarOku(a).bant, sr.renk, onClick = remember(vt) {
        {
            degistir(vt, a, tur, ayarOku(a).copy(bant = true))
        }
    })
    // Both chips show the one boolean bant, so exactly one of them is always marked selected.
    Cip("İnce çerçeve (az mürekkep)", !ayarOku(a).bant, sr.renk, onClick = remember(vt) {
        {
            degistir(vt, a, tur, ayarOku(a).copy(bant = false))
        }
    })
}

/**
 * Negates the current value; logo and dondur below follow the same pattern.
 */
private fun firmaDegistir(a: MutableState<EtiketAyar>, vt: Vt, tur: MutableState<EtiketTuru>) =
    degistir(vt, a, tur, ayarOku(a).copy(firma = !ayarOku(a).firma))

private fun logoDegistir(a: MutableState<EtiketAyar>, vt: Vt, tur: MutableState<EtiketTuru>) =
    degistir(vt, a, tur, ayarOku(a).copy(logo = !ayarOku(a).logo))

private fun dondurDegistir(a: MutableState<EtiketAyar>, vt: Vt, tur: MutableState<EtiketTuru>) =
    degistir(vt, a, tur, ayarOku(a).copy(dondur = !ayarOku(a).dondur))

@Composable
private fun FlowRowScope.boyutSecenekleri(
    sr: Kisim,
    vt: Vt,
    a: MutableState<EtiketAyar>,
    genMetni: MutableState<String>,
    yukMetni: MutableState<String>,
    tur: MutableState<EtiketTuru>
) {
    ETIKET_BOYUTLARI.forEach { (g, y) ->
        val et = mmYaz(g) + "×" + mmYaz(y)
        // A chip is marked only when both width and height match.
        val sec = ayarOku(a).genMm == g && ayarOku(a).yukMm == y
        Cip(et, sec, sr.renk, onClick = remember(g, y, vt) {
            {
                // The text fields get the same mmYaz form as the chip label before the settings
                // change.
                setGenMetni(genMetni, mmYaz(g))
                setYukMetni(yukMetni, mmYaz(y))
                degistir(vt, a, tur, ayarOku(a).copy(genMm = g, yukMm = y))
            }
        })
    }
}
