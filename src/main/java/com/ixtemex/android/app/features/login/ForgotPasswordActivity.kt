/*
 * Lets the user request a password reset by email. The submit button is enabled only while the
 * email field has text. A click validates the address, and only a valid one is passed to
 * ForgotPasswordViewModel.postRequest. Results come back through forgotPasswordState, which a
 * coroutine started in initialize collects. That coroutine shows a snackbar and toggles the
 * progress indicator for each state.
 */
package com.ixtemex.android.app.features.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope

import com.ixtemex.android.app.R
import com.ixtemex.android.app.core.AiBuilderActivity
import com.ixtemex.android.app.features.login.state.ForgotPasswordState
import com.ixtemex.android.app.features.login.viewModel.ForgotPasswordViewModel
import com.ixtemex.android.app.utils.Utility

import kotlinx.coroutines.launch

class ForgotPasswordActivity : AiBuilderActivity(), TextWatcher, View.OnClickListener {

    private val viewModel: ForgotPasswordViewModel by viewModels()
    override fun setLayoutView(): Int = R.layout.activity_forgot_password

    override fun initialize(savedInstanceState: Bundle?) {
        // Registers this activity as the field's watcher, so afterTextChanged re-checks the button
        // after every edit, including deletions that empty the field.
        findViewById<EditText>(R.id.forgot_password_edit_text).addTextChangedListener(this)
        // Launched in lifecycleScope, so the state collection is cancelled when the activity is
        // destroyed and runs for the rest of its lifetime until then.
        listenToChanges()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {
        findViewById<AppCompatButton>(R.id.forgot_password_button).isEnabled =
            Utility.hasText(findViewById(R.id.forgot_password_edit_text))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.forgot_password_screen_back -> {
                onBackPressed()
            }

            // An invalid address stops here with a snackbar and no request is posted; the progress
            // indicator is left as it was.
            R.id.forgot_password_button -> {
                Utility.hideKeyboard(this)
                val emailId = findViewById<EditText>(R.id.forgot_password_edit_text).text.toString()
                if (Utility.isValidEmail(emailId)) {
                    viewModel.postRequest(emailId)
                } else {
                    val coordinator = findViewById<FrameLayout>(R.id.forget_password_screen_parent_layout)
                    Utility.showSnackBar(coordinator, "Please enter correct Email id", this)
                }
            }
        }
    }

    private fun listenToChanges(){
        lifecycleScope.launch {
            forgotPassword()
        }
    }

    /**
     * Suspends while the flow is being collected, and each emitted state is handled in order on
     * the main thread, which lifecycleScope uses by default.
     */
    private suspend fun forgotPassword(){
        viewModel.forgotPasswordState.collect{
           when(it) {
               // Success and Error both hide the indicator that Loading showed, and Idle leaves
               // the screen unchanged.
               ForgotPasswordState.Success -> {
                   val coordinator = findViewById<FrameLayout>(R.id.forget_password_screen_parent_layout)
                   Utility.showSnackBar(coordinator, "Successfully sent reset token to email", this)
                   hideLoading()
               }

               is ForgotPasswordState.Error -> {
                   val coordinator = findViewById<FrameLayout>(R.id.forget_password_screen_parent_layout)
                   Utility.showSnackBar(coordinator, it.message, this)
                   hideLoading()
               }

               ForgotPasswordState.Loading -> showLoading()
               ForgotPasswordState.Idle -> {}
           }
        }
    }

    private fun showLoading() {
        findViewById<View>(R.id.forget_password_sliding_progress_indicator).visibility =
            View.VISIBLE
    }

    private fun hideLoading() {
        findViewById<View>(R.id.forget_password_sliding_progress_indicator).visibility =
            View.GONE
    }

}
