/*
 * Defines service statuses with long and short labels and derives open and in-repair flags;
 * records keep the constant name as text, which bul maps back.
 */
package dorlelin.veri

/**
 * Servis durumları; [ad] uzun, [kisa] kısa gösterim adıdır.
 * Kapalı durumlar Teslim ve İade/Tamir edilemedi.
 */
enum class ServisDurum(val ad: String, val kisa: String) {
    ALINDI("Alındı / Beklemede", "Alındı"),
    ONAY("Onay bekliyor", "Onayda"),
    ONARIMDA("Onarılıyor", "Onarımda"),
    DIS("Dış serviste", "Dış serviste"),
    HAZIR("Teslime hazır", "Hazır"),
    TESLIM("Teslim edildi", "Teslim"),
    IPTAL("Tamir edilemedi / iade", "İade");

    /** Açık mı? (Teslim edildi / İade değilse.) */
    val acik: Boolean get() = this != TESLIM && this != IPTAL

    /** Açık ve henüz teslime hazır değil. */
    val tamirde: Boolean get() = acik && this != HAZIR

    /**
     * Lookup matches the constant name, not ad or kisa, so the label "Teslim" resolves to ALINDI.
     */
    companion object {
        /** Durum adından durum; tanınmadık/boşsa [ALINDI]. */
        fun bul(k: String): ServisDurum = entries.find { it.name == k } ?: ALINDI
    }
}
