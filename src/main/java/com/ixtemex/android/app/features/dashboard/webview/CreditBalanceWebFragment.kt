/*
 * Configures the shared WebViewFragment for one page by returning the path invoices/credit_balance
 * and the title Credit Balance.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class CreditBalanceWebFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "invoices/credit_balance"
    }

    override fun title(): String {
       return "Credit Balance"
    }
}
