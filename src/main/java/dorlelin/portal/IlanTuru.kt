/*
 * Listing types, each with a stored code and two display labels.
 */
package dorlelin.portal

/** İlan türleri. */
enum class IlanTuru(val kod: String, val ad: String, val kisa: String) {
    IKINCIEL("ikinciel", "İkinci el cihaz", "2. el"),
    PARCA("parca", "Parça / aksesuar", "Parça"),
    ARANIYOR("araniyor", "Aranıyor", "Aranıyor");

    companion object {
        /**
         * Null or unknown codes fall back to IKINCIEL.
         */
        fun bul(k: String?) = entries.firstOrNull { it.kod == k } ?: IKINCIEL
    }
}
