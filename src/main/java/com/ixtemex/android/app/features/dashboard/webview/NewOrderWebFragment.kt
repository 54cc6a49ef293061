/*
 * Configures the shared WebViewFragment for one page by returning the path orders/add_order and
 * the title New Order.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class NewOrderWebFragment: WebViewFragment() {

    override fun webViewUrl(): String {
        return "orders/add_order"
    }

    override fun title(): String {
        return "New Order"
    }


}
