/*
 * Runs a restore in order: fetch the raw backup data, apply it, then restart.
 */
package dorlelin.yedek

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun geriYuklemeyiBaslat(
    a: GyAdim,
    kadi: MutableState<String>,
    kod: MutableState<String>
) {
    val ham = withContext(Dispatchers.IO) { hamVeriAl(a, kadi, kod) }
    withContext(Dispatchers.IO) { uygulaDosya(a, ham) }
    // Restart runs only after both IO steps finish without throwing.
    GeriYukleme.yenidenBaslat()
}
