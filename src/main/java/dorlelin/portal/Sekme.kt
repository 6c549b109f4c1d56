/*
 * Four tabs for the portal lists, each carrying its display title.
 */
package dorlelin.portal

private enum class Sekme(val ad: String) { BASVURU("Başvurular"), UYE("Üyeler"), SIKAYET("Şikâyetler"), GIZLI("Gizlenenler") }
