/*
 * Wraps an SLF4J Logger: `by logger` forwards every Logger method, and the lazy log calls added
 * here all pass through one level check before write. Subclasses change only write, as
 * LocationAwareLoggerWrapper does to pass a caller class name.
 */
package app.logging.impl

import app.logging.KotlinLogger
import org.slf4j.Logger
import org.slf4j.event.Level

/**
 * KotlinLogger over any SLF4J logger: a message lambda runs only when its level is enabled.
 */
open class PlainLoggerWrapper(private val logger: Logger) : KotlinLogger, Logger by logger {
    /**
     * Each level method passes its level and either null or its throwable on, with the lambda not
     * yet run.
     */
    override fun logTrace(msg: () -> Any) = log(Level.TRACE, null, msg)
    override fun logDebug(msg: () -> Any) = log(Level.DEBUG, null, msg)
    override fun logDebugWithThrowable(t: Throwable, msg: () -> Any) = log(Level.DEBUG, t, msg)
    override fun logInfo(msg: () -> Any) = log(Level.INFO, null, msg)
    override fun logWarn(msg: () -> Any) = log(Level.WARN, null, msg)
    override fun logWarnWithThrowable(t: Throwable, msg: () -> Any) = log(Level.WARN, t, msg)
    override fun logError(msg: () -> Any) = log(Level.ERROR, null, msg)
    override fun logErrorWithThrowable(t: Throwable, msg: () -> Any) = log(Level.ERROR, t, msg)

    /**
     * The lambda runs and is turned into text only after the level check, so a disabled level
     * never pays for it.
     */
    private fun log(level: Level, t: Throwable?, msg: () -> Any) {
        if (logger.isEnabledForLevel(level)) write(level, msg().toString(), t)
    }

    /**
     * Uses the fluent builder, which needs the SLF4J 2 API.
     */
    protected open fun write(level: Level, message: String, t: Throwable?) {
        logger.atLevel(level).setCause(t).log(message)
    }
}
