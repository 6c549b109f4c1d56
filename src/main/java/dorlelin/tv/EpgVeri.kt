/*
 * Holds EPG programmes keyed by channel id and resolves a Kanal to one of those keys. It tries
 * epgId exactly, then ignoring case, then the simplified channel name.
 */
package dorlelin.tv

/** Kanal kimliğine göre EPG programları ve sadeleştirilmiş kanal adından kimliğe eşleme. */
class EpgVeri(
    val programlar: Map<String, List<EpgProgram>>,
    private val adlar: Map<String, String>,
) {
    /** Kanalın hangi kimlikle eşleştiği; önce `epgId`, sonra ad sadeleştirme. */
    fun kanalKimligi(k: Kanal): String? {
        if (k.epgId.isNotBlank() && programlar.containsKey(k.epgId)) return k.epgId
        // The case-insensitive lookup scans every key, and the first match in map order wins.
        if (k.epgId.isNotBlank()) programlar.keys.firstOrNull { it.equals(k.epgId, true) }?.let { return it }
        return adlar[adSadelestir(k.ad)]
    }

    /**
     * An unresolved channel yields an empty list, never null.
     */
    fun programlar(k: Kanal): List<EpgProgram> = kanalKimligi(k)?.let { programlar[it] } ?: emptyList()

    val bos: Boolean get() = programlar.isEmpty()

    companion object {
        val BOS = EpgVeri(emptyMap(), emptyMap())
    }
}
