package app.logging.impl

import org.slf4j.event.Level
import org.slf4j.spi.LocationAwareLogger

/**
 * KotlinLogger over a location-aware SLF4J logger: the logged location is the caller of the
 * wrapper, not the wrapper itself.
 */
class LocationAwareLoggerWrapper(private val logger: LocationAwareLogger) : PlainLoggerWrapper(logger) {
    /**
     * Passes PlainLoggerWrapper's class name because the logX methods the caller enters are
     * declared there.
     */
    override fun write(level: Level, message: String, t: Throwable?) {
        logger.log(null, PlainLoggerWrapper::class.java.name, level.toInt(), message, null, t)
    }
}
