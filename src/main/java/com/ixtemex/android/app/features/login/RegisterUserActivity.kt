/*
 * Runs a sign-up screen that checks a username, email and password on the device and then passes
 * them to RegisterViewModel. Text changes in the three fields refresh the sign-up button, and
 * focus on the password field swaps its frame's background. A click on the button runs the local
 * checks in turn and, if all pass, builds a RegisterData and calls the view model. A coroutine
 * started in initialize collects registerState to show or hide progress, report errors in a
 * snackbar and open LoginActivity on success.
 */
package com.ixtemex.android.app.features.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.widget.EditText
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.ixtemex.android.app.R
import com.ixtemex.android.app.core.AiBuilderActivity
import com.ixtemex.android.app.features.login.data.models.RegisterData
import com.ixtemex.android.app.features.login.data.repository.TokenRepository
import com.ixtemex.android.app.features.login.state.RegisterState
import com.ixtemex.android.app.features.login.viewModel.RegisterViewModel
import com.ixtemex.android.app.utils.Utility
import kotlinx.coroutines.launch

/**
 * The activity is itself the text, focus and click listener, so each callback serves every view it
 * is attached to and must tell views apart by id or ignore its arguments.
 */
class RegisterUserActivity : AiBuilderActivity(), OnFocusChangeListener, TextWatcher, OnClickListener {

    /**
     * viewModels() lazily obtains a RegisterViewModel scoped to this activity, so it survives
     * configuration changes while the activity is recreated.
     */
    private val viewModel: RegisterViewModel by viewModels()

    override fun setLayoutView(): Int {
        return R.layout.activity_register_user
    }

    private var tokenRepository: TokenRepository?=null

    /**
     * The repository is created and state collection starts before the views are labelled and the
     * listeners are attached.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        initializeTokenRepository()
        listenToState()
        val titleTextView:AppCompatTextView= findViewById(R.id.register_user_title_text_view)
        titleTextView.text = String.format(getString(R.string.sign_up_app), getString(R.string.app_name))
        findViewById<EditText>(R.id.register_username_edit_text).hint = getString(R.string.username)
        findViewById<EditText>(R.id.register_email_id_edit_text).hint = getString(R.string.email_id)
        findViewById<EditText>(R.id.register_user_password_edit_text).hint = getString(R.string.password)
        findViewById<AppCompatTextView>(R.id.register_user_show_hide_password_text_view).text = getString(R.string.show)
        findViewById<AppCompatButton>(R.id.register_user_button).text = getString(R.string.sign_up)
        // One watcher instance is shared by all three fields, while only the password field also
        // gets the focus listener.
        findViewById<EditText>(R.id.register_email_id_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.register_username_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.register_user_password_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.register_user_password_edit_text).onFocusChangeListener = this
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * The editable argument is ignored and all three fields are read again, so a change in any one
     * of them updates the button.
     */
    override fun afterTextChanged(editable: Editable?) {
        // The sign-up button is enabled only when every field has text
        findViewById<AppCompatButton>(R.id.register_user_button).isEnabled = Utility.hasText(findViewById<EditText>(
                R.id.register_email_id_edit_text)) && Utility.hasText(findViewById<EditText>(
                R.id.register_user_password_edit_text)) && Utility.hasText(findViewById<EditText>(R.id.register_username_edit_text))
    }

