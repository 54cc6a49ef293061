/*
 * Submits a registration through AuthRepository and exposes the outcome as RegisterState from
 * registerState. Unlike login, success carries no data, so only the reply's message field is
 * checked.
 */
package com.ixtemex.android.app.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixtemex.android.app.features.login.data.models.RegisterData
import com.ixtemex.android.app.features.login.data.models.bodyOrError
import com.ixtemex.android.app.features.login.data.repository.AuthRepository
import com.ixtemex.android.app.features.login.state.RegisterState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RegisterViewModel(
    private val repository: AuthRepository = AuthRepository()
) : ViewModel() {

    private val _registerState = MutableStateFlow<RegisterState>(RegisterState.Idle)
    val registerState: StateFlow<RegisterState> = _registerState.asStateFlow()

    /**
     * The caller builds RegisterData; this method sends it as given without validation, so any
     * checks must happen before the call.
     */
    fun register(data: RegisterData) {
        viewModelScope.launch {
            _registerState.value = RegisterState.Loading
            try {
                val response = repository.register(data)
                // An error status has no body; its message comes from the error body.
                val body = response.bodyOrError()
                // Any message other than exactly "success" is passed to Error unchanged, so the UI
                // shows the server's own text.
                if (body.message == "success") {
                    _registerState.value = RegisterState.Success
                } else {
                    _registerState.value = RegisterState.Error(body.message)
                }
            } catch (e: Exception) {
                _registerState.value = RegisterState.Error(e.message.orEmpty())
            }
        }
    }
}
