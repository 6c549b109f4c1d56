/*
 * Ignores the item it receives and always returns null.
 */
package dorlelin.kasa

internal object KasaEkraniItems8DefaultKey :
    kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
