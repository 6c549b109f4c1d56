/*
 * The libvlc 3.x C functions that VlcMotor and MediaPlayer call, as a JNA interface. Handles
 * (libvlc_instance_t*, libvlc_media_player_t*, libvlc_media_t*) are plain pointers; C bool and
 * unsigned results are read as Int.
 */
package dorlelin.tv

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

@Suppress("FunctionName")
interface LibVlc : Library {
    fun libvlc_new(argc: Int, argv: Array<String>?): Pointer?
    fun libvlc_get_version(): String?

    fun libvlc_media_player_new(ornek: Pointer): Pointer?
    fun libvlc_media_player_release(mp: Pointer)
    fun libvlc_media_player_set_hwnd(mp: Pointer, hwnd: Pointer?)
    /** X11 penceresi (Linux): drawable bir XID'dir. */
    fun libvlc_media_player_set_xwindow(mp: Pointer, drawable: Int)
    fun libvlc_media_player_set_media(mp: Pointer, md: Pointer?)
    fun libvlc_media_player_play(mp: Pointer): Int
    fun libvlc_media_player_stop(mp: Pointer)
    fun libvlc_media_player_set_pause(mp: Pointer, duraklat: Int)
    fun libvlc_media_player_set_time(mp: Pointer, ms: Long)
    fun libvlc_media_player_set_rate(mp: Pointer, hiz: Float): Int
    fun libvlc_media_player_get_time(mp: Pointer): Long
    fun libvlc_media_player_get_length(mp: Pointer): Long
    fun libvlc_media_player_get_state(mp: Pointer): Int
    fun libvlc_media_player_is_playing(mp: Pointer): Int
    fun libvlc_media_player_is_seekable(mp: Pointer): Int
    fun libvlc_media_player_add_slave(mp: Pointer, tur: Int, uri: String, sec: Int): Int

    fun libvlc_media_new_path(ornek: Pointer, yol: String): Pointer?
    fun libvlc_media_new_location(ornek: Pointer, mrl: String): Pointer?
    fun libvlc_media_add_option(md: Pointer, secenek: String)
    fun libvlc_media_release(md: Pointer)
    fun libvlc_media_get_stats(md: Pointer, istatistik: Pointer): Int
    fun libvlc_media_tracks_get(md: Pointer, izler: PointerByReference): Int
    fun libvlc_media_tracks_release(izler: Pointer, adet: Int)
    fun libvlc_media_get_codec_description(tur: Int, codec: Int): String?

    fun libvlc_audio_set_volume(mp: Pointer, ses: Int): Int
    fun libvlc_audio_get_mute(mp: Pointer): Int
    fun libvlc_audio_set_mute(mp: Pointer, sessiz: Int)
    fun libvlc_audio_get_track_description(mp: Pointer): Pointer?
    fun libvlc_audio_get_track(mp: Pointer): Int
    fun libvlc_audio_set_track(mp: Pointer, iz: Int): Int
    fun libvlc_audio_set_delay(mp: Pointer, us: Long): Int

    fun libvlc_video_set_key_input(mp: Pointer, acik: Int)
    fun libvlc_video_set_mouse_input(mp: Pointer, acik: Int)
    fun libvlc_video_get_size(mp: Pointer, no: Int, genislik: IntByReference, yukseklik: IntByReference): Int
    fun libvlc_video_set_deinterlace(mp: Pointer, mod: String?)
    fun libvlc_video_set_aspect_ratio(mp: Pointer, oran: String?)
    fun libvlc_video_take_snapshot(mp: Pointer, no: Int, yol: String, genislik: Int, yukseklik: Int): Int
    fun libvlc_video_get_spu_description(mp: Pointer): Pointer?
    fun libvlc_video_get_spu(mp: Pointer): Int
    fun libvlc_video_set_spu(mp: Pointer, iz: Int): Int
    fun libvlc_video_set_spu_delay(mp: Pointer, us: Long): Int

    fun libvlc_track_description_list_release(liste: Pointer)
}
