/*
 * Shows one portal page in a WebView and drives the toolbar around it. initialize builds the start
 * URL, appending a query made from the stored user's email and password after each passes through
 * processInput, then wires both web clients. Each URL change either opens a payment page in
 * another app or, after a short delay, updates the cart icon and swaps the menu and back icons.
 * Back handling walks WebView history first, the cart icon swaps in a CartWebFragment, and the
 * menu icon toggles the DashboardActivity drawer.
 */
package com.ixtemex.android.app.core

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.ixtemex.android.app.R
import com.ixtemex.android.app.features.dashboard.DashboardActivity
import com.ixtemex.android.app.features.dashboard.webview.CartWebFragment
import com.ixtemex.android.app.features.login.data.repository.TokenRepository
import com.ixtemex.android.app.utils.MyWebChromeClient
import com.ixtemex.android.app.utils.MyWebViewClient
import java.util.Random

abstract class WebViewFragment : AiBuilderFragment(), View.OnClickListener, IOnBackPressed{

    private lateinit var _webChromeClient: MyWebChromeClient
    private lateinit var cartWebFragment: CartWebFragment
    private lateinit var tokenRepository: TokenRepository
    /**
     * Built once per instance while still empty and then reused, so every URL from this fragment
     * carries the same random characters.
     */
    private var urlParameter: String = ""
    private var invoiceUrl: String = ""
    companion object {
        /**
         * Milliseconds between a URL change and the toolbar updates that follow it.
         */
        private const val LISTENER_DELAY = 200L
    }

    override fun setLayoutView(): Int {
        return R.layout.fragment_web_view
    }

    /**
     * Backed by a lateinit field, so reading it before initialize has run throws.
     */
    val webChromeClient: MyWebChromeClient
        get() = _webChromeClient

    /**
     * Returns true only when the WebView has no history to go back to. After a step back it
     * returns false; if that step reached the first page, the menu icon returns and the back icon
     * hides. Any exception, such as requireView() with no view, is printed and yields false.
     */
    override fun onBackPressed(): Boolean {
        try {
            if (requireView().findViewById<WebView>(R.id.web_view_fragment).canGoBack()) {
                requireView().findViewById<WebView>(R.id.web_view_fragment).goBack()

                if (!requireView().findViewById<WebView>(R.id.web_view_fragment).canGoBack()) {
                    requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.GONE
                }else {
                    return false
                }
            } else {
                return true
            }
        }catch (e:Exception) {
            println(e)
        }
        return false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_go_premium -> {
                // cartWebFragment is created in initialize, so this branch needs initialize to
                // have run first.
                val transaction = parentFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.fragment_container,
                    cartWebFragment,
                    cartWebFragment.javaClass.simpleName
                )
                // Commit the transaction
                transaction.commit()
            }

            // Handle the back arrow on the top (NOT the hardware back button)
            R.id.iv_back -> {
                // Uses the same history walk as onBackPressed. With no history, the host must be a
                // DashboardActivity, because the hard cast throws otherwise.
                if (requireView().findViewById<WebView>(R.id.web_view_fragment).canGoBack()) {
                    requireView().findViewById<WebView>(R.id.web_view_fragment).goBack()
                    if (!requireView().findViewById<WebView>(R.id.web_view_fragment).canGoBack()) {
                        requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility = View.VISIBLE
                        requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.GONE
                    }
                } else {
                    (activity as DashboardActivity).back()
                }
            }