    /**
     * The background goes on the surrounding frame rather than the EditText, so the whole password
     * row, including the show/hide label, shows the focus style.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if(hasFocus){
            findViewById<ConstraintLayout>(R.id.register_user_password_frame).setBackgroundResource(R.drawable.rounded_edittext_focussed)
        }
        else {
            findViewById<ConstraintLayout>(R.id.register_user_password_frame).setBackgroundResource(R.drawable.rounded_edittext_normal)
        }
    }

    /**
     * Starts false to match the "show" label set in initialize and is flipped after each toggle.
     */
    var isPasswordShown:Boolean = false
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.register_user_show_hide_password_text_view -> {
                if(!isPasswordShown){
                    findViewById<AppCompatTextView>(R.id.register_user_show_hide_password_text_view).text = getString(R.string.hide)
                    // HideReturnsTransformationMethod shows the characters plainly, while
                    // PasswordTransformationMethod below masks them again.
                    findViewById<EditText>(R.id.register_user_password_edit_text).transformationMethod = HideReturnsTransformationMethod.getInstance()
                }
                else{
                    findViewById<AppCompatTextView>(R.id.register_user_show_hide_password_text_view).text = getString(R.string.show)
                    findViewById<EditText>(R.id.register_user_password_edit_text).transformationMethod = PasswordTransformationMethod.getInstance()
                }

                // Moves the cursor back to the end of the text after the transformation method
                // changes.
                findViewById<EditText>(R.id.register_user_password_edit_text).setSelection(findViewById<EditText>(R.id.register_user_password_edit_text).text.length)
                // Flipped only after the views are updated, so the check above always reads the
                // state from before this click.
                isPasswordShown = !isPasswordShown
            }
            R.id.register_user_button -> {
                // Checks run in order and only the first failure is reported, so a username of
                // "abc12" (5 characters) shows the length message even if the email is also wrong.
                if(findViewById<EditText>(R.id.register_username_edit_text).text.toString().length<6) {
                    Utility.showSnackBar(findViewById(R.id.activity_register_user_parent_layout),"Please enter minimum 6 characters of Username",this)
                } else if(!Utility.isValidAlphaNumeric(findViewById<EditText>(R.id.register_username_edit_text).text.toString())) {
                    Utility.showSnackBar(findViewById(R.id.activity_register_user_parent_layout),"Username can contain only Alphanumeric characters",this)
                }  else if (!Utility.isValidEmail(findViewById<EditText>(R.id.register_email_id_edit_text).text.toString())) {
                    Utility.showSnackBar(findViewById(R.id.activity_register_user_parent_layout),"Please enter correct Email id",this)
                } else if(findViewById<EditText>(R.id.register_user_password_edit_text).text.toString().length<8) {
                    Utility.showSnackBar(findViewById(R.id.activity_register_user_parent_layout),"Please enter minimum 8 characters of Password",this)
                } else {
                    // Reached only when the username, email and password checks have all passed.
                    registerUserToWebView()
                }
            }
            R.id.register_user_screen_back -> {
                onBackPressed()
            }
        }
    }

    private fun initializeTokenRepository() {
        tokenRepository = TokenRepository(this)
    }

    private fun listenToState() {
        // lifecycleScope cancels this collection when the activity is destroyed.
        lifecycleScope.launch {
            listenToRegister()
        }

    }

    private suspend fun listenToRegister() {
        // Only the Loading state shows the progress indicator, and every other state hides it
        // through finishLoading.
        viewModel.registerState.collect {state->
            when(state){
                is RegisterState.Idle -> {
                    finishLoading()
                }
                is RegisterState.Error -> {
                    finishLoading()
                    // The error text comes from the state itself, unlike the fixed messages used
                    // for the local checks.
                    Utility.showSnackBar(findViewById(R.id.activity_register_user_parent_layout),state.message,this)
                }
                RegisterState.Loading -> {
                    findViewById<View>(R.id.register_user_sliding_progress_indicator).visibility = (View.VISIBLE)
                }
                is RegisterState.Success -> {
                    finishLoading()
                    registerSuccess()
                }
            }

        }

    }

    private fun registerSuccess() {
        startActivity(LoginActivity::class.java,true)
    }

    /**
     * Also runs on Idle, so the keyboard is hidden whenever a non-loading state arrives.
     */
    private fun finishLoading(){
        findViewById<View>(R.id.register_user_sliding_progress_indicator).visibility = (View.GONE)
        Utility.hideKeyboard(this)
    }

    private fun registerUserToWebView() {
        val username = findViewById<EditText>(R.id.register_username_edit_text).text.toString()
        val email = findViewById<EditText>(R.id.register_email_id_edit_text).text.toString()
        val password = findViewById<EditText>(R.id.register_user_password_edit_text).text.toString()
        // password2 gets the same value as password because the form has no separate confirmation
        // field.
        val registerData = RegisterData(uname = username,email = email,password = password, password2 = password)
        viewModel.register(registerData)
    }
}
