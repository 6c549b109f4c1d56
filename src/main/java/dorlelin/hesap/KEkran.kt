/*
 * Four constants with no data, told apart only by identity and declaration order.
 */
package dorlelin.hesap

enum class KEkran { SECIM, GIRIS, YENI, KOD }
