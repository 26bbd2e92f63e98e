package com.raltalor.purple.android.commons.ktx

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

/**
 * Later elements replace earlier ones with the same key. With no elements the result is the empty
 * context.
 */
fun contextOf(vararg elements: CoroutineContext): CoroutineContext = elements.fold<CoroutineContext, CoroutineContext>(kotlin.coroutines.EmptyCoroutineContext) { acc, e -> acc + e }

/** A scope over the context, its coroutines named for the logs. */
fun namedScope(context: CoroutineContext, name: String): CoroutineScope = CoroutineScope(context + CoroutineName(name))
