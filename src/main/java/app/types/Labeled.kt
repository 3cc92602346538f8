/*
 * Something with a text label, plus the kinds of parameters.
 */
package app.types

interface Labeled {

    fun getLabel(): String

    enum class ParameterKind {
        INSTANCE, EXTENSION_RECEIVER, VALUE
    }
}
