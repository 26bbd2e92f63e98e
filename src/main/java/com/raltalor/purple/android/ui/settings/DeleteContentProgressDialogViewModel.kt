package com.raltalor.purple.android.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.content.ContentRepository
import com.raltalor.purple.android.content.manager.database.Storage
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * Deletes the packages of a storage one by one. The run is started once and shared, so a dialog
 * that collects again after a restart sees the same run.
 */
class DeleteContentProgressDialogViewModel @Inject constructor(
    private val contentRepository: ContentRepository
) : ViewModel() {

    sealed class UiState {
        object Idle : UiState()
        data class Progress(val progress: Int, val max: Int) : UiState()
        object Complete : UiState()
        data class Error(val throwable: Throwable) : UiState()
    }

    /**
     * Cached on the first call. Later calls return the same run, even for another storage.
     */
    private var run: Flow<UiState>? = null

    fun deleteContent(storage: Storage): Flow<UiState> = run ?: flow {
        val packages = contentRepository.listStoragePackages(storage)
        packages.forEachIndexed { index, contentPackage ->
            emit(UiState.Progress(index, packages.size))
            contentRepository.deleteContent(contentPackage.id)
        }
        // With no packages, this still emits 0/0 before Complete.
        emit(UiState.Progress(packages.size, packages.size))
        emit(UiState.Complete)
    }.catch { emit(UiState.Error(it)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Idle)
        .also { run = it }
}
