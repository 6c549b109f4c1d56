/*
 * Keeps the chosen theme and screen scale as Compose state and builds the app theme from them.
 * UygulamaTemasi picks a Material 3 scheme from Renk and multiplies the inherited density by
 * olcek, so changing either field recomposes the content.
 */
package dorlelin.tasarim

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

// --- TEMA: seçilen tema + ekran ölçeği. ---
object Tema {
    var secim: TemaSecimi by mutableStateOf(TemaSecimi.GECE)
    /** Ekran ölçeği (yoğunluk çarpanı). */
    var olcek: Float by mutableStateOf(1f)

    /**
     * Only GECE is dark; any other choice uses light values.
     */
    val koyu: Boolean get() = secim == TemaSecimi.GECE
}

// --- Material 3 renk şeması ---
@Composable
fun UygulamaTemasi(icerik: @Composable () -> Unit) {
    // Both schemes fill the same slots from Renk; the light one sets onPrimary to plain white.
    val renkler = if (Tema.koyu) darkColorScheme(
        primary = Renk.altin,
        onPrimary = Renk.altinUstu,
        background = Renk.zemin, onBackground = Renk.yazi,
        surface = Renk.zemin, onSurface = Renk.yazi,
        surfaceVariant = Renk.kart,
        error = Renk.kirmizi
    ) else lightColorScheme(
        primary = Renk.altin,
        onPrimary = Color.White,
        background = Renk.zemin, onBackground = Renk.yazi,
        surface = Renk.zemin, onSurface = Renk.yazi,
        surfaceVariant = Renk.kart,
        error = Renk.kirmizi
    )
    // Tüm uygulamada yoğunluğu tema ölçeğiyle çarp.
    val tabanYogunluk = LocalDensity.current
    // Example: base density 2.75 with olcek 1.2 gives 3.3, enlarging every dp size; fontScale
    // passes through unchanged.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = tabanYogunluk.density * Tema.olcek,
            fontScale = tabanYogunluk.fontScale
        )
    ) {
        MaterialTheme(colorScheme = renkler, content = icerik)
    }
}
