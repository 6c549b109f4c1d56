/*
 * Turns a touch point into a pair of 0..10000 ratios relative to a frame image, and provides
 * button rows for the remote screen. Small helpers read and write MutableState values. oranSigdir
 * assumes the frame is scaled to fit and centred in the area. oranGercek assumes the point is
 * already in frame pixels.
 */
package dorlelin.uzak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Simge
import kotlin.math.min

private fun sohbetteYaziyorOku(sohbetteYaziyor: MutableState<Boolean>) = sohbetteYaziyor.value

private fun sohbetteYaziyorYaz(sohbetteYaziyor: MutableState<Boolean>, deger: Boolean) {
    sohbetteYaziyor.value = deger
}

private fun boyutOku(boyut: MutableState<IntSize>) = boyut.value

private fun boyutYaz(boyut: MutableState<IntSize>, deger: IntSize) {
    boyut.value = deger
}

private fun sonDugmeOku(sonDugme: MutableState<Int>) = sonDugme.value

private fun sonDugmeYaz(sonDugme: MutableState<Int>, deger: Int) {
    sonDugme.value = deger
}

private fun simdiOku(simdi: MutableState<Long>) = simdi.value

private fun simdiYaz(simdi: MutableState<Long>, deger: Long) {
    simdi.value = deger
}

/**
 * Ekrandaki noktayı, alana ortalanarak sığdırılmış kareye göre 0..10000
 * aralığında bir orana çevirir. Kare yoksa ya da ölçek sıfırsa null döner.
 */
private fun oranSigdir(kare: ImageBitmap?, boyut: MutableState<IntSize>, px: Float, py: Float): Pair<Int, Int>? {
    val k = kare ?: return null
    // The smaller axis ratio keeps the whole frame visible. For example, a 1000x500 area and a
    // 200x200 frame give a scale of 2.5 and a 500x500 image, with 250 pixels of empty bar on each
    // side.
    val olcek = min(
        boyutOku(boyut).width.toFloat() / k.width,
        boyutOku(boyut).height.toFloat() / k.height
    )
    // A zero-width or zero-height area gives a zero scale, and the dividing by gw and gh below
    // needs it to be non-zero.
    if (olcek <= 0f) return null
    val gw = k.width * olcek
    val gh = k.height * olcek
    val x = (px - (boyutOku(boyut).width - gw) / 2f) / gw
    val y = (py - (boyutOku(boyut).height - gh) / 2f) / gh
    // Points in the empty bars clamp to the nearest edge. In the example above, px 500 gives
    // (500-250)/500 = 0.5, which becomes 5000.
    return (x.coerceIn(0f, 1f) * 10000).toInt() to (y.coerceIn(0f, 1f) * 10000).toInt()
}

/** Noktayı karenin kendi piksellerine göre 0..10000 aralığında bir orana çevirir. */
private fun oranGercek(kare: ImageBitmap?, px: Float, py: Float): Pair<Int, Int>? {
    val k = kare ?: return null
    // Nothing is scaled here, so a point past the frame's width or height clamps to 10000.
    return ((px / k.width).coerceIn(0f, 1f) * 10000).toInt() to
        ((py / k.height).coerceIn(0f, 1f) * 10000).toInt()
}

@Composable
private fun RowScope.SerideKapatDugmesi(sohbetAcik: MutableState<Boolean>) {
    // The weighted Spacer pushes the buttons to the end of the row.
    Spacer(Modifier.weight(1f))
    AltinDugme("Kapat") { seridiSohbetAcikAyarla(sohbetAcik, false) }
}

@Composable
private fun RowScope.IzinPenceresiDugmeleri(kontrol: MutableState<Boolean>, pano: MutableState<Boolean>) {
    Spacer(Modifier.weight(1f))
    // Reject sends false for all three flags, whatever the two states hold.
    CamDugme("Reddet") { UzakAna.karar(false, false, false) }
    AltinDugme("Kabul et", simge = Simge.tik) {
        // Accept sends the current control and clipboard choices.
        UzakAna.karar(true, kontrolOku(kontrol), panoOku(pano))
    }
}
