/*
 * Configures the shared WebViewFragment for one page by returning the path profile/activities and
 * the title Activity Feed.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class ActivityFeedWebFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "profile/activities"
    }

    override fun title(): String {
        return "Activity Feed"
    }
}
