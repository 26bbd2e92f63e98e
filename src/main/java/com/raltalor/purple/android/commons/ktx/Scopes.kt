package com.raltalor.purple.android.commons.ktx

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** A scope whose coroutines run on the dispatcher under the given job. */
fun createCoroutineScope(job: Job, dispatcher: CoroutineDispatcher): CoroutineScope = CoroutineScope(job + dispatcher)
