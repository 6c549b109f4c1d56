/*
 * Holds a single row of four text fields: zaman, kullanici, islem and detay.
 */
package dorlelin.ekran

data class GunlukSatiri(val zaman: String, val kullanici: String, val islem: String, val detay: String)
