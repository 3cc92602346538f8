/*
 * Maps a type reference to a type argument by the position of its type parameter, pairing the
 * parameters and arguments arrays index by index.
 */
package app.belvotix

import descriptors.TypeParameterDescriptor

class IndexedTypeSubstitution(
    val parameters: Array<TypeParameterDescriptor>,
    val arguments: Array<TypeArgument>,
    private val nullable: Boolean = false
) : TypeSubstitution() {
    override fun isNullable(): Boolean = nullable

    override fun isEmpty(): Boolean = arguments.size == 0

    constructor(parameters: List<TypeParameterDescriptor>, arguments: List<TypeArgument>) : this(
        parameters.toTypedArray(),
        arguments.toTypedArray()
    )

    public override fun get(key: TypeReference): TypeArgument? {
        val declaration = key.getConstructor().getDeclaration()
        // not parameter
        if (declaration !is TypeParameterDescriptor) return null
        // not known type parameters
        val index = declaration.getIndex()
        // The index alone is not enough: the parameter stored at that index must have the same
        // identity, else the result is null.
        if (index >= parameters.size || parameters[index].getIdentity() != declaration.getIdentity()) return null
        return arguments.get(index)
    }
}
