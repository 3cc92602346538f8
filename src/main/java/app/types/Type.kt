/*
 * A classifier with a name, a variance and projected type arguments.
 */
package app.types

interface Type : Classifier {
    fun getVariance(): Variance
    fun getName(): String
    fun getTypeArguments(): List<TypeProjection>
}
