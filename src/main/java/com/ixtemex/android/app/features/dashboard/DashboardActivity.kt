/*
 * Hosts a logged-in dashboard that swaps web-based screens into one fragment container from a
 * bottom bar, a side drawer and a floating button. Each screen is a single fragment instance
 * created with the activity and reused on every switch. A TokenRepository decides access:
 * logged-in users reach the screens, and other taps open LoginRequiredActivity, except the
 * settings tab, which shows the account screen. A LoginViewModel state stream keeps the stored
 * user, the drawer header and the account screen in step. Back presses and activity results are
 * routed through whichever fragment currently fills the container.
 */
package com.ixtemex.android.app.features.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.ixtemex.android.app.R
import com.ixtemex.android.app.core.AiBuilderActivity
import com.ixtemex.android.app.core.IOnBackPressed
import com.ixtemex.android.app.core.WebViewFragment
import com.ixtemex.android.app.features.account.AccountFragment
import com.ixtemex.android.app.features.dashboard.webview.ActivityFeedWebFragment
import com.ixtemex.android.app.features.dashboard.webview.AffiliatesWebFragment
import com.ixtemex.android.app.features.dashboard.webview.AuthKeyWebFragment
import com.ixtemex.android.app.features.dashboard.webview.CartWebFragment
import com.ixtemex.android.app.features.dashboard.webview.CreditBalanceWebFragment
import com.ixtemex.android.app.features.dashboard.webview.DashboardWebFragment
import com.ixtemex.android.app.features.dashboard.webview.DomainAccountFragment
import com.ixtemex.android.app.features.dashboard.webview.DomainsWebFragment
import com.ixtemex.android.app.features.dashboard.webview.InvoicesWebFragment
import com.ixtemex.android.app.features.dashboard.webview.MessageLogWebFragment
import com.ixtemex.android.app.features.dashboard.webview.NewOrderWebFragment
import com.ixtemex.android.app.features.dashboard.webview.PaymentsFragment
import com.ixtemex.android.app.features.dashboard.webview.ProfileWebFragment
import com.ixtemex.android.app.features.dashboard.webview.SupportWebFragment
import com.ixtemex.android.app.features.dashboard.webview.TicketsWebFragment
import com.ixtemex.android.app.features.login.LoginRequiredActivity
import com.ixtemex.android.app.features.login.data.models.UserResult
import com.ixtemex.android.app.features.login.data.repository.TokenRepository
import com.ixtemex.android.app.features.login.state.LoginState
import com.ixtemex.android.app.features.login.viewModel.LoginViewModel
import com.ixtemex.android.app.utils.Utility
import kotlinx.coroutines.launch

/**
 * Startup runs through initialize, which the base activity calls with the layout from
 * setLayoutView; the order of calls inside it matters because tokenRepository is lateinit.
 */
class DashboardActivity : AiBuilderActivity() {

    /**
     * Assigned only by initializeToken, so any use before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tokenRepository: TokenRepository
    private val viewModel by viewModels<LoginViewModel>()


    /**
     * Every screen is built once here and reused, so each transaction reattaches the same object
     * rather than a fresh one.
     */
    private val dashboardFragment = DashboardWebFragment()
    private val domainsFragment = DomainsWebFragment()
    private val newOrderFragment = NewOrderWebFragment()
    private val paymentsFragment = PaymentsFragment()
    private val profileFragment = ProfileWebFragment()
    private val domainAccountFragment = DomainAccountFragment()
    private val subscriptionFragment = CartWebFragment()
    private val invoicesWebFragment = InvoicesWebFragment()
    private val ticketsFragment = TicketsWebFragment()
    private val affiliatesFragment = AffiliatesWebFragment()
    private val activityFeedFragment = ActivityFeedWebFragment()
    private val creditBalanceFragment = CreditBalanceWebFragment()
    private val messageLogFragment = MessageLogWebFragment()
    private val supportFragment = SupportWebFragment()
    private val authKeyFragment = AuthKeyWebFragment()
    /**
     * Internal so code outside this class can reach the account screen directly.
     */
    internal val accountFragment = AccountFragment()

