/*
 * Shows the account settings screen, switching its look on the login state read from a
 * TokenRepository and sending the tappable views to one click handler. initialize builds the web
 * fragments, creates the repository, sets the fixed labels, wires the listeners and then applies
 * the logged-in or logged-out look, in that order. A click does one of four things. It opens a web
 * fragment in the shared fragment_container when the user is logged in, or sends the user to a
 * login activity. It can also launch a share or store intent, or confirm and perform a logout.
 */
package com.ixtemex.android.app.features.account

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.ixtemex.android.app.R
import com.ixtemex.android.app.core.AiBuilderFragment
import com.ixtemex.android.app.core.WebViewFragment
import com.ixtemex.android.app.features.dashboard.webview.ActivityFeedWebFragment
import com.ixtemex.android.app.features.dashboard.webview.AffiliatesWebFragment
import com.ixtemex.android.app.features.dashboard.webview.AuthKeyWebFragment
import com.ixtemex.android.app.features.dashboard.webview.CartWebFragment
import com.ixtemex.android.app.features.dashboard.webview.CreditBalanceWebFragment
import com.ixtemex.android.app.features.dashboard.webview.DashboardWebFragment
import com.ixtemex.android.app.features.dashboard.webview.DeviceWebFragment
import com.ixtemex.android.app.features.dashboard.webview.DomainAccountFragment
import com.ixtemex.android.app.features.dashboard.webview.DomainsWebFragment
import com.ixtemex.android.app.features.dashboard.webview.InvoicesWebFragment
import com.ixtemex.android.app.features.dashboard.webview.MessageLogWebFragment
import com.ixtemex.android.app.features.dashboard.webview.ProfileWebFragment
import com.ixtemex.android.app.features.dashboard.webview.SupportWebFragment
import com.ixtemex.android.app.features.dashboard.webview.TicketsWebFragment
import com.ixtemex.android.app.features.login.LoginActivity
import com.ixtemex.android.app.features.login.LoginRequiredActivity
import com.ixtemex.android.app.features.login.data.repository.TokenRepository

/**
 * Acts as its own View.OnClickListener, so each registered view reaches onClick and is told apart
 * by its id.
 */
class AccountFragment : AiBuilderFragment(), View.OnClickListener {
    /**
     * Every lateinit fragment field is assigned in initialize, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var invoicesWebFragment: InvoicesWebFragment
    /**
     * Holds the login state and user data; only initializeToken assigns it, and every login check
     * in this class reads it.
     */
    private lateinit var tokenRepository: TokenRepository
    private lateinit var domainsWebFragment: DomainsWebFragment
    private lateinit var domainAccountFragment: DomainAccountFragment
    private lateinit var dashboardFragment: DashboardWebFragment
    private lateinit var supportFragment: SupportWebFragment
    private lateinit var deviceFragment: DeviceWebFragment
    private lateinit var profileFragment: ProfileWebFragment
    private lateinit var subscriptionFragment: CartWebFragment
    private lateinit var ticketsFragment: TicketsWebFragment
    private lateinit var authKeyFragment: AuthKeyWebFragment
    private lateinit var activityFeedFragment: ActivityFeedWebFragment
    private lateinit var creditBalanceFragment: CreditBalanceWebFragment
    private lateinit var affiliatesFragment: AffiliatesWebFragment
    private lateinit var messageLogFragment: MessageLogWebFragment



    /**
     * Every findViewById call below looks in this layout, so each id used in this class must exist
     * in it or that lookup fails at runtime.
     */
    override fun setLayoutView(): Int {
        return R.layout.fragment_account
    }

    override fun initialize(savedInstanceState: Bundle?) {

        dashboardFragment = DashboardWebFragment()
        domainsWebFragment = DomainsWebFragment()
        domainAccountFragment = DomainAccountFragment()
        deviceFragment = DeviceWebFragment()
        profileFragment = ProfileWebFragment()
        subscriptionFragment = CartWebFragment()
        invoicesWebFragment = InvoicesWebFragment()
        ticketsFragment = TicketsWebFragment()
        affiliatesFragment = AffiliatesWebFragment()
        activityFeedFragment = ActivityFeedWebFragment()
        creditBalanceFragment = CreditBalanceWebFragment()
        messageLogFragment = MessageLogWebFragment()
        supportFragment = SupportWebFragment()
        authKeyFragment = AuthKeyWebFragment()
        // The repository must exist before checkTokenAvailability runs. The labels are set first
        // so that the logged-in texts overwrite the generic login text that initializeTextViews
        // writes.
        initializeToken()
        initializeTextViews()
        initializeClickListener()
        checkTokenAvailability()

    }

