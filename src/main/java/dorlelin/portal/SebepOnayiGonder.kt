/*
 * Passes the reason to onay, calls kapat only after success when sonraKapat is set, and stores any
 * failure message in hata.
 */
package dorlelin.portal

suspend fun sebepOnayiGonder(
    onay: suspend (String) -> Unit,
    sebep: String,
    sonraKapat: Boolean,
    kapat: () -> Unit,
    hata: (String?) -> Unit,
    mesgul: (Boolean) -> Unit,
) {
    try {
        onay(sebep)
        if (sonraKapat) kapat()
    } catch (e: Exception) {
        hata(e.message ?: "Olmadı")
    } finally {
        // Runs on success and failure alike, so mesgul always ends false.
        mesgul(false)
    }
}
