/*
 * A plain class rather than a data class, so instances compare by identity.
 */
package dorlelin.tv

class DevamBilgisi(val konumMs: Long, val sureMs: Long)
