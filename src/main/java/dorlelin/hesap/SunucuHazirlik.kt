/*
 * Downloads the given server backup with the key, then returns GeriYukleme.hazirla's result for
 * it.
 */
package dorlelin.hesap

fun sunucuHazirlik(
    son: dorlelin.yedek.SunucuYedegi,
    anahtar: String
): dorlelin.yedek.GeriYukleme.Hazirlik {
    return dorlelin.yedek.GeriYukleme.hazirla(
        dorlelin.yedek.YedekSunucu.indir(son, anahtar)
    )
}
