/*
 * Tells whether a URI's scheme is http or https, ignoring case.
 */
package net

import android.net.Uri

fun isWebUri(uri: Uri): Boolean = uri.scheme.equals("http", true) || uri.scheme.equals("https", true)
