/*
 * Invoking it calls Gezinme.git with the SERVIS section and the Servis record's id.
 */
package dorlelin.ekran

import dorlelin.veri.Servis

internal class ServisGezinme(private val s: Servis) : () -> Unit { override fun invoke() { Gezinme.git(Kisim.SERVIS, s.id) } }
