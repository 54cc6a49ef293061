/*
 * Configures the shared WebViewFragment for one page by returning the path cart/shopping_cart and
 * the title Cart.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class CartWebFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "cart/shopping_cart"
    }

    override fun title(): String {
        return "Cart"
    }

}
