/*
 * Base listener with seven no-op callbacks that MediaPlayer's polling thread calls when the player
 * state changes; buffering always receives 0f, and the calls run off the Swing event thread.
 */
package dorlelin.tv

/**
 * Boş varsayılanlı bağdaştırıcı tabanı sınıfı.
 * [MediaPlayer] üzerine kaydedin ve yalnızca ilgilendiğiniz geri çağırmaları geçersiz kılın.
 */
open class MediaPlayerEventAdapter {
    open fun opening(mediaPlayer: MediaPlayer) {}
    open fun playing(mediaPlayer: MediaPlayer) {}
    open fun paused(mediaPlayer: MediaPlayer) {}
    open fun stopped(mediaPlayer: MediaPlayer) {}
    open fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {}
    open fun finished(mediaPlayer: MediaPlayer) {}
    open fun error(mediaPlayer: MediaPlayer) {}
}
