/*
 * Holds the classifier that a type argument projects.
 */
package app.types

interface TypeProjection {
    fun getType(): Classifier
}
