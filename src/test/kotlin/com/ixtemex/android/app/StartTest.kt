/*
 * Checks the two ways the app starts from its launcher. With no stored user, the dashboard opens
 * on the settings tab and shows login prompts. With a user saved through TokenRepository, the
 * dashboard's WebView loads the portal clients page, carrying two encoded query values whose
 * lengths come from the stored email and password.
 */
package com.ixtemex.android.app

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtemex.android.app.features.dashboard.DashboardActivity
import com.ixtemex.android.app.features.login.data.models.UserResult
import com.ixtemex.android.app.features.login.data.repository.TokenRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun loggedOutStartShowsTheAccountScreenWithSettingsSelected() {
        val activity = AppStart.launch()

        assertTrue(activity is DashboardActivity)
        assertEquals("Log in", activity.findViewById<TextView>(R.id.tvAccountName).text.toString())
        assertEquals("Log in / Sign up", activity.findViewById<TextView>(R.id.btnLoginSignUp).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logged_in_settings).visibility)
        assertEquals(
            R.id.action_settings,
            activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId
        )
    }

    @Test
    fun loggedInStartLoadsTheDashboardPage() {
        // The user is stored before launch so that the start sees a signed-in user.
        TokenRepository(RuntimeEnvironment.getApplication())
            .saveUserData(UserResult("ann@example.com", "Ann", "secret12", null))

        val activity = AppStart.launch()

        val url = shadowOf(activity.findViewById<WebView>(R.id.web_view_fragment)).lastLoadedUrl
        // If the URL has any other shape, matchEntire returns null and the !! fails the test.
        val query = Regex("https://portal\\.example/clients\\?t=([^&]+)&i=(.+)").matchEntire(url)!!
        // each two characters of the encoded value get one random character after them
        assertEquals("ann@example.com".length * 3 / 2, query.groupValues[1].length)
        assertEquals("secret12".length * 3 / 2, query.groupValues[2].length)
    }
}
