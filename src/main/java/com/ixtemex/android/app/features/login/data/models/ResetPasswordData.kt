/*
 * Gson serializes this JSON body for resetPassword: the email, the new password and its
 * confirmation, and the reset token.
 */
package com.ixtemex.android.app.features.login.data.models

import com.google.gson.annotations.SerializedName

data class ResetPasswordData(
    @SerializedName("email") val email: String,
    @SerializedName("password")val password: String,
    @SerializedName("password_confirmation")val passwordConfirmation: String,
    @SerializedName("token") val token: String
)
