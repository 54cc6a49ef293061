/*
 * Keeps the signed-in user's email, name, Base64 password and avatar in private SharedPreferences
 * and rebuilds them as a UserResult. saveUserData writes the entries and isLoggedIn checks them.
 * getUserToken returns a user only when isLoggedIn passes. clear wipes the preferences and the
 * WebView cookie store.
 */
package com.ixtemex.android.app.features.login.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager

import com.ixtemex.android.app.features.login.data.models.UserResult

import java.util.Base64

class TokenRepository(context: Context) {
    private val sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)


    /**
     * A null user is ignored and leaves any stored entries as they are. Writes go through apply,
     * so they are committed asynchronously.
     */
    fun saveUserData(data: UserResult?) {
        if (data == null) return
        val editor = sharedPreferences.edit()
        val encoder = Base64.getEncoder()
        // Password is stored Base64-encoded, not encrypted
        val base64Password = encoder.encodeToString(data.password.toByteArray())
        editor.putString(KEY_EMAIL, data.email)
        editor.putString(KEY_USERNAME, data.name)
        editor.putString(KEY_PASSWORD, base64Password)
        editor.putString(KEY_AVATAR, data.avatar)
        editor.apply()
    }

    /**
     * Clears every key in this preferences file, removes all WebView cookies, then flushes the
     * cookie store so the removal is persisted.
     */
    fun clear(){
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    /**
     * Only the case where all three are empty is rejected. For example, email "", name "bob" and
     * password "" still counts as logged in.
     */
    fun isLoggedIn(): Boolean {
        val email = sharedPreferences.getString(KEY_EMAIL, null)
        val username = sharedPreferences.getString(KEY_USERNAME, null)
        val password = sharedPreferences.getString(KEY_PASSWORD, null)

        // getUserToken reads all three back, so each must be stored.
        return email != null && username != null && password != null &&
            !(email.isEmpty() && (username.isEmpty() && password.isEmpty()))
    }

    fun getUserToken(): UserResult? {
        val decoder = Base64.getDecoder()
        val email = sharedPreferences.getString(KEY_EMAIL, null)
        val username = sharedPreferences.getString(KEY_USERNAME, null)
        val base64Password = sharedPreferences.getString(KEY_PASSWORD, null)
        val avatar = sharedPreferences.getString(KEY_AVATAR, null)


        // The non-null assertions rely on isLoggedIn checking the same keys, while avatar may stay
        // null.
        return if (!isLoggedIn()) {
            null
        } else UserResult(
            email!!, username!!,
            String(decoder.decode(base64Password)),
            avatar
        )

    }
    companion object {
        private const val SHARED_PREFS_NAME = "MyLoginTokenPrefs"
        private const val KEY_EMAIL = "emailToken"
        private const val KEY_USERNAME = "usernameToken"
        private const val KEY_PASSWORD = "passwordToken"
        private const val KEY_AVATAR = "avatarToken"
    }
}
