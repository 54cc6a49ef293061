/*
 * Gson-serialized body carrying one field, the email, under key "email".
 */
package com.ixtemex.android.app.features.login.data.models

import com.google.gson.annotations.SerializedName

data class ForgotPasswordData(
    @SerializedName("email") val email: String,
)
