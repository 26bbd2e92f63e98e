package app.platform

import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * Platform operations with implementations that work on any SDK level; subclasses override them
 * where a newer platform offers a direct call.
 */
open class SuppressionBase {

    /**
     * Where no addSuppressed method exists, nothing is recorded and no error is raised.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Looked up at run time, so this also runs where Throwable.addSuppressed is missing.
        Throwable::class.java.methods.firstOrNull { it.name == "addSuppressed" }?.invoke(cause, exception)
    }

    /**
     * Returns a new java.util.Random on every call.
     */
    open fun newRandom(): Random = java.util.Random().asKotlinRandom()
}
