package dorlelin.stok

// Stok toplamlarının özeti.
data class StokOzeti(
    val cesit: Int,
    val toplamAdet: Int,
    val maliyet: Long,
    val satisDegeri: Long,
    val dusuk: Int,
    val tukenen: Int,
)
