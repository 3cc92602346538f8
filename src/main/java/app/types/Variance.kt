/*
 * Three variance kinds: invariant, in and out.
 */
package app.types

enum class Variance {
    INVARIANT,
    IN,
    OUT
}
