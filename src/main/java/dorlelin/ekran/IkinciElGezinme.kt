/*
 * Invoking it calls Gezinme.git with the IKINCI section and the IkinciEl record's id.
 */
package dorlelin.ekran

import dorlelin.veri.IkinciEl

internal class IkinciElGezinme(private val e: IkinciEl) : () -> Unit { override fun invoke() { Gezinme.git(Kisim.IKINCI, e.id) } }
