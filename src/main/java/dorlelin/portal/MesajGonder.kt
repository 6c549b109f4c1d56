/*
 * Sends the trimmed message text to the other party, tied to the listing.
 */
package dorlelin.portal

import androidx.compose.runtime.MutableState

/**
 * Kırpılmış mesaj metnini ilanla birlikte karşı tarafa gönderir.
 */
internal suspend fun mesajGonder(karsi: String, ilan: Ilan, metin: MutableState<String>) {
    PortalGonder.mesaj(karsi, metin.value.trim(), ilan)
}
