/*
 * Private composables giving the text labels and 16 dp icons for the hide-from-everyone and report
 * actions; the icons have no content description, so only the label text describes them to screen
 * readers.
 */
package dorlelin.portal

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.Simge

@Composable private fun herkestenGizleYazisi() { Text("Herkesten gizle") }

@Composable private fun gozKapaliSimgesi() {
    Icon(Simge.gozKapali, contentDescription = null,
        modifier = Modifier.size(16.dp))
}

@Composable private fun sikayetEtYazisi() { Text("Şikâyet et") }

@Composable private fun uyariSimgesi() {
    Icon(Simge.uyari, contentDescription = null,
        modifier = Modifier.size(16.dp))
}
