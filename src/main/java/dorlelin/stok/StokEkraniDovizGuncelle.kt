/*
 * Suspend callback that hands exchange-rate refreshing to Doviz.guncelleGerekirse, which decides
 * whether an update is needed.
 */
package dorlelin.stok

import dorlelin.ekran.Doviz

// Döviz kurlarını gerekirse günceller.
internal class StokEkraniDovizGuncelle : suspend () -> Unit {
    override suspend fun invoke() {
        Doviz.guncelleGerekirse()
    }
}
