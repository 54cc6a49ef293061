/*
 * Checks how DashboardActivity sends the bottom bar, the floating button and the drawer items to
 * titled portal pages for a signed-in user. Signed out, every one of these except the settings tab
 * is expected to open LoginRequiredActivity instead. The tests also cover the drawer header's name
 * and avatar request, and an outside invoice link that opens the invoice.
 */
package com.ixtemex.android.app.features.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.ixtemex.android.app.AppStart
import com.ixtemex.android.app.AuthApiTest
import com.ixtemex.android.app.R
import com.ixtemex.android.app.assertSnackbar
import com.ixtemex.android.app.click
import com.ixtemex.android.app.features.login.LoginRequiredActivity
import com.ixtemex.android.app.launchSignedIn
import com.ixtemex.android.app.nextStartedActivity
import com.ixtemex.android.app.openStarted
import com.ixtemex.android.app.page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AuthApiTest() {

    private val portal = "https://portal.example/"

    /**
     * Maps each drawer item to its expected title and path; the signed-out test uses only the
     * keys.
     */
    private val drawerPages = mapOf(
        R.id.action_home_drawer to ("Dashboard" to "clients"),
        R.id.action_account to ("Manage Profile" to "profile/settings"),
        R.id.action_payments_drawer to ("Payments" to "payments"),
        R.id.action_activity_feed to ("Activity Feed" to "profile/activities"),
        R.id.action_add_funds to ("Credit Balance" to "invoices/credit_balance"),
        R.id.action_affiliates to ("Affiliates" to "affiliates"),
        R.id.action_domain_accounts to ("Accounts" to "accounts"),
        R.id.action_domains to ("Domains" to "domains"),
        R.id.action_invoices to ("Invoices" to "invoices"),
        R.id.action_new_order to ("New Order" to "orders/add_order"),
        R.id.action_tickets to ("Tickets" to "tickets"),
    )

    /**
     * The dashboard URL carries a changing query, so for "clients" only the prefix up to "?t=" is
     * checked; every other page must load exactly portal plus path, with no query.
     */
    private fun assertPage(activity: DashboardActivity, title: String, path: String) {
        val (shownTitle, url) = activity.page()
        assertEquals(title, shownTitle)
        if (path == "clients") assertTrue(url, url.startsWith(portal + "clients?t="))
        else assertEquals(portal + path, url)
    }

    private fun DashboardActivity.bottomBar() = findViewById<BottomNavigationView>(R.id.bottom_navigation_menu)

    private fun DashboardActivity.drawer() = findViewById<NavigationView>(R.id.dashboard_screen_drawer)

    @Test
    fun bottomBarFabAndDrawerOpenTheirPages() {
        register("Ann", "ann@example.com", "secret123")
        val activity = launchSignedIn()

        activity.bottomBar().selectedItemId = R.id.action_domains_bottom
        assertPage(activity, "Domains", "domains")
        activity.bottomBar().selectedItemId = R.id.action_payments
        assertPage(activity, "Payments", "payments")
        // The settings tab shows views rather than a portal page, so the name is read directly
        // after idling instead of through assertPage.
        activity.bottomBar().selectedItemId = R.id.action_settings
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Ann", activity.findViewById<TextView>(R.id.tvAccountName).text.toString())
        // Several tabs are switched with no idle in between, so only the last selection, Home,
        // should decide the page shown.
        activity.bottomBar().selectedItemId = R.id.action_payments
        activity.bottomBar().selectedItemId = R.id.action_settings
        activity.bottomBar().selectedItemId = R.id.action_home
        assertPage(activity, "Dashboard", "clients")
        // This item opens no page; it only shows a snackbar.
        activity.bottomBar().selectedItemId = R.id.action_templates
        activity.assertSnackbar("Work In Progress")
        activity.click(R.id.fab)
        assertPage(activity, "New Order", "orders/add_order")

        for ((item, page) in drawerPages) {
            activity.drawer().menu.performIdentifierAction(item, 0)
            assertPage(activity, page.first, page.second)
        }
        // None of these taps may start another activity, because every page opens inside the
        // dashboard.
        assertNull(nextStartedActivity())
    }

    @Test
    fun loggedOutEveryItemButSettingsAsksToLogIn() {
        // No user is stored, so this launch is signed out.
        val activity = AppStart.launch() as DashboardActivity
        val loginRequired = LoginRequiredActivity::class.java.name

        for (item in listOf(R.id.action_home, R.id.action_domains_bottom, R.id.action_payments, R.id.action_templates)) {
            activity.bottomBar().selectedItemId = item
            // nextStartedActivity removes the oldest queued intent, so each selection is matched
            // to its own start.
            assertEquals(loginRequired, nextStartedActivity()!!.component!!.className)
        }
        activity.bottomBar().selectedItemId = R.id.action_settings
        // Settings stays usable signed out and starts nothing.
        assertNull(nextStartedActivity())
        activity.click(R.id.fab)
        assertEquals(loginRequired, nextStartedActivity()!!.component!!.className)
        for (item in drawerPages.keys) {
            activity.drawer().menu.performIdentifierAction(item, 0)
            assertEquals(loginRequired, nextStartedActivity()!!.component!!.className)
        }
    }

    @Test
    fun drawerHeaderShowsTheUserAndAsksGlideForTheAvatar() {
        val activity = launchSignedIn()
        // Three seconds of looper time let the header fill in and let Glide record its load
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val header = activity.drawer().getHeaderView(0)
        assertEquals("Ann", header.findViewById<TextView>(R.id.tv_drawer_username).text.toString())
        // Glide keeps its request in this view tag, and the test reads the avatar model URL, built
        // from the user's name, from the request's string form.
        val avatarRequest = header.findViewById<android.view.View>(R.id.iv_drawer_avatar)
            .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        assertTrue(avatarRequest.toString().contains("model=https://ui-avatars.com/api/?name=Ann"))
    }

    @Test
    fun invoiceLinkShowsTheInvoice() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(portal + "invoices?id=42"))
        // Checks that the manifest routes portal invoice links to the dashboard before the test
        // opens one.
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!
        assertEquals(DashboardActivity::class.java.name, resolved.activityInfo.name)
        launchSignedIn()
        nextStartedActivity()

        // The link is pinned to the resolved class so that openStarted can build that activity
        // from it.
        val activity = openStarted(link.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name))

        val (title, url) = (activity as DashboardActivity).page()
        assertEquals("Invoices", title)
        // The id=42 query is expected to become the path invoices/view/42, followed by the t=
        // query.
        assertTrue(url, url.startsWith(portal + "invoices/view/42?t="))
    }
}
