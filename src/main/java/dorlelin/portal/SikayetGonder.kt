/*
 * Passes a complaint's type, target, reference, summary and reason straight to PortalApi.sikayet.
 */
package dorlelin.portal

suspend fun sikayetGonder(tur: String, hedef: String, ref: String, ozet: String, sebep: String) {
    PortalApi.sikayet(tur, hedef, ref, ozet, sebep)
}
