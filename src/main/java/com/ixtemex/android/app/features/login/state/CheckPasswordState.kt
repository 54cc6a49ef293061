/*
 * States for a password check: idle, loading, succeeded, or failed with a message.
 */
package com.ixtemex.android.app.features.login.state

sealed interface CheckPasswordState{
    object Idle: CheckPasswordState

    object Loading: CheckPasswordState

    object Success: CheckPasswordState

    data class Error(val message: String): CheckPasswordState
}
