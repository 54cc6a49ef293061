/*
 * Configures the shared WebViewFragment for one page by returning the path accounts and the title
 * Accounts.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class DomainAccountFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "accounts"
    }

    override fun title(): String {
        return "Accounts"
    }
}
