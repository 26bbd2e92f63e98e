/*
 * Creates a default Gson for the tracking manager's lazy gson.
 */
package com.raltalor.purple.android.tracking

import com.google.gson.Gson

internal object GsonFactory : () -> Gson {
    override fun invoke(): Gson = Gson()
}
