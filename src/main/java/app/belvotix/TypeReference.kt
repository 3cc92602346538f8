package app.belvotix

/**
 * A type, looked up in a substitution by its constructor.
 */
interface TypeReference {
    /**
     * A substitution matches on this constructor, not on the whole type.
     */
    fun getConstructor(): TypeConstructor
}
