/*
 * Gson model for a Google account's email, display name and id, under snake_case JSON keys.
 */
package com.ixtemex.android.app.features.login.data.models

import com.google.gson.annotations.SerializedName

data class GoogleLoginData(
    @SerializedName("email") val email: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("id") val id: String,
)
