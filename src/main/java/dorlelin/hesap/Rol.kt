/*
 * Two roles, each carrying the display text stored in ad.
 */
package dorlelin.hesap

enum class Rol(val ad: String) { YONETICI("Yönetici"), PERSONEL("Personel") }
