package dorlelin.tasarim

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// 24x24 görünüm kutusunda, verilen SVG yolundan tek renkli vektör simge üretir.
internal fun simge(ad: String, yol: String): ImageVector =
    ImageVector.Builder(ad, 24.dp, 24.dp, 24f, 24f)
        .addPath(pathData = addPathNodes(yol), fill = SolidColor(Color.Black))
        .build()
