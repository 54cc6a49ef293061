package com.ixtemex.android.app.features.login.data.models

import com.google.gson.annotations.SerializedName

data class WebViewResult<T>(
    @SerializedName("message")
    val message: String,
    val data: T
)
