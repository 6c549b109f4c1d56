package dorlelin.ekran

internal class UcuncuAnahtar(private val key: (Any?) -> Any?, private val list: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(list[i]) }
