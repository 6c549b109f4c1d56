package dorlelin.tv

/** Profilin içeriğini yükler. */
suspend fun IptvModel.icerikAl(p: IptvProfil, zorla: Boolean): IptvIcerik =
    icerikYukle(p, profilKlasoru(p), zorla)
