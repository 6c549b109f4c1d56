/*
 * Wraps a JNA Memory block and reads typed fields at fixed byte offsets, reading memory again on
 * each call.
 */
package dorlelin.tv

import com.sun.jna.Memory

// Yerel istatistik yapısının alanlarını bellekten okur
class Statistics(private val m: Memory) {
    fun inputBytesRead(): Long = m.getInt(0).toLong() and 0xffffffffL // unsigned
    fun inputBitrate(): Float = m.getFloat(4)
    fun demuxCorrupted(): Int = m.getInt(16)
    fun picturesDisplayed(): Int = m.getInt(32)
    fun picturesLost(): Int = m.getInt(36)
}
