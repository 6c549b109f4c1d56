/*
 * Hides the referenced item, then refreshes members only if gizle returns without throwing.
 */
package dorlelin.portal

suspend fun yoneticiGizle(ref: String, sebep: String, baslik: String) {
    PortalApi.gizle(ref, true, sebep, baslik); Portal.uyeleriTazele()
}
