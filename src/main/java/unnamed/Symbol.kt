package unnamed

/** A marker value, told apart by identity and named by its string. */
class Symbol(val symbol: String) {
    /**
     * Only for display; equality stays by identity, as no equals is defined.
     */
    override fun toString(): String = "<$symbol>"
}
