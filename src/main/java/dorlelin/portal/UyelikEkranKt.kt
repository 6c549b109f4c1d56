/*
 * Runs the membership refresh and the application submission on the IO dispatcher, then closes the
 * form and calls Portal.baslat.
 */
package dorlelin.portal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Üyelik ekranı.
 *
 * Başvuru formu alanları: ad, yetkili, tel, il, ilçe.
 */

suspend fun durumuYenileArkaPlan() = withContext(Dispatchers.IO) { Portal.durumuYenile() }

suspend fun basvuruGonder(
    ad: MutableState<String>,
    yetkili: MutableState<String>,
    tel: MutableState<String>,
    il: MutableState<String>,
    ilce: MutableState<String>,
) = withContext(Dispatchers.IO) {
    // Trims each field, sends the application through PortalApi.basvur and stores the returned
    // status in Portal.durum.
    Portal.durum = (PortalApi.basvur(ad.value.trim(), yetkili.value.trim(), tel.value.trim(), il.value.trim(), ilce.value.trim()))
}

suspend fun basvuruVeFormuKapat(
    ad: MutableState<String>,
    yetkili: MutableState<String>,
    tel: MutableState<String>,
    il: MutableState<String>,
    ilce: MutableState<String>,
    formAcik: MutableState<Boolean>,
) {
    basvuruGonder(ad, yetkili, tel, il, ilce)
    // başvuru bittikten sonra, çağıranın bağlamında formu kapat
    formAcik.value = false
    // Portal.baslat runs on the caller's context, not on the IO dispatcher.
    Portal.baslat()
}
