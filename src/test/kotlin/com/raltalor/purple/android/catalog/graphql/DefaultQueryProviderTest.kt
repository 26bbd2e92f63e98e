/*
 * Builds a DefaultQueryProvider from fixed app and device values and from lambdas that supply the
 * entitlement manager, subscription codes, account service and locale. It then checks what the
 * built GraphQL queries carry. A query with an auth context gets AppInfo, DeviceInfo and an
 * AuthContext filled from those suppliers, while the login query gets no auth context.
 */
package com.raltalor.purple.android.catalog.graphql

import account.AccountInfo
import account.AccountService
import com.apollographql.apollo.api.Optional
import com.raltalor.purple.android.catalog.type.Platform
import com.raltalor.purple.android.entitlement.DefaultEntitlementManager
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCode
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodeRepository
import device.DeviceIdProvider
import device.LocaleProvider
import inputs.AppInfo
import inputs.AuthContext
import inputs.DeviceInfo
import keys.PersistentDataKeys
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.PersistentDataService

@RunWith(RobolectricTestRunner::class)
class DefaultQueryProviderTest {
    /**
     * The account is read through the AccountService lambda when a query is built, so changing
     * this field changes later queries.
     */
    private var account: AccountInfo? = null
    private val codes = object : SubscriptionCodeRepository {
        override val subscriptionCodes = setOf(SubscriptionCode("CODE1", 1))
        override val subscriptionCodeChanges = MutableSharedFlow<SubscriptionCodeRepository.SubscriptionCodesChanged>()
        override suspend fun addSubscriptionCodes(subscriptionCodes: Set<String>) = TODO()
        override suspend fun removeSubscriptionCodes(subscriptionCodes: Set<String>) = TODO()
    }
    /**
     * The leading values "app", "1.0", "key" and false become the AppInfo below. "Pixel", "15" and
     * 600 go into the DeviceInfo together with the device id and locale.
     */
    private val provider = DefaultQueryProvider(
        "app", "1.0", "key", false,
        object : DeviceIdProvider {
            override fun getDeviceId() = "device-1"
            override suspend fun init() {}
        },
        "Pixel", "15", 600,
        { DefaultEntitlementManager(PersistentDataService(RuntimeEnvironment.getApplication()).apply { putString(PersistentDataKeys.ENTITLEMENT_TOKEN, "entitlement") }) },
        { codes },
        { object : AccountService { override fun getAccountInfo() = account } },
        { LocaleProvider(RuntimeEnvironment.getApplication()) }
    )
    private val appInfo = AppInfo(Optional.present("key"), "app", "1.0", Optional.present(false))
    /**
     * "en_US" is expected from LocaleProvider under Robolectric's default locale.
     */
    private val deviceInfo = DeviceInfo("device-1", "Pixel", "15", "en_US", Platform.ANDROID, Optional.present(600))

    @Test
    fun queryWithAuthContext() {
        val query = provider.getPages(first = 10)
        assertEquals(appInfo, query.appInfo)
        assertEquals(deviceInfo, query.deviceInfo)
        // With no account yet, the account token is absent, and the subscription codes appear as a
        // list of their code strings.
        assertEquals(
            AuthContext(Optional.present("entitlement"), Optional.absent(), Optional.present(listOf("CODE1"))),
            query.authContext
        )
        assertEquals(Optional.present(10), query.first)
        // after is absent because getPages was given only first.
        assertEquals(Optional.absent(), query.after)
        account = AccountInfo("account")
        // Once account is set, the next query's auth context carries its token.
        assertEquals(Optional.present("account"), provider.getAccountSettings().authContext.accountToken)
    }

    @Test
    fun queryWithoutAuthContext() {
        val query = provider.getLogin("user", null)
        assertEquals(deviceInfo, query.deviceInfo)
        assertEquals("user", query.username)
        // A null password becomes Optional.absent.
        assertEquals(Optional.absent(), query.password)
    }

    @Test
    fun entitlementErrorCodesByName() {
        assertEquals(EntitlementError.Code.WRONG_PASSWORD, EntitlementError.Code.findByName("WRONG_PASSWORD"))
        // The lookup is case-sensitive, and any unmatched name gives UNKNOWN instead of failing.
        assertEquals(EntitlementError.Code.UNKNOWN, EntitlementError.Code.findByName("wrong_password"))
    }
}
