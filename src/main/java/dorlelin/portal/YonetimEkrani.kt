/*
 * Private composable, usable only inside a Column, showing the fixed text on how a report is
 * reviewed, at 14 sp with 20 sp line height.
 */
package dorlelin.portal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Renk

@Composable
private fun ColumnScope.incelemeAciklamasi() {
    Text("Ay Pro inceleyecek. Kural ihlali varsa ilan kaldırılır ya da dükkânın üyeliği " +
            "durdurulur. Şikâyet eden dükkân karşı tarafa gösterilmez.",
        color = Renk.yazi, fontSize = 14.sp, lineHeight = 20.sp)
}
