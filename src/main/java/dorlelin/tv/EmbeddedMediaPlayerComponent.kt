/*
 * Puts a black AWT Canvas in the centre of a BorderLayout panel and, at construction, builds a
 * MediaPlayer bound to that canvas and the given frame. Callers use mediaPlayer() until release(),
 * after which it throws.
 */
package dorlelin.tv

import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color
import javax.swing.JFrame
import javax.swing.JPanel

/**
 * Kanallar sekmesindeki oynatıcı bileşeni: siyah bir [Canvas] yüzeyi taşır ve
 * bu yüzeye bağlı [MediaPlayer]'ı oluşturur.
 */
class EmbeddedMediaPlayerComponent(cerceve: JFrame?) : JPanel(BorderLayout()) {

    private val tuval: Canvas = Canvas().apply { background = Color.BLACK }
    private var oynatici: MediaPlayer? = null

    init {
        background = Color.BLACK
        add(tuval, BorderLayout.CENTER)
        oynatici = MediaPlayer(tuval, cerceve)
    }

    /** Bileşene bağlı oynatıcı nesnesi; kapatılmışsa hata fırlatır. */
    fun mediaPlayer(): MediaPlayer =
        oynatici ?: error("Oynatıcı kapatıldı")

    /** Videonun çizildiği AWT yüzeyi. */
    fun videoSurfaceComponent(): Canvas = tuval

    /** Oynatıcıyı bırakır; sonrasında [mediaPlayer] hata fırlatır. */
    fun release() {
        oynatici?.release()
        // Clearing the reference makes any later release() call a no-op because of the safe call
        // above.
        oynatici = null
    }
}
