/*
 * Configures the shared WebViewFragment for one page by returning the path user/logs and the title
 * Message Log.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class MessageLogWebFragment : WebViewFragment(){

    override fun webViewUrl(): String {
        return "user/logs"
    }

    override fun title(): String {
        return "Message Log"
    }

}
