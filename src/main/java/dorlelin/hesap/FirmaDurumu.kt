/*
 * Keeps one shared Firma in Compose state, so readers recompose whenever guncelle replaces it.
 */
package dorlelin.hesap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Aktif firma verisi; guncelle ile değiştirilir. */
object FirmaDurumu {
    var firma by mutableStateOf(Firma())
        private set
    fun guncelle(f: Firma) { firma = f }
}