    /**
     * Resolved lazily, on first use, because the view only exists after the layout is set.
     */
    val drawerLayout: DrawerLayout by lazy {
        findViewById(R.id.dashboard_screen_drawer_layout)
    }

    override fun setLayoutView(): Int {
        return R.layout.activity_dashboard
    }

    override fun initialize(savedInstanceState: Bundle?) {
        // Runs before initializeToken because it builds its own local repository;
        // checkTokenAvailability must come after initializeToken or the lateinit field is read
        // unset.
        listenLoginChanges()
        initializeToken()
        checkTokenAvailability()
        initializeDrawerLayoutNavigation()
        setUpListeners()
    }

    private fun initializeToken() {
        tokenRepository = TokenRepository(this)
    }

    /**
     * Function to check if token is available, show the matching fragment accordingly
     */
    internal fun checkTokenAvailability() {
        if (tokenRepository.isLoggedIn()) {
            // The intent data is non-null when the activity was started from a link, so link
            // openings go straight to invoices.
            val appLinkData: Uri? = intent.data

            if (appLinkData != null) {
                /*
                 * App opened from a link */
                val bundle = Bundle()
                // For a link whose query contains id=42, the invoices screen gets "42" under the
                // key "id"; if the link has no id parameter, null is stored under that key.
                bundle.putString("id", appLinkData.getQueryParameter("id"))
                invoicesWebFragment.arguments=bundle
                commitFragment(invoicesWebFragment)
            } else {
                commitFragment(dashboardFragment)
            }
        } else {
            // Selecting the settings tab keeps the bottom bar in step with the account screen
            // committed next; once setUpListeners has run, this selection also fires the bar's
            // listener.
            findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId =
                R.id.action_settings
            commitFragment(accountFragment)
        }
    }

    /**
     * Function to initialize drawer header
     */
    internal fun initializeDrawerHeader(data: UserResult?) {
        try {
            val navigationView = findViewById<NavigationView>(R.id.dashboard_screen_drawer)
            val usernameText = navigationView.findViewById<AppCompatTextView>(R.id.tv_drawer_username)
            val profileImage = navigationView.findViewById<AppCompatImageView>(R.id.iv_drawer_avatar)

            data?.let {
                val baseUrl = "https://ui-avatars.com/api/?name="
                // Encoding keeps names with spaces or symbols valid in a query, so "Ann Lee"
                // becomes "Ann%20Lee".
                val subUrl = Uri.encode(data.name)
                val avatarDefaultUrl = "$baseUrl$subUrl"

                // With no avatar, the generated-avatar URL is used, with the user's name encoded as
                // its query value.
                val avatar = data.avatar ?: avatarDefaultUrl

                usernameText.text = data.name
                // Glide shows the gray person icon while the image loads.
                Glide.with(profileImage)
                    .load(avatar)
                    .centerCrop()
                    .placeholder(R.drawable.ic_person_gray)
                    .into(profileImage)
            }
        } catch (e: Exception) {
            // Failures are printed rather than thrown, so a missing header view never stops the
            // activity.
            println(e)
        }
    }

