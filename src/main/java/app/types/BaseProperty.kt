package app.types

/**
 * A property with a value of type V, whatever its receiver.
 */
interface BaseProperty<V>
