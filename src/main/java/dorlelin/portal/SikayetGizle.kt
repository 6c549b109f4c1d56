/*
 * Hides the complaint's reference, passing its summary where yoneticiGizle passes a title.
 */
package dorlelin.portal

suspend fun sikayetGizle(s: PortalApi.Sikayet, sebep: String) {
    PortalApi.gizle(s.ref, true, sebep, s.ozet)
}
