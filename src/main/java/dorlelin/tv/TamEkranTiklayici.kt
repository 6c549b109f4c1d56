/*
 * Every click on the canvas gives it keyboard focus, and a double click also asks the model to
 * toggle full screen.
 */
package dorlelin.tv

import java.awt.Canvas
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/** Tıklamada odak videoya; çift tıklamada tam ekran. */
class TamEkranTiklayici(
    private val canvas: Canvas,
    private val model: IptvModel
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        canvas.requestFocusInWindow()
        if (e.clickCount == 2) model.tamEkranDegistir()
    }
}
