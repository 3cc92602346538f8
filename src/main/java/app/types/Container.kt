package app.types

/**
 * Something that holds declarations.
 */
interface Container