            // The nullable cast skips the toggle when the fragment is detached, but it still
            // throws for a host of another type.
            R.id.iv_menu -> {
                (activity as DashboardActivity?)?.apply {
                    // Toggle the drawer
                    if (drawerLayout.isOpen) {
                        drawerLayout.closeDrawer(Gravity.LEFT)
                    } else {
                        drawerLayout.openDrawer(Gravity.LEFT)
                    }
                }
            }
        }
    }

    override fun initialize(savedInstanceState: Bundle?) {
        // When present, this argument overrides webViewUrl() as the page to open.
        val invoiceId = arguments?.getString("id")

        activity?.let { currentActivity ->
            cartWebFragment = CartWebFragment()
            tokenRepository = TokenRepository(currentActivity)
            val user = tokenRepository.getUserToken()
            if (urlParameter == "") {
                // The double-bang operators throw when no user is stored or when its email or
                // password is null.
                urlParameter = "?t=" + processInput(user?.email!!) + "&i=" + processInput(user?.password!!)
            }
            // Only the "clients" path and invoice pages get the user query. For example, "clients"
            // gives base + "clients?t=…&i=…", "cart/shopping_cart" gives base +
            // "cart/shopping_cart", and id "42" gives base + "invoices/view/42?t=…&i=…".
            var url = if (webViewUrl() == "clients") webViewUrl() + urlParameter else webViewUrl()
            if (invoiceId != null) {
                url = "https://portal.example/" + "invoices/view/" + invoiceId + urlParameter
            } else {
                url = "https://portal.example/" + url
            }
            requireView().findViewById<WebView>(R.id.web_view_fragment).webViewClient = MyWebViewClient(currentActivity, url, requireView().findViewById<WebView>(R.id.web_view_fragment), requireView().findViewById<View>(R.id.tc_web_view_fragment_progress_indicator)).apply {
                // A URL with the payment path is stored in invoiceUrl and opened through
                // ACTION_VIEW with the user query appended. Any other URL updates the toolbar
                // LISTENER_DELAY ms later on the main thread.
                onUrlChangesListener { url ->
                    if (url.contains("razorpay/pay/")) {
                        invoiceUrl = url
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url + urlParameter))
                        startActivity(browserIntent)
                    } else {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            hideSubscription(url)
                            toggleBackButton(url)
                        }, LISTENER_DELAY)
                    }
                }
            }
            _webChromeClient = MyWebChromeClient(currentActivity)
            requireView().findViewById<WebView>(R.id.web_view_fragment).webChromeClient = _webChromeClient
            requireView().findViewById<AppCompatTextView>(R.id.group_chat_title).text = title()

            requireView().findViewById<WebView>(R.id.web_view_fragment).setBackgroundColor(Color.TRANSPARENT)

            initializeClickListener()
            // Sets the starting cart icon state when this fragment's own page is the cart; later
            // changes come from hideSubscription.
            hidePremium()
        }

    }

    /**
     * INVISIBLE keeps the icon's space so the toolbar does not shift. The try block covers delayed
     * callbacks that arrive after the view is gone, when requireView() throws.
     */
    private fun hideSubscription(url: String){
        try {
            if (url.contains("cart/shopping_cart")) {
                requireView().findViewById<ImageView>(R.id.iv_go_premium).visibility = View.INVISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.iv_go_premium).visibility = View.VISIBLE
            }
        }catch (e:Exception) {
            println(e)
        }
    }

    /**
     * The menu icon shows only when the URL equals the clients page plus this instance's
     * urlParameter exactly. Any other URL, including the clients page with different query text,
     * shows the back icon. Nothing runs when the fragment is detached.
     */
    private fun toggleBackButton(url: String){
        activity?.let { currentActivity ->
        tokenRepository = TokenRepository(currentActivity)
        val dashboardUrl = "https://portal.example/clients" + urlParameter
        try {
            if (url == dashboardUrl) {
                requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.GONE
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.VISIBLE
            }
        }catch (e:Exception) {
            println(e)
        }
        }
    }

    private fun hidePremium(){
        if(webViewUrl() == "cart/shopping_cart") {
            requireView().findViewById<ImageView>(R.id.iv_go_premium).visibility = View.INVISIBLE
        }
    }

    private fun initializeClickListener() {
        requireView().findViewById<ImageView>(R.id.iv_go_premium).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.iv_menu).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        webChromeClient.onActivityResult(
            requestCode,
            resultCode,
            data
        )
    }

    /**
     * Example with "abc1": shifting gives "cde1", reversing gives "1edc", and inserting gives six
     * characters such as "1eXdcY".
     */
    private fun processInput(input: String): String {
        // Step 1: Apply Caesar Cipher
        val cipherInput = applyCaesarCipher(input)

        // Step 2: Reverse the string
        val reversedString = cipherInput.reversed()

        // Step 3: Insert random alphanumeric characters
        val finalOutput = insertRandomCharacters(reversedString)

        return finalOutput
    }

    private fun applyCaesarCipher(input: String): String {
        val output = StringBuilder()
        // Letters move two places forward and wrap within their case: 'a' becomes 'c', and 'y'
        // gives (24 + 2) % 26 = 0, so 'a'. Digits and symbols such as '@' and '.' pass through
        // unchanged.
        val shift = 2

        for (char in input) {
            if (char.isLetter()) {
                val base = if (char.isLowerCase()) 'a' else 'A'
                val shiftedChar = (base + (char - base + shift) % 26)
                output.append(shiftedChar)
            } else {
                // Append non-alphabetic characters as is
                output.append(char)
            }
        }
        return output.toString()
    }

    private fun insertRandomCharacters(reversedString: String): String {
        // Define the set of alphanumeric characters (including uppercase and lowercase letters and digits)
        val alphanumericChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        val output = StringBuilder()

        var index = 0
        // Output length is n + n / 2 with integer division, so 5 characters become 7, with random
        // characters after the 2nd and 4th. Each draw builds a new Random.
        for (char in reversedString) {
            output.append(char)

            // Insert a random alphanumeric character after every two characters
            if (index % 2 == 1) {
                val randomChar = alphanumericChars[Random().nextInt(alphanumericChars.length)]
                output.append(randomChar)
            }
            index++
        }

        return output.toString()
    }

    /**
     * This path is appended to the fixed base address; the values "clients" and
     * "cart/shopping_cart" change how initialize and hidePremium treat it.
     */
    protected abstract fun webViewUrl(): String
    protected abstract fun title(): String
}
