/*
 * Each read calls VlcMotor.yukle() again; nothing is cached here.
 */
package dorlelin.tv

/** VLC kullanılabilir mi — native kütüphane yüklenebildiğinde true. */
object VlcDurumu {
    val bulundu: Boolean get() = VlcMotor.yukle()
}
