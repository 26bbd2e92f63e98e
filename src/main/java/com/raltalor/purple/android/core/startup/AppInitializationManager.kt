package com.raltalor.purple.android.core.startup

import app.logging.LoggerHolder
import com.raltalor.purple.android.status.AppGuardResponseCode
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Runs the app's start-up steps in order. A failing step stops the start with the code of its
 * failure (OFFLINE for an I/O error, else UNKNOWN); a retry goes on from that step.
 */
class AppInitializationManager(
    private val scope: CoroutineScope,
    private val steps: List<suspend () -> Unit>
) {

    companion object : LoggerHolder()

    sealed class State {
        object Running : State()
        object Done : State()
        data class Failed(val code: AppGuardResponseCode) : State()
    }

    private val _state = MutableStateFlow<State>(State.Running)
    val state: StateFlow<State> = _state

    private var finishedSteps = 0

    private var job: Job? = null

    fun initialize() {
        if (job?.isActive == true || _state.value == State.Done) return
        _state.value = State.Running
        job = scope.launch(Dispatchers.Main) {
            _state.value = try {
                while (finishedSteps < steps.size) {
                    steps[finishedSteps]()
                    finishedSteps++
                }
                State.Done
            } catch (e: Exception) {
                logger.logErrorWithThrowable(e) { "App initialization failed: ${e.message}" }
                State.Failed(if (e is IOException) AppGuardResponseCode.OFFLINE else AppGuardResponseCode.UNKNOWN)
            }
        }
    }

    fun retryInitialization() = initialize()
}
