/*
 * Wraps a possibly null value as Some or None, since RxJava 2 streams reject null items.
 */
package app.caldelor.tokenstorage

sealed class Optional<out T> {
    abstract fun get(): T?

    class Some<out T>(private val element: T) : Optional<T>() {
        override fun get(): T {
            return element
        }
    }

    object None : Optional<Nothing>() {
        override fun get(): Nothing? {
            return null
        }
    }

    companion object {
        /**
         * A null argument maps to the shared None and anything else to a new Some.
         */
        fun <T> auto(value: T?): Optional<T> {
            return when {
                value == null -> None
                else -> Some(value)
            }
        }
    }
}
