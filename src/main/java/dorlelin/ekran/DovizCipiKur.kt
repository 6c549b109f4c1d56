package dorlelin.ekran

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Renk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Döviz kurunu çeker. */
private suspend fun dovizCipiKur(): Doviz.Kur? = Doviz.cek()

/**
 * Dolar ve euro kurunu gösteren çip; önbellekteki kur yoksa ya da bir saatten eskiyse açılışta
 * yenisini çeker. Tıklanınca kur penceresi açılır.
 */
@Composable
fun DovizCipi() {
    var acik by remember { mutableStateOf(false) }
    val kur = remember(Doviz.surum) { Doviz.oku() }
    LaunchedEffect(Unit) {
        val son = Doviz.oku()
        if (son == null || System.currentTimeMillis() - son.zaman > 3_600_000L) {
            withContext(Dispatchers.IO) { dovizCipiKur() }?.let { Doviz.yaz(it) }
        }
    }
    Cip(if (kur == null) "Kur: —" else "$ ${"%.2f".format(kur.usd)} · € ${"%.2f".format(kur.eur)}", acik, Renk.yesil) { acik = true }
    if (acik) DovizPenceresi(kapat = { acik = false })
}
