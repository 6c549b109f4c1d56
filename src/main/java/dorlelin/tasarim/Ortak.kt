/*
 * Shared small pieces that screens use beside the Bilesen kit: a selectable chip, a search box, a
 * label/value grid, a two-style button, a status line and the BufferedImage-to-bitmap bridge.
 * Colours come from Renk, so they follow Tema.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.image.BufferedImage

/**
 * Seçilebilir hap düğme: seçiliyken kendi renginde boyanır ve tik taşır; rozet > 0 ise yanında sayı
 * çıkar. Tıklanınca yalnızca haber verir, seçimi çağıran tutar.
 */
@Composable
fun Cip(
    metin: String = "", secili: Boolean = false, renk: Color = Renk.altin, rozet: Int? = null, tikla: () -> Unit = {},
    // Çağıranların aynı parametrelere verdiği öteki adlar.
    ad: String? = null, etiket: String? = null, etkin: Boolean? = null, etki: Color? = null,
    onClick: (() -> Unit)? = null, tiklandi: (() -> Unit)? = null,
) {
    val metin = ad ?: etiket ?: metin; val secili = etkin ?: secili; val renk = etki ?: renk
    val tikla = onClick ?: tiklandi ?: tikla
    val sekil = RoundedCornerShape(50)
    Row(
        Modifier.clip(sekil)
            .background(if (secili) renk.copy(alpha = if (Tema.koyu) 0.24f else 0.16f) else Renk.yuzey)
            .border(1.dp, if (secili) renk else Renk.cizgi, sekil)
            .clickable(onClick = tikla)
            .padding(horizontal = 13.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (secili) Icon(Simge.tik, null, Modifier.size(13.dp), tint = renk)
        Text(metin, color = if (secili) Renk.yazi else Renk.soluk, fontSize = 13.sp,
            fontWeight = if (secili) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
        if (rozet != null && rozet > 0) Rozet(rozet, renk)
    }
}

/** Tek satırlık arama alanı; yazı varken sağındaki çarpı alanı boşaltır. */
@Composable
fun AramaKutusu(deger: String, degisti: (String) -> Unit, ipucu: String = "Ara…", modifier: Modifier = Modifier) {
    val temizle: (@Composable () -> Unit)? =
        if (deger.isNotEmpty()) ({ SimgeDugme(Simge.carpi, "Temizle", 28.dp) { degisti("") } }) else null
    Alan("", deger, degisti, modifier, ipucu = ipucu, sag = temizle)
}

/** Ad–değer çiftlerini iki sütunda gösterir; liste boşsa "(kayıt yok)" yazar. */
@Composable
fun BilgiIzgara(satirlar: List<Pair<String, String>>) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Renk.yuzey)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (satirlar.isEmpty()) ComposableSingletonsOrtak.kayitYokMetni()
        satirlar.forEach { (ad, deger) ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(ad, color = Renk.soluk, fontSize = 13.sp, modifier = Modifier.width(130.dp))
                Text(deger, color = Renk.yazi, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Pencere alt çubuğu düğmesi: asıl eylem altın, ikincil olan cam görünümde. */
@Composable
fun Buton2(metin: String, simge: ImageVector? = null, ikincil: Boolean = false, tikla: () -> Unit) {
    if (ikincil) CamDugme(metin, simge, tikla = tikla) else AltinDugme(metin, simge, tikla = tikla)
}

/** Bir işlemin son durumu: hata ise kırmızı, değilse yeşil; durum yoksa hiçbir şey. */
@Composable
fun DurumMesaji(durum: String?, hata: Boolean) {
    if (durum != null) Uyari(durum, if (hata) Renk.kirmizi else Renk.yesil)
}

/** AWT görüntüsünü Compose'un çizebileceği bitmap'e çevirir. */
fun BufferedImage.bitmap(): ImageBitmap = toComposeImageBitmap()

/** Alt çubuk düğmesinin görünümü: BIRINCIL altın, ANAHTAR cam. */
enum class ButonStili { BIRINCIL, ANAHTAR }

@Composable
fun Buton(metin: String, stil: ButonStili = ButonStili.BIRINCIL, onClick: () -> Unit) =
    Buton2(metin, ikincil = stil != ButonStili.BIRINCIL, tikla = onClick)

/** Verilen dp kadar boşluk. */
@Composable
fun Bosluk(dp: Float) = Spacer(Modifier.size(dp.dp))

/** Form yazılarının renkleri. */
object Palet {
    val metinIkincil: Color get() = Renk.soluk
    val kirmiziMetin: Color get() = Renk.kirmizi
}

/** Alanın üstündeki küçük başlık. */
@Composable
fun AlanEtiket(metin: String) = BolumEtiketi(metin)

/** Başlıksız yazı alanı. */
@Composable
fun Metin(deger: String, degisti: (String) -> Unit, placeholder: String = "", gizli: Boolean = false) =
    Alan("", deger, degisti, Modifier.fillMaxWidth(), ipucu = placeholder, sifreli = gizli)
