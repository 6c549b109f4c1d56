/*
 * Sort options for the account card list, each with its display label.
 */
package dorlelin.veresiye

/** Cari kartı listesi sıralama seçimi. */
enum class CariSira(val ad: String) {
    SON_ISLEM("Son işleme göre"),
    AD("Ada göre (A-Z)"),
    BAKIYE("Bakiyeye göre"),
    GECIKME("En uzun ödemeyen"),
}
