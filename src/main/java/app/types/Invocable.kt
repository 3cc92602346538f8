/*
 * Joins Callable with Kotlin's Function, both returning R.
 */
package app.types

interface Invocable<R> : Callable<R>, Function<R>
