package com.raltalor.purple.android.entitlement

import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the user's entitlement with the catalog server.
 */
interface EntitlementManager {
    /**
     * The token the catalog queries send to prove the user's entitlement.
     */
    fun getEntitlementToken(): String

    /**
     * Whether the user is logged in; a new value at each login and logout.
     */
    val loginState: StateFlow<LoginState>

    enum class LoginState { LOGGED_OUT, LOGGED_IN }
}
