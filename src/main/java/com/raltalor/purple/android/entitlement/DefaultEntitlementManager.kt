package com.raltalor.purple.android.entitlement

import keys.PersistentDataKeys
import kotlinx.coroutines.flow.MutableStateFlow
import persistence.PersistentDataService

/**
 * Keeps the entitlement token that a login gave across restarts; logged in while there is one.
 */
class DefaultEntitlementManager(private val persistentDataService: PersistentDataService) : EntitlementManager {

    override val loginState = MutableStateFlow(stateOf(getEntitlementToken()))

    override fun getEntitlementToken() = persistentDataService.getString(PersistentDataKeys.ENTITLEMENT_TOKEN, null).orEmpty()

    private fun stateOf(token: String) =
        if (token.isEmpty()) EntitlementManager.LoginState.LOGGED_OUT else EntitlementManager.LoginState.LOGGED_IN
}
