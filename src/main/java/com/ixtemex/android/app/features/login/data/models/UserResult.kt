/*
 * The user in the data of login and registration answers. Avatar is the only field typed nullable.
 */
package com.ixtemex.android.app.features.login.data.models

import com.google.gson.annotations.SerializedName

data class UserResult(
    @SerializedName("email")
    val email: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("avatar")
    val avatar: String?,
)
