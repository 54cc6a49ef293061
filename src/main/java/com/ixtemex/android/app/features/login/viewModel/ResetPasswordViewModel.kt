/*
 * Each postRequest call starts one coroutine in viewModelScope and publishes its stages on a
 * StateFlow that starts at Idle. The state goes to Loading first, then to Success or Error from
 * the HTTP status, or to Error if the repository call throws. Observers get only the read-only
 * view, and all writes go through the private mutable flow.
 */
package com.ixtemex.android.app.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixtemex.android.app.features.login.data.models.ResetPasswordData
import com.ixtemex.android.app.features.login.data.models.errorMessage
import com.ixtemex.android.app.features.login.data.repository.AuthRepository
import com.ixtemex.android.app.features.login.state.ResetPasswordState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Posts a new password with a checked reset token and reports progress through resetPasswordState.
 */
class ResetPasswordViewModel(private val repository: AuthRepository = AuthRepository()) :
    ViewModel() {

    private val _resetPasswordState = MutableStateFlow<ResetPasswordState>(ResetPasswordState.Idle)
    val resetPasswordState: StateFlow<ResetPasswordState> = _resetPasswordState.asStateFlow()

    fun postRequest(data: ResetPasswordData) {
        viewModelScope.launch {
            _resetPasswordState.value = ResetPasswordState.Loading
            try {
                val response = repository.resetPassword(data)
                // Only 200 and 201 count as success; any other status, including another 2xx such
                // as 204, becomes Error with errorMessage()'s text.
                if (response.code() == 200 || response.code() == 201) {
                    _resetPasswordState.value = ResetPasswordState.Success
                } else {
                    _resetPasswordState.value = ResetPasswordState.Error(response.errorMessage())
                }
            } catch (e: Exception) {
                // If the exception has no message, toString() on the null gives the text "null".
                _resetPasswordState.value = ResetPasswordState.Error(e.message.toString())
            }
        }
    }
}
