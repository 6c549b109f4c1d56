/*
 * Sorts applications by sikayet in descending order, so an item with 4 precedes one with 1.
 */
package dorlelin.portal

val basvuruSikayetAzalan = compareByDescending<PortalApi.Basvuru> { it.sikayet }
