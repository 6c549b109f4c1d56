package dorlelin.portal

/**
 * Fotoğraf baytlarını yükler ve dönen adresi verir.
 */
internal suspend fun fotoYukleBaytlar(b: ByteArray): String =
    PortalApi.fotoYukle(b)
