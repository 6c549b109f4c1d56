/*
 * Restore flow states: choosing a source, then a prepared backup.
 */
package dorlelin.yedek

/** Geri yükleme adımları. */
internal sealed interface GyAdim {
    data object Kaynak : GyAdim
    data class Hazir(
        val h: GeriYukleme.Hazirlik,
        val kodGerekli: Boolean,
        val epostaIle: Boolean = false,
    ) : GyAdim
}
