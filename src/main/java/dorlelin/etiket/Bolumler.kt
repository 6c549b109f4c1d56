/*
 * Which optional sections of the service label are still drawn while it is fitted to its size.
 */
package dorlelin.etiket

data class Bolumler(
    val tel: Boolean,
    val tarih: Boolean,
    val cihaz: Boolean,
    val ariza: Boolean,
    val kilit: Boolean,
    val aks: Boolean,
)
