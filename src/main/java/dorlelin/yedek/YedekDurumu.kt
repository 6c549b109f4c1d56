package dorlelin.yedek

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Ekranlara açılan, yedekle ilgili durum. */
object YedekDurumu {
    /** Yedekleme sürüyor mu? Aynı anda ikinci bir yedeklemeyi önler. */
    var calisiyor by mutableStateOf(false)
    /** Son işlemin özeti. */
    var mesaj by mutableStateOf<String?>(null)
    /** Listeyi yenileyen artan sayaç — her yerel yedek oluşturulduğunda bir artar. */
    var surum by mutableStateOf(0)
}
