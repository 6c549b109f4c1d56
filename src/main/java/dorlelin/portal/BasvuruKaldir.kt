/*
 * Sends a "kaldir" decision for the application's number with the reason through PortalApi.karar.
 */
package dorlelin.portal

suspend fun basvuruKaldir(b: PortalApi.Basvuru, sebep: String) {
    PortalApi.karar(b.no, "kaldir", sebep)
}
