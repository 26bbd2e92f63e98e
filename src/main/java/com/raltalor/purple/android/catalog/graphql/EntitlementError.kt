package com.raltalor.purple.android.catalog.graphql

/**
 * Encapsulates entitlement errors.
 */
class EntitlementError(val code: Code, message: String? = null, cause: Throwable? = null) : RuntimeException(message ?: code.name, cause) {

    /**
     * True only for AUTHENTICATION_ERROR, the code used when a valid token is required.
     */
    val isAuthenticationError
        get() = code == Code.AUTHENTICATION_ERROR

    /**
     * List of available error codes.
     */
    enum class Code(val code: Int) {
        /** Unknown error. */
        UNKNOWN(1),
        /** Wrong password or username. */
        WRONG_PASSWORD_OR_USERNAME(2),
        /** User deactivated. */
        USER_DEACTIVATED(3),
        /** A valid authentication Token required to proceed. */
        AUTHENTICATION_ERROR(4),
        /** Wrong password. */
        WRONG_PASSWORD(5),
        /** The installation limit is exceeded. */
        INSTALLATION_LIMIT_EXCEEDED(6),
        /** The remote system reported an unexpected system error. */
        SYSTEM_ERROR_IN_REMOTE_SYSTEM(7),
        /** The remote system reported an unexpected parameter. */
        PARAMETER_ERROR_IN_REMOTE_SYSTEM(8),
        /** A network error occurred. */
        NETWORK(-1),
        /** A user is already logged in. */
        ALREADY_LOGGED_IN(-2),
        /**
         * Negative codes are used for client-side conditions; positive ones for errors reported by
         * the remote system.
         */
        ;

        companion object {
            /**
             * Matches by enum constant name, case-sensitively, not by the numeric code. Null or
             * unrecognised names fall back to UNKNOWN instead of throwing, unlike valueOf.
             */
            fun findByName(code: String?): Code {
                return entries.find {entry -> entry.name == code } ?: UNKNOWN
            }
        }
    }
}
