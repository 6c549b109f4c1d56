/*
 * Each helper forwards a captured state holder, watcher or callback together with the event value
 * to its handler, so all the logic lives in those handlers and these functions only reshape
 * arguments.
 */
package dorlelin.uzak

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

// Restart and callback helpers for the UzakEkran screen's composables, the address book
// handlers, and the remote screen's disposal, size and chat callbacks.

// Recomposes the remote window with the same arguments.
@Composable
private fun uzakPenceresiLambda22(kapat: () -> Unit) {
    UzakPenceresi(kapat)
}

// Recomposes the address book with the same arguments.
@Composable
private fun adresDefteriLambda6(sec: (String) -> Unit) {
    AdresDefteri(sec)
}

// Names are cut to 40 characters.
private fun adresDefteriLambdaNameInput(yeniAd: MutableState<String>, it: String) {
    // Shorter input passes unchanged; a 45-character name keeps its first 40.
    adresDefteriLambda5(yeniAd, it.take(40))
}

/**
 * Clicking an entry loads its name and code into the two edit states, so the form edits that
 * entry.
 */
private fun adresDefteriLambdaItemClick(
    k: UzakDefter.Kayit,
    yeniAd: MutableState<String>,
    duzenlenen: MutableState<String>
) {
    adresDefteriLambda5(yeniAd, k.ad)
    adresDefteriLambda2(duzenlenen, k.kod)
}

@Composable
private fun adresDefteriLambda8(sec: (String) -> Unit) {
    AdresDefteri(sec)
}

private fun uzakEkraniLambda19(
    o: UzakIzleyici,
    disposableEffect: DisposableEffectScope
): DisposableEffectResult {
    // Compose runs onDispose when the effect leaves composition or its keys change, closing the
    // watcher then.
    return disposableEffect.onDispose {
        o.kapat()
    }
}

// Stores the size in IntSize's packed form: width in the high 32 bits, height in the low 32 bits.
private fun uzakEkraniLambdaSize(boyut: MutableState<IntSize>, it: IntSize) {
    // The mask stops a negative height from sign-extending into the width bits; width 3, height 5
    // packs to 0x0000000300000005.
    uzakEkraniLambda11(boyut, (it.width.toLong() shl 32) or (it.height.toLong() and 0xFFFFFFFFL))
}

private fun uzakEkraniLambdaTyping(sohbetteYaziyor: MutableState<Boolean>, it: Boolean) {
    uzakEkraniLambda8(sohbetteYaziyor, it)
}

/**
 * Chat text goes through untrimmed, with no length cap, unlike names.
 */
private fun uzakEkraniLambdaSend(o: UzakIzleyici, it: String) {
    o.sohbetGonder(it)
}
