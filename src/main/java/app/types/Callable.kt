/*
 * A named callable that takes any arguments and returns R.
 */
package app.types

interface Callable<R> {
    fun getName(): String

    fun call(vararg args: Any?): R
}
