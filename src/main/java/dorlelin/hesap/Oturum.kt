/*
 * Holds the signed-in user and a sign-out flag as Compose state, so readers recompose on change;
 * izin, iste and yoneticiOlmali all read kullanici at call time.
 */
package dorlelin.hesap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Şu anda oturum açan kullanıcı. null = oturum yok.
object Oturum {
    /**
     * Setting this is what grants or revokes every permission check below.
     */
    var kullanici by mutableStateOf<Kullanici?>(null)
    var cikildi by mutableStateOf(false)

    // Yönetici her yetkiyi taşır; personelinki kendi izin listesinden geçer.
    fun izin(i: Izin): Boolean {
        val k = kullanici ?: return false
        return k.yonetici || i in k.izinler
    }

    // İzni yoksa YetkiYok fırlatır.
    fun iste(i: Izin) { if (!izin(i)) throw YetkiYok(i) }

    // Yalnız yönetici geçer; değilse YetkiYok(AYARLAR) fırlatır.
    fun yoneticiOlmali() { if (kullanici?.yonetici != true) throw YetkiYok(Izin.AYARLAR) }
}
