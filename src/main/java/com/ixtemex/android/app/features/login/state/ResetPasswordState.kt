/*
 * States for a password reset request, with Error carrying the failure message.
 */
package com.ixtemex.android.app.features.login.state

sealed interface ResetPasswordState{
    object Idle: ResetPasswordState

    object Loading: ResetPasswordState

    object Success: ResetPasswordState

    data class Error(val message: String): ResetPasswordState
}
