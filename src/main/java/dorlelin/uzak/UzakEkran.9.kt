/*
 * These helpers back a remote chat panel and a remote window. They fill a lazy message list, trim
 * or filter typed text into caller-owned MutableState values, report focus changes, and place a
 * right-aligned close button. Every piece of state lives in the caller, so each write triggers
 * recomposition of whatever reads it.
 */
package dorlelin.uzak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.AltinDugme

// Helpers for the remote chat panel and for the remote window's code and password fields and its
// close button.

/** Sohbet panelinin varsayılan odak geri çağrısı: odak değişikliği yok sayılır. */
private fun sohbetPaneliBosOdak(odakVar: Boolean) {
}

private fun LazyListScope.sohbetPaneliListe(mesajlar: List<UzakMesaj>) {
    // With no messages a single hint row is emitted, and items below then adds nothing, so the
    // list is never blank.
    if (mesajlar.isEmpty()) {
        item {
            Text(
                "Henüz mesaj yok. Aşağıdaki kutuya yazıp Enter'a basın.",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 18.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    items(mesajlar) { mesaj ->
        SohbetSatiri(
            mesaj = mesaj,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            onDosyaGustermek = { }
        )
    }
}

/**
 * Only hasFocus is passed on, which is true when the panel or any child holds focus.
 */
private fun sohbetPaneliOdakOlayi(paneliOdaklandirmak: (Boolean) -> Unit, odakDurumu: FocusState) {
    paneliOdaklandirmak.invoke(odakDurumu.hasFocus)
}

private fun sohbetPaneliYaziDegisti(yazi: MutableState<String>, metin: String) {
    // A longer paste is cut to its first 2000 characters rather than rejected.
    yazi.value = metin.take(2000)
}

private fun sohbetPaneliGonder(gonder: (String) -> Unit, yazi: MutableState<String>) {
    // Blank drafts are neither sent nor cleared; the draft is reset only after gonder returns.
    if (yazi.value.isNotBlank()) {
        gonder.invoke(yazi.value)
        yazi.value = ""
    }
}

@Composable
private fun RowScope.uzakPenceresiKapat(onKapat: () -> Unit) {
    // The weighted Spacer takes all free row width, pushing the button to the row's end.
    Spacer(modifier = Modifier.weight(1f))
    AltinDugme("Kapat") { onKapat.invoke() }
}

private fun uzakPenceresiKodGirisi(kod: MutableState<String>, metin: String) {
    // Yalnız rakamlar alınır, en çok 9 hane.
    val temiz = metin.filter(Char::isDigit).take(9)
    kod.value = temiz
}

private fun uzakPenceresiSifreGirisi(bsifre: MutableState<String>, metin: String) {
    // Baştaki ve sondaki boşluklar atılır; en çok 40 karakter kabul edilir.
    bsifre.value = metin.trim().take(40)
}

private fun uzakPenceresiKodTamam(
    kod: MutableState<String>,
    hata: MutableState<String?>,
    ipucu: String,
) {
    // ipucu is stored as given, without the digit filter, and any earlier error is cleared.
    kod.value = ipucu
    hata.value = null
}
