/*
 * Renders a chat panel with a scrolling message list above a row holding a text field and a send
 * button, keeping the typed text in local state. Sending passes the current text to the caller's
 * gonder callback and then clears the field. Focus changes from the input area are reported
 * through odakDegisti.
 */
package dorlelin.uzak

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Simge

@Composable
fun SohbetPaneli(
    liste: List<UzakMesaj>,
    modifier: Modifier,
    odakDegisti: (Boolean) -> Unit = {},
    gonder: (String) -> Unit,
) {
    var yazi by remember { mutableStateOf("") }

    // liste her değiştiğinde son mesaja kaydırılır
    val durum = androidx.compose.foundation.lazy.rememberLazyListState()
    // Keyed on the list size, so it reruns only when messages are added or removed; going from 4
    // to 5 items scrolls to index 4.
    androidx.compose.runtime.LaunchedEffect(liste.size) {
        // The guard avoids scrolling to index -1 on an empty list.
        if (liste.isNotEmpty()) durum.animateScrollToItem(liste.size - 1)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the list all the height left after the input row.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(), //tüm panelin ne kadarını el ediyor
            state = durum,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) { items(liste) { MesajBalonu(it) } }

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) lets the field take the remaining row width, leaving the button its
            // natural size.
            Box(modifier = Modifier.weight(1f).onFocusChanged {
                odakDegisti(it.isFocused)
            }) {
                Alan("Mesaj", yazi, { yazi = it }, Modifier.fillMaxWidth(), aksiyon = { gonder(yazi); yazi = "" })
            }

            // The button is disabled while the text is empty or whitespace-only.
            AltinDugme(
                etiket = "Gönder", simge = Simge.ileri, onClick = { gonder(yazi); yazi = "" },
                etkin = yazi.isNotBlank()
            )
        }
    }
}
