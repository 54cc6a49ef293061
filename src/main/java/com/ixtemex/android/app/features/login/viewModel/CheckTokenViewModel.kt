/*
 * Checks a password-reset token with an email through AuthRepository and publishes the result as
 * CheckPasswordState: Idle, then Loading, then Success or Error.
 */
package com.ixtemex.android.app.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixtemex.android.app.features.login.data.models.errorMessage
import com.ixtemex.android.app.features.login.data.repository.AuthRepository
import com.ixtemex.android.app.features.login.state.CheckPasswordState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CheckTokenViewModel(private val repository: AuthRepository = AuthRepository()) :
    ViewModel() {

    private val _checkTokenState = MutableStateFlow<CheckPasswordState>(CheckPasswordState.Idle)
    val checkTokenState: StateFlow<CheckPasswordState> = _checkTokenState.asStateFlow()

    /**
     * Each call launches a separate coroutine, so overlapping calls race and the last one to
     * finish sets the state.
     */
    fun checkToken(token: String, email: String) {
        viewModelScope.launch {
            _checkTokenState.value = CheckPasswordState.Loading
            try {
                val response = repository.checkResetToken(token, email)
                // Only status 200 or 201 counts as success; a 204 or any 4xx ends in Error.
                if (response.code() == 200 || response.code() == 201) {
                    _checkTokenState.value = CheckPasswordState.Success
                } else {
                    _checkTokenState.value = CheckPasswordState.Error(response.errorMessage())
                }
            } catch (e: Exception) {
                // A null exception message becomes the text "null" here.
                _checkTokenState.value = CheckPasswordState.Error(e.message.toString())
            }
        }
    }
}
