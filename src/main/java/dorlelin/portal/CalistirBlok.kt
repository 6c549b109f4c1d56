/*
 * Invokes the given block directly in the caller's suspend context.
 */
package dorlelin.portal

/**
 * Verilen bloğu coroutine içinde çalıştırır.
 */
internal suspend fun calistirBlok(blok: () -> Unit) {
    blok()
}
