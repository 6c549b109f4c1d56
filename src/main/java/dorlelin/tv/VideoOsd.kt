/*
 * Shows a brief overlay window that cannot take focus, above an owning frame, with a heading and a
 * column of smaller lines. goster rebuilds the contents, places the window at the owner's
 * content-area corner and restarts a one-shot timer that hides it. numara and mesaj are presets
 * with fixed durations. konumla can be called again when the owner moves, and kapat stops the
 * timer and releases the window.
 */
package dorlelin.tv

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.GridLayout
import java.awt.Point
import javax.swing.BorderFactory
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.Timer

/** Ekran içi yazı (OSD): numara seçilince / bilgi penceresi.
 *  Oynatıcının üzerine yerleşen, okunaklı, yarı-saydam bir pencere. */
class VideoOsd(private val sahip: JFrame) {
    private val pencere = JWindow(sahip)
    private val ust = JLabel()
    private val alt = JPanel(GridLayout(0, 1, 0, 2))
    private var gizle: Timer? = null

    init {
        // The overlay never takes keyboard focus, so key input keeps going to the owner.
        pencere.focusableWindowState = false
        val kok = JPanel(BorderLayout(0, 6)).apply {
            background = ARKA
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color(0x26, 0x30, 0x44)),
                BorderFactory.createEmptyBorder(10, 16, 10, 16))
        }
        ust.foreground = Color.WHITE
        alt.isOpaque = false
        kok.add(ust, BorderLayout.NORTH); kok.add(alt, BorderLayout.CENTER)
        pencere.contentPane = kok
        try {
            // Translucency is applied only where the default screen supports it; any failure
            // leaves the window opaque.
            val gc = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
            if (gc.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT))
                pencere.opacity = 0.90f
        } catch (_: Throwable) {}
    }

    fun goster(baslik: String, satirlar: List<String>, sureMs: Int, buyuk: Boolean = false) {
        if (!sahip.isVisible) return
        ust.text = baslik
        ust.font = Font("Segoe UI", Font.BOLD, if (buyuk) 44 else 20)
        alt.removeAll()
        for (s in satirlar) alt.add(JLabel(s).apply {
            foreground = Color(0xDD, 0xDD, 0xE2); font = Font("Segoe UI", Font.PLAIN, 15)
        })
        // Packing first sizes the window to the new text. Positioning must be forced because the
        // window is still hidden at this point.
        pencere.pack(); konumla(true); pencere.isVisible = true
        // Stopping the old timer keeps an earlier deadline from hiding newer text.
        gizle?.stop()
        gizle = Timer(sureMs) { pencere.isVisible = false }.apply { isRepeats = false; start() }
    }

    /** Numara seçilirken büyük gösterim. */
    fun numara(n: String) = goster(n, listOf("Kanal numarası"), 1800, buyuk = true)
    fun mesaj(m: String) = goster(m, emptyList(), 1500, buyuk = false)

    /** Pencereyi sahibin içerik alanının sol üst köşesine yerleştirir; zorla değilse yalnızca açıkken. */
    fun konumla(zorla: Boolean = false) {
        if (!zorla && !pencere.isVisible) return
        try {
            val yPencere = sahip.contentPane
            // This throws if the content pane is not showing; the catch then leaves the window
            // where it was.
            val p: Point = yPencere.locationOnScreen
            pencere.setLocation(
                p.x + 24, p.y + 24)
        } catch (_: Exception) {}
    }

    fun kapat() { gizle?.stop(); pencere.dispose() }
}
