/*
 * Immutable holder of a video track's codec, size and frame rate, read through getter methods,
 * with the rate and its base kept as separate integers.
 */
package dorlelin.tv

/** Video izi bilgisi: kodek, boyut ve kare hızı. */
class VideoTrackInfo(
    private val kodek: String, private val aciklama: String?,
    private val en: Int, private val boy: Int,
    private val kare: Int, private val kareTaban: Int,
) {
    fun codecName() = kodek
    fun codecDescription() = aciklama
    fun width() = en
    fun height() = boy
    fun frameRate() = kare
    fun frameRateBase() = kareTaban
}
