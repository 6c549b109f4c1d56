package dorlelin.portal

/** Yönetim penceresi için portal istatistiğini getirir. */
suspend fun yonetimIstatistikYukle(): PortalApi.Istatistik = PortalApi.istatistik()
