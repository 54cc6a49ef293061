/*
 * Configures the shared WebViewFragment for one page by returning the path invoices and the title
 * Invoices.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class InvoicesWebFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "invoices"
    }

    override fun title(): String {
        return "Invoices"
    }

}
