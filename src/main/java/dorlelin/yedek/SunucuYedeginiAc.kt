/*
 * Downloads the chosen server backup with the connection's token and prepares it for restore. The
 * credentials that reached the server also fill the key fields: an admin's user name and password
 * on the portal-access route, the account e-mail and password on the e-mail route.
 */
package dorlelin.yedek

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sunucudaki [y] yedeğini indirip hazırlar; hazır adımına geçer. */
internal suspend fun sunucuYedeginiAc(
    anahtar: MutableState<String>,
    eposta: MutableState<String>,
    epostaSifre: MutableState<String>,
    kadi: MutableState<String>,
    kod: MutableState<String>,
    sunucuSifre: MutableState<String>,
    sunucuKadi: MutableState<String>,
    onay: MutableState<Boolean>,
    adim: MutableState<GyAdim>,
    y: SunucuYedegi,
) {
    val h = withContext(Dispatchers.IO) { geriYuklemeHazirla(YedekSunucu.indir(y, anahtar.value)) }
    val kendi = withContext(Dispatchers.IO) { geriYuklemeKendiAnahtariAc(h) }
    val epostaIle = sunucuKadi.value.isBlank()
    if (epostaIle) {
        kadi.value = eposta.value.trim().lowercase(); kod.value = epostaSifre.value
    } else {
        kadi.value = sunucuKadi.value; kod.value = sunucuSifre.value
    }
    onay.value = false
    adim.value = GyAdim.Hazir(h, kodGerekli = !kendi, epostaIle = epostaIle)
}
