package com.ixtemex.android.app.features.login.data.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import retrofit2.Response

data class WebViewResult<T>(
    @SerializedName("message")
    val message: String,
    val data: T
)

/**
 * The message of an answer with an error status, whose body Retrofit keeps in errorBody().
 */
fun Response<*>.errorMessage(): String =
    Gson().fromJson(errorBody()?.string(), WebViewResult::class.java)?.message ?: message()

/**
 * The answer's body or, for an error status (which has none), the error body's message.
 */
fun <T> Response<WebViewResult<T>>.bodyOrError(): WebViewResult<out T?> =
    body() ?: WebViewResult(errorMessage(), null)
