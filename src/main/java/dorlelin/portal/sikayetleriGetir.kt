/*
 * Fetches complaints by delegating to PortalApi.sikayetler and returning its result unchanged.
 */
package dorlelin.portal

suspend fun sikayetleriGetir() = PortalApi.sikayetler()
