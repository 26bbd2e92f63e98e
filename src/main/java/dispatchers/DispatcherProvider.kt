package dispatchers

import kotlinx.coroutines.CoroutineDispatcher

/**
 * The dispatchers a class runs its work on, handed in so that tests can choose them.
 */
interface DispatcherProvider {
    /**
     * Work that touches views must go to main.
     */
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
}
