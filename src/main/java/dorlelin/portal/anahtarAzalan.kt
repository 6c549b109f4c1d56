/*
 * Sorts map entries by key in descending string order, so "b" precedes "a".
 */
package dorlelin.portal

val anahtarAzalan = compareByDescending<Map.Entry<String, *>> { it.key }
