/*
 * Lets the user log in with email and password or with a Google account; both paths hand data to
 * LoginViewModel and react to the states it emits. initialize sets up the token repository, starts
 * collecting login state, fills in texts, wires listeners and builds the Google client, in that
 * order. Loading shows the spinner. Idle, Error and Success hide it through finishLoading. Error
 * also shows a snackbar, and Success stores the UserResult through TokenRepository before opening
 * the dashboard. The login button's enabled state follows the text in both fields, and
 * isPasswordShown tracks the show/hide toggle.
 */
package com.ixtemex.android.app.features.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.ixtemex.android.app.R
import com.ixtemex.android.app.core.AiBuilderActivity
import com.ixtemex.android.app.features.dashboard.DashboardActivity
import com.ixtemex.android.app.features.login.data.models.GoogleLoginData
import com.ixtemex.android.app.features.login.data.models.LoginData
import com.ixtemex.android.app.features.login.data.models.UserResult
import com.ixtemex.android.app.features.login.data.repository.TokenRepository
import com.ixtemex.android.app.features.login.state.LoginState
import com.ixtemex.android.app.features.login.viewModel.LoginViewModel
import com.ixtemex.android.app.utils.Utility
import kotlinx.coroutines.launch

class LoginActivity : AiBuilderActivity(), View.OnClickListener, TextWatcher,
    View.OnFocusChangeListener {
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Request code sent with the Google sign-in intent and checked in onActivityResult to tell
     * that result apart from others.
     */
    private val RC_SIGN_IN = 1
    private lateinit var tokenRepository: TokenRepository
    private var isPasswordShown = false
    /**
     * viewModels scopes the view model to this activity, so its state outlives configuration
     * changes.
     */
    private val viewModel by viewModels<LoginViewModel>()
    override fun setLayoutView() = R.layout.activity_login

    /**
     * Each view is looked up lazily on first access rather than at construction, when no view
     * hierarchy exists yet.
     */
    private val loadingSpinner by lazy { findViewById<View>(R.id.loadingSpinner) }
    private val login_screen_parent_layout by lazy { findViewById<View>(R.id.login_screen_parent_layout) }
    private val sign_in_button by lazy { findViewById<View>(R.id.sign_in_button) }
    private val sign_up_with_email_text_view by lazy { findViewById<TextView>(R.id.sign_up_with_email_text_view) }
    private val log_in_with_email_title_text_view by lazy { findViewById<TextView>(R.id.log_in_with_email_title_text_view) }
    private val login_forgot_password by lazy { findViewById<TextView>(R.id.login_forgot_password) }
    private val login_email_id_edit_text by lazy { findViewById<EditText>(R.id.login_email_id_edit_text) }
    private val login_password_edit_text by lazy { findViewById<EditText>(R.id.login_password_edit_text) }
    private val login_password_layout by lazy { findViewById<View>(R.id.login_password_layout) }
    private val tvShowHidePassword by lazy { findViewById<TextView>(R.id.tvShowHidePassword) }
    private val login_button by lazy { findViewById<Button>(R.id.login_button) }

    /**
     * tokenRepository is set before collection starts, so a Success state can always reach
     * loginSuccess; mGoogleSignInClient must exist before signIn runs.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        initializeTokenRepository()
        listenToState()
        initializeText()
        initializeListener()
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    override fun onStart() {
        super.onStart()
    }

    private fun initializeTokenRepository() {
        this.tokenRepository = TokenRepository(this)
    }

    private fun listenToState() {
        // collect suspends for as long as the coroutine lives, and lifecycleScope cancels it when
        // the activity is destroyed.
        lifecycleScope.launch {
            listenToLogin()
        }
    }

    private suspend fun listenToLogin() {
        // Each emission drives the UI; for example, Loading followed by Error shows the spinner,
        // then hides it and the keyboard and shows the error message.
        viewModel.loginState.collect {
            when (it) {
                LoginState.Loading -> {
                    loadingSpinner.visibility = View.VISIBLE
                }
                LoginState.Idle -> finishLoading()
                is LoginState.Error -> {
                    finishLoading()
                    Utility.showSnackBar(login_screen_parent_layout, it.message, this)
                }
                is LoginState.Success -> {
                    finishLoading()
                    loginSuccess(it.data)
                }
            }
        }
    }

    private fun initializeListener() {
        sign_in_button.setOnClickListener {
            signIn()
        }
        sign_up_with_email_text_view.setOnClickListener(this)
        login_forgot_password.setOnClickListener(this)
        login_email_id_edit_text.addTextChangedListener(this)
        login_password_edit_text.addTextChangedListener(this)
        login_password_edit_text.onFocusChangeListener = this
    }

    private fun signIn() {
        // The !! throws if this runs before initialize has built the client.
        val signInIntent: Intent = mGoogleSignInClient!!.signInIntent

        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult rethrows a failed sign-in as ApiException. Email, display name and id
                // are each forced non-null, and a null one throws NullPointerException, which the
                // catch below does not cover.
                val account = task.getResult(ApiException::class.java)
                viewModel.googleLogin(GoogleLoginData(account?.email!!, account.displayName!!, account.id!!))
            } catch (e: ApiException) {
                // A failed sign-in is only logged and no state reaches the view model, so the
                // screen stays as it was.
                Log.e("CHECKACCOUNT", "signInResult:failed " + e.stackTrace)
            }
        }
    }

    private fun initializeText() {
        sign_up_with_email_text_view.text = getString(R.string.sign_up_with_email)
        log_in_with_email_title_text_view.text = getString(R.string.login_with_email)
        login_email_id_edit_text.hint = getString(R.string.email_only)
        login_password_edit_text.hint = getString(R.string.password)
        tvShowHidePassword.text = getString(R.string.show)
        login_forgot_password.text = getString(R.string.forget_password)
        login_button.text = getString(R.string.log_in)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.login_button -> {
                loginUserToWebView(login_email_id_edit_text.text.toString(), login_password_edit_text.text.toString())
            }
            R.id.manual_login_screen_back -> {
                onBackPressed()
            }
            R.id.sign_up_with_email_text_view -> {
                startActivity(RegisterUserActivity::class.java, doFinish = false)
            }
            R.id.login_forgot_password -> {
                startActivity(ForgotPasswordActivity::class.java, doFinish = false)

            }
            // Switches between plain text with the label set to hide and masked text with the
            // label set to show, based on isPasswordShown before it is flipped.
            R.id.tvShowHidePassword -> {
                if (!isPasswordShown) {
                    tvShowHidePassword.text = getString(R.string.hide)
                    login_password_edit_text.transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    tvShowHidePassword.text = getString(R.string.show)
                    login_password_edit_text.transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
                // Puts the cursor back at the end of the password after the transformation method
                // changes.
                login_password_edit_text.setSelection(login_password_edit_text.text.length)
                // toggle the value to show or hide
                isPasswordShown = !isPasswordShown
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Runs for edits in either field, since this activity watches both; for example, with an email
     * typed and the password empty the button stays disabled.
     */
    override fun afterTextChanged(editable: Editable?) {
        login_button.isEnabled =
            Utility.hasText(login_email_id_edit_text) && Utility.hasText(login_password_edit_text)
    }

    /**
     * Registered only on the password field, so it swaps the background of the password's
     * surrounding layout.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) login_password_layout.setBackgroundResource(R.drawable.rounded_edittext_focussed)
        else login_password_layout.setBackgroundResource(R.drawable.rounded_edittext_normal)
    }

    /**
     * Shared by the Idle, Error and Success branches, so every non-loading state hides both the
     * spinner and the keyboard.
     */
    private fun finishLoading() {
        loadingSpinner.visibility = View.GONE
        Utility.hideKeyboard(this)
    }

    /**
     * Stores the user result before starting the dashboard with doFinish = true.
     */
    private fun loginSuccess(data: UserResult) {
        tokenRepository.saveUserData(data)
        startActivity(DashboardActivity::class.java, doFinish = true)
    }

    /**
     * Passes the raw field text as LoginData; the only precheck is the button being enabled once
     * both fields have text.
     */
    private fun loginUserToWebView(email: String, password: String) {
        val loginData = LoginData(email, password)
        viewModel.login(loginData)
    }
}
