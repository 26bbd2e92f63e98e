package account

/**
 * The account the user is signed in with.
 */
interface AccountService {
    /**
     * Null while no account is signed in.
     */
    fun getAccountInfo(): AccountInfo?
}

/**
 * The token can be null even when an account is present.
 */
data class AccountInfo(val token: String?)
