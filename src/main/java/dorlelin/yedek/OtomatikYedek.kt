/*
 * Automatic backup, started once at start-up: a low-priority daemon thread checks every hour and,
 * once setup is done, takes a backup (sent to the server too when it is on) whenever the last
 * local one is a day old or there is none. The outcome is published in YedekDurumu.mesaj.
 */
package dorlelin.yedek

import dorlelin.Depolar
import java.time.LocalDateTime

/** Program açıkken günde bir yedek alır. */
object OtomatikYedek {
    /** İki otomatik yedek arasındaki süre. */
    private const val ARALIK_SAAT = 24L

    @Volatile private var basladi = false

    fun baslat() {
        if (basladi) return; basladi = true
        Thread({
            // Açılışın kendi işleri bitsin diye ilk bakış bir dakika sonra.
            try { Thread.sleep(60_000) } catch (e: InterruptedException) { return@Thread }
            while (true) {
                try {
                    if (Depolar.hesap.kurulumYapildi() && zamaniGeldi()) {
                        YedekDurumu.mesaj = "Otomatik yedek: " + Yedek.simdiYedekle()
                    }
                } catch (e: Exception) {
                    YedekDurumu.mesaj = "Otomatik yedek alınamadı: ${e.message ?: e.javaClass.simpleName}"
                }
                try { Thread.sleep(60 * 60_000L) } catch (e: InterruptedException) { break }
            }
        }, "otomatik-yedek").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /** Son yerel yedek [ARALIK_SAAT] saatten eskiyse ya da hiç yoksa true. */
    fun zamaniGeldi(simdi: LocalDateTime = LocalDateTime.now()): Boolean {
        val son = Depolar.vt.ayar("yedek_son_yerel")
            ?.let { runCatching { LocalDateTime.parse(it.take(19)) }.getOrNull() } ?: return true
        return !son.plusHours(ARALIK_SAAT).isAfter(simdi)
    }
}
