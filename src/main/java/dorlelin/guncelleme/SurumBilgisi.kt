/*
 * Holds one parsed release entry: version, download path, size, checksum, notes.
 */
package dorlelin.guncelleme

data class SurumBilgisi(
    val surum: String,
    val dosya: String,
    val boyut: Long,
    val sha256: String,
    val notlar: String,
)
