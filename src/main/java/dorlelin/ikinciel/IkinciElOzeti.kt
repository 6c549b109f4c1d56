/*
 * Plain value holder for second-hand stock and monthly sales totals.
 */
package dorlelin.ikinciel

data class IkinciElOzeti(
    val stoktaAdet: Int,
    val stokMaliyet: Long,
    val ayAdet: Int,
    val ayCiro: Long,
    val ayKar: Long
)
