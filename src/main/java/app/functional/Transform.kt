/*
 * A one-argument function contract whose apply maps P1 to R.
 */
package app.functional

interface Transform<P1, R> : Function<R> {
    fun apply(input: P1): R
}
