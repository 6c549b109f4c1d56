/*
 * Exception for a missing permission; its message names the Izin's ad.
 */
package dorlelin.hesap

class YetkiYok(val izin: Izin) : Exception(
    "Bu işlem için yetkiniz yok: ${izin.ad}. Yöneticiden izin isteyin."
)
