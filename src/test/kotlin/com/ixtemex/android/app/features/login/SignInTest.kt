/*
 * Robolectric tests that drive the sign-in screens from the app's start screen. They type into
 * fields and click, then check the snackbar text, the next activity started and what
 * TokenRepository holds afterwards. Accounts and the reset mail come from the inherited
 * AuthApiTest members register and mail. Each screen that a click starts is opened explicitly with
 * openStarted before it is driven. Results that depend on a server answer arrive asynchronously,
 * so those checks first wait with awaitStarted or idleUntil.
 */
package com.ixtemex.android.app.features.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.ixtemex.android.app.AppStart
import com.ixtemex.android.app.AuthApiTest
import com.ixtemex.android.app.R
import com.ixtemex.android.app.assertSnackbar
import com.ixtemex.android.app.click
import com.ixtemex.android.app.features.dashboard.DashboardActivity
import com.ixtemex.android.app.features.login.data.models.LoginData
import com.ixtemex.android.app.features.login.data.repository.AuthRepository
import com.ixtemex.android.app.features.login.data.repository.TokenRepository
import com.ixtemex.android.app.idleUntil
import com.ixtemex.android.app.nextStartedActivity
import com.ixtemex.android.app.openStarted
import com.ixtemex.android.app.text
import com.ixtemex.android.app.type
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest : AuthApiTest() {

    /**
     * This is a getter, so each read builds a new TokenRepository over the application context
     * instead of keeping one across the test.
     */
    private val tokens get() = TokenRepository(RuntimeEnvironment.getApplication())

    /** The login screen, opened from the account screen's Log in / Sign up button. */
    private fun loginScreen(): Activity {
        // The start screen's Log in / Sign up button starts the login activity, and openStarted
        // opens what that click started.
        AppStart.launch().click(R.id.btnLoginSignUp)
        return openStarted()
    }

    private fun Activity.logIn(email: String, password: String) {
        type(R.id.login_email_id_edit_text, email)
        type(R.id.login_password_edit_text, password)
        click(R.id.login_button)
    }

    /**
     * Polls nextStartedActivity until some intent appears and keeps that first non-null one. This
     * is needed because the next screen starts only after an asynchronous server answer. The !!
     * relies on idleUntil not returning before its condition holds.
     */
    private fun awaitStarted(): Intent {
        var intent: Intent? = null
        idleUntil { nextStartedActivity().also { intent = it } != null }
        return intent!!
    }

    @Test
    fun emailLoginStoresTheUserAndOpensTheDashboard() {
        register("annsmith", "ann@example.com", "secret123")
        val login = loginScreen()
        val button = login.findViewById<View>(R.id.login_button)

        // With only the email typed, the login button stays disabled. It enables once the password
        // field also has text.
        login.type(R.id.login_email_id_edit_text, "ann@example.com")
        assertFalse(button.isEnabled)
        login.type(R.id.login_password_edit_text, "secret123")
        assertTrue(button.isEnabled)
        button.performClick()
        // The spinner shows as soon as the button is clicked, before any answer. It is hidden
        // again by the time the dashboard has started.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loadingSpinner).visibility)

        val dashboard = openStarted(awaitStarted())
        assertEquals(View.GONE, login.findViewById<View>(R.id.loadingSpinner).visibility)
        // The stored name is the username given at registration, not the email, so the user data
        // from the login answer is what was saved.
        assertEquals("annsmith", tokens.getUserToken()!!.name)
        assertTrue(dashboard is DashboardActivity)
        // Robolectric's WebView shadow records the last URL loaded. The dashboard must open the
        // clients page with a t= query appended. The URL is also passed as the failure message, so
        // a wrong URL is printed.
        val url = shadowOf(dashboard.findViewById<WebView>(R.id.web_view_fragment)).lastLoadedUrl
        assertTrue(url, url.startsWith("https://portal.example/clients?t="))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        register("annsmith", "ann@example.com", "secret123")
        val login = loginScreen()

        login.logIn("ann@example.com", "wrong-password")

        // The server's message is shown as it came. Nothing is stored, so the user stays logged
        // out.
        login.assertSnackbar("Incorrect password")
        assertFalse(tokens.isLoggedIn())
    }

    @Test
    fun passwordToggleAndFocusRestyleThePasswordField() {
        val login = loginScreen()
        val password = login.findViewById<EditText>(R.id.login_password_edit_text)

        // Each click flips the toggle. The first shows the text with the label Hide, and the
        // second masks it again with the label Show.
        login.click(R.id.tvShowHidePassword)
        assertEquals("Hide", login.text(R.id.tvShowHidePassword))
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        login.click(R.id.tvShowHidePassword)
        assertEquals("Show", login.text(R.id.tvShowHidePassword))
        assertTrue(password.transformationMethod is PasswordTransformationMethod)

        // Focus changes swap the frame's background. createdFromResId reveals which drawable
        // resource the current background was built from.
        password.requestFocus()
        val frame = login.findViewById<View>(R.id.login_password_layout)
        assertEquals(R.drawable.rounded_edittext_focussed, shadowOf(frame.background).createdFromResId)
        login.findViewById<View>(R.id.login_email_id_edit_text).requestFocus()
        assertEquals(R.drawable.rounded_edittext_normal, shadowOf(frame.background).createdFromResId)
    }

    @Test
    fun googleSignInLogsTheAccountIn() {
        val login = loginScreen()

        // The sign-in button starts an activity whose intent has the Google sign-in action.
        // receiveResult then answers it as the account picker would, with email, display_name and
        // id extras.
        login.click(R.id.sign_in_button)
        val signIn = nextStartedActivity()!!
        assertEquals(GoogleSignInClient.SIGN_IN_ACTION, signIn.action)
        shadowOf(login).receiveResult(
            signIn, Activity.RESULT_OK,
            Intent().putExtra("email", "bob@example.com").putExtra("display_name", "Bob").putExtra("id", "g-1")
        )

        // The account is then logged in with the server, so the dashboard intent must be awaited.
        // The stored name is the Google display name.
        assertEquals(DashboardActivity::class.java.name, awaitStarted().component!!.className)
        assertEquals("Bob", tokens.getUserToken()!!.name)
    }

    @Test
    fun googleResultWithoutAnAccountLogsNobodyIn() {
        val login = loginScreen()

        login.click(R.id.sign_in_button)
        // A cancelled result with null data carries no account. Idling the main looper lets any
        // follow-up run before the test checks that nothing started and nothing was stored.
        shadowOf(login).receiveResult(nextStartedActivity()!!, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(nextStartedActivity())
        assertFalse(tokens.isLoggedIn())
    }

    @Test
    fun registerChecksEachRuleInOrderThenRegisters() {
        val login = loginScreen()
        login.click(R.id.sign_up_with_email_text_view)
        val screen = openStarted()
        val button = screen.findViewById<View>(R.id.register_user_button)
        // Sets all three fields before each click. Each submit therefore states the whole form,
        // and no value is left over from an earlier call.
        fun submit(username: String, email: String, password: String) {
            screen.type(R.id.register_username_edit_text, username)
            screen.type(R.id.register_email_id_edit_text, email)
            screen.type(R.id.register_user_password_edit_text, password)
            button.performClick()
        }

        screen.type(R.id.register_username_edit_text, "carol1")
        screen.type(R.id.register_email_id_edit_text, "carol@example.com")
        // A username and an email with no password keep the button disabled.
        assertFalse(button.isEnabled)
        // The submits break one rule at a time, in the order the screen checks them. First the
        // username length ("carl" has 4 of the 6 needed), then alphanumerics only (the space in
        // "carol one"), then the email format, then the password length ("short" has 5 of 8). Each
        // call corrects only the field the previous snackbar named, so a different check order
        // would show a different message.
        submit("carl", "bad", "short")
        screen.assertSnackbar("Please enter minimum 6 characters of Username")
        submit("carol one", "bad", "short")
        screen.assertSnackbar("Username can contain only Alphanumeric characters")
        submit("carol1", "bad", "short")
        screen.assertSnackbar("Please enter correct Email id")
        submit("carol1", "carol@example.com", "short")
        screen.assertSnackbar("Please enter minimum 8 characters of Password")
        // "password1" has 9 characters and passes every check. A successful registration starts
        // the login screen.
        submit("carol1", "carol@example.com", "password1")

        assertEquals(LoginActivity::class.java.name, awaitStarted().component!!.className)
        // A new username with the already registered email passes every local check. The rejection
        // therefore comes from the server, and its message is shown.
        submit("carol2", "carol@example.com", "password1")
        screen.assertSnackbar("This email is already registered")
    }

    @Test
    fun forgotPasswordSendsAResetLinkToKnownEmails() {
        register("annsmith", "ann@example.com", "secret123")
        val login = loginScreen()
        login.click(R.id.login_forgot_password)
        val screen = openStarted()

        // The three tries go from a local format check, to the server's answer for an unknown
        // email, to success for the registered address.
        screen.type(R.id.forgot_password_edit_text, "not-an-email")
        screen.click(R.id.forgot_password_button)
        screen.assertSnackbar("Please enter correct Email id")
        screen.type(R.id.forgot_password_edit_text, "nobody@example.com")
        screen.click(R.id.forgot_password_button)
        screen.assertSnackbar("No account is registered with this email")
        screen.type(R.id.forgot_password_edit_text, "ann@example.com")
        screen.click(R.id.forgot_password_button)
        screen.assertSnackbar("Successfully sent reset token to email")

        // The reset link reaches the test only through the text of mail, so finding it confirms
        // that a token was issued.
        assertTrue(mail.toString().contains("https://portal.example/password/reset?token="))
    }

    /** Asks the stand-in for a reset mail and opens its link as the phone would. */
    private fun openResetLink(): Activity {
        register("annsmith", "ann@example.com", "secret123")
        // The reset request goes straight through AuthRepository, bypassing the screens, so only
        // the handling of the link is exercised.
        runBlocking {
            AuthRepository().forgotPassword(
                com.ixtemex.android.app.features.login.data.models.ForgotPasswordData("ann@example.com")
            )
        }
        // Takes the first https URL in the mail text. \S+ stops at whitespace, so the link ends
        // where a space or the end of the text follows.
        val link = Regex("https://\\S+").find(mail.toString())!!.value
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // Resolving through the package manager checks the manifest's intent filters: a VIEW
        // intent for this link must land on ResetPasswordActivity.
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!
        assertEquals(ResetPasswordActivity::class.java.name, resolved.activityInfo.name)
        // The intent is pinned to the resolved component and keeps its data URI, so the activity
        // still receives the token and email query.
        return openStarted(intent.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name))
    }

    @Test
    fun resetLinkChecksTheTokenThenResetsThePassword() {
        val screen = openResetLink()
        val button = screen.findViewById<View>(R.id.reset_password_button)
        // The screen checks the token with the server when it opens. Waiting until the progress
        // indicator is gone means that check has finished before typing starts.
        idleUntil { screen.findViewById<View>(R.id.reset_password_sliding_progress_indicator).visibility == View.GONE }

        // Each toggle controls only its own field, so after one click each, both read Hide.
        screen.click(R.id.reset_password_toggle)
        screen.click(R.id.reset_password_confirmation_toggle)
        assertEquals("Hide", screen.text(R.id.reset_password_toggle))
        assertEquals("Hide", screen.text(R.id.reset_password_confirmation_toggle))
        screen.type(R.id.reset_password_edit_text, "newsecret1")
        screen.type(R.id.reset_password_confirmation_edit_text, "newsecret2")
        // Both fields are filled but differ, so the button stays disabled. It enables only when
        // the two values match.
        assertFalse(button.isEnabled)
        // performClick runs the click listener even on a disabled view, which is how the mismatch
        // snackbar is reached.
        button.performClick()
        screen.assertSnackbar("Your password didn't match")
        screen.type(R.id.reset_password_confirmation_edit_text, "newsecret1")
        assertTrue(button.isEnabled)
        button.performClick()

        assertEquals(LoginActivity::class.java.name, awaitStarted().component!!.className)
        // Logging in with the new password through AuthRepository proves the server stored it.
        val answer = runBlocking { AuthRepository().login(LoginData("ann@example.com", "newsecret1")) }
        assertEquals("success", answer.body()!!.message)
    }

    @Test
    fun badResetTokenShowsTheErrorAndOpensLogin() {
        // The token is forged, the email is URL-encoded as %40, and no account is registered in
        // this test, so the token check must fail.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/password/reset?token=forged&email=ann%40example.com"))
            .setClass(RuntimeEnvironment.getApplication(), ResetPasswordActivity::class.java)
        val screen = openStarted(link)

        // The screen shows the server's error and then starts the login screen on its own.
        screen.assertSnackbar("This password reset token is invalid or has expired")
        assertEquals(LoginActivity::class.java.name, awaitStarted().component!!.className)
    }

    @Test
    fun loginRequiredDialogOkOpensLoginAndCancelCloses() {
        // With nobody logged in, the floating button opens a "Login required" dialog activity.
        val dashboard = AppStart.launch()
        dashboard.click(R.id.fab)
        val dialog = openStarted()
        assertEquals("Login required", dialog.text(R.id.login_required_text_view))

        dialog.click(R.id.login_ok_button)
        assertTrue(dialog.isFinishing)
        // The dialog finishes at once on OK. The main looper is advanced 500 ms before looking for
        // the login intent, leaving time for a delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(LoginActivity::class.java.name, nextStartedActivity()!!.component!!.className)

        dashboard.click(R.id.fab)
        val second = openStarted()
        second.click(R.id.login_cancel_button)
        // After the same wait, Cancel has finished the dialog and started nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(second.isFinishing)
        assertNull(nextStartedActivity())
    }
}
