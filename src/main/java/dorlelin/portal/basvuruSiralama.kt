/*
 * Sorts by sikayet descending and breaks ties by ad, lowercased with the TR locale.
 */
package dorlelin.portal

import dorlelin.TR

val basvuruSiralama = basvuruSikayetAzalan.thenBy { it.ad.lowercase(TR) }
