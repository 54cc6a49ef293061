/*
 * Configures the shared WebViewFragment for one page by returning the path user/auth-key and the
 * title Auth Key.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class AuthKeyWebFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "user/auth-key"
    }

    override fun title(): String {
        return "Auth Key"
    }
}
