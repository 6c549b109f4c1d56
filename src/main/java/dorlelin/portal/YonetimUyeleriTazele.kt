package dorlelin.portal

/** Yönetim penceresinin yüklenişinde portal üyelerini tazeler. */
suspend fun yonetimUyeleriTazele(): Unit = Portal.uyeleriTazele()
