/*
 * Configures the shared WebViewFragment for one page by returning the path domains and the title
 * Domains.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class DomainsWebFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "domains"
    }

    override fun title(): String {
        return "Domains"
    }
}
