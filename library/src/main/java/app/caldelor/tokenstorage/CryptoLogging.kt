package app.caldelor.tokenstorage

import android.util.Log

interface CryptoLogging {
    /**
     * Occasional logs, written when the logging level is [LogLevel.DEBUG] or higher
     * Generally limited to significant changes or calls to public functions
     */
    fun debug(message: String) {
        if (loggingLevel >= LogLevel.DEBUG) {
            Log.d(TAG, logPrefix() + message)
        }
    }

    /**
     * All logs, written only when the logging level is [LogLevel.ALL]
     */
    fun fine(message: String) {
        if (loggingLevel >= LogLevel.ALL) {
            Log.v(TAG, logPrefix() + message)
        }
    }

    /**
     * Shortens long values to their first and last 8 characters
     */
    fun Any?.shrink(): String {
        val desc = this.toString()
        return when {
            this == null -> "null"
            // A 30-character value becomes 8 + "..." + 8 = 19 characters; values of 24 or fewer
            // stay whole.
            desc.length > 24 -> {
                "${desc.substring(0, 8)}...${desc.substring(desc.length - 8, desc.length)}"
            }
            else -> desc
        }
    }

    fun logPrefix(): String {
        return "[${Thread.currentThread().name}]-${this::class.java.simpleName}{${System.identityHashCode(this)}} - "
    }

    companion object {
        private const val TAG = "Crypto"
        /**
         * Shared by every implementer, and the default NONE silences all logging until it is set.
         */
        var loggingLevel: LogLevel = LogLevel.NONE
    }

    /**
     * Levels are compared by declaration order (NONE < DEBUG < ALL), so reordering them changes
     * which calls log.
     */
    enum class LogLevel {
        NONE,
        DEBUG,
        ALL
    }
}
