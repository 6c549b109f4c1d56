/*
 * Defines two fixed lists of reason labels and a dialog that builds a reason from a picked label
 * plus a free note. The dialog keeps its choice, note, error and busy flag in remembered state and
 * passes setters for them to the action row and the option content, which hands the reason to the
 * suspend onay callback.
 */
package dorlelin.portal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Simge

private val SIKAYET_SEBEPLERI = listOf(
    "Sahte / dolandırıcılık",
    "Çalıntı cihaz şüphesi",
    "Hakaret / küfür",
    "Yasak ürün",
    "Reklam / spam",
    "Yanlış bilgi",
    "Diğer"
)

private val ENGEL_SEBEPLERI = listOf(
    "Dolandırıcılık",
    "Çalıntı cihaz",
    "Hakaret / küfür",
    "Yasak ürün",
    "Spam",
    "Kurallara uymama"
)

// Shortens an ISO timestamp to "yyyy-MM-dd HH:mm".
private fun tarihKisa(iso: String) = iso.take(16).replace("T", " ")

// Dialog that asks for a reason (a choice plus an optional note) before confirming.
@Composable
fun SebepPenceresi(
    baslik: String, alt: String, secenekler: List<String>, onayMetni: String, renk: Color,
    kapat: () -> Unit, sonraKapat: Boolean = true, onay: suspend (String) -> Unit
) {
    var secili by remember { mutableStateOf<String?>(null) }
    var not by remember { mutableStateOf("") }
    var hata by remember { mutableStateOf<String?>(null) }
    var mesgul by remember { mutableStateOf(false) }
    // The scope is tied to the dialog's composition and is handed to the action row because onay
    // is a suspend function.
    val scope = rememberCoroutineScope()
    // Joins the choice and the trimmed note with ": " and drops whichever is missing, so "Spam"
    // with " tekrar " gives "Spam: tekrar", a blank note gives "Spam", and nothing gives an empty
    // string.
    val sebep = listOfNotNull(secili, not.trim().ifBlank { null }).joinToString(": ")
    Pencere(
        baslik, alt, Simge.uyari, renk, 560.dp, kapat, null,
        aksiyon = {
            satirIcerigi(kapat, onayMetni, sebep, scope, onay, sonraKapat, { mesgul = it }, { hata = it }, it)
        }
    ) {
        secenekIcerigi(secenekler, renk, secili, not, { secili = it }, { not = it }, hata, it)
    }
}
