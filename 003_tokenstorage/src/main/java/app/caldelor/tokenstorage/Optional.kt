package app.caldelor.tokenstorage

/**
 * RxJava 2 streams reject null, so an absent value travels as None.
 */
sealed class Optional<out T> {
    abstract fun get(): T?

    class Some<T>(val element: T) : Optional<T>() {
        override fun get(): T = element
    }

    object None : Optional<Nothing>() {
        override fun get(): Nothing? = null
    }

    companion object {
        fun <T> auto(value: T?): Optional<T> {
            return if (value != null) Some(value) else None as Optional<T>
        }
    }
}
