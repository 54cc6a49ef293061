/*
 * Base screen that shows one portal page in a WebView. initialize joins the fixed base address
 * with the subclass's webViewUrl() and hands that URL, the WebView and a progress view to
 * MyWebViewClient. Back presses, from the hardware key or the top arrow, walk the WebView history
 * and close the screen only when none is left. Activity results are forwarded to the chrome client
 * kept from initialize.
 */
package com.ixtemex.android.app.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.ixtemex.android.app.R
import com.ixtemex.android.app.utils.MyWebChromeClient
import com.ixtemex.android.app.utils.MyWebViewClient
import android.webkit.WebView

abstract class WebViewActivity : AiBuilderActivity(), View.OnClickListener {

    /**
     * Kept in a field because onActivityResult forwards to it; it is lateinit, so initialize must
     * set it first.
     */
    private lateinit var webChromeClient: MyWebChromeClient

    override fun setLayoutView(): Int {
        return R.layout.activity_webview
    }

    /**
     * Replaces the base class behavior entirely, so no slide transition runs and finish() is
     * called only at the start of the history.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.web_view_plate).canGoBack()) {
            findViewById<WebView>(R.id.web_view_plate).goBack()
        } else {
            finish()
        }
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.webviewScreenBack -> {

                onBackPressed()
            }
        }
    }

    override fun initialize(savedInstanceState: Bundle?) {
        val url = "https://portal.example/" + webViewUrl()
        findViewById<WebView>(R.id.web_view_plate).webViewClient = MyWebViewClient(this, url, findViewById<WebView>(R.id.web_view_plate), findViewById<View>(R.id.web_view_progress_indicator))
        webChromeClient = MyWebChromeClient(this)
        findViewById<WebView>(R.id.web_view_plate).webChromeClient = webChromeClient
        initializeClickListener()
    }

    private fun initializeClickListener() {
        findViewById<AppCompatImageView>(R.id.webviewScreenBack).setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        webChromeClient.onActivityResult(requestCode, resultCode, data)
    }

    protected abstract fun webViewUrl(): String
    protected abstract fun title(): String
}
