package dorlelin.tv

/** libvlc_state_t eşlemesi (ordinal = libvlc_state_t değeri). */
enum class OynaticiDurumu { NOTHING_SPECIAL, OPENING, BUFFERING, PLAYING, PAUSED, STOPPED, ENDED, ERROR }
