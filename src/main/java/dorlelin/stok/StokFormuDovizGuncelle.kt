/*
 * Suspend callback for the stock form that asks Doviz to refresh rates when needed.
 */
package dorlelin.stok

import dorlelin.ekran.Doviz

// Döviz kurlarını gerekirse günceller.
internal class StokFormuDovizGuncelle : suspend () -> Unit {
    override suspend fun invoke() {
        Doviz.guncelleGerekirse()
    }
}
