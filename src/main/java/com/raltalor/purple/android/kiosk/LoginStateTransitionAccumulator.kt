package com.raltalor.purple.android.kiosk

import com.raltalor.purple.android.entitlement.EntitlementManager

/**
 * Shifts the pair so that it holds the previous and the newly received login state.
 */
internal class LoginStateTransitionAccumulator :
    suspend (
        Pair<EntitlementManager.LoginState, EntitlementManager.LoginState>,
        EntitlementManager.LoginState,
    ) -> Pair<EntitlementManager.LoginState, EntitlementManager.LoginState> {
    /**
     * The first element is dropped, so for (A, B) and a new state C the result is (B, C), letting
     * callers compare each previous login state with the next one.
     */
    override suspend fun invoke(
        states: Pair<EntitlementManager.LoginState, EntitlementManager.LoginState>,
        state: EntitlementManager.LoginState,
    ): Pair<EntitlementManager.LoginState, EntitlementManager.LoginState> = states.second to state
}
