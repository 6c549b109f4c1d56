/*
 * Prints a label for one stock record and shows the outcome in the shared message state.
 */
package dorlelin.stok

import androidx.compose.runtime.MutableState
import dorlelin.etiket.stokEtiketiBas
import dorlelin.veri.Stok

// Kaydın etiketini yazdırır ve sonucu mesaja yazar (hata yoksa null döner).
internal class StokEkraniEtiketYazdir(
    private val depo: StokDeposu,
    private val kayit: Stok,
    private val mesaj: MutableState<String>,
) {
    suspend operator fun invoke() {
        // The label is printed from what depo.urunKodlu returns, not from kayit directly.
        val stok = depo.urunKodlu(kayit)
        val h = stokEtiketiBas(stok)
        // A null h from stokEtiketiBas means success; any other value is shown after the failure
        // text.
        mesaj.value = if (h == null) "Etiket yazıcıya gönderildi."
                      else "Etiket yazdırılamadı: $h"
    }
}
