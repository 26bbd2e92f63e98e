/*
 * Subclasses get a logger created during construction, before their own fields are initialized.
 */
package app.logging

open class LoggerHolder : Loggable {
    val logger: KotlinLogger = createLogger()

    open fun createLogger(): KotlinLogger {
        return Loggable.resolveLogger(this)
    }
}
