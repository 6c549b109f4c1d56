/*
 * Keeps the system clipboard in step with the other side of a remote session: text copied here is
 * handed to gonder once a second when it changes, and text from the other side is written with
 * uygula, which also remembers it so that it is not sent straight back.
 */
package dorlelin.uzak

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

/** Pano köprüsü: yerel pano değişince [gonder] çağrılır; karşıdan gelen metin [uygula] ile panoya yazılır. */
class PanoKopru(private val gonder: (String) -> Unit) {
    @Volatile private var dur = false
    @Volatile private var son: String? = null

    fun baslat() {
        son = oku()
        Thread({
            while (!dur) try {
                Thread.sleep(1000)
                val m = oku()
                if (m != null && m != son) { son = m; gonder(m.take(2000)) }
            } catch (_: InterruptedException) { return@Thread } catch (_: Throwable) {}
        }, "uzak-pano").apply { isDaemon = true }.start()
    }

    fun durdur() { dur = true }

    fun uygula(metin: String) {
        son = metin
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(metin), null) }
    }

    private fun oku(): String? =
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
}
