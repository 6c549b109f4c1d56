/*
 * Holds shared screen and playback state as Compose mutable state properties, so any composable
 * that reads one recomposes when that property is reassigned. Every property starts from a fixed
 * default: an empty collection or string, false, null, zero or a set number. Collections are
 * exposed as read-only types, so a change means assigning a new collection.
 */
package dorlelin.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

// Model state held in Compose state, so the UI recomposes on change.
class IptvModel {

    var sekme: IptvSekme by mutableStateOf(IptvSekme.CANLI)

    /**
     * A read-only Map, so changes need a new map assigned; editing a copy without reassigning
     * triggers no recomposition.
     */
    var numaralar: Map<String, Int> by mutableStateOf(emptyMap())

    var favoriler: Set<String> by mutableStateOf(emptySet())

    var sonlar: List<String> by mutableStateOf(emptyList())

    var kilitli: Set<String> by mutableStateOf(emptySet())

    var gizli: Set<String> by mutableStateOf(emptySet())

    var pinAcik: Boolean by mutableStateOf(false)

    var tampon: Int by mutableStateOf(1000)

    var otomatikSonraki: Boolean by mutableStateOf(false)

    var acilistaSonKanal: Boolean by mutableStateOf(false)

    /**
     * Starts at the directory named by the user.home system property.
     */
    var kayitKlasoru: File by mutableStateOf(File(System.getProperty("user.home")))

    var deinterlace: Boolean by mutableStateOf(false)

    var donanimCozme: Boolean by mutableStateOf(false)

    var hatirlatmaOtoGecis: Boolean by mutableStateOf(false)

    var hatirlatmaListesi: List<Hatirlatma> by mutableStateOf(emptyList())

    var hatirlatmaBildirimi: Hatirlatma? by mutableStateOf(null)

    var genelArama: String by mutableStateOf("")

    var acikFilm: Film? by mutableStateOf(null)

    var acikDizi: Dizi? by mutableStateOf(null)

    // Embedded player; null when it cannot be created.
    val bilesen: EmbeddedMediaPlayerComponent? = runCatching { EmbeddedMediaPlayerComponent() }.getOrNull()

    var videoAcik: Boolean by mutableStateOf(false)

    var videoTamEkran: Boolean by mutableStateOf(false)

    /**
     * Starts empty and, being a String, changes only by reassignment.
     */
    var numaraTampon: String by mutableStateOf("")

    var hariciVlc: Boolean by mutableStateOf(false)

    var ustte: Boolean by mutableStateOf(false)

    var simdiki: Oynatilan? by mutableStateOf(null)

    var oncekiKanal: Kanal? by mutableStateOf(null)

    var durum: String by mutableStateOf("")

    var oynuyor: Boolean by mutableStateOf(false)

    /**
     * Both time values start at 0 as Long.
     */
    var konumMs: Long by mutableStateOf(0L)

    var sureMs: Long by mutableStateOf(0L)

    /**
     * Starts at 100, separate from the sessiz flag below.
     */
    var ses: Int by mutableStateOf(100)

    var sessiz: Boolean by mutableStateOf(false)
}
