/*
 * Thin suspend wrapper over WebViewAuthAPI for login, Google login, registration and the password
 * reset flow. Each method unpacks its request model into the API call's arguments and returns the
 * Retrofit Response unchanged. The caller must check the HTTP status and the WebViewResult body.
 * Nothing is cached or retried.
 */
package com.ixtemex.android.app.features.login.data.repository

import com.ixtemex.android.app.features.login.data.api.WebViewAuthAPI
import com.ixtemex.android.app.features.login.data.models.ForgotPasswordData
import com.ixtemex.android.app.features.login.data.models.GoogleLoginData
import com.ixtemex.android.app.features.login.data.models.LoginData
import com.ixtemex.android.app.features.login.data.models.RegisterData
import com.ixtemex.android.app.features.login.data.models.ResetPasswordData
import com.ixtemex.android.app.features.login.data.models.UserResult
import com.ixtemex.android.app.features.login.data.models.WebViewResult

import retrofit2.Response

/**
 * The API defaults to WebViewAuthAPI.getAPI(), but another instance can be passed in, for example
 * in tests.
 */
class AuthRepository(private val api: WebViewAuthAPI = WebViewAuthAPI.getAPI()) {

    suspend fun login(data: LoginData): Response<WebViewResult<UserResult>> = api.attemptLogin(data.email, data.password)

    suspend fun googleLogin(data: GoogleLoginData): Response<WebViewResult<UserResult>> = api.attemptGoogleLogin(data.email, data.displayName, data.id)

    /**
     * Arguments go in the order uname, password, email, password2, which has to match
     * attemptRegister's parameter order.
     */
    suspend fun register(data: RegisterData): Response<WebViewResult<UserResult>> = api.attemptRegister(data.uname, data.password, data.email, data.password2)

    suspend fun forgotPassword(data: ForgotPasswordData): Response<WebViewResult<Any?>> = api.forgotPassword(data.email)

    suspend fun resetPassword(data: ResetPasswordData): Response<WebViewResult<Any?>> = api.resetPassword(data)

    suspend fun checkResetToken(token: String, email: String): Response<WebViewResult<Any?>> = api.checkResetToken(token, email)

}