    /**
     * Switches between two looks. A logged-in user gets the logout icon and text, their name, the
     * extra settings block and the avatar. A logged-out user gets the block hidden and the login
     * prompts.
     */
    fun checkTokenAvailability() {
        if (tokenRepository.isLoggedIn()) {
            requireView().findViewById<AppCompatImageView>(R.id.settings_login_sign_up_icon)
                .setImageResource(R.drawable.ic_logout)
            requireView().findViewById<AppCompatTextView>(R.id.settings_login_sign_up_text)
                .setText(getString(R.string.log_out))
            requireView().findViewById<Button>(R.id.btnLoginSignUp).text = getString(R.string.log_out)
            // If getUserToken() returns null, the safe call passes null and the TextView shows
            // nothing.
            requireView().findViewById<TextView>(R.id.tvAccountName).text =
                tokenRepository.getUserToken()?.name
            requireView().findViewById<LinearLayout>(R.id.logged_in_settings).visibility = View.VISIBLE
            // Called only in this branch because setPfpImage asserts that a token is stored.
            setPfpImage()
        } else {
            requireView().findViewById<LinearLayout>(R.id.logged_in_settings).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvAccountName).text = getString(R.string.log_in)
            requireView().findViewById<AppCompatTextView>(R.id.settings_login_sign_up_text)
                .setText(getString(R.string.login_sign_up))
            requireView().findViewById<Button>(R.id.btnLoginSignUp).text =
                getString(R.string.login_sign_up)
        }
    }

    private fun setPfpImage() {
        // The !! throws when no token is stored, which is why only the logged-in branch calls
        // this.
        val userToken = tokenRepository.getUserToken()!!
        // Builds a fallback avatar address from the URL-encoded name; for example, a name of A B
        // appears as A%20B in the query.
        val placeHolderUrl: String = "https://ui-avatars.com/api/?name=" + Uri.encode(userToken.name)
        // A stored avatar URL always wins, and the name-based URL is used only when avatar is
        // null.
        val imageUrl: String = userToken.avatar ?: placeHolderUrl
        val imageView: AppCompatImageView = requireView().findViewById(R.id.profile_icon_image_view)

        // Glide loads asynchronously and shows the gray person drawable until the image arrives.
        // It then crops the image to fill the view.
        Glide.with(imageView.context)
            .load(imageUrl) // imageUrl is the URL of the image
            .centerCrop()
            .placeholder(R.drawable.ic_person_gray) // Optional placeholder image
            .into(imageView)
    }

    private fun initializeToken() {
        // With no attached activity the repository stays unassigned, and the next read of
        // tokenRepository throws.
        if (activity != null) {
            tokenRepository = TokenRepository(requireContext())
        }
    }

    /**
     * Every one of these views routes to this fragment's onClick. If an id is missing from the
     * layout, its lookup returns null and the setOnClickListener call throws.
     */
    private fun initializeClickListener() {
        requireView().findViewById<Button>(R.id.btnLoginSignUp).setOnClickListener(this)
        requireView().findViewById<View>(R.id.go_premium_button).setOnClickListener(this)
        requireView().findViewById<LinearLayoutCompat>(R.id.settings_login_sign_up_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.settings_account_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.dashboard_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.domains_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.accounts_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.invoices_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.settings_support_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.tickets_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.affiliates_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.activity_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.credit_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.settings_rate_us).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.settings_share).setOnClickListener(this)
    }

    /**
     * Sets the fixed labels; the login/sign-up label set here is only a default, which
     * checkTokenAvailability replaces when the user is logged in.
     */
    private fun initializeTextViews() {
        requireView().findViewById<AppCompatTextView>(R.id.appCompatTextView)
            .setText(getString(R.string.my_account))
        requireView().findViewById<AppCompatTextView>(R.id.settings_rate_us_text)
            .setText(getString(R.string.rate_us))
        requireView().findViewById<AppCompatTextView>(R.id.settings_share_text)
            .setText(getString(R.string.share))
        requireView().findViewById<AppCompatTextView>(R.id.settings_support_text)
            .setText(getString(R.string.support))
        requireView().findViewById<AppCompatTextView>(R.id.settings_transaction_text)
            .setText(getString(R.string.transaction))
        requireView().findViewById<AppCompatTextView>(R.id.settings_my_ads_text)
            .setText(getString(R.string.my_ads))
        requireView().findViewById<AppCompatTextView>(R.id.settings_support_text)
            .setText(getString(R.string.support))
        requireView().findViewById<AppCompatTextView>(R.id.settings_account_settings_text)
            .setText("Manage Profile")
        requireView().findViewById<AppCompatTextView>(R.id.settings_login_sign_up_text)
            .setText(getString(R.string.login_sign_up))
        requireView().findViewById<AppCompatTextView>(R.id.appCompatTextView)
            .setText(getString(R.string.my_account))
    }

    /**
     * Dispatches on the clicked view's id, and a null view or an unregistered id matches no branch
     * and does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            // The button and the sign-up frame below behave the same way. Logged-in users get a
            // confirmation before logout, and everyone else goes to LoginActivity.
            R.id.btnLoginSignUp -> {
                if (tokenRepository.isLoggedIn()) {
                   showLogoutAlertDialog()
                } else {
                    startActivity(LoginActivity::class.java, false)
                }
            }


            R.id.settings_login_sign_up_frame -> {
                if (tokenRepository.isLoggedIn()) {
                    showLogoutAlertDialog()
                } else {
                    startActivity(LoginActivity::class.java, false)
                }
            }

            R.id.settings_share -> {
                // Falls back to an empty package name when the fragment has no context, which
                // leaves the shared store link without an id.
                val packageName: String = context?.packageName ?: ""

                // Builds a plain-text share intent and shows it through a chooser, so the user
                // picks the target app for the store link.
                val sendIntent = Intent()
                sendIntent.setAction(Intent.ACTION_SEND)
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Hey Check out this Great app:" + Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + packageName
                    )
                )
                sendIntent.setType("text/plain")
                startActivity(Intent.createChooser(sendIntent, "Share To:"))
            }

            R.id.settings_rate_us -> {
                // Tries a store app through the market scheme first. If no app handles that
                // scheme, ActivityNotFoundException triggers the fallback to the store web page.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + (context?.packageName ?: ""))
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + (context?.packageName
                                    ?: "")
                            )
                        )
                    )
                }
            }

            // Dashboard, domains, support, profile and accounts reuse instances from initialize.
            // Invoices, activity, tickets, affiliates and credit get a new instance on every tap.
            R.id.dashboard_settings_frame -> {
                commitButLogged(dashboardFragment)
            }

            R.id.domains_settings_frame -> {
                commitButLogged(domainsWebFragment)
            }

            R.id.invoices_settings_frame -> {
                commitButLogged(InvoicesWebFragment())
            }

            R.id.activity_settings_frame -> {
                commitButLogged(ActivityFeedWebFragment())
            }

            R.id.tickets_settings_frame -> {
                commitButLogged(TicketsWebFragment())
            }

            R.id.affiliates_settings_frame -> {
                commitButLogged(AffiliatesWebFragment())
            }

            R.id.credit_settings_frame -> {
                commitButLogged(CreditBalanceWebFragment())
            }

            R.id.settings_support_frame -> {
                commitButLogged(supportFragment)
            }

            R.id.settings_account_settings_frame -> {
                commitButLogged(profileFragment)
            }

            R.id.accounts_settings_frame -> {
                commitButLogged(domainAccountFragment)
            }

            // Applies the same login gate as commitButLogged, but opens the cart fragment held in
            // subscriptionFragment.
            R.id.go_premium_button -> {
                if (tokenRepository.isLoggedIn()) {
                    commitFragment(subscriptionFragment)
                }else {
                    startActivity(LoginRequiredActivity::class.java, false)
                }
            }
        }
    }

    /**
     * Gates every account web screen: logged-in users see the fragment, while others are sent to
     * LoginRequiredActivity and the fragment is never committed.
     */
    private fun commitButLogged(fragment: WebViewFragment) {
        if (tokenRepository.isLoggedIn()) {
            commitFragment(fragment)
        } else {
            startActivity(LoginRequiredActivity::class.java, false)
        }
    }

    private fun commitFragment(replaceFragment: WebViewFragment) {
        // Replaces whatever sits in fragment_container of the parent manager and tags it with the
        // fragment's simple class name. Because addToBackStack is not called, Back does not undo
        // this replacement.
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, replaceFragment, replaceFragment::class.simpleName)
        transaction.commit()
    }

    /**
     * Signs out of Google and of the app, then opens the login screen and finishes the host
     * activity.
     */
    private fun logoutUser() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        val mGoogleSignInClient = GoogleSignIn.getClient(requireContext(), gso)
        // The sign-out runs asynchronously and its listener does nothing. The cast requires the
        // fragment's context to be an Activity, or it throws ClassCastException.
        mGoogleSignInClient?.signOut()?.addOnCompleteListener(getContext() as Activity) {
        }

        // Clears the local tokens right away, without waiting for the Google sign-out task to
        // finish.
        tokenRepository.clear()
        startActivity(LoginActivity::class.java,true)
        activity?.finish()
    }

    /**
     * Asks for confirmation under an empty title. YES dismisses the dialog and then runs
     * logoutUser, while NO only dismisses it, so nothing is cleared unless the user confirms.
     */
    private fun showLogoutAlertDialog() {
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setTitle("")
        alertDialogBuilder.setMessage("Are you sure you want to log out")

        alertDialogBuilder.setPositiveButton("YES") { dialog, _ ->
            dialog.dismiss()
            logoutUser()
        }

        alertDialogBuilder.setNegativeButton("NO") { dialog, _ ->
            dialog.dismiss()
        }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }
}
