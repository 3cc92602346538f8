package app.types

/**
 * A class or type parameter that types are built from.
 */
interface Classifier
