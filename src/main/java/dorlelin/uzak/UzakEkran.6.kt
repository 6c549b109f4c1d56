/*
 * Shows a remote screen session in a maximized window and forwards local mouse and keyboard input
 * to the session object through gonder as small maps. UzakEkrani keeps per-window state in
 * remembered states (fit mode, chat open and typing, area size, last button, clock) and passes
 * them with the window scope to icerik. Its effects close the window 2.5 seconds after the session
 * ends, call o.kapat when the composable leaves, tick the clock while the stage is "bekliyor" and
 * clear the unread count while chat is open. Input is forwarded only while the stage is "kabul"
 * and kontrol is true.
 */
package dorlelin.uzak

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import java.awt.event.KeyEvent
import kotlinx.coroutines.delay

private fun sigdirDegeri(sigdir: MutableState<Boolean>) = sigdir.value

// Size of the frame when scaled to fit the area while keeping its aspect ratio.
private fun kareBoyutu(kare: ImageBitmap?, boyut: IntSize): Pair<Float, Float> {
    // With no frame or an empty area, the area itself is returned.
    if (kare == null || boyut.width <= 0 || boyut.height <= 0) return boyut.width.toFloat() to boyut.height.toFloat()
    val kareOrani = kare.width.toFloat() / kare.height
    val alanOrani = boyut.width.toFloat() / boyut.height
    // For example, a 1920x1080 frame (ratio about 1.78) in a 1000x1000 area (ratio 1.0) is wider,
    // so it becomes 1000 wide and 1000/1.78, about 562.5, high.
    return if (kareOrani > alanOrani) boyut.width.toFloat() to boyut.width / kareOrani
    else boyut.height * kareOrani to boyut.height.toFloat()
}

private fun sohbetAcikMi(sohbetAcik: MutableState<Boolean>) = sohbetAcik.value
private fun sohbetteYaziyorMu(sohbetteYaziyor: MutableState<Boolean>) = sohbetteYaziyor.value

private fun simdiYaz(simdi: MutableState<Long>, deger: Long) {
    simdi.value = deger
}

@Composable
private fun UzakEkrani(o: UzakIzleyici, kapat: () -> Unit) {
    val pencere = rememberWindowState(placement = WindowPlacement.Maximized)
    val sigdir = remember { mutableStateOf(true) }
    val sohbetAcik = remember { mutableStateOf(false) }
    val sohbetteYaziyor = remember { mutableStateOf(false) }
    val boyut = remember { mutableStateOf(IntSize.Zero) }
    // Release events no longer list the released button, so the button seen on press is kept here
    // and sent again on release.
    val sonDugme = remember { mutableStateOf(1) }
    val simdi = remember { mutableStateOf(System.currentTimeMillis()) }
    val kare = o.kare

    // Close the window a little after the session has ended.
    LaunchedEffect(o.bitti) {
        if (o.bitti) {
            delay(2500L)
            kapat()
        }
    }

    DisposableEffect(o) {
        // Ends the session when this window leaves the composition.
        onDispose { o.kapat() }
    }

    // Refresh the clock once a second while waiting for the other side.
    LaunchedEffect(o.asama) {
        while (o.asama == "bekliyor") {
            delay(1000L)
            simdiYaz(simdi, System.currentTimeMillis())
        }
    }

    // The message count is a key, so new messages arriving while chat is open also reset the
    // unread count.
    LaunchedEffect(sohbetAcikMi(sohbetAcik), o.sohbet.size) {
        if (sohbetAcikMi(sohbetAcik)) {
            o.okunmamis = 0
        }
    }

    // The keys restart the pointer loop when a frame appears or disappears or when the fit mode
    // changes.
    val fareModifier = Modifier.pointerInput(kare == null, sigdirDegeri(sigdir)) {
        awaitPointerEventScope {
            while (true) {
                val olay = awaitPointerEvent()
                if (kare == null || o.asama != "kabul" || !o.kontrol) continue
                val konum = olay.changes.firstOrNull()?.position ?: continue
                val alan = boyut.value
                val (genislik, yukseklik) = if (sigdirDegeri(sigdir)) kareBoyutu(kare, alan)
                else kare.width.toFloat() to kare.height.toFloat()
                if (genislik <= 0f || yukseklik <= 0f) continue
                // The frame is centered, so half the blank margin is subtracted before dividing by
                // the frame size. For example, an 800-wide frame in a 1000-wide area puts a
                // pointer at 500 at (500-100)/800 = 0.5. Points in the margin clamp to 0 or 1.
                val x = ((konum.x - (alan.width - genislik) / 2f) / genislik).coerceIn(0f, 1f)
                val y = ((konum.y - (alan.height - yukseklik) / 2f) / yukseklik).coerceIn(0f, 1f)
                when (olay.type) {
                    PointerEventType.Move -> o.gonder(mapOf("t" to "m", "x" to x, "y" to y))
                    PointerEventType.Press -> {
                        // Buttons are numbered 1 for primary, 2 for tertiary and 3 for secondary.
                        sonDugme.value = when {
                            olay.buttons.isSecondaryPressed -> 3
                            olay.buttons.isTertiaryPressed -> 2
                            else -> 1
                        }
                        o.gonder(mapOf("t" to "b", "b" to sonDugme.value, "d" to 1, "x" to x, "y" to y))
                    }
                    PointerEventType.Release ->
                        o.gonder(mapOf("t" to "b", "b" to sonDugme.value, "d" to 0, "x" to x, "y" to y))
                }
            }
        }
    }

    Window(
        onCloseRequest = kapat,
        state = pencere,
        title = "Uzak ekran" + if (o.ad.isNotBlank()) " \u00b7 " + o.ad else "",
        onPreviewKeyEvent = tus@{ e ->
            if (o.asama == "kabul" && o.kontrol && !sohbetteYaziyorMu(sohbetteYaziyor)) {
                val ne = e.nativeKeyEvent as? KeyEvent ?: return@tus false
                if (e.type != KeyEventType.KeyDown && e.type != KeyEventType.KeyUp) return@tus false
                val asagi = e.type == KeyEventType.KeyDown
                val ch = ne.keyChar
                // Printable characters are sent as text, everything else as key codes.
                val yazilir = ch != '\uffff' && ch >= ' ' && ch != '\u007f' && !e.isCtrlPressed && !e.isAltPressed
                // Text is sent only on key down, so releasing a printable key sends nothing.
                if (yazilir) {
                    if (asagi) {
                        o.gonder(mapOf("t" to "y", "s" to ch.toString()))
                    }
                } else if (ne.keyCode != 0) {
                    o.gonder(mapOf("t" to "k", "k" to ne.keyCode, "d" to if (asagi) 1 else 0))
                }
                true
            } else {
                false
            }
        }
    ) {
        // The states are passed as MutableState so the content can change fit mode, chat and area
        // size.
        icerik(o, pencere, kapat, sigdir, sohbetAcik, kare, fareModifier, simdi, boyut, sohbetteYaziyor, this)
    }
}
