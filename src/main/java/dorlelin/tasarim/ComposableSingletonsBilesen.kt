/*
 * Keeps two empty row-scoped composable lambdas in one object so callers share them.
 */
package dorlelin.tasarim

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBilesen {
    internal var bosSatirIcerigi: @Composable (RowScope.() -> Unit) = { }

    internal var bosSatirIcerigi2: @Composable (RowScope.() -> Unit) = { }
}
