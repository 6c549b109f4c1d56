/*
 * Reports every mouse move or drag to the control bar; both kinds of motion make the same
 * notification call.
 */
package dorlelin.tv

import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

/** Fare hareketini kontrol çubuğuna bildirir. */
internal class FareHareketDinleyici(
    private val cubuk: VideoKontrolCubugu
) : MouseMotionAdapter() {
    override fun mouseMoved(e: MouseEvent) {
        cubuk.fareHareket()
    }

    override fun mouseDragged(e: MouseEvent) {
        cubuk.fareHareket()
    }
}
