/*
 * Configures the shared WebViewFragment for one page by returning the path payments and the title
 * Payments.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class PaymentsFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "payments"
    }

    override fun title(): String {
        return "Payments"
    }

}
