/*
 * Which optional sections a service label still carries while it is being fitted: the label
 * drops them one by one (phone, date, device, fault, lock, accessories) until the barcode fits.
 */
package dorlelin.etiket

internal data class Bolumler(
    val tel: Boolean,
    val tarih: Boolean,
    val cihaz: Boolean,
    val ariza: Boolean,
    val kilit: Boolean,
    val aks: Boolean,
)
