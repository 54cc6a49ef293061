/*
 * Configures the shared WebViewFragment for one page by returning the path clients and the title
 * Dashboard.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class DashboardWebFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "clients"
    }

    override fun title(): String {
        return "Dashboard"
    }
}
