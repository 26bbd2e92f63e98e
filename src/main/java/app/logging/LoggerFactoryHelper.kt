/*
 * Builds KotlinLoggers from either a lambda's class name or an explicit name, choosing the wrapper
 * by the type of the SLF4J logger.
 */
package app.logging

import app.logging.impl.LocationAwareLoggerWrapper
import app.logging.impl.PlainLoggerWrapper
import org.slf4j.LoggerFactory
import org.slf4j.spi.LocationAwareLogger

object LoggerFactoryHelper {

    fun loggerForFunction(
        func: () -> Unit
    ): KotlinLogger {
        var name = func::class.java.name

        // Example: a class named app.FooKt$main$1 gives the logger name app.Foo, while
        // app.Bar$baz$1 gives app.Bar.
        if ("Kt$" in name) {
            name = name.substringBefore("Kt$")
        } else if ("$" in name) {
            name = name.substringBefore("$")
        }

        val logger = LoggerFactory.getLogger(name)

        return if (logger is LocationAwareLogger) LocationAwareLoggerWrapper(logger) else PlainLoggerWrapper(logger)
    }

    fun loggerNamed(name: String): KotlinLogger {
        val logger = LoggerFactory.getLogger(name)

        return if (logger is LocationAwareLogger) LocationAwareLoggerWrapper(logger) else PlainLoggerWrapper(logger)
    }

}
