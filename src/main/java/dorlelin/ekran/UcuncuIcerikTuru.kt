package dorlelin.ekran

internal class UcuncuIcerikTuru(private val contentType: (Any?) -> Any?, private val list: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(list[i]) }
