/*
 * Turns HTTP failures into the content module's exception types and sorts any failure into a
 * stored download failure cause. createIOException picks an exception per response code, and
 * toIOException applies it to an HttpException. rootCause and unwrapDownloadException peel
 * wrapping exceptions off a throwable.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.commons.network.NetworkException
import com.raltalor.purple.android.content.DownloadException
import com.raltalor.purple.android.content.ForbiddenException
import com.raltalor.purple.android.content.InvalidRequestException
import com.raltalor.purple.android.content.NotEnoughFreeSpaceException
import com.raltalor.purple.android.content.PaymentRequiredException
import com.raltalor.purple.android.content.manager.database.DownloadFailureCause
import com.raltalor.xar.HttpException
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.UnknownHostException

internal fun HttpException.toIOException(): IOException {
    return createIOException(
        responseCode = response.code,
        message = response.message,
        cause = this
    )
}

/**
 * Walks the cause chain to its last element; a throwable without a cause returns itself.
 */
internal val Throwable.rootCause: Throwable
    get() {
        var root = this
        while (root.cause != null) {
            root = root.cause!!
        }
        return root
    }

/**
 * Both 400 and 404 become InvalidRequestException, 402 becomes PaymentRequiredException and 403
 * becomes ForbiddenException. Any other code, e.g. 500, becomes a plain IOException whose text
 * holds the code and message.
 */
internal fun createIOException(responseCode: Int, message: String, cause: Throwable? = null): IOException {
    return when (responseCode) {
        HttpURLConnection.HTTP_BAD_REQUEST,
        HttpURLConnection.HTTP_NOT_FOUND ->
            InvalidRequestException(
                "File not available for download: $responseCode $message",
                cause
            )

        HttpURLConnection.HTTP_PAYMENT_REQUIRED ->
            PaymentRequiredException(cause)

        HttpURLConnection.HTTP_FORBIDDEN ->
            ForbiddenException(cause)

        else ->
            IOException(
                "Unknown response code: $responseCode $message",
                cause
            )
    }
}

/**
 * Branches are checked top to bottom, so the specific types are matched before the IOException
 * catch-all that yields NETWORK. ForbiddenException is reported as PAYMENT_REQUIRED too.
 */
internal fun Throwable.toDownloadFailureCause(): DownloadFailureCause {
    return when {
        this is PaymentRequiredException || this is ForbiddenException -> DownloadFailureCause.PAYMENT_REQUIRED
        this is FileNotFoundException -> DownloadFailureCause.NOT_FOUND
        this is NotEnoughFreeSpaceException -> DownloadFailureCause.INSUFFICIENT_SPACE
        this is NetworkException || this is UnknownHostException || this is IOException -> DownloadFailureCause.NETWORK
        else -> DownloadFailureCause.UNKNOWN
    }
}

/**
 * Recursively strips nested DownloadException wrappers and returns the first cause that is not
 * one. A DownloadException with no cause returns itself.
 */
internal fun Throwable.unwrapDownloadException(): Throwable {
    return if (this is DownloadException) {
        cause?.unwrapDownloadException()
            ?: this
    } else {
        this
    }
}
