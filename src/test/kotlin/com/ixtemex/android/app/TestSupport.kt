package com.ixtemex.android.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.webkit.WebView
import android.widget.TextView
import com.ixtemex.android.app.features.dashboard.DashboardActivity
import com.ixtemex.android.app.features.login.data.models.RegisterData
import com.ixtemex.android.app.features.login.data.models.UserResult
import com.ixtemex.android.app.features.login.data.repository.AuthRepository
import com.ixtemex.android.app.features.login.data.repository.TokenRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.authapi.AuthApiServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

/** Starts the auth API stand-in on this machine for each test and points the app at it. */
abstract class AuthApiTest {
    val mail = ByteArrayOutputStream()
    lateinit var authApi: AuthApiServer

    @Before
    fun startAuthApi() {
        authApi = AuthApiServer(mail = PrintStream(mail, true))
        System.setProperty("auth.api.url", authApi.url)
    }

    @After
    fun stopAuthApi() {
        authApi.stop()
        letSnackbarTimeOut()
    }

    fun register(username: String, email: String, password: String) = runBlocking {
        AuthRepository().register(RegisterData(username, email, password, password))
    }
}

/** Runs the main looper, where the app's answers from the auth API arrive, until [done]. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Signs [user] in as the app stores it, and starts the app from its launcher. */
fun launchSignedIn(user: UserResult = UserResult("ann@example.com", "Ann", "secret123", null)): DashboardActivity {
    TokenRepository(RuntimeEnvironment.getApplication()).saveUserData(user)
    return AppStart.launch() as DashboardActivity
}

/** The title and the loaded URL of the portal page that the dashboard shows. */
fun DashboardActivity.page(): Pair<String, String> {
    shadowOf(Looper.getMainLooper()).idle()
    val view = supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
    return view.findViewById<TextView>(R.id.group_chat_title).text.toString() to
        shadowOf(view.findViewById<WebView>(R.id.web_view_fragment)).lastLoadedUrl
}

fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Opens the activity that the app started last, as Android would. */
fun openStarted(intent: Intent = nextStartedActivity()!!): Activity {
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activity, intent).setup().get()
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Waits for a snackbar with [message], then lets it time out. */
fun Activity.assertSnackbar(message: String) {
    runCatching { idleUntil { message in snackbars(window.decorView) } }.onFailure {
        throw AssertionError("no snackbar \"$message\"; shown: ${snackbars(window.decorView)}")
    }
    letSnackbarTimeOut()
}

/**
 * Lets the snackbar on screen time out, as it does while the user reads it. A snackbar shown while
 * another is still up waits for it, held only weakly, and is lost if memory is collected meanwhile.
 */
fun letSnackbarTimeOut() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

private fun snackbars(view: View): List<String> = when {
    view is TextView && view.id == com.google.android.material.R.id.snackbar_text -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { snackbars(view.getChildAt(it)) }
    else -> emptyList()
}
