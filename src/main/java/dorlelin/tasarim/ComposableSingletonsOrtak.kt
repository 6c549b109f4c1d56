/*
 * Shares two composable lambdas: a muted placeholder text and empty row content.
 */
package dorlelin.tasarim

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsOrtak {
    /**
     * The colour is read at composition, so it follows the theme.
     */
    internal var kayitYokMetni: @Composable (() -> Unit) = {
        Text("(kayıt yok)", color = Renk.soluk)
    }

    internal var bosSatirIcerigi: @Composable (RowScope.() -> Unit) = { }
}
