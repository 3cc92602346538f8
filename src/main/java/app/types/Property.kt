/*
 * A property read from a T receiver, also callable as (T) -> V.
 */
package app.types

interface Property<T, V> : BaseProperty<V>, (T) -> V {
    fun get(receiver: T): V
    fun getAccessor(): Getter<T, V>

    interface Getter<T, V> : Invocable<V>, (T) -> V
}
