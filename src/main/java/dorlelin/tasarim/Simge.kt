package dorlelin.tasarim

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 24x24 görünüm kutusunda, verilen SVG yolundan tek renkli vektör simge üretir.
internal fun simge(ad: String, yol: String): ImageVector =
    ImageVector.Builder(ad, 24.dp, 24.dp, 24f, 24f)
        .addPath(pathData = addPathNodes(yol), fill = SolidColor(Color.Black))
        .build()

/**
 * Programın adıyla andığı simgeler. Her biri yer tutucu: tek parça, düz bir şekil.
 */
object Simge {
    /** Simgeyi verilen boyut ve renkte çizer (ör. yan çubuktaki bölüm simgeleri). */
    @Composable
    operator fun invoke(simge: () -> ImageVector, size: Dp = 24.dp, tint: Color = Renk.soluk) =
        Icon(simge(), null, Modifier.size(size), tint)

    val anahtar = simge("anahtar", "M2 12a5 5 0 0 1 9.6-2H22v4h-2v3h-3v-3h-5.4A5 5 0 0 1 2 12z")
    val ay = simge("ay", "M14 2a10 10 0 1 0 8 14A8 8 0 0 1 14 2z")
    val ayarlar = simge("ayarlar", "M9 2h6l1 3 3-1 3 5-2 3 2 3-3 5-3-1-1 3H9l-1-3-3 1-3-5 2-3-2-3 3-5 3 1z")
    val carpi = simge("carpi", "M5 7l2-2 5 5 5-5 2 2-5 5 5 5-2 2-5-5-5 5-2-2 5-5z")
    val defter = simge("defter", "M5 2h14v20H5z")
    val duzenle = simge("duzenle", "M3 21l1-5L16 4l4 4L8 20z")
    val ekle = simge("ekle", "M10 4h4v6h6v4h-6v6h-4v-6H4v-4h6z")
    val arti get() = ekle
    val ev = simge("ev", "M12 3l9 8h-3v10H6V11H3z")
    val geri = simge("geri", "M16 4L6 12l10 8z")
    val goz = simge("goz", "M1 12c5-8 17-8 22 0-5 8-17 8-22 0z")
    val gozKapali = simge("gozKapali", "M1 10c5 7 17 7 22 0v4c-5 7-17 7-22 0z")
    val gunes = simge("gunes", "M6 12a6 6 0 1 0 12 0a6 6 0 1 0-12 0z")
    val iade = simge("iade", "M4 10l6-6v4h6a6 6 0 0 1 0 12h-4v-3h4a3 3 0 0 0 0-6h-6v4z")
    val ileri = simge("ileri", "M8 4l10 8-10 8z")
    val kalkan = simge("kalkan", "M12 2l9 4v6c0 5-4 9-9 10-5-1-9-5-9-10V6z")
    val kamera = simge("kamera", "M2 7h5l2-3h6l2 3h5v13H2z")
    val kapat = simge("kapat", "M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0z")
    val kart = simge("kart", "M2 5h20v14H2z")
    val kilit = simge("kilit", "M6 10V7a6 6 0 0 1 12 0v3h2v12H4V10z")
    val kisiler = simge("kisiler", "M8 7a4 4 0 1 1 8 0c0 2-1 3-2 4 4 1 7 4 7 9H3c0-5 3-8 7-9-1-1-2-2-2-4z")
    val klavye = simge("klavye", "M1 8h22v9H1z")
    val kopya = simge("kopya", "M8 2h13v15h-4v5H4V7h4z")
    val kutu = simge("kutu", "M12 2l9 5v10l-9 5-9-5V7z")
    val liste = simge("liste", "M3 4h18v4H9v3h12v4H9v3h12v4H3z")
    val magaza = simge("magaza", "M2 9l1-6h18l1 6h-1v12H3V9z")
    val magaza2 = simge("magaza2", "M4 8h16l-1 13H5z")
    val mesaj = simge("mesaj", "M2 4h20v13H9l-5 4v-4H2z")
    val pano = simge("pano", "M8 2h8v2h4v18H4V4h4z")
    val sifirla = simge("sifirla", "M12 4a8 8 0 1 1-8 8h3a5 5 0 1 0 5-5v3L7 5.5 12 1z")
    val sil = simge("sil", "M6 7h12l-1 14H7z")
    val sunucu = simge("sunucu", "M4 3h16v8h-2v2h2v8H4v-8h2v-2H4z")
    val takas = simge("takas", "M2 12l6-6v4h8V6l6 6-6 6v-4H8v4z")
    val tamir = simge("tamir", "M14 2a6 6 0 0 0-5 8L2 17l5 5 7-7a6 6 0 0 0 8-5l-4 1-3-3 1-4z")
    val tik = simge("tik", "M3 13l3-3 4 4 8-8 3 3-11 11z")
    val uyari = simge("uyari", "M12 2l11 20H1z")
    val whatsapp = simge("whatsapp", "M12 2a10 10 0 1 1-5 18.7L2 22l1.3-5A10 10 0 0 1 12 2z")
    val yazdir = simge("yazdir", "M6 2h12v6h4v10h-4v4H6v-4H2V8h4z")
    val yukle = simge("yukle", "M12 2l8 9h-5v9H9v-9H4z")
}
