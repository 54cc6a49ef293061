/*
 * Exercises the portal page fragment inside a signed-in DashboardActivity without any network. The
 * tests call the WebView's registered clients directly through Robolectric shadows to simulate
 * navigation and file picking. They then check the progress indicator, the back and menu icons,
 * back presses, the cart icon, payment pages sent to the browser, and the file chooser round trip.
 */
package com.ixtemex.android.app.features.dashboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtemex.android.app.R
import com.ixtemex.android.app.click
import com.ixtemex.android.app.launchSignedIn
import com.ixtemex.android.app.nextStartedActivity
import com.ixtemex.android.app.page
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PortalPageTest {

    private val portal = "https://portal.example/"

    /**
     * Looks views up inside whichever fragment is currently in fragment_container, so the lookup
     * follows the page that is shown.
     */
    private fun DashboardActivity.pageView(id: Int): View =
        supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView().findViewById(id)

    private fun DashboardActivity.webView() = pageView(R.id.web_view_fragment) as WebView

    /** Feeds a move of the page to its WebView's client, as a WebView does, and lets it settle. */
    private fun WebView.moveTo(url: String) {
        // The history entry is pushed first so that canGoBack and back handling see the move, as
        // they would after a real navigation.
        shadowOf(this).pushEntryToHistory(url)
        shadowOf(this).webViewClient.onPageStarted(this, url, null)
        shadowOf(this).webViewClient.onPageFinished(this, url)
        // 200 ms of looper time lets any work posted by the callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun progressShowsWhileAPageLoads() {
        val activity = launchSignedIn()
        val web = activity.webView()
        val progress = activity.pageView(R.id.tc_web_view_fragment_progress_indicator)

        // Calling the client directly shows that the indicator follows only these two callbacks.
        shadowOf(web).webViewClient.onPageStarted(web, portal + "domains", null)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(web).webViewClient.onPageFinished(web, portal + "domains")
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun backArrowShowsAwayFromTheDashboardPage() {
        val activity = launchSignedIn()
        // The first loaded URL is the dashboard page, kept so the test can move back to it later.
        val dashboardUrl = shadowOf(activity.webView()).lastLoadedUrl

        activity.webView().moveTo(portal + "domains")
        assertEquals(View.VISIBLE, activity.pageView(R.id.iv_back).visibility)
        assertEquals(View.GONE, activity.pageView(R.id.iv_menu).visibility)
        activity.webView().moveTo(dashboardUrl)
        assertEquals(View.GONE, activity.pageView(R.id.iv_back).visibility)
        assertEquals(View.VISIBLE, activity.pageView(R.id.iv_menu).visibility)
    }

    @Test
    fun backWalksThePageHistoryThenReturnsHomeThenLeaves() {
        val activity = launchSignedIn()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId =
            R.id.action_domains_bottom
        activity.page()
        activity.webView().moveTo(portal + "domains")
        activity.webView().moveTo(portal + "domains/view/7")

        // One tap on the back icon is expected to step back to where no earlier entry is left, and
        // to show the menu icon again.
        activity.click(R.id.iv_back)
        assertFalse(activity.webView().canGoBack())
        assertEquals(View.VISIBLE, activity.pageView(R.id.iv_menu).visibility)
        // A back press away from the dashboard page returns to Dashboard; only a second back press
        // finishes the activity.
        activity.onBackPressed()
        assertEquals("Dashboard", activity.page().first)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cartIconOpensTheCartAndHidesOnIt() {
        val activity = launchSignedIn()

        activity.click(R.id.iv_go_premium)

        assertEquals("Cart" to portal + "cart/shopping_cart", activity.page())
        // INVISIBLE rather than GONE, so the icon keeps its space in the toolbar while hidden on
        // the cart page.
        assertEquals(View.INVISIBLE, activity.pageView(R.id.iv_go_premium).visibility)
        activity.webView().moveTo(portal + "clients")
        assertEquals(View.VISIBLE, activity.pageView(R.id.iv_go_premium).visibility)
    }

    @Test
    fun paymentPageOpensInTheBrowser() {
        val activity = launchSignedIn()
        // The query from the dashboard load is captured so the test can check that it is appended
        // to the payment URL.
        val parameters = Uri.parse(shadowOf(activity.webView()).lastLoadedUrl).encodedQuery

        // A payment path is expected to leave the WebView and open in the browser with that same
        // query.
        activity.webView().moveTo(portal + "razorpay/pay/77")

        val browser = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(portal + "razorpay/pay/77?" + parameters, browser.dataString)
    }

    @Test
    fun fileInputOpensAChooserAndHandsTheFileToThePage() {
        val activity = launchSignedIn()
        val web = activity.webView()
        var chosen: Array<Uri>? = null

        // The lambda records whatever the chrome client hands back to the page.
        shadowOf(web).webChromeClient.onShowFileChooser(web, { chosen = it }, null)
        val chooser = nextStartedActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val file = Uri.parse("content://files/invoice.pdf")
        // receiveResult delivers the chooser result to the activity, which is expected to pass it
        // on to the chrome client.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))

        assertArrayEquals(arrayOf(file), chosen)
    }
}
