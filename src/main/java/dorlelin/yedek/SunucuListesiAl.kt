package dorlelin.yedek

import androidx.compose.runtime.MutableState

/** Yedek listesinin alınması. */
internal suspend fun sunucuListesiAl(anahtar: MutableState<String>): List<SunucuYedegi> =
    YedekSunucu.liste(anahtar.value)
