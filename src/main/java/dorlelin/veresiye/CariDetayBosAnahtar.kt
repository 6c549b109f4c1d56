/*
 * Key selector that returns null for every movement item, whatever it receives.
 */
package dorlelin.veresiye

internal val CariDetayBosAnahtar = { _: HareketOgesi -> null }
