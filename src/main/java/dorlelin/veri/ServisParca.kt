/*
 * Holds one part used on a service record; toplam multiplies birim by adet.
 */
package dorlelin.veri

data class ServisParca(
    val id: Long,
    val servisId: Long,
    val stokId: Long?,
    val ad: String,
    val adet: Int,
    val birim: Long,
    val ucreteEklendi: Boolean,
) {
    val toplam: Long get() = birim * adet
}