    /**
     * To set up drawer navigation component
     */
    private fun initializeDrawerLayoutNavigation() {
        try {
            val navigationView = findViewById<NavigationView>(R.id.dashboard_screen_drawer)
            navigationView.setNavigationItemSelectedListener { menuItem ->
                val fragment: WebViewFragment = when (menuItem.itemId) {
                    R.id.action_home_drawer -> {
                        dashboardFragment
                    }

                    R.id.action_account -> {
                        profileFragment
                    }

                    R.id.action_payments_drawer -> {
                        paymentsFragment
                    }

                    R.id.action_activity_feed -> {
                        activityFeedFragment
                    }

                    R.id.action_add_funds -> {
                        creditBalanceFragment
                    }

                    R.id.action_affiliates -> {
                        affiliatesFragment
                    }

                    R.id.action_domain_accounts -> {
                        domainAccountFragment
                    }

                    R.id.action_domains -> {
                        domainsFragment
                    }

                    R.id.action_invoices -> {
                        invoicesWebFragment
                    }

                    R.id.action_new_order -> {
                        newOrderFragment
                    }

                    R.id.action_tickets -> {
                        ticketsFragment
                    }

                    else -> {
                        dashboardFragment
                    }
                }

                commitButLogged(fragment)
                drawerLayout.close()
                // Returning false leaves the tapped drawer item unhighlighted.
                return@setNavigationItemSelectedListener false
            }

            // The header is filled after 3000 ms on the main thread, and only if the user is still
            // logged in when the delay ends.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    if (tokenRepository.isLoggedIn()) {
                        val user = tokenRepository.getUserToken()
                        initializeDrawerHeader(user)
                    }
                },
                3000
            )
        } catch (e: Exception) {
            println(e)
        }
    }

    /**
     * Every drawer choice passes through this login gate; a logged-out user gets
     * LoginRequiredActivity and the container is left as it was.
     */
    private fun commitButLogged(fragment: WebViewFragment) {
        if (tokenRepository.isLoggedIn())
            commitFragmentDrawer(fragment)
        else
            startActivity(LoginRequiredActivity::class.java, false)
    }

    /**
     * Unlike commitFragment, this adds nothing to the back stack, so system back does not return
     * to the screen shown before a drawer pick.
     */
    private fun commitFragmentDrawer(fragment: WebViewFragment) {
        val transaction = supportFragmentManager.beginTransaction()

        // Tagging with the simple class name is what lets getCurrentFragmentTag and
        // onActivityResult find this fragment again.
        transaction.replace(R.id.fragment_container, fragment, fragment::class.simpleName)
        transaction.commit()
    }

    /**
     * Function to listen for login changes
     */
    private fun listenLoginChanges() {
        // A separate local repository is used here because the field is not yet assigned when
        // initialize calls this method.
        val tokenRepository = TokenRepository(this)
        // Only a session already logged in at creation starts collecting; a login made later in
        // this activity's life is not observed here.
        if (tokenRepository.isLoggedIn()) {
            lifecycleScope.launch {
                // Collection runs in lifecycleScope, so it lasts until the activity is destroyed.
                viewModel.loginState.collect {
                    when (it) {
                        is LoginState.Error -> {
                            // Clearing the token before rerunning checkTokenAvailability makes
                            // that check take the logged-out path and show the account screen.
                            tokenRepository.clear()
                            checkTokenAvailability()
                        }

                        is LoginState.Success -> {
                            tokenRepository.saveUserData(it.data)
                            initializeDrawerHeader(it.data)

                            // The account screen refreshes itself only when it is the fragment
                            // currently tagged as on top.
                            if (getCurrentFragmentTag() == accountFragment.javaClass.simpleName)
                                accountFragment.checkTokenAvailability()
                        }

                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * Function to setup listeners for the activity views
     */
    private fun setUpListeners() {
        // The floating button opens a new order for logged-in users and the login prompt for
        // everyone else.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            if (tokenRepository.isLoggedIn())
                commitFragment(newOrderFragment)
            else
                startActivity(LoginRequiredActivity::class.java, false)
        }

        findViewById<BottomNavigationView>(R.id.bottom_navigation_menu)
            .setOnItemSelectedListener { menuItem ->

                if (menuItem.itemId != R.id.action_templates)
                    // The templates item is never marked as checked, so the tab highlighted before
                    // it stays highlighted.
                    menuItem.isChecked = true

                // Settings is the only tab open to logged-out users; any other tab sends them to
                // the login prompt and stops there.
                if (menuItem.itemId != R.id.action_settings) {
                    if (!tokenRepository.isLoggedIn()) {
                        startActivity(LoginRequiredActivity::class.java, false)
                        return@setOnItemSelectedListener true
                    }
                }

                when (menuItem.itemId) {
                    R.id.action_home -> commitFragment(dashboardFragment)
                    R.id.action_domains_bottom -> commitFragment(domainsFragment)
                    R.id.action_payments -> commitFragment(paymentsFragment)
                    R.id.action_settings -> commitFragment(accountFragment)
                    else -> {
                        if (tokenRepository.isLoggedIn())
                            Utility.showSnackBar(
                                findViewById<CoordinatorLayout>(R.id.dashboard_screen_parent_layout),
                                "Work In Progress",
                                this
                            )
                        else
                            startActivity(LoginRequiredActivity::class.java, false)
                    }
                }
                // Returning true accepts the selection on every path.
                return@setOnItemSelectedListener true
            }
    }


    /**
     * Function to add respective fragment into the fragment_container filed in the activity
     * @param fragment Fragment which needs to be added into the fragment container
     */
    private fun commitFragment(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (fragment == dashboardFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                dashboardFragment,
                dashboardFragment::class.simpleName
            )
        } else if (fragment == newOrderFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                newOrderFragment,
                newOrderFragment::class.simpleName
            )
        } else if (fragment == domainsFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                domainsFragment,
                domainsFragment::class.simpleName
            )
        } else if (fragment == paymentsFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                paymentsFragment,
                paymentsFragment::class.simpleName
            )
        } else if (fragment == accountFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                accountFragment,
                accountFragment::class.simpleName
            )
        } else if (fragment == domainAccountFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                domainAccountFragment,
                domainAccountFragment::class.simpleName
            )
        } else if (fragment == invoicesWebFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                invoicesWebFragment,
                invoicesWebFragment::class.simpleName
            )
        } else if (fragment == ticketsFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                ticketsFragment,
                ticketsFragment::class.simpleName
            )
        } else if (fragment == affiliatesFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                affiliatesFragment,
                affiliatesFragment::class.simpleName
            )
        } else if (fragment == activityFeedFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                activityFeedFragment,
                activityFeedFragment::class.simpleName
            )
        } else if (fragment == creditBalanceFragment) {
            fragmentTransaction.replace(
                R.id.fragment_container,
                creditBalanceFragment,
                creditBalanceFragment::class.simpleName
            )
        }

        // Each switch is pushed onto the back stack with no name.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Function to handle backPress in fragment.WebView
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)

        // Back is handed to the fragment first; only a true result, taken here to mean the
        // fragment did not use the press, moves on. A fragment that does not implement
        // IOnBackPressed gives null, so the press does nothing here.
        if ((fragment as? IOnBackPressed)?.onBackPressed() == true) {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (currentFragment !is DashboardWebFragment) {
                // Choosing the home tab goes through the bar's listener, which commits the
                // dashboard.
                findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId = R.id.action_home
            } else {
                // Only from the dashboard does back leave.
                finish()
            }
        }
    }

    /**
     * Function for back navigation between fragment
     */
    fun back() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)

        if ((fragment as? IOnBackPressed)?.onBackPressed() == true) {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (currentFragment !is DashboardWebFragment) {
                findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId = R.id.action_home
            } else {
                finish()
            }
        }
    }

    /**
     * Function to set up Result listener for fragment.WebView
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragmentTag = getCurrentFragmentTag()
        // The account screen is skipped; for every other tag, the fragment found is assumed to be
        // a WebViewFragment whose chrome client is waiting for the result.
        if (fragmentTag != accountFragment.javaClass.simpleName) {
            val fragmentFound = supportFragmentManager.findFragmentByTag(fragmentTag)
            if (fragmentFound != null) (fragmentFound as WebViewFragment).webChromeClient.onActivityResult(
                requestCode,
                resultCode,
                data
            )
        }
    }

    /**
     * Function to get the tag of the current fragment that is loaded/presented in
     * fragment_container
     */
    internal fun getCurrentFragmentTag(): String? {
        return try {
            // last() throws on an empty fragment list, and the catch turns that into null.
            supportFragmentManager.fragments.last().tag
        } catch (e: Exception) {
            null
        }
    }
}
