/*
 * Read-only holder that MediaPlayer.Media.info fills on each call with fresh track lists and
 * optional statistics, returned through plain getters.
 */
package dorlelin.tv

/**
 * Bir ortam kaynağının özeti: tespit edilen izler ve ağ/oynatım istatistikleri.
 */
class MediaInfo internal constructor(
    private val video: List<VideoTrackInfo>,
    private val ses: List<AudioTrackInfo>,
    private val ist: Statistics?,
) {
    fun videoTracks(): List<VideoTrackInfo> = video
    fun audioTracks(): List<AudioTrackInfo> = ses
    fun statistics(): Statistics? = ist
}
