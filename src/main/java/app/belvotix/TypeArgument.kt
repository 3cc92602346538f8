package app.belvotix

/**
 * What a substitution puts in place of a type parameter.
 */
interface TypeArgument
