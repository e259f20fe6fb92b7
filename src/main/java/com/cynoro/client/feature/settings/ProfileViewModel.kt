/*
 * Builds the profile screen state by combining the repository's profile stream with two local
 * flows, one for saving and one for the last error, and routes both photo actions through a single
 * save routine. Construction starts a repository refresh. Each action launches its own coroutine,
 * and save sets the flags around the repository call.
 */
package com.cynoro.client.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.data.profile.PhotoPicker
import com.cynoro.client.core.data.profile.ProfileRepository
import com.cynoro.client.core.data.profile.isRefusedPhoto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes the profile screen state and saves photo changes through [ProfileRepository],
 * tracking the saving flag and the last error.
 */
class ProfileViewModel(
    private val profiles: ProfileRepository,
    private val photoPicker: PhotoPicker,
) : ViewModel() {

    private val isSaving = MutableStateFlow(false)
    private val error = MutableStateFlow<String?>(null)

    /**
     * WhileSubscribed keeps collecting for 5 seconds after the last subscriber leaves, so a brief
     * gap such as a configuration change does not restart the upstream flows. ProfileUiState() is
     * emitted until all three flows have produced a value.
     */
    val uiState: StateFlow<ProfileUiState> = combine(
        profiles.observeProfile(),
        isSaving,
        error,
    ) { profile, saving, error ->
        ProfileUiState(profile, photoPicker.isSupported(), saving, error)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        ProfileUiState(),
    )

    init {
        viewModelScope.launch { profiles.refresh() }
    }

    fun onChangePhoto() {
        viewModelScope.launch {
            // A null result from the picker ends the action without changing the saving or error
            // flags.
            val photo = photoPicker.pickPhoto() ?: return@launch
            save { profiles.uploadPhoto(photo) }
        }
    }

    fun onRemovePhoto() {
        viewModelScope.launch { save(profiles::removePhoto) }
    }

    private suspend fun save(change: suspend () -> Result<Unit>) {
        isSaving.value = true
        error.value = null
        // A successful result leaves the error null. A refused photo maps to the fixed size and
        // format hint, and any other failure falls back to "Couldn't save".
        error.value = change().exceptionOrNull()?.let { failure ->
            if (failure.isRefusedPhoto()) REFUSED_MESSAGE
            else failure.failureMessage("Couldn't save")
        }
        isSaving.value = false
    }

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5_000L
        const val REFUSED_MESSAGE = "Pick a JPEG or PNG photo of at most 5 MB."
    }
}
