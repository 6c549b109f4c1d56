/*
 * The three content kinds: live channels, films and series.
 */
package dorlelin.tv

enum class IcerikTuru { CANLI, FILM, DIZI }
