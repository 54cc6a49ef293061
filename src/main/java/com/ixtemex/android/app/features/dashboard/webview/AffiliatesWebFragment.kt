/*
 * Configures the shared WebViewFragment for one page by returning the path affiliates and the
 * title Affiliates.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class AffiliatesWebFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "affiliates"
    }

    override fun title(): String {
        return "Affiliates"
    }
}
