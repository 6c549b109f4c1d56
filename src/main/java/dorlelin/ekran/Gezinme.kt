/*
 * Holds the current section, the settings flag and a one-shot request that git leaves for a target
 * section and that section collects through al.
 */
package dorlelin.ekran

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Gezinme {
    var kisim by mutableStateOf(Kisim.ANA)
    var ayarlarAcik by mutableStateOf(false)
    var istek by mutableStateOf<Istek?>(null)

    /** Seçili kayıt, yeni kayıt formu ya da filtre istenirse hedef sekme için istek bırakılır. */
    fun git(k: Kisim, secili: Long? = null, yeni: Boolean = false, filtre: String? = null) {
        // Plain navigation clears any earlier pending request.
        istek = if (secili != null || yeni || filtre != null) Istek(k, secili, yeni, filtre) else null
        kisim = k
    }

    /** İstek bu sekmeye aitse bir kez teslim edilir ve temizlenir. */
    fun al(k: Kisim): Istek? {
        val i = istek
        // A request meant for another section stays pending.
        return if (i != null && i.kisim == k) { istek = null; i } else null
    }
}
