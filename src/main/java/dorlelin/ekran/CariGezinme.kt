/*
 * Invoking it calls Gezinme.git with the VERESIYE section and the summary's cari id.
 */
package dorlelin.ekran

import dorlelin.veresiye.CariOzet

internal class CariGezinme(private val o: CariOzet) : () -> Unit { override fun invoke() { Gezinme.git(Kisim.VERESIYE, o.cari.id) } }
