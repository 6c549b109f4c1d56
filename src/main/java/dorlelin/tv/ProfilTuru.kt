/*
 * Lists the two profile kinds, M3U and XTREAM, as enum constants.
 */
package dorlelin.tv

enum class ProfilTuru { M3U, XTREAM }
