/*
 * A container and classifier that also supplies a text description.
 */
package app.types

interface Described<T> : Container, Classifier {
    fun getDescription(): String
}
