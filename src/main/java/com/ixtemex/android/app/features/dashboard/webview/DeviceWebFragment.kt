/*
 * Configures the shared WebViewFragment for one page by returning the path user/device and the
 * title Device.
 */
package com.ixtemex.android.app.features.dashboard.webview

import com.ixtemex.android.app.core.WebViewFragment

class DeviceWebFragment : WebViewFragment() {

    override fun webViewUrl(): String {
        return "user/device"
    }

    override fun title(): String {
        return "Device"
    }
}
