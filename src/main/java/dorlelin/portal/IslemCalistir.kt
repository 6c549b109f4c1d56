/*
 * Invokes blok once; blok is not suspending, so it cannot call suspend functions.
 */
package dorlelin.portal

suspend fun islemCalistir(blok: () -> Unit) {
    blok()
}
