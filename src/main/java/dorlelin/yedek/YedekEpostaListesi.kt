package dorlelin.yedek

import androidx.compose.runtime.MutableState

/** Anahtarla sunucudaki yedekleri listeler. */
suspend fun yedekEpostaListesi(anahtar: MutableState<String>):
    List<SunucuYedegi> = YedekSunucu.liste(anahtar.value)
