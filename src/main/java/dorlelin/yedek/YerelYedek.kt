/*
 * Pairs a file with an optional timestamp.
 */
package dorlelin.yedek

import java.io.File
import java.time.LocalDateTime

data class YerelYedek(
    val dosya: File,
    val zaman: LocalDateTime?
) {
    /**
     * Queried from disk on every access; a missing file gives zero.
     */
    val boyut: Long get() = dosya.length()
}
