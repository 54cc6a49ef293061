/*
 * Declares the Retrofit endpoints for login, Google login, registration, forgotten password and
 * password reset. Each is a suspend call that returns the raw Response, so callers can read error
 * statuses as well as bodies. The form-encoded posts send named fields, the reset check sends
 * query parameters, and the reset post sends a JSON body built from ResetPasswordData. The
 * companion object builds the service: getAPI combines a base URL, an OkHttp client with fixed
 * timeouts and Gson conversion into one Retrofit instance.
 */
package com.ixtemex.android.app.features.login.data.api

import com.ixtemex.android.app.features.login.data.models.ResetPasswordData
import com.ixtemex.android.app.features.login.data.models.UserResult
import com.ixtemex.android.app.features.login.data.models.WebViewResult
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface WebViewAuthAPI {
    @FormUrlEncoded
    @POST("auth/app_login")
    suspend fun attemptLogin(
        @Field("email") username: String,
        @Field("password") password: String,
    ): Response<WebViewResult<UserResult>>

    @FormUrlEncoded
    @POST("auth/app_google_login")
    suspend fun attemptGoogleLogin(
        @Field("email") email: String,
        @Field("display_name") displayName: String,
        @Field("id") id: String,
    ): Response<WebViewResult<UserResult>>

    @FormUrlEncoded
    @POST("auth/app_forgot_password")
    suspend fun forgotPassword(
        @Field("email") email: String,
    ): Response<WebViewResult<Any?>>

    @FormUrlEncoded
    @POST("auth/app_register")
    suspend fun attemptRegister(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("email") email: String,
        @Field("confirm_password") confirmPassword: String,
    ): Response<WebViewResult<UserResult>>

    /**
     * This shares its path with resetPassword but uses GET, checking the token and email as query
     * parameters without sending a new password.
     */
    @GET("api/auth/password/reset")
    suspend fun checkResetToken(
        @Query("token") token: String,
        @Query("email") email: String,
    ):Response<WebViewResult<Any?>>

    @POST("api/auth/password/reset")
    suspend fun resetPassword(
        @Body body: ResetPasswordData,
    ):Response<WebViewResult<Any?>>

    companion object {

        // Both companion properties are getters that run on every access, so each call builds a
        // new Retrofit instance and a new OkHttp client.
        fun getAPI(): WebViewAuthAPI {
            return retrofitBuilder.build().create(WebViewAuthAPI::class.java)
        }

        private val retrofitBuilder: Retrofit.Builder
            get() {
                val builder = Retrofit.Builder()
                val okHttpClient = httpClient

                // The auth.api.url system property overrides the default. Relative paths such as
                // auth/app_login resolve against this base URL.
                builder.baseUrl(System.getProperty("auth.api.url", "https://billing-api.example/"))
                builder.client(okHttpClient)
                builder.addConverterFactory(GsonConverterFactory.create())

                return builder
            }

        // A connect may take up to one minute, and reads and writes up to 45 seconds each.
        private val httpClient: OkHttpClient
            get() = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS).build()
    }

}
