/*
 * Turns on JavaScript and DOM storage and starts the first load as soon as it is constructed. Once
 * it is set as the view's client, it shows the progress view while a page loads and hides it when
 * the page finishes. It also passes each started URL to the single registered listener.
 */
package com.ixtemex.android.app.utils

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Loads [url] into [webView], shows [progressView] while a page loads and tells the listener
 * each URL the page moves to.
 */
class MyWebViewClient(
    activity: Activity,
    url: String,
    webView: WebView,
    private val progressView: View,
) : WebViewClient() {

    private var urlChangesListener: ((String) -> Unit)? = null

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.loadUrl(url)
    }

    /**
     * A later call replaces the earlier listener; URLs that start before any registration are not
     * reported.
     */
    fun onUrlChangesListener(listener: (String) -> Unit) {
        urlChangesListener = listener
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        progressView.visibility = View.VISIBLE
        if (url != null) urlChangesListener?.invoke(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        progressView.visibility = View.GONE
    }
}
