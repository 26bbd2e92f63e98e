/*
 * Supplies the real Main and IO dispatchers outside tests.
 */
package dispatchers

import kotlinx.coroutines.Dispatchers

class DefaultDispatcherProvider : DispatcherProvider {
    override val main = Dispatchers.Main
    override val io = Dispatchers.IO
}
