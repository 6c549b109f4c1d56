/*
 * Tabs of the IPTV screen, each carrying its display label in ad.
 */
package dorlelin.tv

enum class IptvSekme(val ad: String) {
    CANLI("Canlı TV"),
    REHBER("Yayın Akışı"),
    FILM("Filmler"),
    DIZI("Diziler"),
}
