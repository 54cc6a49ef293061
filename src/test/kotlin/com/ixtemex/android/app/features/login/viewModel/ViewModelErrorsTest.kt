/*
 * Drives the login view models directly, without screens, and checks that failures end in their
 * Error states. The first test sends a reset with a forged token and expects the server's error
 * text as the state's message. The second stops the inherited server first, so the login request
 * cannot connect, and expects only some non-empty message. Both tests poll with idleUntil because
 * the requests finish asynchronously.
 */
package com.ixtemex.android.app.features.login.viewModel

import com.ixtemex.android.app.AuthApiTest
import com.ixtemex.android.app.features.login.data.models.LoginData
import com.ixtemex.android.app.features.login.data.models.ResetPasswordData
import com.ixtemex.android.app.features.login.state.LoginState
import com.ixtemex.android.app.features.login.state.ResetPasswordState
import com.ixtemex.android.app.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewModelErrorsTest : AuthApiTest() {

    @Test
    fun anErrorStatusGivesTheServersMessage() {
        val viewModel = ResetPasswordViewModel()

        viewModel.postRequest(ResetPasswordData("ann@example.com", "newsecret1", "newsecret1", "forged"))
        idleUntil { viewModel.resetPasswordState.value is ResetPasswordState.Error }

        assertEquals(
            "This password reset token is invalid or has expired",
            (viewModel.resetPasswordState.value as ResetPasswordState.Error).message
        )
    }

    @Test
    fun anUnreachableServerEndsInError() {
        authApi.stop()
        val viewModel = LoginViewModel()

        viewModel.login(LoginData("ann@example.com", "secret123"))
        idleUntil { viewModel.loginState.value is LoginState.Error }

        assertTrue((viewModel.loginState.value as LoginState.Error).message.isNotEmpty())
    }
}
