/*
 * Maps status code strings to membership states, with a fallback.
 */
package dorlelin.portal

/** Üyelik durumu (yok/bekliyor/onayli/red/kaldirildi) + BILINMIYOR. */
enum class UyelikDurumu(val kod: String) {
    YOK("yok"), BEKLIYOR("bekliyor"), ONAYLI("onayli"), RED("red"), KALDIRILDI("kaldirildi"), BILINMIYOR("");

    companion object {
        /**
         * BILINMIYOR is never matched directly; null or unmatched codes fall back to it.
         */
        fun bul(k: String?) = values().firstOrNull { it.kod == k && it != BILINMIYOR } ?: BILINMIYOR
    }
}
