/*
 * Sorts Gizli entries by zaman from largest to smallest, so 5 comes before 3.
 */
package dorlelin.portal

val gizliZamanAzalan = compareByDescending<PortalApi.Gizli> { it.zaman }
