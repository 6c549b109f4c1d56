/*
 * Enumerates deinterlacing choices, each carrying a lowercase string in ad.
 */
package dorlelin.tv

enum class DeinterlaceMode(val ad: String) {
    YADIF("yadif"),
    BLEND("blend"),
    X("x")
}
