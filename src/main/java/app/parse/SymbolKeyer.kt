package app.parse

import java.util.HashMap

/**
 * Derives stable symbol keys: a key base is hashed as it is the first time, and each repeat of it
 * gets its ordinal appended (`|2` for the second) before hashing.
 */
class SymbolKeyer {
  private val counts = HashMap<String, Int>()

  fun key(path: String, owner: String, name: String, kind: String): String {
    val base = "$path|$owner.$name|$kind"
    // merge returns the updated count: 1 the first time a base is seen, 2 the next. Keys therefore
    // depend on call order.
    val ordinal = counts.merge(base, 1, Int::plus)!!
    return SourceParser.shortHash(if (ordinal == 1) base else "$base|$ordinal")
  }
}
