package com.ixtemex.android.app.features.account

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.ixtemex.android.app.AuthApiTest
import com.ixtemex.android.app.R
import com.ixtemex.android.app.click
import com.ixtemex.android.app.features.dashboard.DashboardActivity
import com.ixtemex.android.app.features.login.LoginActivity
import com.ixtemex.android.app.features.login.data.models.UserResult
import com.ixtemex.android.app.features.login.data.repository.TokenRepository
import com.ixtemex.android.app.idleUntil
import com.ixtemex.android.app.launchSignedIn
import com.ixtemex.android.app.nextStartedActivity
import com.ixtemex.android.app.page
import com.ixtemex.android.app.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest : AuthApiTest() {

    /**
     * Base of every portal URL; the entry paths below are compared as prefixes after it.
     */
    private val portal = "https://portal.example/"
    /**
     * The getter builds a new repository on each read, so each assertion sees the stored state at
     * that moment.
     */
    private val tokens get() = TokenRepository(RuntimeEnvironment.getApplication())

    /**
     * Idling the main looper lets queued UI work run before the test reads any views.
     */
    private fun DashboardActivity.select(item: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId = item
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Launches with launchSignedIn's default user and switches to the settings tab.
     */
    private fun accountScreen(): DashboardActivity = launchSignedIn().apply { select(R.id.action_settings) }

    @Test
    fun showsTheUserAndOpensEachEntry() {
        register("Ann", "ann@example.com", "secret123")
        val activity = accountScreen()
        assertEquals("Ann", activity.text(R.id.tvAccountName))
        assertEquals("Log out", activity.text(R.id.btnLoginSignUp))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logged_in_settings).visibility)

        // Maps each entry to its expected title and the path the loaded URL must start with;
        // "clients?" also requires a query on the dashboard page.
        val entries = mapOf(
            R.id.dashboard_settings_frame to ("Dashboard" to "clients?"),
            R.id.domains_settings_frame to ("Domains" to "domains"),
            R.id.accounts_settings_frame to ("Accounts" to "accounts"),
            R.id.invoices_settings_frame to ("Invoices" to "invoices"),
            R.id.tickets_settings_frame to ("Tickets" to "tickets"),
            R.id.affiliates_settings_frame to ("Affiliates" to "affiliates"),
            R.id.activity_settings_frame to ("Activity Feed" to "profile/activities"),
            R.id.credit_settings_frame to ("Credit Balance" to "invoices/credit_balance"),
            R.id.settings_support_frame to ("Help & Support" to "user/support"),
            R.id.settings_account_settings_frame to ("Manage Profile" to "profile/settings"),
            R.id.go_premium_button to ("Cart" to "cart/shopping_cart"),
        )
        // Each pass goes through Home and back to settings, because the previous click replaced
        // the account tab with a portal page.
        for ((entry, page) in entries) {
            activity.select(R.id.action_home)
            activity.select(R.id.action_settings)
            activity.click(entry)
            val (title, url) = activity.page()
            assertEquals(page.first, title)
            assertTrue(url, url.startsWith(portal + page.second))
        }
    }

    @Test
    fun shareAndRateUsPointAtTheStoreListing() {
        val activity = accountScreen()
        val listing = "https://play.google.com/store/apps/details?id=com.ixtemex.android.app"

        activity.click(R.id.settings_share)
        val chooser = nextStartedActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(listing))

        activity.click(R.id.settings_rate_us)
        assertEquals("market://details?id=com.ixtemex.android.app", nextStartedActivity()!!.dataString)

        // with no store app, only a browser
        val browser = ComponentName("org.example.browser", "Browser")
        val packages = shadowOf(activity.packageManager)
        packages.addActivityIfNotPresent(browser)
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // checkActivities(true) makes Robolectric refuse to start any intent that no registered
        // activity resolves. The market link fails, so the https listing, which matches the
        // browser's filter, is expected to start instead.
        shadowOf(activity.application).checkActivities(true)
        activity.click(R.id.settings_rate_us)
        assertEquals(listing, nextStartedActivity()!!.dataString)
    }

    /**
     * Taps the log-in/out button, presses the given button on the newest dialog, and lets the
     * result run.
     */
    private fun DashboardActivity.answerLogOut(button: Int) {
        click(R.id.btnLoginSignUp)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun logOutAsksFirstThenSignsOutAndOpensLogin() {
        val activity = accountScreen()
        CookieManager.getInstance().setCookie(portal, "session=1")

        activity.answerLogOut(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(tokens.isLoggedIn())
        assertNull(nextStartedActivity())

        activity.answerLogOut(DialogInterface.BUTTON_POSITIVE)
        assertFalse(tokens.isLoggedIn())
        assertNull(CookieManager.getInstance().getCookie(portal))
        val login = nextStartedActivity()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(activity.isFinishing)
    }

    /** Opens Manage Profile from the drawer, then leaves it for [next]. */
    private fun DashboardActivity.leaveManageProfileFor(next: Int) {
        // performIdentifierAction runs the drawer item's action as a tap would, without opening
        // the drawer.
        findViewById<NavigationView>(R.id.dashboard_screen_drawer).menu.performIdentifierAction(R.id.action_account, 0)
        assertEquals("Manage Profile", page().first)
        select(next)
    }

    @Test
    fun leavingManageProfileRefreshesTheUser() {
        // The server account and the stored user have different names, so a successful refresh
        // shows up as a name change.
        register("annsmith", "ann@example.com", "secret123")
        val activity = launchSignedIn(UserResult("ann@example.com", "Old name", "secret123", null))

        activity.leaveManageProfileFor(R.id.action_settings)

        // The refresh answers asynchronously, so the test polls the stored name instead of using a
        // fixed wait; getUserToken()!! fails the test if the user was cleared.
        idleUntil { tokens.getUserToken()!!.name == "annsmith" }
        val header = activity.findViewById<NavigationView>(R.id.dashboard_screen_drawer).getHeaderView(0)
        assertEquals("annsmith", header.findViewById<android.widget.TextView>(R.id.tv_drawer_username).text.toString())
        assertEquals("annsmith", activity.text(R.id.tvAccountName))
    }

    @Test
    fun aFailedRefreshLogsOut() {
        // No account is registered first, unlike in leavingManageProfileRefreshesTheUser; the test
        // expects this refresh to fail and sign the user out.
        val activity = launchSignedIn()

        activity.leaveManageProfileFor(R.id.action_home)

        idleUntil { !tokens.isLoggedIn() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Log in", activity.text(R.id.tvAccountName))
        // After sign-out, the bar is expected to be back on settings, the one tab that stays
        // usable signed out.
        assertEquals(
            R.id.action_settings,
            activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId
        )
    }

    @Test
    fun aRefreshFailingWhileBackOnManageProfileLogsOut() {
        val activity = launchSignedIn()
        val drawer = activity.findViewById<NavigationView>(R.id.dashboard_screen_drawer)
        drawer.menu.performIdentifierAction(R.id.action_account, 0)
        // page() idles the looper, so Manage Profile is on screen before the test leaves it.
        activity.page()

        // Home, then Manage Profile again, before the refresh answers
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId = R.id.action_home
        // There is no idle between the two selections, so the refresh started by leaving the page
        // is still pending when the page reopens.
        drawer.menu.performIdentifierAction(R.id.action_account, 0)
        idleUntil { !tokens.isLoggedIn() }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Log in", activity.text(R.id.tvAccountName))
    }
}
