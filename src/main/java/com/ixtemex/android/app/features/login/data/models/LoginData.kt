/*
 * Gson-serialized credentials body whose fields go out under keys "email" and "password".
 */
package com.ixtemex.android.app.features.login.data.models

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
)
