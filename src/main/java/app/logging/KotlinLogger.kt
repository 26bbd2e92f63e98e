/*
 * Extends the SLF4J Logger with logging methods that take the message as a lambda, some also
 * taking a Throwable.
 */
package app.logging

import org.slf4j.Logger

interface KotlinLogger : Logger {
    fun logTrace(msg: () -> Any)
    fun logDebug(msg: () -> Any)
    fun logDebugWithThrowable(t: Throwable, msg: () -> Any)
    fun logInfo(msg: () -> Any)
    fun logWarn(msg: () -> Any)
    fun logWarnWithThrowable(t: Throwable, msg: () -> Any)
    fun logError(msg: () -> Any)
    fun logErrorWithThrowable(t: Throwable, msg: () -> Any)
}
