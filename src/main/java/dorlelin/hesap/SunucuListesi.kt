package dorlelin.hesap

import dorlelin.yedek.SunucuYedegi
import dorlelin.yedek.YedekSunucu

// Sunucuda bu anahtarla kayıtlı yedekler.
fun sunucuListesi(anahtar: String): List<SunucuYedegi> = YedekSunucu.liste(anahtar)
