/*
 * Fetches applications by delegating to PortalApi.basvurular and returning its result unchanged.
 */
package dorlelin.portal

suspend fun basvurulariGetir() = PortalApi.basvurular()
