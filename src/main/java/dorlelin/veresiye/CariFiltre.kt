/*
 * Filter options for the account list, each with its display label.
 */
package dorlelin.veresiye

/** Cari listesi filtresi. */
enum class CariFiltre(val ad: String) {
    TUMU("Tümü"),
    BORCLU("Borçlular"),
    GECIKEN("Geciken"),
    ALACAKLI("Eksi bakiye"),
}
