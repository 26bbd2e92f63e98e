package com.raltalor.purple.android.kiosk.purchases

import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodeRepository.AddSubscriptionCodesResult
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodeRepository.RemoveSubscriptionCodesResult
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodeRepository.SubscriptionCodesChanged
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import keys.PersistentDataKeys
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import outcome.Outcome
import persistence.PersistentDataService

/**
 * The subscription codes the user entered, kept across restarts as a JSON list of
 * [SubscriptionCode]s (Moshi finds [SubscriptionCodeJsonAdapter] for them). No server checks a
 * code here: only a blank one is invalid.
 */
class DefaultSubscriptionCodeRepository(
    private val persistentDataService: PersistentDataService,
) : SubscriptionCodeRepository {

    private val adapter: JsonAdapter<List<SubscriptionCode>> =
        Moshi.Builder().build().adapter(Types.newParameterizedType(List::class.java, SubscriptionCode::class.java))

    private val mutex = Mutex()

    @Volatile
    override var subscriptionCodes: Set<SubscriptionCode> =
        persistentDataService.getString(PersistentDataKeys.SUBSCRIPTION_CODES, null)?.let { adapter.fromJson(it) }.orEmpty().toSet()
        private set

    private val changes = MutableSharedFlow<SubscriptionCodesChanged>(extraBufferCapacity = 8)

    override val subscriptionCodeChanges = changes.asSharedFlow()

    override suspend fun addSubscriptionCodes(subscriptionCodes: Set<String>) = update {
        val known = this.subscriptionCodes.map { it.code }.toMutableSet()
        val (invalid, valid) = subscriptionCodes.partition { it.isBlank() }
        val (added, duplicate) = valid.partition { known.add(it) }
        this.subscriptionCodes += added.map { SubscriptionCode(it) }
        AddSubscriptionCodesResult(added.toSet(), invalid.toSet(), duplicate.toSet()) to added.isNotEmpty()
    }

    override suspend fun removeSubscriptionCodes(subscriptionCodes: Set<String>) = update {
        val (removed, unknown) = subscriptionCodes.partition { code -> this.subscriptionCodes.any { it.code == code } }
        this.subscriptionCodes = this.subscriptionCodes.filterNot { it.code in removed }.toSet()
        RemoveSubscriptionCodesResult(removed.toSet(), unknown.toSet()) to removed.isNotEmpty()
    }

    /**
     * Runs [change], which tells whether it changed the codes; a change is stored and announced.
     */
    private suspend fun <R> update(change: () -> Pair<R, Boolean>): Outcome<R, Throwable> {
        val (result, changed) = mutex.withLock {
            change().also { (_, changed) ->
                if (changed) persistentDataService.putString(PersistentDataKeys.SUBSCRIPTION_CODES, adapter.toJson(subscriptionCodes.toList()))
            }
        }
        if (changed) changes.emit(SubscriptionCodesChanged)
        return Outcome.Success(result)
    }
}
