/*
 * Runs a password-reset screen opened from a link whose query carries a token and an email.
 * initialize fills the email field, asks CheckTokenViewModel to check the token, then starts two
 * coroutines that collect the check and reset states. This activity attaches its click and text
 * listeners only after the check reports Success. From then on, every edit re-runs isValid to
 * enable the submit button, and submitting posts a ResetPasswordData through
 * ResetPasswordViewModel. A failed check, or a successful reset, starts LoginActivity.
 */
package com.ixtemex.android.app.features.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.ixtemex.android.app.R
import com.ixtemex.android.app.core.AiBuilderActivity
import com.ixtemex.android.app.features.login.data.models.ResetPasswordData
import com.ixtemex.android.app.features.login.state.CheckPasswordState
import com.ixtemex.android.app.features.login.state.ResetPasswordState
import com.ixtemex.android.app.features.login.viewModel.CheckTokenViewModel
import com.ixtemex.android.app.features.login.viewModel.ResetPasswordViewModel
import com.ixtemex.android.app.utils.Utility
import kotlinx.coroutines.launch

class ResetPasswordActivity : AiBuilderActivity(), View.OnClickListener, TextWatcher {

    /**
     * Tracks whether the password field shows plain text; onClick reads it before flipping it, so
     * it matches the label shown on the toggle.
     */
    private var isPasswordShown = false
    private var isPasswordConfirmationShow = false

    private val viewModel by viewModels<ResetPasswordViewModel>()
    private val checkViewModel by viewModels<CheckTokenViewModel>()

    override fun setLayoutView() = R.layout.activity_reset_password

    /**
     * When either query parameter is missing, nothing is prefilled and no token check is
     * requested, but the state collectors are still started.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        intent.data?.apply {
            val token = getQueryParameter("token")
            val email = getQueryParameter("email")
            if (token != null && email != null) {
                findViewById<EditText>(R.id.reset_email_edit_text).setText(email)
                checkViewModel.checkToken(token, email)
            }
        }
        listenToChanges()
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.reset_password_toggle -> {
                // With the flag false, a tap reveals the text and relabels the toggle "hide"; the
                // next tap masks it and relabels it "show".
                if (!isPasswordShown) {
                    findViewById<AppCompatTextView>(R.id.reset_password_toggle).text = getString(R.string.hide)
                    findViewById<EditText>(R.id.reset_password_edit_text).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    findViewById<AppCompatTextView>(R.id.reset_password_toggle).text = getString(R.string.show)
                    findViewById<EditText>(R.id.reset_password_edit_text).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
                // Moves the cursor after the last character, so typing continues at the end once
                // the transformation has changed.
                findViewById<EditText>(R.id.reset_password_edit_text).setSelection(
                    findViewById<EditText>(
                        R.id.reset_password_edit_text
                    ).text.length
                )
                // Flipped only after the view is updated, so the branch above acts on the state
                // from before this tap.
                isPasswordShown = !isPasswordShown

            }
            // Same show/hide toggle as above, for the confirmation field, with its own flag.
            R.id.reset_password_confirmation_toggle -> {
                if (!isPasswordConfirmationShow) {
                    findViewById<AppCompatTextView>(R.id.reset_password_confirmation_toggle).text = getString(R.string.hide)
                    findViewById<EditText>(R.id.reset_password_confirmation_edit_text).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    findViewById<AppCompatTextView>(R.id.reset_password_confirmation_toggle).text = getString(R.string.show)
                    findViewById<EditText>(R.id.reset_password_confirmation_edit_text).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
                findViewById<EditText>(R.id.reset_password_confirmation_edit_text).setSelection(
                    findViewById<EditText>(
                        R.id.reset_password_confirmation_edit_text
                    ).text.length
                )
                isPasswordConfirmationShow = !isPasswordConfirmationShow
            }
            R.id.reset_password_button -> {
                Utility.hideKeyboard(this)
                val token = intent.data?.getQueryParameter("token")
                val password = findViewById<EditText>(R.id.reset_password_edit_text).text.toString()
                val passwordConfirm =
                    findViewById<EditText>(R.id.reset_password_confirmation_edit_text).text.toString()
                val email = findViewById<EditText>(R.id.reset_email_edit_text).text.toString()

                // isValid returns true only with a non-null token, so the token!! below is reached
                // only when the link carried one.
                if (isValid()) {
                    viewModel.postRequest(ResetPasswordData(email, password, passwordConfirm, token!!))
                } else {
                    // Shown for any failed check, including an email edited away from the link's
                    // email or a missing link parameter, not only a password mismatch.
                    Utility.showSnackBar(findViewById(R.id.reset_password_screen_parent_layout), "Your password didn't match", this)
                }
            }
            R.id.reset_password_screen_back -> {
                onBackPressed()
            }
        }
    }

    /**
     * Requires both link parameters, an exact case-sensitive match between password and
     * confirmation, and an email field equal to the link's email. For example, "abc"/"abc" with
     * the email unchanged gives true. Two empty passwords also match and give true.
     */
    private fun isValid(): Boolean {
        val token = intent.data?.getQueryParameter("token")
        val linkEmail = intent.data?.getQueryParameter("email")
        val password = findViewById<EditText>(R.id.reset_password_edit_text).text.toString()
        val passwordConfirm =
            findViewById<EditText>(R.id.reset_password_confirmation_edit_text).text.toString()
        val email = findViewById<EditText>(R.id.reset_email_edit_text).text.toString()
        return token != null && linkEmail != null && (password == passwordConfirm) && (email == linkEmail)
    }

