package app.belvotix

/**
 * The constructor of a type; its declaration is a class, a type parameter or nothing.
 */
interface TypeConstructor {
    /**
     * Null when the constructor has no declaration behind it.
     */
    fun getDeclaration(): Any?
}
