/*
 * Wraps GeriYukleme.kendiAnahtariAcar so that a YedekHatasi never propagates while the Hazirlik
 * remains uncleaned.
 */
package dorlelin.yedek

/**
 * Yedeğin bu cihazın kendi anahtarıyla açılıp açılmadığını döndürür.
 * [YedekHatasi] olursa hazırlığı temizleyip hatayı yeniden fırlatır.
 */
suspend fun geriYuklemeKendiAnahtariAc(h: GeriYukleme.Hazirlik): Boolean = try {
    GeriYukleme.kendiAnahtariAcar(h)
} catch (e: YedekHatasi) {
    // Only YedekHatasi triggers this cleanup; other exception types propagate with the Hazirlik
    // untouched.
    h.temizle()
    throw e
}
