/*
 * Exposes four private constructor values through read-only accessor methods.
 */
package dorlelin.tv

class AudioTrackInfo(
    private val kodek: String,
    private val aciklama: String?,
    private val kanal: Int,
    private val hiz: Int
) {
    fun codecName() = kodek
    /**
     * The only accessor here whose result can be null.
     */
    fun codecDescription() = aciklama
    fun channels() = kanal
    fun rate() = hiz
}
