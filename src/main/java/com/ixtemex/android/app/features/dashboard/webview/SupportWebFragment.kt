/*
 * Configures the shared WebViewFragment for one page by returning the path user/support and the
 * title Help & Support.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class SupportWebFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "user/support"
    }

    override fun title(): String {
        return "Help & Support"
    }

}
