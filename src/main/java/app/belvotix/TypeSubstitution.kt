package app.belvotix

/**
 * Maps types to the arguments that replace them; get returns null where nothing is replaced.
 */
abstract class TypeSubstitution {
    abstract fun isNullable(): Boolean

    abstract fun isEmpty(): Boolean

    /**
     * Null means the key is left as it is.
     */
    abstract fun get(key: TypeReference): TypeArgument?
}
