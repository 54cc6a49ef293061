/*
 * Gson-serialized body whose keys differ from its properties: uname goes out as "username" and
 * password2 as "confirm_password".
 */
package com.ixtemex.android.app.features.login.data.models

import com.google.gson.annotations.SerializedName

data class RegisterData(
    @SerializedName("username") val uname: String,
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("confirm_password") val password2: String,
)
