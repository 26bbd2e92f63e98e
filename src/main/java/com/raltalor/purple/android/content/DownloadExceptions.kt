package com.raltalor.purple.android.content

import java.io.IOException

/**
 * Wraps a failure of a package download; unwrapDownloadException gives the cause back.
 */
class DownloadException(cause: Throwable?) : Exception(cause)

/**
 * Thrown before any file is fetched when the missing files exceed the usable space.
 */
class NotEnoughFreeSpaceException(message: String) : IOException(message)

class ForbiddenException(cause: Throwable?) : IOException("Forbidden", cause)

class PaymentRequiredException(cause: Throwable?) : IOException("Payment required", cause)

class InvalidRequestException(message: String, cause: Throwable?) : IOException(message, cause)
