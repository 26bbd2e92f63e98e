/*
 * Picks a KotlinLogger for any Loggable. The logger is named after the object's runtime class, or
 * after the enclosing class when the object is that class's companion. It is wrapped according to
 * whether SLF4J hands back a location-aware logger.
 */
package app.logging

import app.logging.impl.LocationAwareLoggerWrapper
import app.logging.impl.PlainLoggerWrapper
import java.lang.reflect.Modifier
import org.slf4j.LoggerFactory
import org.slf4j.spi.LocationAwareLogger

interface Loggable {

    companion object LoggerResolver {
        fun resolveLogger(loggable: Loggable): KotlinLogger {
            var loggableClass: Class<*> = loggable::class.java

            // A companion object is logged under the name of its enclosing class
            loggableClass.enclosingClass?.let { enclosingClass ->
                val ownerClass = try {
                    // Companion test: the enclosing class holds a static field with this class's
                    // simple name and of this class's type.
                    enclosingClass.declaredFields.firstOrNull { field ->
                        field.name == loggableClass.simpleName &&
                            Modifier.isStatic(field.modifiers) &&
                            field.type == loggableClass
                    }?.let { enclosingClass }
                } catch (e: SecurityException) {
                    // If reflection is refused, the runtime class's own name is kept.
                    null
                }
                ownerClass?.let { loggableClass = it }
            }

            val logger = LoggerFactory.getLogger(loggableClass.name)

            return if (logger is LocationAwareLogger) LocationAwareLoggerWrapper(logger) else PlainLoggerWrapper(logger)
        }
    }
}
