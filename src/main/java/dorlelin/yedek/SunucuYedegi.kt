/*
 * Immutable value holding a backup's name, size and time text.
 */
package dorlelin.yedek

data class SunucuYedegi(val ad: String, val boyut: Long, val zaman: String)
