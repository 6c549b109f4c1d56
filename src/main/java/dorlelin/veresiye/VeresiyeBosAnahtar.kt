/*
 * Key selector that returns null for every account summary, whatever it receives.
 */
package dorlelin.veresiye

private val VeresiyeBosAnahtar = { _: CariOzet -> null }
