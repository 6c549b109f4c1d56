/*
 * Carries a request from Gezinme.git to a section, with a selected record id, a new-record flag
 * and a filter.
 */
package dorlelin.ekran

data class Istek(val kisim: Kisim, val secili: Long?, val yeni: Boolean, val filtre: String?)
