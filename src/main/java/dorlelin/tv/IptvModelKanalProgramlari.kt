package dorlelin.tv

/** Kanalın kısa EPG listesini getirir. */
fun IptvModel.kanalProgramlariListe(istemci: XtreamIstemci, sid: Long): List<EpgProgram> =
    istemci.kisaEpg(sid, 30)
