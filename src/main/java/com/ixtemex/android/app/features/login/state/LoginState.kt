/*
 * Login states, where Success holds the signed-in UserResult and Error holds a message.
 */
package com.ixtemex.android.app.features.login.state

import com.ixtemex.android.app.features.login.data.models.UserResult

sealed interface LoginState {
    object Idle : LoginState

    object Loading : LoginState

    data class Success(val data: UserResult) : LoginState

    data class Error(val message: String) : LoginState
}
