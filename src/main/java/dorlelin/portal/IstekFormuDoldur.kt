/*
 * Fills the form with a draft built from the navigation entry's filter for k.
 */
package dorlelin.portal

import androidx.compose.runtime.MutableState
import dorlelin.ekran.Gezinme
import dorlelin.ekran.Kisim

/**
 * Gezinmeden gelen isteğin filtresi varsa kaynaktan taslak oluşturup formu doldurur.
 */
suspend fun istekFormuDoldur(k: Kisim, form: MutableState<IlanTaslak>) {
    // If the entry, its filter or the draft is null, the form is left as it is.
    Gezinme.al(k)?.filtre?.let { f -> kaynaktanTaslak(f)?.let { form.value = it } }
}
