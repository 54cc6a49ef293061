/*
 * Registration states: idle, loading, success, or an error with its message.
 */
package com.ixtemex.android.app.features.login.state

sealed interface RegisterState{
    object Idle : RegisterState

    object Loading : RegisterState

    object Success : RegisterState

    data class Error(val message: String) : RegisterState
}
