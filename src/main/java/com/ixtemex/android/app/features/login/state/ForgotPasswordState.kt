/*
 * States for a forgot-password request, where only Error carries data, its message.
 */
package com.ixtemex.android.app.features.login.state

sealed interface ForgotPasswordState{
    object Idle: ForgotPasswordState

    object Loading: ForgotPasswordState

    object Success: ForgotPasswordState

    data class Error(val message: String): ForgotPasswordState
}
