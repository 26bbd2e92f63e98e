package com.raltalor.purple.android.entitlement

/**
 * Holds the user's entitlement with the catalog server.
 */
interface EntitlementManager {
    /**
     * The token the catalog queries send to prove the user's entitlement.
     */
    fun getEntitlementToken(): String
}
