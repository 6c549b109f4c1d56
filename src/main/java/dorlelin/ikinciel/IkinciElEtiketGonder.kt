/*
 * Sends a second-hand item's label to the printer and reports the outcome.
 */
package dorlelin.ikinciel

import androidx.compose.runtime.MutableState

import dorlelin.etiket.ikinciElEtiketiBas
import dorlelin.veri.IkinciEl

internal suspend fun ikinciElEtiketiGonder(
    kayit: IkinciEl,
    etiketDurumu: MutableState<Pair<String, Boolean>?>
) {
    val h = ikinciElEtiketiBas(kayit)
    // A null result means success; any other value is error text, flagged true.
    etiketDurumu.value = if (h == null) "Etiket yazıcıya gönderildi." to false
    else "Etiket yazdırılamadı: $h" to true
}
