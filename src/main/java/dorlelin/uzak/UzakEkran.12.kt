/*
 * Builds the content of the remote-viewing window: a top bar with the peer's name, status and
 * session controls, and below it a frame area next to an optional chat panel. What the frame area
 * shows depends on the session stage in o.asama, whether a frame has arrived, and the fit flag.
 * The caller owns all display state as MutableState objects: fit mode, chat open, current time,
 * measured size and chat typing focus. Reads and writes here therefore reach those same objects.
 * fareModifier is attached to whichever element shows the frame, so pointer handling follows the
 * chosen display mode.
 */
package dorlelin.uzak

import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Renk
import androidx.compose.foundation.Image
import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

/**
 * The stages this code checks are "bekliyor", which shows a countdown, and "kabul", which enables
 * the controls and chat. Any other stage falls through to the frame or status text.
 */
@Composable
private fun FrameWindowScope.UzakIcerik(
    o: UzakIzleyici,
    pencere: WindowState,
    kapat: () -> Unit,
    sigdirState: MutableState<Boolean>,
    sohbetAcikState: MutableState<Boolean>,
    kare: ImageBitmap?,
    fareModifier: Modifier,
    simdiState: MutableState<Long>,
    boyutState: MutableState<IntSize>,
    sohbetteYaziyorState: MutableState<Boolean>,
) {
    // Delegated properties write straight back into the caller's state objects, so the chip clicks
    // below change state that the caller also sees. The value simdi is only read, for the
    // countdown.
    var sigdir by sigdirState
    var sohbetAcik by sohbetAcikState
    val simdi by simdiState
    Column(
        Modifier.fillMaxSize().background(Color(0xFF0B0B0D)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Üst çubuk
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF1B1B20))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // If ad is empty or whitespace, the formatted code from kodBicimi is shown instead of
            // the name.
            Text(
                if (o.ad.isBlank()) kodBicimi(o.kod) else o.ad,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // The view-only label appears only once the session is accepted and kontrol is false.
            if (o.asama == "kabul" && !o.kontrol) {
                Text("Yalnız izleme", color = Renk.turuncu, fontSize = 12.sp)
            }
            // The weighted spacer takes up all the free width, which pushes the message, chips and
            // button to the right end of the bar.
            Spacer(Modifier.weight(1f))
            o.mesaj?.let { Text(it, color = Renk.kirmizi, fontSize = 12.sp) }
            // Both size chips derive their selected state from the one flag sigdir, so exactly one
            // of them is highlighted at a time.
            if (o.asama == "kabul") {
                Cip(
                    "Sığdır", sigdir, Renk.altin,
                    tiklandi = { sigdir = true },
                )
                Cip(
                    "Gerçek boyut", !sigdir, Renk.altin,
                    tiklandi = { sigdir = false },
                )
                val tamEkran = pencere.placement == WindowPlacement.Fullscreen
                Cip(
                    "Tam ekran", tamEkran, Renk.altin,
                    tiklandi = {
                        pencere.placement = if (pencere.placement == WindowPlacement.Fullscreen) {
                            WindowPlacement.Maximized
                        } else {
                            WindowPlacement.Fullscreen
                        }
                    },
                )
                // Okunmamış mesaj sayısı, sohbet kapalıyken rozet olarak gösterilir
                Cip(
                    "Sohbet", sohbetAcik, Renk.altin,
                    rozet = if (o.okunmamis > 0 && !sohbetAcik) o.okunmamis else null,
                    tiklandi = { sohbetAcik = !sohbetAcik },
                )
            }
            // The end-connection button is shown in every stage, including while waiting and after
            // the session has ended.
            AltinDugme("Bağlantıyı bitir", tiklandi = { kapat() })
        }

        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
        // weight(1f) gives the frame area all the width that the fixed 320 dp chat panel leaves
        // over.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            // The order of the branches matters. The waiting stage is checked first, so the
            // countdown is shown even if a frame exists, and the null check on kare runs before
            // the display mode is used.
            when {
                o.asama == "bekliyor" -> {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = Renk.altin)
                        // Integer division truncates. For example, beklemeBitis minus simdi equal
                        // to 12 700 ms gives 12 seconds. Once the deadline has passed, the
                        // difference is negative and is clamped to 0.
                        val kalan = ((o.beklemeBitis - simdi) / 1000).coerceAtLeast(0)
                        Text(
                            "Karşı tarafın onayı bekleniyor… $kalan sn",
                            color = Color.White,
                            fontSize = 15.sp,
                        )
                    }
                }
                kare == null -> {
                    // When the session has ended, the stored message is shown if there is one,
                    // otherwise a default text. Before that, a placeholder waits for the first
                    // frame.
                    Text(
                        if (o.bitti) o.mesaj ?: "Bağlantı bitti."
                        else "Ekran bekleniyor…",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                    )
                }
                sigdir -> {
                    // Here boyutState receives the size of the whole box, not the size of the
                    // drawn image. With ContentScale.Fit and the default center alignment, a
                    // 1920×1080 frame in a 1000×1000 box is drawn at 1000×562.5 with empty bands
                    // above and below.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .onSizeChanged { boyutState.value = it }
                            .then(fareModifier),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Image(
                            bitmap = kare,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                else -> {
                    // Gerçek boyut — uzak ekran piksel piksel (1:1), kaydırılabilir
                    val density = LocalDensity.current
                    // The vertical and horizontal scroll modifiers are chained, so a frame larger
                    // than the area can be scrolled in both directions.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .horizontalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The pixel size is converted to dp with the current density, so that one
                        // frame pixel covers one screen pixel. At density 2, 1920 px becomes 960
                        // dp, which is drawn as 1920 px again, so FillBounds does no scaling. In
                        // this mode fareModifier is attached to the image itself, and boyutState
                        // is not updated.
                        Image(
                            bitmap = kare,
                            contentDescription = null,
                            modifier = Modifier
                                .size(
                                    width = with(density) { kare.width.toDp() },
                                    height = with(density) { kare.height.toDp() },
                                )
                                .then(fareModifier),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                }
            }
        }

        // The chat panel is shown only while it is open and the session is accepted, at a fixed
        // width of 320 dp.
        if (sohbetAcik && o.asama == "kabul") {
            val sohbet = o.sohbet
            Box(
                Modifier
                    .width(320.dp)
                    .fillMaxHeight()
                    .background(Renk.kart)
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Focus changes in the panel are written into sohbetteYaziyorState. Sent text is
                // passed to uzakSohbetGonder together with the viewer o.
                SohbetPaneli(
                    liste = sohbet,
                    modifier = Modifier.fillMaxSize(),
                    odakDegisti = { f -> sohbetteYaziyorState.value = f },
                    gonder = { metin -> uzakSohbetGonder(o, metin) },
                )
            }
            }
        }
    }
}