    private fun listenToChanges() {
        // collect suspends for as long as its flow runs, so each state gets its own coroutine and
        // both collections proceed at once; both are tied to the activity lifecycle.
        lifecycleScope.launch {
            checkToken()
        }

        lifecycleScope.launch {
            resetPassword()
        }
    }

    private suspend fun resetPassword() {
        viewModel.resetPasswordState.collect{ state ->
            when (state) {
                // Idle needs no UI change, so the indicator keeps whatever visibility it last had.
                ResetPasswordState.Idle -> {

                }
                ResetPasswordState.Loading -> {
                    showLoading()
                }
                is ResetPasswordState.Error -> {
                    // The indicator is hidden after the message, so the user can submit again.
                    Utility.showSnackBar(findViewById(R.id.reset_password_screen_parent_layout), state.message, this)
                    hideLoading()
                }
                ResetPasswordState.Success -> {
                    // The success message is shown, then LoginActivity is started, passing true to
                    // the shared startActivity helper.
                    Utility.showSnackBar(findViewById(R.id.reset_password_screen_parent_layout), "Successfully reset password", this)
                    hideLoading()
                    startActivity(LoginActivity::class.java, true)
                }
            }
        }
    }

    private suspend fun checkToken() {
        checkViewModel.checkTokenState.collect{ state ->
            when (state) {
                CheckPasswordState.Idle -> {

                }
                CheckPasswordState.Loading -> {
                    showLoading()
                }
                is CheckPasswordState.Error -> {
                    // A rejected or failed token check shows the error, hides the indicator and
                    // sends the user to LoginActivity, so the reset form is never enabled.
                    Utility.showSnackBar(
                        findViewById(R.id.reset_password_screen_parent_layout),
                        state.message,
                        this
                    )
                    hideLoading()

                    startActivity(LoginActivity::class.java, true)
                }
                // Success is the only point where the listeners are attached; before it, this
                // activity handles no clicks or edits.
                CheckPasswordState.Success -> {
                    initializeClickListener()
                    initializeTextListener()
                    hideLoading()
                }
            }
        }
    }

    /**
     * The submit button, the back arrow and both toggles all route to the single onClick above,
     * which dispatches on the view id.
     */
    private fun initializeClickListener() {
        findViewById<AppCompatButton>(R.id.reset_password_button).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.reset_password_screen_back).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.reset_password_toggle).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.reset_password_confirmation_toggle).setOnClickListener(this)
    }

    /**
     * All three fields share this activity as their watcher, so an edit in any of them re-checks
     * the whole form.
     */
    private fun initializeTextListener() {
        findViewById<EditText>(R.id.reset_password_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.reset_password_confirmation_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.reset_email_edit_text).addTextChangedListener(this)
    }

    /**
     * showLoading and hideLoading drive one indicator that is shared by the token check and the
     * reset request.
     */
    private fun showLoading() {
        findViewById<View>(R.id.reset_password_sliding_progress_indicator).visibility = View.VISIBLE
    }

    private fun hideLoading() {
        findViewById<View>(R.id.reset_password_sliding_progress_indicator).visibility = View.GONE
    }

    /**
     * Only afterTextChanged does work; these two are empty to satisfy TextWatcher.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        // Re-enables or disables submit after each edit. For example, typing "abc" then "abd" in
        // the confirmation disables it, and correcting it to "abc" enables it again.
        findViewById<AppCompatButton>(R.id.reset_password_button).isEnabled = isValid()
    }
}
