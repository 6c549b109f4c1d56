/*
 * Invoking it calls Gezinme.git with the STOK section and the Stok record's id.
 */
package dorlelin.ekran

import dorlelin.veri.Stok

internal class StokGezinme(private val k: Stok) : () -> Unit { override fun invoke() { Gezinme.git(Kisim.STOK, k.id) } }
