/*
 * Immutable holder of four summary figures, compared by value.
 */
package dorlelin.veresiye

data class VeresiyeOzeti(
    val alacak: Long,
    val borclu: Int,
    val cari: Int,
    val geciken: Int,
)
