/*
 * Sends a forgot-password request for an email and tracks it as ForgotPasswordState, which callers
 * collect from forgotPasswordState. postRequest wraps the email in ForgotPasswordData, calls
 * AuthRepository.forgotPassword, and maps the reply's message field to Success or Error.
 */
package com.ixtemex.android.app.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixtemex.android.app.features.login.data.models.ForgotPasswordData
import com.ixtemex.android.app.features.login.data.models.bodyOrError
import com.ixtemex.android.app.features.login.data.repository.AuthRepository
import com.ixtemex.android.app.features.login.state.ForgotPasswordState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(
    private val repository: AuthRepository = AuthRepository()
) : ViewModel() {

    private val _forgotPasswordState = MutableStateFlow<ForgotPasswordState>(ForgotPasswordState.Idle)
    val forgotPasswordState: StateFlow<ForgotPasswordState> = _forgotPasswordState.asStateFlow()

    /**
     * A call can be made at any time: each one resets the state to Loading first, so an earlier
     * Error is cleared before the new request runs.
     */
    fun postRequest(email: String) {
        viewModelScope.launch {
            _forgotPasswordState.value = ForgotPasswordState.Loading
            val data = ForgotPasswordData(email)
            try {
                val response = repository.forgotPassword(data)
                val body = response.bodyOrError()
                // The match is exact and case-sensitive, so "Success" or "success." would show as
                // an Error carrying that text.
                if (body.message == "success") {
                    _forgotPasswordState.value = ForgotPasswordState.Success
                } else {
                    _forgotPasswordState.value = ForgotPasswordState.Error(body.message)
                }
            } catch (e: Exception) {
                // Network failures land here as Error.
                _forgotPasswordState.value = ForgotPasswordState.Error(e.message.toString())
            }

        }
    }
}
