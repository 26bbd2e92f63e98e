package bridge

import dispatchers.DefaultDispatcherProvider
import dispatchers.DispatcherProvider

/**
 * How a JavaScript bridge interface runs: the dispatchers its calls use.
 */
class BridgeOptions(val dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider())
