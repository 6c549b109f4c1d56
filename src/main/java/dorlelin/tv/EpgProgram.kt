package dorlelin.tv

/** Bir kanalın yayın akışındaki tek program. [arsivVar] = arşivden izlenebilir. */
data class EpgProgram(
    val bas: Long,
    val bit: Long,
    val baslik: String,
    val aciklama: String = "",
    val arsivVar: Boolean = false,
)
