/*
 * Shows a label-printing window with a preview image and Print and Close buttons. Settings for the
 * given label type are read from the store once and kept for the window's life. The preview is
 * rendered once from a copy with the price flag off, and any exception leaves it empty. Printing
 * runs the supplied callback off the UI thread. On success the window closes; on an exception an
 * error status appears, and a flag blocks both close paths until the attempt ends.
 */
package dorlelin.etiket

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dorlelin.Depolar
import dorlelin.tasarim.Bg
import dorlelin.tasarim.Buton2
import dorlelin.tasarim.DurumMesaji
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Simge

import java.awt.image.BufferedImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Etiket yazdırma penceresi: etiketin önizlemesini gösterir ve [yazdir] ile basar.
 * [tur] ayarların hangi etiket türünden okunacağını belirler.
 */
@Composable
fun EtiketPenceresi(
    baslik: String, alt: String, renk: Color, renk2: Color?,
    onizleme: (EtiketAyar) -> BufferedImage,   // önizleme görüntüsünü üretir
    yazdir: (EtiketAyar) -> Unit,              // verilen ayarla etiketi basar
    tur: EtiketTuru = EtiketTuru.SERVIS,
    kapat: () -> Unit,
) {
    val kapsam = rememberCoroutineScope()
    // Computed once, because remember has no keys, so the same settings object is used for the
    // preview and for every print attempt while the window stays open.
    val ayar = remember { tur.ayar(Depolar.vt) }
    // Any Exception from onizleme yields null, which shows the "Önizlenemedi" text instead.
    val img = remember { try { onizleme(ayar) } catch (_: Exception) { null } }
    var durum by remember { mutableStateOf<String?>(null) }
    var hata by remember { mutableStateOf(false) }
    var yaziliyor by remember { mutableStateOf(false) }   // baskı sürerken pencere kapatılamaz
    // The window's own close action uses the same guard as the Kapat button, so neither closes the
    // window mid-print.
    Pencere(baslik, alt, Simge.yazdir, renk, 560.dp, { if (!yaziliyor) kapat() }, renk2,
        footer = {
            // İŞLEM ÇUBUĞU — sağda [Yazdır][Kapat].
            Spacer(Modifier.weight(1f))
            Buton2("Yazdır", Simge.yazdir) {
                // Clears the status from an earlier failed attempt before starting, then sets the
                // flag that blocks closing.
                durum = null; hata = false; yaziliyor = true
                kapsam.launch {
                    // yazdir can block, so it runs on Dispatchers.IO. kapat runs back in the scope
                    // only if no exception was thrown.
                    try { withContext(Dispatchers.IO) { yazdir(ayar) }
                        kapat()
                    } catch (e: Exception) { durum = "Yazdırılamadı: ${e.message}"; hata = true }
                    finally { yaziliyor = false } }
            }
            Spacer(Modifier.width(8.dp))
            Buton2("Kapat", Simge.kapat, ikincil = true) { if (!yaziliyor) kapat() }
        }) {
        // ÖNİZLEME PANELİ: baskı çıkmadan önce etiketin görüntüsü.
        Row(Modifier.fillMaxWidth().height(220.dp), horizontalArrangement = Arrangement.Center) {
            // wrapContentWidth lets the framed white box take the image's width inside the fixed
            // 220 dp row.
            Box(Modifier.height(220.dp).wrapContentWidth().clip(RoundedCornerShape(8.dp))
                .background(Color.White).border(1.dp, Bg.Border, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center) {
                // fillMaxHeight with ContentScale.Fit scales the preview to the box height while
                // keeping its aspect ratio.
                if (img != null) Image(img.toComposeImageBitmap(), null, Modifier.fillMaxHeight(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Fit)
                else Text("Önizlenemedi", fontSize = 12.sp, color = Bg.Muted)
            }
        }
        // Receives the text and error flag set by the print handler; both stay null and false
        // until an attempt fails.
        DurumMesaji(durum, hata)
    }
}
