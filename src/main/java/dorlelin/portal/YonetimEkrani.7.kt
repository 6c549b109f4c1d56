/*
 * Shows a dialog where the user picks a reason from a row of chips, can add a free-text note, and
 * then confirms. The chosen chip and the note are joined into one reason string. That string is
 * passed to the suspend `onay` callback, which runs in a coroutine. A non-null return is treated
 * as an error message and shown in the dialog. A null return closes the dialog, but only when
 * `sonraKapat` is true.
 */
package dorlelin.portal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import kotlinx.coroutines.launch

@Composable
private fun SebepPenceresi(
    baslik: String,
    altBaslik: String,
    secenekler: List<String>,
    renk: Color,
    onayMetni: String,
    onay: suspend (sebep: String) -> String?,
    sonraKapat: Boolean,
    kapat: () -> Unit,
) {
    var secili by remember { mutableStateOf<String?>(null) }
    var not by remember { mutableStateOf("") }
    var hata by remember { mutableStateOf<String?>(null) }
    // `mesgul` disables the confirm button and shows the spinner while `onay` runs, which blocks a
    // second submit.
    var mesgul by remember { mutableStateOf(false) }
    // The scope belongs to this composition, so the launched `onay` call is tied to the dialog's
    // lifetime.
    val kapsam = rememberCoroutineScope()
    // Selected option plus the optional note, as sent to onay
    val sebep = listOfNotNull(secili, not.trim().takeIf { it.isNotEmpty() }).joinToString(" — ")
    Pencere(
        baslik = baslik,
        altBaslik = altBaslik,
        kapat = kapat,
        altBar = {
            CamDugme("Vazgeç") { kapat() }
            if (mesgul) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Renk.altin,
                    strokeWidth = 3.dp,
                )
            }
            AltinDugme(
                onayMetni,
                Simge.tik,
                enabled = !mesgul && sebep.isNotBlank(),
            ) {
                // The button is enabled only when `sebep` is non-blank, so a note alone is enough.
                // With no chip and note " a ", `sebep` is "a". With chip "X" and the same note, it
                // is "X — a".
                mesgul = true
                // Clearing `hata` here removes the previous error message before each new attempt.
                hata = null
                kapsam.launch {
                    val sonuc = onay(sebep)
                    mesgul = false
                    // A null result means success. Without `sonraKapat`, the dialog stays open and
                    // the caller must close it.
                    if (sonuc != null) hata = sonuc else if (sonraKapat) kapat()
                }
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                secenekler.forEach { s ->
                    dorlelin.tasarim.Cip(
                        etiket = s,
                        secili = secili == s,
                        renk = renk,
                    ) {
                        // Tapping the selected chip again clears the selection
                        secili = if (secili == s) null else s
                    }
                }
            }
            dorlelin.tasarim.Alan(
                etiket = "Açıklama (isteğe bağlı)",
                deger = not,
                degistir = { not = it.take(250) },
                modif = Modifier.fillMaxWidth(),
                tekSatir = false,
                enSon = 80.dp,
            )
            // The error stays under the field until the next confirm clears it.
            hata?.let { dorlelin.tasarim.Uyari(it) }
        }
    }
}
