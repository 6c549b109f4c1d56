package dorlelin.portal

/** Pazar ekranına bakıldığını depoya bildirir. */
internal suspend fun pazaraBakildi() = PortalDepo.pazaraBakildi()
