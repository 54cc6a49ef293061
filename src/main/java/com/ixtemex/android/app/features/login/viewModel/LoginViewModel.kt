/*
 * Runs the standard and Google sign-in calls through AuthRepository and reports both through one
 * LoginState flow, so the screen observes a single loginState whichever method was used. Each call
 * sets Loading, then ends in Success carrying the reply's data, or in Error with the server
 * message or the exception text.
 */
package com.ixtemex.android.app.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixtemex.android.app.features.login.data.models.GoogleLoginData
import com.ixtemex.android.app.features.login.data.models.LoginData
import com.ixtemex.android.app.features.login.data.models.bodyOrError
import com.ixtemex.android.app.features.login.data.repository.AuthRepository
import com.ixtemex.android.app.features.login.state.LoginState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    private val repository: AuthRepository = AuthRepository()
) : ViewModel() {

    /**
     * Shared by login and googleLogin; if both run at once, the one that finishes last decides the
     * final state.
     */
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    fun login(data: LoginData) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading
            try {
                val response = repository.login(data)
                val body = response.bodyOrError()
                if (body.message == "success") {
                    // A "success" reply with null data makes the !! throw, and the catch below
                    // turns that into an Error.
                    _loginState.value = LoginState.Success(body.data!!)
                } else {
                    _loginState.value = LoginState.Error(body.message)
                }
            } catch (e: Exception) {
                // A missing exception message becomes an empty string, so the Error text may be
                // blank.
                _loginState.value = LoginState.Error(e.message.orEmpty())
            }
        }
    }

    fun googleLogin(data: GoogleLoginData) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading
            try {
                val response = repository.googleLogin(data)
                val body = response.bodyOrError()
                if (body.message == "success") {
                    _loginState.value = LoginState.Success(body.data!!)
                } else {
                    _loginState.value = LoginState.Error(body.message)
                }

            } catch (e: Exception) {
                _loginState.value = LoginState.Error(e.message.orEmpty())
            }
        }
    }
}
