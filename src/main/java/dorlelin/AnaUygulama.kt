/*
 * Builds the main window. Before anything is drawn it restores the saved theme and scale, then
 * sizes and places the window from the saved "pencere" value. It loads an optional icon. On close
 * it writes the current size and state back, then exits.
 */
package dorlelin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import dorlelin.ekran.YerelAyar
import dorlelin.portal.Bildirim
import dorlelin.tasarim.Tema
import dorlelin.tasarim.TemaSecimi
import dorlelin.tasarim.UygulamaTemasi
import org.jetbrains.skia.Image

/** Ana pencere: kayıtlı boyut ve durumla açılır, kapanışta bunları saklar. */
@Composable
fun ApplicationScope.AnaUygulama() {
    // TEMA/ÖLÇEK — kayıtlı tema ve ölçek pencere çizilmeden önce uygulanır.
    remember {
        // A saved theme name that matches no TemaSecimi entry leaves Tema.secim unchanged.
        YerelAyar.oku("tema")?.let { ad -> TemaSecimi.entries.firstOrNull { it.name == ad }?.let { Tema.secim = it } }
        // ÖLÇEK: 80–150% (0.80–1.50). Geçersizse değişmez.
        YerelAyar.oku("olcek")?.toFloatOrNull()?.let { Tema.olcek = it.coerceIn(0.80f, 1.50f) }
        // This value is never used. It only gives remember something to store, so the setup runs
        // once.
        0
    }
    // KALICI PENCERE — yerel ayar "pencere" anahtarında "genişlik,yükseklik,durum"
    // (durum: M = büyütülmüş, F = normal).
    val kayitli = remember { YerelAyar.oku("pencere")?.split(",") }
    // Kayıt yoksa ya da geçersizse 1280×760; değerler güvenli aralığa sıkıştırılır.
    val gn = (kayitli?.getOrNull(0)?.toFloatOrNull() ?: 1280f).coerceIn(1000f, 4000f).dp
    // Example: "1900,500,M" gives a width of 1900dp, a height raised to 640dp and the Maximized
    // state.
    val yk = (kayitli?.getOrNull(1)?.toFloatOrNull() ?: 760f).coerceIn(640f, 3000f).dp
    val durum = rememberWindowState(
        placement = if (kayitli?.getOrNull(2) == "M") WindowPlacement.Maximized
        else WindowPlacement.Floating,
        width = gn, height = yk
    )

    // Pencere simgesi: resources/icon.png (yoksa varsayılan kalır — çökmez).
    val simge = remember {
        try {
            val cl = Thread.currentThread().contextClassLoader
            // If the resource is missing, the ?. chain yields null and the default icon is used.
            cl.getResourceAsStream("icon.png")?.use { Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }?.let { BitmapPainter(it) }
        } catch (e: Exception) { null } // simge yoksa varsayılan kalır (çökmez)
    }

    // Keyed on durum and the scope, so recompositions reuse the same close lambda.
    val onClose = remember(durum, this) {
        {
            try { // kapanışta boyut ve durumu sakla (tam ekranda saklanmaz)
                // A fullscreen size is never saved. Errors while saving are swallowed, so
                // exitApplication is always reached.
                if (durum.placement != WindowPlacement.Fullscreen)
                    // Written as dp floats, for example "1280.0,760.0,F", which the toFloatOrNull
                    // reads above parse back.
                    YerelAyar.yaz("pencere", "${durum.size.width.value},${durum.size.height.value},${if (durum.placement == WindowPlacement.Maximized) "M" else "F"}")
            } catch (_: Exception) {}
            exitApplication()
        }
    }
    Window(onClose, durum, title = "Ay Pro Portal", icon = simge) {
        // Bildirimler bu AWT pencereye bağlanır.
        remember { Bildirim.pencere = window; 0 }
        UygulamaTemasi { Uygulama() }
    }
}
