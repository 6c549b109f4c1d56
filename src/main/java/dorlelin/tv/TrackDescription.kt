/*
 * Immutable holder pairing a track id with its description text.
 */
package dorlelin.tv

class TrackDescription(private val id: Int, private val ad: String) {
    fun id(): Int = id

    fun description(): String = ad
}
