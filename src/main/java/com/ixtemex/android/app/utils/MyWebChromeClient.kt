/*
 * Keeps at most one pending page callback at a time. onShowFileChooser stores the page's callback
 * and opens a system chooser for any openable content type. The activity must forward its results
 * to onActivityResult, which hands the page the picked URI, or null on cancel or no data, and then
 * clears the stored callback.
 */
package com.ixtemex.android.app.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Opens a chooser for a page's file input, and hands the chosen files back to the page when the
 * activity passes its result on through [onActivityResult].
 */
class MyWebChromeClient(private val activity: Activity) : WebChromeClient() {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // A callback still waiting from an earlier chooser gets null first, so that earlier
        // request is closed before it is replaced.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        activity.startActivityForResult(Intent.createChooser(intent, "Choose a file"), FILE_CHOOSER_REQUEST)
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes belong to the activity and are left alone here.
        if (requestCode != FILE_CHOOSER_REQUEST) return
        val uri = data?.data
        val result = if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
        filePathCallback?.onReceiveValue(result)
        filePathCallback = null
    }

    companion object {
        const val FILE_CHOOSER_REQUEST = 100
    }
}
